/*
 * Main screen that shows the user's offers in a paged carousel and their cards in a horizontal
 * list, both read from the shared User maps and id lists. On each resume it asks MainPresenter to
 * refresh user data. If location is enabled it also sends a one-off fix; otherwise it offers a
 * permission prompt. The presenter calls back through MainView: updateOffers and updateCards
 * re-render the adapters, and updateCards sets uiFilled so later unchanged refreshes can be
 * skipped. Selecting a page goes through onOfferChanged, which fills the title, duration and
 * action bar business header and records a view statistic.
 */
package com.eldelin.activities.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.eldelin.AppManager;
import com.eldelin.BaseMvpStyleActivity;
import com.eldelin.Config;
import com.eldelin.Location;
import com.eldelin.activities.PostActivity;
import com.eldelin.activities.WhatsNewActivity;
import com.eldelin.activities.businesses.BusinessesActivity;
import com.eldelin.activities.profile.ProfileActivity;
import com.eldelin.activities.profile.ProfileChooseActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.Card;
import com.eldelin.common.data.Offer;
import com.eldelin.customviews.HintDialog;
import com.eldelin.customviews.PagerContainer;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.User;
import com.eldelin.util.Util;
import com.squareup.picasso.Transformation;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends BaseMvpStyleActivity<RelativeLayout, Void, MainView, MainPresenter> implements
        MainView {

    private CardRecyclerAdapter cardRecyclerAdapter;
    private OfferListAdapter offerListAdapter;

    @InjectView(R.id.offersContainer)
    PagerContainer offersPagerContainer;

    @InjectView(R.id.offer_title)
    TextView offerTitle;

    /**
     * Set to true once updateCards has run. The presenter reads it through isUiFilled to force a
     * first render even when the server reports no change.
     */
    public boolean uiFilled = false;
    /**
     * The offer on the currently selected page, set by onOfferChanged. It stays null until a page
     * is selected, and the action bar click handler checks for that.
     */
    private Offer offer;
    private int offerImageWidth;
    private int offerPadding;
    /**
     * Set only when the activity is recreated from saved state. The next updateOffers clears it
     * instead of filling the header for page 0, provided the saved page index is in range.
     */
    private boolean shouldRestorePage = false;
    private int pageFromSavedInstanceState;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the location
     * permission request.
     */
    private final static int REQUEST_LOCATION_PERMISSION = 374;

    /**
     * Clears any existing task, so this screen becomes the task's root activity.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        checkForLanguageChanges();
        super.onCreate(savedInstanceState);
        // Fills the @InjectView fields through MainActivity$$ViewInjector; offersPagerContainer
        // and offerTitle are null before this call.
        ButterKnife.inject(this);

        if (Config.devStatus.isRelease) {
            Fabric.with(this, new Crashlytics());
        }

        // Without an access token nothing below is set up and the activity closes at once.
        if (!appManager.hasAccessToken()) {
            this.finish();
            return;
        }

        if (!WhatsNewActivity.isShown(this)) {
            WhatsNewActivity.start(this);
            // show whatsNewActivity instead of this activity
            this.finish();
        }

        if (savedInstanceState != null) {
            shouldRestorePage = true;
            pageFromSavedInstanceState = savedInstanceState.getInt("page");
        }

        actionBar.title.setTypeface(null, Typeface.BOLD);

        // Keeps three pages on each side of the current one alive, so neighbouring offers stay
        // drawn inside the container's padding.
        offersPagerContainer.viewPager.setOffscreenPageLimit(3);

        // Offer pages are square at 85% of screen width. For a 1080 px screen, offerImageWidth is
        // 918 and the container height is set to match.
        offerImageWidth = (int) ((user.getScreenWidth() * 0.85));
        offersPagerContainer.getLayoutParams().height = offerImageWidth;

        // The cast applies before the division: 1080 * 0.1 gives 108, so pad is 54, and the page
        // margin uses the scaled value of 27.
        final int pad = (int) (user.getScreenWidth() * 0.1) / 2;
        offersPagerContainer.setPadding(User.getScaledSize(pad), 0, User.getScaledSize(pad), 0);
        offersPagerContainer.viewPager.setPageMargin(User.getScaledSize(pad / 2));

        // Without clipToPadding set to false, the neighbouring pages in the padding area would not
        // be drawn.
        offersPagerContainer.setClipToPadding(false);

        offersPagerContainer.viewPager.getLayoutParams().height = offerImageWidth;

        // Centres the current page: (1080 - 918) / 2 = 81 px on each side. This call replaces the
        // scaled padding set above, so only the page margin still uses pad.
        offerPadding = (user.getScreenWidth() - offerImageWidth) / 2;
        offersPagerContainer.setPadding(offerPadding, 0, offerPadding, 0);

        offersPagerContainer.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                onOfferChanged(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Created only after offerImageWidth is set, because the adapter's layout params read it
        // in their field initializers; created earlier, they would be 0 by 0.
        offerListAdapter = new OfferListAdapter();
        offersPagerContainer.viewPager.setAdapter(offerListAdapter);

        RecyclerView cardRecyclerView = (RecyclerView) findViewById(R.id.cards);
        // Caches four item views off screen; setHasFixedSize lets RecyclerView skip re-measuring
        // itself when item contents change.
        cardRecyclerView.setItemViewCacheSize(4);
        cardRecyclerView.setHasFixedSize(true);

        LinearLayoutManager cardLayoutManager = new LinearLayoutManager(this);
        cardRecyclerView.setLayoutManager(cardLayoutManager);
        cardLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        cardRecyclerAdapter = new CardRecyclerAdapter();
        cardRecyclerView.setAdapter(cardRecyclerAdapter);

        // Tapping the action bar logo or title opens the profile of the selected offer's business.
        // It does nothing before a page is selected or when the business is missing from
        // businessMap.
        View.OnClickListener actionbarLogoTitleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offer != null) {
                    if (user.businessMap.containsKey(offer.business))
                        startProfileActivity(user.businessMap.get(offer.business).id);
                }
            }
        };
        actionBar.logo.setOnClickListener(actionbarLogoTitleClickListener);
        actionBar.title.setOnClickListener(actionbarLogoTitleClickListener);
    }

    private void startProfileActivity(int businessId) {
        // Passes the full list of business ids along with the chosen id.
        ProfileActivity.start(this, businessId, user.businessIds);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so returning to the screen always refreshes
        // user data.
        presenter.getMe();

        if (Location.isLocationEnabled(this))
            getLocationAndSendUpdates();
        else {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.location)
                    .setMessage(R.string.location_request)
                    .setNegativeButton(R.string.not_now, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only API 23 and above get a permission request from the OK button;
                            // on older devices OK just dismisses the dialog.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                            }
                        }
                    }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Rechecks Location.isLocationEnabled instead of reading grantResults, so a denial simply
        // sends no update.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (Location.isLocationEnabled(this))
                getLocationAndSendUpdates();
        }
    }

    private void getLocationAndSendUpdates() {
        presenter.getExactLocationAndSendUpdate(this);
    }

    @Override
    public void showBusinessList(View view) {
        startActivity(new Intent(this, BusinessesActivity.class));
    }

    /**
     * Fills the header for the offer at a pager position: title, business name and logo in the
     * action bar, duration text, and a view statistic. An offer whose business is not in
     * businessMap gets an empty title and logo. Any exception, such as a position with no matching
     * offer, is printed and the remaining steps are skipped.
     */
    private void onOfferChanged(int position) {
        try {
            offer = user.offersMap.get(user.offerIds.get(position));

            offerTitle.setText(offer.name);

            Business business;
            if (user.businessMap.containsKey(offer.business)) {
                business = user.businessMap.get(offer.business);
                actionBar.title.setText(business.name);
                actionBar.title.setVisibility(View.VISIBLE);
                PicassoUtil.loadImage(this, business.logo.small, actionBar.getTransformation(), actionBar.logo);
                actionBar.logo.setVisibility(View.VISIBLE);
            } else {
                actionBar.title.setText("");
                actionBar.logo.setImageDrawable(null);
            }

            TextView offer_duration = (TextView) findViewById(R.id.offer_duration);
            offer_duration.setText(Util.offerDurationToString(this, Util.timestamptzToDate(offer.startTime),
                Util.timestamptzToDate(offer.stopTime)));

            // Sent each time a page is selected, so coming back to the same page sends another
            // view statistic.
            appManager.sendStatisticsPostView(offer.id);
            // After one second the title view is set selected, which a TextView needs before it
            // can run a marquee if its layout asks for one.
            offersPagerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.offer_title).setSelected(true);
                }
            }, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateCards() {
        uiFilled = true;
        cardRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateOffers() {
        offerListAdapter.notifyDataSetChanged();

        // Every data update returns the pager to page 0.
        offersPagerContainer.viewPager.setCurrentItem(0);

        // With a saved page of, say, 2 out of 5 offers, the restore flag is cleared and no header
        // update runs. A saved page of 0, a saved page above offerIds.size(), or no saved state
        // falls through to onOfferChanged(0).
        if (shouldRestorePage && pageFromSavedInstanceState > 0 && pageFromSavedInstanceState <= user.offerIds.size()) {
            shouldRestorePage = false;
        } else onOfferChanged(0);
    }

    @Override
    public void showHintDialog() {
        new HintDialog(MainActivity.this, R.layout.main_hint).show();
    }

    @Override
    public boolean isFirstTime() {
        // Defaults to true until setFirstTimeSeen stores false in the preferences file named by
        // TAG.
        return getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean("first_time", true);
    }

    @Override
    public void setFirstTimeSeen() {
        SharedPreferences.Editor settings = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        settings.putBoolean("first_time", false);
        // apply writes to disk asynchronously, but isFirstTime sees the new in-memory value at
        // once.
        settings.apply();
    }

    @Override
    public boolean isUiFilled() {
        return uiFilled;
    }

    @Override
    public AppManager getAppManager() {
        return appManager;
    }

    /**
     * Item count follows user.cardIds; each position resolves its card through cardsMap and loads
     * that card's normal-size logo.
     */
    class CardRecyclerAdapter extends RecyclerView.Adapter<CardViewHolder> {

        /**
         * Built once per adapter from the card corner radius dimension and shared by all card
         * images.
         */
        private Transformation transformation = new RoundedTransformationBuilder().cornerRadius(getResources().getDimension(R.dimen.main_card_list_radius)).build();

        @Override
        public int getItemCount() {
            return user.cardIds.size();
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            FrameLayout v = (FrameLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.main_card, viewGroup, false);

            return new CardViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            String logo = user.cardsMap.get(user.cardIds.get(position)).logo.normal;
            PicassoUtil.loadImage(MainActivity.this, logo, R.drawable.main_card_placeholder, transformation, holder.logo);
        }
    }

    class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView logo;

        public CardViewHolder(View itemView) {
            super(itemView);

            // The holder itself is the click listener. It resolves its card from the adapter
            // position at click time, not at bind time.
            itemView.setOnClickListener(this);

            logo = (ImageView) itemView.findViewById(R.id.logo);
        }

        @Override
        public void onClick(View v) {
            Card card = user.cardsMap.get(user.cardIds.get(getAdapterPosition()));
            // A card linked to several businesses opens a chooser keyed by card id; otherwise the
            // profile of its first business opens directly.
            if (card.businesses.size() > 1) {
                startActivity(new Intent(MainActivity.this, ProfileChooseActivity.class)
                        .putExtra("cardId", card.id));
            } else
                startProfileActivity(card.businesses.get(0));
        }
    }

    /**
     * Pager adapter whose page objects are the RelativeLayouts themselves, which is why
     * isViewFromObject compares view and object directly.
     */
    class OfferListAdapter extends PagerAdapter {

        /**
         * Both params are shared by all pages. The overlay is a third of the image (306 px for a
         * 918 px image) and is centred by the rule added in the constructor.
         */
        private final ViewGroup.LayoutParams offerImageParams = new ViewGroup.LayoutParams(offerImageWidth, offerImageWidth);
        private final RelativeLayout.LayoutParams videoOverlayParams = new RelativeLayout.LayoutParams(offerImageWidth / 3, offerImageWidth / 3);

        public OfferListAdapter() {
            super();
            videoOverlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        @Override
        public int getCount() {
            return user.offerIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Offer offer = user.offersMap.get(user.offerIds.get(position));

            RelativeLayout result = new RelativeLayout(MainActivity.this);
            ImageView image = new ImageView(MainActivity.this);
            image.setId(position);
            image.setLayoutParams(offerImageParams);
            PicassoUtil.loadImage(MainActivity.this, offer.media.get(0).normal, offer.media.get(0).normal, image);
            // addView converts the plain ViewGroup.LayoutParams into a new
            // RelativeLayout.LayoutParams for this child. That is why the cast below works and why
            // the centring rule leaves the shared offerImageParams untouched.
            result.addView(image);
            result.setClipChildren(false);
            result.setClipToPadding(false);
            ((RelativeLayout.LayoutParams) image.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Only offers with video get the play icon; an offer that only has a link enters the
            // outer branch but adds nothing.
            if (offer.hasVideo() || !offer.linkUrl.isEmpty()) {
                // show video overlay

                if (offer.hasVideo()) {

                    ImageView imageView = new ImageView(MainActivity.this);
                    imageView.setLayoutParams(videoOverlayParams);
                    imageView.setImageResource(R.drawable.play);

                    result.addView(imageView);
                }
            }

            container.addView(result);

            // All pages share one listener, so the offer that opens depends on the pager's current
            // item, not on which view was tapped.
            result.setOnClickListener(offerClickListener);

            return result;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and rebuild every page on
            // notifyDataSetChanged, so changed offers are redrawn.
            return POSITION_NONE;
        }

        private final View.OnClickListener offerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOfferClicked();
            }
        };

        private void onOfferClicked() {
            startActivity(new Intent(MainActivity.this, PostActivity.class)
                    .putExtra("offerPosition", offersPagerContainer.viewPager.getCurrentItem()));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same layout that instantiateItem added to the container and returned as
            // the page object.
            container.removeView((RelativeLayout) object);
        }
    }

    @Override
    public MainPresenter createPresenter() {
        return new MainPresenter(this);
    }

    /**
     * The base class's loading, error and data callbacks are not used on this screen. Data arrives
     * through getMe and the update methods, and these callbacks only log or do nothing.
     */
    @Override
    public void showLoading(boolean pullToRefresh) {
    }

    @Override
    public void showContent() {
        System.out.println("MainActivity.showContent");
    }

    @Override
    protected String getErrorMessage(Throwable throwable, boolean pullToRefresh) {
        return null;
    }

    @Override
    public void showError(Throwable e, boolean pullToRefresh) {

    }

    @Override
    public void setData(Void data) {
        System.out.println("MainActivity.setData");
    }

    @Override
    public void loadData(boolean pullToRefresh) {
        System.out.println("MainActivity.loadData");
    }
}
