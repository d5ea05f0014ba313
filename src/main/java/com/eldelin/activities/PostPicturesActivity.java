/*
 * Full-screen pager over the media of one offer, opened from a thumbnail in the post view.
 * onCreate reads the offer id and start index from the intent, looks the offer up in the user's
 * offer map and takes its media list; each page is a centred square image as wide as the display,
 * loaded from its normal-size URL.
 */
package com.eldelin.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldelin.BaseActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Media;
import com.eldelin.util.PicassoUtil;

import java.util.ArrayList;

public class PostPicturesActivity extends BaseActivity {

    private ArrayList<Media> medias = new ArrayList<>();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.post_pictures_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        medias.clear();
        // The field now refers to the offer's own media list, so the pager shows every media entry
        // of that offer.
        medias = user.offersMap.get(getIntent().getIntExtra("offer", -1)).media;
        final int current = getIntent().getIntExtra("current", 0);

        final ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(new ImageAdapter());
        // Position 0 is the pager's default, so only a later start index needs setting.
        if (current > 0) {
            pager.setCurrentItem(current);
        }
    }

    class ImageAdapter extends PagerAdapter {

        /**
         * Display width in pixels, read once when the adapter is built and used as both sides of
         * every image.
         */
        int layoutWidth;

        public ImageAdapter() {
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            layoutWidth = point.x;
        }

        @Override
        public int getCount() {
            return medias.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final LinearLayout result = new LinearLayout(PostPicturesActivity.this);
            // A full-size LinearLayout with centred gravity puts the square image in the middle of
            // the page.
            result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            result.setGravity(Gravity.CENTER);
            final ImageView image = new ImageView(PostPicturesActivity.this);
            image.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutWidth));
            result.addView(image);
            PicassoUtil.loadImage(PostPicturesActivity.this, medias.get(position).normal, image);
            container.addView(result);
            result.requestLayout();
            return result;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is its own key, as returned by instantiateItem.
            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
