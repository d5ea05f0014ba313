/*
 * Runs a four-page ViewPager introduction and records in shared preferences whether it was
 * completed. Static isShown reads the "whats-new" flag that setIsShown writes. Only the last
 * page's swipe-to-continue text sets that flag to true, starts MainActivity and finishes. The
 * pager adapter fills each page from a string array and a drawable chosen by position. Back only
 * moves to the previous page, so it never leaves this screen.
 */
package com.eldelin.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.eldelin.util.Ui;

public class WhatsNewActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, WhatsNewActivity.class));
    }

    public static boolean isShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("whats-new", MODE_PRIVATE);
        // Returns false when the flag was never written, as well as when it was stored as false.
        return prefs.contains("whats-new") && prefs.getBoolean("whats-new", false);
    }

    private ViewPager viewPager;

    /**
     * Shared by the arrow and the swipe text on each page; it moves one page forward with
     * animation.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new WhatsNewPagerAdapter());
    }

    /**
     * apply writes the preference asynchronously, so no result is returned here.
     */
    private void setIsShown(boolean isShown) {
        SharedPreferences prefs = getSharedPreferences("whats-new", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("whats-new", isShown);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // On the first page nothing happens, because super.onBackPressed is never called.
        int current = viewPager.getCurrentItem();
        if (current > 0) {
            viewPager.setCurrentItem(current - 1);
        }
    }

    private class WhatsNewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.whats_new_page, container, false);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView text1 = (TextView) view.findViewById(R.id.text1);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView text2 = (TextView) view.findViewById(R.id.text2);
            TextView swipeToContinueTxt = (TextView) view.findViewById(R.id.swipeToContinueTxt);
            View nextArrow = view.findViewById(R.id.nextArrow);
            // Every page first gets the "next" listener. Page 3 replaces the text's listener
            // below.
            swipeToContinueTxt.setOnClickListener(nextClickListener);
            nextArrow.setOnClickListener(nextClickListener);

            // Text
            String[] strings;
            // Position 0 falls to the default case and uses whatsnew_1; positions 1 to 3 use
            // whatsnew_2 to whatsnew_4.
            switch (position) {
                case 1:
                    strings = getResources().getStringArray(R.array.whatsnew_2);
                    image.setImageDrawable(Ui.getDrawable(WhatsNewActivity.this, R.drawable.whatsnew_2));
                    break;

                case 2:
                    strings = getResources().getStringArray(R.array.whatsnew_3);
                    image.setImageDrawable(Ui.getDrawable(WhatsNewActivity.this, R.drawable.whatsnew_3));
                    break;

                // The last page hides the arrow. Its swipe text completes the introduction instead
                // of turning the page.
                case 3:
                    strings = getResources().getStringArray(R.array.whatsnew_4);
                    image.setImageDrawable(Ui.getDrawable(WhatsNewActivity.this, R.drawable.whatsnew_4));
                    nextArrow.setVisibility(View.GONE);
                    swipeToContinueTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setIsShown(true);
                            MainActivity.start(WhatsNewActivity.this);
                            finish();
                        }
                    });
                    break;

                default:
                    strings = getResources().getStringArray(R.array.whatsnew_1);
                    image.setImageDrawable(Ui.getDrawable(WhatsNewActivity.this, R.drawable.whatsnew_1));
                    break;
            }
            // Each array needs at least four entries, in this order: title, first text, second
            // text and swipe text.
            title.setText(strings[0]);
            text1.setText(strings[1]);
            text2.setText(strings[2]);
            swipeToContinueTxt.setText(strings[3]);

            // The inflated page itself is the key object, which isViewFromObject compares and
            // destroyItem removes.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // Must match the cases above: pages 0 to 3.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
