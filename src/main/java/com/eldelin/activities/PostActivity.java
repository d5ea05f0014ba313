/*
 * Shows a swipeable pager of offer posts. The offer ids come from the intent's "offers" extra or
 * else from all of the user's offers, and are reloaded into the shared offers list on every
 * resume; OfferListAdapter builds each page from the user's offer and business maps. A page change
 * updates visibleOffer, which drives the action-bar logo and title, the profile link and the video
 * button, and reports a post view. PostImageAdapter fills a horizontal strip of image thumbnails
 * that open PostPicturesActivity.
 */
package com.eldelin.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.BaseActivity;
import com.eldelin.activities.profile.ProfileActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.Media;
import com.eldelin.common.data.Offer;
import com.eldelin.customviews.HorizontalListView;
import com.eldelin.customviews.PagerContainer;
import com.eldelin.util.Linkify;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.Ui;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PostActivity extends BaseActivity {

    /**
     * Offer ids in page order; the pager's count and each page's offer are read from here, so it
     * must be refilled before the adapter is notified.
     */
    final List<Integer> offers = new ArrayList<Integer>();
    private PagerContainer offerContainer;
    /**
     * Offer on the page now shown; only onOfferChanged sets it, and the logo, title and video
     * listeners read it, so it is null until the first call.
     */
    private Offer visibleOffer;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.post;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offerContainer = (PagerContainer) findViewById(R.id.pager_container);
        // The adapter is attached once here; its data is loaded in onResume.
        offerContainer.viewPager.setAdapter(new OfferListAdapter());
        offerContainer.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                onOfferChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        View.OnClickListener logoNameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile of the business that owns the offer now on screen.
                PostActivity.this.startProfileActivity(user.businessMap.get(visibleOffer.business).id);
            }
        };
        // Any failure while styling the action bar is printed and ignored, so the activity still
        // opens.
        try {
            actionBar.logo.setOnClickListener(logoNameClickListener);
            actionBar.title.setOnClickListener(logoNameClickListener);
            actionBar.title.setTextColor(0xFF000000);
            actionBar.getBottomLine().setVisibility(View.VISIBLE);
            actionBar.getBottomLine().requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so repeated resumes do not append duplicate ids.
        offers.clear();

        // An explicit id list in the intent wins over the user's full offer list.
        if (getIntent().hasExtra("offers")) {
            offers.addAll(getIntent().getIntegerArrayListExtra("offers"));
        } else {
            offers.addAll(user.offerIds);
        }
        // ViewPager needs this notification whenever getCount changes.
        offerContainer.viewPager.getAdapter().notifyDataSetChanged();

        if (offers.size() > 0) {
            // offerPosition comes from the launching intent or from onSaveInstanceState, which
            // writes the current page back into the intent.
            final int position = getIntent().getIntExtra("offerPosition", 0);
            offerContainer.viewPager.setCurrentItem(position);
            // setCurrentItem fires onPageSelected only when the page actually changes, and the
            // pager already sits on 0, so the first offer is handled by hand.
            if (position == 0) {
                onOfferChanged(0);
            }
        }
    }

    /**
     * Brings everything tied to the selected page up to date: resets that page's scroll, sets
     * visibleOffer, then refreshes the action bar and reports the view.
     */
    private void onOfferChanged(int position) {

        //scroll the scrollView to the top again
        View scrollview = offerContainer.viewPager.findViewWithTag("offer" + position);
        // The page may not be built yet, in which case the tag lookup finds nothing.
        if (scrollview != null) {
            scrollview.scrollTo(0, 0);
        }
        visibleOffer = user.offersMap.get(offers.get(position));
        // A missing business or logo is printed and ignored; visibleOffer has already been updated
        // by then.
        try {
            Business business = user.businessMap.get(visibleOffer.business);
            PicassoUtil.loadImage(PostActivity.this, business.logo.small, actionBar.getTransformation(), actionBar.logo);
            actionBar.title.setText(business.name);
            // One post-view statistic is sent for each page selection, including the one made in
            // onResume.
            appManager.sendStatisticsPostView(visibleOffer.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onResume reads this value back with the same getIntExtra call it uses for the launch
        // extra.
        getIntent().putExtra("offerPosition", offerContainer.viewPager.getCurrentItem());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes the next onResume reload the offers and position from the new
        // launch.
        setIntent(intent);
    }

    /**
     * Passes the chosen business id together with the user's full list of business ids.
     */
    private void startProfileActivity(int businessId) {
        startActivity(new Intent(this, ProfileActivity.class)
                .putExtra("businessId", businessId)
                .putIntegerArrayListExtra("businesses", user.businessIds));
    }

    class OfferListAdapter extends PagerAdapter {

        public OfferListAdapter() {

        }

        /**
         * One listener is shared by all pages and reads visibleOffer rather than a page's own
         * offer, so it plays the video of the page currently selected.
         */
        private View.OnClickListener onVideoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Media video = visibleOffer.getVideo();
                // Offers without a video ignore the tap.
                if (video != null) {
                    Log.i(TAG, "playing video: " + video.url);
                    startActivity(new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse(video.url), "video/*"));
                }
            }
        };

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Tagged "offer" plus position so onOfferChanged can find this page's scroll view and
            // reset it.
            final ScrollView layout = (ScrollView) getLayoutInflater().inflate(R.layout.post_post, null);
            layout.setTag("offer" + position);
            final Offer offer = user.offersMap.get(offers.get(position));
            // The header image is a square as wide as the screen.
            final int screenWidth = user.getScreenWidth();

            // IMAGE
            ImageView postImage = (ImageView) layout.findViewById(R.id.postImage);
            postImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth));
            // The first media entry is always used as the header, so every offer needs at least
            // one media item.
            PicassoUtil.loadImage(PostActivity.this, offer.media.get(0).normal, screenWidth, postImage);
            // Inactive offers get a gray overlay; the filter is cleared otherwise.
            if (!offer.active) {
                postImage.setColorFilter(Util.getGrayOverlayColorFilter());
            } else {
                postImage.clearColorFilter();
            }

            // play video
            if (offer.hasVideo()) {
                // With a 1080-pixel screen the play icon is 270 px square and both margins are 405
                // px, so it spans 405 to 675 and sits centred in the 1080 square image.
                final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenWidth / 4, screenWidth / 4);
                final int margin = (int) ((screenWidth / 4) * 1.5f);
                rlp.topMargin = rlp.leftMargin = margin;

                ImageView overlay = new ImageView(PostActivity.this);
                overlay.setLayoutParams(rlp);
                overlay.setImageResource(R.drawable.play);
                final RelativeLayout imageContainer = (RelativeLayout) layout.findViewById(R.id.postImageContainer);
                imageContainer.addView(overlay, 1);

                overlay.setOnClickListener(onVideoClickListener);
                // Both the icon and the whole image container start the video.
                imageContainer.setOnClickListener(onVideoClickListener);
            }

            // head
            ((TextView) layout.findViewById(R.id.postName)).setText(offer.name);
            String duration = Util.offerDurationToString(PostActivity.this, offer.startTime, offer.stopTime);
            ((TextView) layout.findViewById(R.id.postDuration)).setText(duration);

            // link
            final Button callToAction = (Button) layout.findViewById(R.id.callToActionBtn);
            // An empty linkUrl hides the button; linkUrl itself must be non-null.
            if (!offer.linkUrl.isEmpty()) {
                callToAction.setBackground(Ui.getDrawable(PostActivity.this, offer.active ? R.drawable.post_call_to_action : R.drawable.post_call_to_action_inactive));
                callToAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Business business = user.businessMap.get(offer.business);
                        String linkUrl = offer.linkUrl;
                        // The token of the business's card is passed to the in-app browser along
                        // with the link and the business name.
                        String token = user.cardsMap.get(business.card).token;
                        String name = business.name;
                        PostActivity.this.startActivity(WebBrowserActivity.createIntent(PostActivity.this, linkUrl, token, name));
                    }
                });
                callToAction.setVisibility(View.VISIBLE);
            } else {
                callToAction.setVisibility(View.GONE);
            }

            // TEXT
            TextView text = (TextView) layout.findViewById(R.id.postText);
            text.setText(offer.text);
            Linkify.addLinks(text);

            // IMAGES
            final HorizontalListView postImagesGridView = (HorizontalListView) layout.findViewById(R.id.imagesListView);
            // Only image media go to the thumbnail strip.
            final List <Media> filtered = new ArrayList<>();
            for (Media m: offer.media) {
                if (m.isImage()) {
                    filtered.add(m);
                }
            }
            // With zero images the strip is still shown with an empty adapter; with two or more it
            // lists every image media.
            if (filtered.size() == 1) {
                filtered.clear(); // because we show the first image in a large size on the top
                ((View) postImagesGridView.getParent()).setVisibility(View.GONE);
            } else {
                ((View) postImagesGridView.getParent()).setVisibility(View.VISIBLE);
                // The resource id -1 is never used, because PostImageAdapter builds its own cells
                // in getView.
                postImagesGridView.setAdapter(new PostImageAdapter(PostActivity.this, -1, filtered, offer.id));
            }

            // The page adds itself to the container and is returned as its own key, which
            // isViewFromObject relies on.
            container.addView(layout);
            return layout;
        }

        @Override
        public int getCount() {
            // Tracks the offers list that onResume refills.
            return offers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }


    }

    /**
     * Thumbnail adapter for one offer's images; each cell opens the full-screen picture pager at
     * its position.
     */
    public class PostImageAdapter extends ArrayAdapter<Media> {

        /**
         * Used both to gray thumbnails of inactive offers and to tell PostPicturesActivity which
         * offer to show.
         */
        private final int offerId;
        private final ArrayList<Media> media = new ArrayList<>();

        public PostImageAdapter(Context context, int textViewResourceId, List<Media> objects, int offer) {
            super(context, textViewResourceId, objects);
            media.addAll(objects);
            offerId = offer;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is built only when no recycled view is given: a fixed-size FrameLayout
            // with a scaled right gap, holding one clickable ImageView.
            if (convertView == null) {
                convertView = new FrameLayout(getContext());
                convertView.setLayoutParams(new AbsListView.LayoutParams((int) getResources().getDimension(R.dimen.post_image_size), (int) getResources().getDimension(R.dimen.post_image_size)));
                convertView.setPadding(0, 0, User.getScaledSize(12), 0);
                ImageView cell = new ImageView(getContext());
                cell.setLayoutParams(new AbsListView.LayoutParams((int) getResources().getDimension(R.dimen.post_image_size), (int) getResources().getDimension(R.dimen.post_image_size)));

                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the tapped thumbnail's position and the offer id to the picture
                        // pager.
                        startActivity(new Intent(PostActivity.this, PostPicturesActivity.class)
                                .putExtra("current", (int) view.getTag())
                                .putExtra("offer", offerId)
                        );
                    }
                });

                ((FrameLayout) convertView).addView(cell);
            }
            ImageView postImage = (ImageView) (((FrameLayout) convertView).getChildAt(0));
            // The click listener reads the position from here, as a recycled cell shows another image.
            postImage.setTag(position);
            PicassoUtil.loadImage(PostActivity.this, getItem(position).thumbnail, postImage);
            // Thumbnails follow the same gray rule as the header image.
            if (!user.offersMap.get(offerId).active) {
                postImage.setColorFilter(Util.getGrayOverlayColorFilter());
            } else {
                postImage.clearColorFilter();
            }
            return convertView;
        }

    }

}
