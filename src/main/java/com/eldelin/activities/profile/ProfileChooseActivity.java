/*
 * Lets the user pick one business from a card and then opens that business's profile. onCreate
 * optionally loads a blurred background image into the container, then calls initUI. initUI looks
 * up the card named by the cardId extra, shows its name and logo, and fills a horizontal grid with
 * the card's business ids through BusinessListAdapter. Tapping a tile starts ProfileActivity for
 * that business and closes this screen.
 */
package com.eldelin.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.BaseActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.Card;
import com.eldelin.customviews.HorizontalGridView;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class ProfileChooseActivity extends BaseActivity {

    private Card card;
    /**
     * Kept so the anonymous click listener can pass this activity as the Intent context, since
     * inside the listener this refers to the listener.
     */
    private ProfileChooseActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // The background extra is optional; a null or empty value leaves the container
            // background as the layout defines it.
            String background = intentExtras.getString("background");
            if (background != null && !background.isEmpty()) {
                Picasso.with(this).load(background).transform(Util.getBlurTransformation(this)).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Runs only when the load succeeds; a failed load leaves the background
                        // unchanged.
                        findViewById(R.id.container).setBackground(new BitmapDrawable(getResources(), bitmap));
                    }
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

            }
        }

        initUI();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.profile_choose;
    }

    private void initUI() {
        // Relies on the cardId extra naming a card held in user.cardsMap, because card is
        // dereferenced right away.
        int cardId = getIntent().getIntExtra("cardId", -1);
        card = user.cardsMap.get(cardId);
        ((TextView)findViewById(R.id.cardName)).setText(card.name);
        PicassoUtil.loadImage(this, card.logo.small, (ImageView)findViewById(R.id.cardLogo));

        HorizontalGridView businessGrid = (HorizontalGridView)findViewById(R.id.profileChooseBusinessGrid);
        // The grid items are Integer business ids taken from the card; the adapter resolves each
        // id to a Business when it binds the tile.
        businessGrid.setAdapter(new BusinessListAdapter(this, R.layout.profile_choose_business_tile, card.businesses));
        businessGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same card.businesses list that backs the adapter, so it
                // maps to the tapped tile.
                Integer businessId = card.businesses.get(position);

                // The keys match those ProfileActivity reads. The list sent is all of
                // user.businessIds, not only this card's ids, and no showVouchers extra is added.
                startActivity(new Intent(context, ProfileActivity.class)
                        .putExtra("businessId", businessId)
                        .putIntegerArrayListExtra("businesses", user.businessIds));
                // finish removes this chooser from the back stack, so pressing back in the profile
                // does not return here.
                finish();
            }
        });
    }

    class BusinessListAdapter extends ArrayAdapter<Integer> {

        public BusinessListAdapter(Context context, int viewResourceId, List<Integer> businesses) {
            super(context, viewResourceId, businesses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A tile is built only when no recycled view is supplied; a recycled view keeps its
            // wrapper and its rotated cell.
            if (convertView == null) {
                convertView = new LinearLayout(ProfileChooseActivity.this);
                // The wrapper's width comes from cards_business_a and its height from
                // cards_business_b, in the order AbsListView.LayoutParams(width, height) takes
                // them.
                convertView.setLayoutParams(new AbsListView.LayoutParams((int)(getResources().getDimension(R.dimen.cards_business_a)), (int)(getResources().getDimension(R.dimen.cards_business_b))));

                // With attachToRoot false, the cell gets layout params from the wrapper but is
                // attached only by the addView call below.
                View cell = getLayoutInflater().inflate(R.layout.profile_choose_business_tile, (LinearLayout)convertView, false);

                ((LinearLayout)convertView).setGravity(Gravity.CENTER);
                ((LinearLayout)convertView).addView(cell);

                // The grid is rotated, so each tile is turned back upright
                cell.setRotation(90);

            }

            // Binding runs on every call, for new and recycled tiles alike, so a reused tile shows
            // the business at this position. The id must be present in user.businessMap.
            Business business = user.businessMap.get(getItem(position));

            PicassoUtil.loadImage(ProfileChooseActivity.this, business.logo.small, (ImageView)convertView.findViewById(R.id.logo));
            ((TextView)convertView.findViewById(R.id.name)).setText(business.name);

            return convertView;
        }
    }

}
