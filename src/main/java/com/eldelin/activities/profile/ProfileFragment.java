/*
 * Shows a pager of business headers above a bottom sheet that holds posts, notifications and
 * loyalty tabs. The outer scroll view moves the sheet between closed (offset 0) and open (its
 * maximum offset), and its observer snaps it to one end after each fling or drag while shrinking
 * the current page's logo and fading its title. Choosing a page, or calling updateFragmentDataset,
 * sets business, closes the sheet and shows the posts tab, which refetches the business and
 * re-enables the contact and website buttons. Tab buttons swap child fragments in
 * fragmentContainer and give them the business after the next layout. updateFragmentDataset needs
 * onCreateView to have run, since it uses viewPager.
 */
package com.eldelin.activities.profile;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.eldelin.Api;
import com.eldelin.AppManager;
import com.eldelin.BaseFragment;
import com.eldelin.activities.WebBrowserActivity;
import com.eldelin.activities.profile.subfragments.ProfileLoyaltyFragment;
import com.eldelin.activities.profile.subfragments.ProfileNotificationsFragment;
import com.eldelin.activities.profile.subfragments.ProfilePostsFragment;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.customviews.ObservableSmartScrollView;
import com.eldelin.customviews.SmartScrollView;
import com.eldelin.dialogs.PickerListDialog;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import java.util.ArrayList;

public class ProfileFragment extends BaseFragment {

    /**
     * Records the last settled sheet position. It only picks the snap threshold in
     * shouldOpenBottomPart; isBottomOpened reads the scroll offset instead.
     */
    private enum ScrollState {
        OPENED,
        CLOSED
    }

    private ObservableSmartScrollView outerScroll;
    /**
     * Enabled only once the sheet reaches full height, and disabled again when the outer offset
     * returns to 0, so the two scroll views never both take drags.
     */
    private SmartScrollView innerScroll;


    /**
     * Business ids in pager order; the adapter looks each one up in user.businessMap, and
     * updateFragmentDataset replaces the whole list.
     */
    private ArrayList<Integer> businesses = new ArrayList<>();

    private LinearLayout contactBtn;
    private Button postsBtn;
    private Button loyaltyBtn;
    private Button notificationsBtn;
    private LinearLayout websiteBtn;

    private View fragmentContainer;

    private ProfilePostsFragment profilePostsFragment;
    private ProfileNotificationsFragment profileNotificationsFragment;
    private ProfileLoyaltyFragment profileLoyaltyFragment;

    public ViewPager viewPager;

    /**
     * A value of -1 means nothing was restored; otherwise it is the "page" value read in
     * onViewStateRestored.
     */
    private int restoredPageNumber = -1;

    private ScrollState currentState = ScrollState.CLOSED;

    /**
     * Milliseconds used by both the open and the close snap animations.
     */
    private int scrollAnimationDuration = 250;

    /**
     * Header view of the current page, found by its "page"+position tag. It may stay null if that
     * page is not built yet, and then the logo and title effects are skipped.
     */
    private View viewPagerPage;

    /**
     * Business whose tabs are shown; getBusiness swaps it for the freshly fetched copy.
     */
    private Business business;

    /**
     * Hands the context, unauthorized handler and token to init; the child tabs are later created
     * with the same handler and token.
     */
    public static ProfileFragment create(Context context, Api.UnauthorizedHandler unauthorizedHandler, String accessToken) {

        ProfileFragment result = new ProfileFragment();
        result.init(context, unauthorizedHandler, accessToken);

        return result;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The theme wrapper applies the white_texts_views style to the whole inflated layout
        // without changing the activity's theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.white_texts_views);
        final LayoutInflater inflaterWrapper = inflater.cloneInContext(contextThemeWrapper);
        final View view = inflaterWrapper.inflate(R.layout.fragment_profile, container, false);

        outerScroll = (ObservableSmartScrollView) view.findViewById(R.id.outerScrollView);
        outerScroll.setObserver(new ObservableSmartScrollView.SimpleObserver() {

            // A value of -1 marks the sizes as unread. They are read on the first scroll, when
            // resources and measured heights are available, and then cached with scrollMax.
            int logoBig = -1;
            int logoSmall;
            int scrollMax;

            @Override
            public boolean fling(OverScroller scroller, int velocityY) {

                // Predict where the fling ends to decide whether to snap open or closed
                Scroller s = new Scroller(getActivity());
                // The prediction is clamped between 0 and the maximum offset, so a hard upward
                // fling always predicts the maximum and opens the sheet.
                s.fling(0, scroller.getCurrY(), 0, velocityY, 0, 0, 0, getOuterScrollViewMaxScroll());

                if (shouldOpenBottomPart(s.getFinalY())) {
                    openBottomPart();
                } else {
                    closeBottomPart();
                }

                return true;

            }

            @Override
            public void onScrollFinished() {
                // A drag that ends without a fling snaps with the same thresholds, using the
                // current offset.
                if (shouldOpenBottomPart(outerScroll.getScrollY()))
                    openBottomPart();
                else
                    closeBottomPart();
            }

            @Override
            public void onScrollChanged(int newY) {

                if (viewPagerPage == null)
                    viewPagerPage = viewPager.findViewWithTag("page" + viewPager.getCurrentItem());

                if (logoBig < 0) {
                    logoBig = getActivity().getResources().getDimensionPixelSize(R.dimen.profile_header_logo_w);
                    logoSmall = getActivity().getResources().getDimensionPixelSize(R.dimen.profile_header_logo_w_bottom_opened);
                    scrollMax = getOuterScrollViewMaxScroll();
                }

                // The fraction is 1 when closed and 0 when fully open. Example: logoBig 200,
                // logoSmall 80, scrollMax 600 and offset 300 give 0.5, so the logo is 80 + 120 *
                // 0.5 = 140 px.
                double scrollFraction = 1 - ((double) outerScroll.getScrollY() / (double) scrollMax);
                int logoDimens = (int) ((double) logoSmall + (double) (logoBig - logoSmall) * (scrollFraction));
                if (viewPagerPage != null) {
                    ImageView logo = (ImageView) viewPagerPage.findViewById(R.id.profileHeaderLogo);
                    logo.getLayoutParams().height = logoDimens;
                    logo.getLayoutParams().width = logoDimens;
                    logo.requestLayout();

                    viewPagerPage.findViewById(R.id.businessTitle).setAlpha((float) scrollFraction);
                }

                // Moving the pager down by the same amount the content scrolled up keeps the
                // header fixed on screen while the sheet slides over it.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                rlp.topMargin = newY;
                viewPager.requestLayout();

                if (newY == 0)
                    innerScroll.setEnabled(false);

            }

            // Applies hysteresis. With maxScroll 1000, a closed sheet opens once the end point
            // passes 300, and an open sheet stays open only past 700, so a 650 end closes it.
            private boolean shouldOpenBottomPart(int finalYPosition) {
                int maxScroll = getOuterScrollViewMaxScroll();

                boolean result;

                if (currentState == ScrollState.OPENED)
                    result = finalYPosition > maxScroll * 0.7;
                else
                    result = finalYPosition > maxScroll * 0.3;

                return result;
            }

        });

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The pager is square (height equal to screen width), matching the square background set
        // in the adapter.
        viewPager.getLayoutParams().height = user.getScreenWidth();
        viewPager.setAdapter(new BusinessPageAdapter());
        viewPager.addOnPageChangeListener(pageChangeListener);

        innerScroll = (SmartScrollView) view.findViewById(R.id.innerScrollView);
        innerScroll.setEnabled(false);

        contactBtn = (LinearLayout) view.findViewById(R.id.contactBtn);

        LinearLayout locationBtn = (LinearLayout) view.findViewById(R.id.locationBtn);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The location button cycles through states: a closed sheet opens, an open sheet
                // on another tab returns to posts, and an open sheet on posts closes.
                if (!isBottomOpened())
                    openBottomPart();
                else if (!profilePostsFragment.isVisible())
                    showPostsFragment();
                else
                    closeBottomPart();

            }

        });


        websiteBtn = (LinearLayout) view.findViewById(R.id.websiteBtn);
        postsBtn = (Button) view.findViewById(R.id.postsBtn);
        notificationsBtn = (Button) view.findViewById(R.id.notificationsBtn);

        loyaltyBtn = (Button) view.findViewById(R.id.loyaltyBtn);
        fragmentContainer = view.findViewById(R.id.fragmentContainer);

        postsBtn.setOnClickListener(buttons2Listener);
        notificationsBtn.setOnClickListener(buttons2Listener);
        loyaltyBtn.setOnClickListener(buttons2Listener);


        // Posts starts selected to match the fragment added below.
        postsBtn.setSelected(true);

        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContactClicked(v);
            }
        });

        websiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the website in the in-app browser, passing the token of the card that
                // user.cardsMap holds under business.card.
                startActivity(WebBrowserActivity.createIntent(context, business.website, user.cardsMap.get(business.card).token, null));
            }
        });

        profilePostsFragment = ProfilePostsFragment.create(getActivity(), unauthorizedHandler, accessToken, null);

        // Uses add because the container starts empty; later tab switches use replace.
        getChildFragmentManager().beginTransaction().add(R.id.fragmentContainer, profilePostsFragment).commit();

        // Posting defers the sizing until after the first layout, when getHeight returns measured
        // values rather than 0.
        fragmentContainer.post(new Runnable() {
            @Override
            public void run() {

                int tilesHeight = profilePostsFragment.getOfferTilesHeight();
                int buttonBar1 = view.findViewById(R.id.buttonsContainer).getHeight();
                int buttonBar2 = view.findViewById(R.id.tabButtonsContainer).getHeight();

                // Places the sheet so that, when closed, the two button bars and the post tiles
                // exactly fill the screen below the status bar. Example: screen 1920, tiles 600,
                // bars 150 and 120, status 60 give a topMargin of 990.
                int topMargin = user.getScreenHeight() - (tilesHeight + buttonBar1 + buttonBar2 + User.getStatusBarHeight(context));
                View bottomWrapper = view.findViewById(R.id.bottomWrapper);
                RelativeLayout.LayoutParams bottomWrapperParams = (RelativeLayout.LayoutParams) bottomWrapper.getLayoutParams();
                bottomWrapperParams.topMargin = topMargin;
                bottomWrapper.requestLayout();

                View buttons1Gradient = view.findViewById(R.id.buttons1_gradient);
                RelativeLayout.LayoutParams buttons1GradientParams = (RelativeLayout.LayoutParams) buttons1Gradient.getLayoutParams();
                buttons1GradientParams.topMargin = topMargin;
                buttons1Gradient.requestLayout();

                // The inner list fills the screen minus the full-size logo and both button bars.
                int innerHeight = user.getScreenHeight() - (int) getResources().getDimension(R.dimen.profile_header_logo_w) - buttonBar1 - buttonBar2;
                innerScroll.getLayoutParams().height = innerHeight;
                innerScroll.requestLayout();

            }
        });

        return view;

    }

    /**
     * Total content height minus the visible height (screen minus status bar). Example: content
     * 3000, screen 1920 and status 60 give 1140.
     */
    public int getOuterScrollViewMaxScroll() {
        return getScrollViewInnerHeight(outerScroll) - user.getScreenHeight() + user.getStatusBarHeight();
    }

    /**
     * Sums the heights of all children; a value of 0 is returned before layout.
     */
    private int getScrollViewInnerHeight(ObservableSmartScrollView scrollView) {

        int result = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            result += scrollView.getChildAt(i).getHeight();
        }

        return result;

    }


    /**
     * Any nonzero offset counts as open, including mid-animation.
     */
    public boolean isBottomOpened() {
        return outerScroll.getScrollY() > 0;
    }

    private void openBottomPart() {

        // When already at the maximum no animation runs, and the sheet counts as open at once.
        if (outerScroll.getScrollY() != getOuterScrollViewMaxScroll()) {

            // The maximum is recomputed on each frame, so OPENED is set and the inner scroll
            // enabled only on the frame that lands on it.
            ValueAnimator animator = ValueAnimator.ofInt(outerScroll.getScrollY(), getOuterScrollViewMaxScroll()).setDuration(scrollAnimationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    outerScroll.setScrollY((int) animation.getAnimatedValue());
                    if ((Integer) animation.getAnimatedValue() == getOuterScrollViewMaxScroll()) {
                        currentState = ScrollState.OPENED;
                        innerScroll.setEnabled(true);
                    }
                }
            });
            animator.start();

        } else {
            currentState = ScrollState.OPENED;
            innerScroll.setEnabled(true);
        }

    }

    /**
     * Resets the tab first: if another tab is showing it switches to posts, which refetches the
     * business; otherwise it scrolls the posts list to the top. Then it animates the outer offset
     * to 0.
     */
    public void closeBottomPart() {

        if (!profilePostsFragment.isVisible())
            showPostsFragment();
        else
            innerScroll.smoothScrollTo(0, 0);

        // At offset 0 nothing animates and currentState is left unchanged.
        if (outerScroll.getScrollY() > 0) {

            ValueAnimator animator = ValueAnimator.ofInt(outerScroll.getScrollY(), 0).setDuration(scrollAnimationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    outerScroll.setScrollY((int) animation.getAnimatedValue());
                    if ((Integer) animation.getAnimatedValue() == 0) {
                        currentState = ScrollState.CLOSED;
                    }
                }
            });
            animator.start();

        }

    }

    /**
     * Selecting the already-selected tab returns early, so the sheet is not opened. Any real
     * switch ends by opening the sheet if it is closed.
     */
    View.OnClickListener buttons2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.postsBtn:
                    if (!postsBtn.isSelected()) {
                        showPostsFragment();
                    } else
                        return;
                    break;
                case R.id.notificationsBtn:
                    if (!notificationsBtn.isSelected()) {

                        postsBtn.setSelected(false);
                        notificationsBtn.setSelected(true);
                        loyaltyBtn.setSelected(false);

                        if (profileNotificationsFragment == null)
                            profileNotificationsFragment = ProfileNotificationsFragment.create(context, unauthorizedHandler, accessToken);

                        // The listener removes itself, so updateFragment runs once, on the first
                        // layout after the replace below is committed. Committed at once, as a
                        // layout that came first would find the tab not yet visible.
                        fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                fragmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                profileNotificationsFragment.updateFragment(business);
                            }
                        });

                        getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, profileNotificationsFragment).commitNow();
                    } else {
                        return;
                    }
                    break;
                case R.id.loyaltyBtn:
                    if (!loyaltyBtn.isSelected()) {

                        // An inactive card shows an alert and returns before any selection
                        // changes, so the current tab stays.
                        if (!user.cardsMap.get(business.card).active) {
                            showAlert(null, R.string.profile_loyalty_card_inactive);
                            return;
                        }
                        postsBtn.setSelected(false);
                        notificationsBtn.setSelected(false);
                        loyaltyBtn.setSelected(true);

                        if (profileLoyaltyFragment == null)
                            profileLoyaltyFragment = ProfileLoyaltyFragment.create(context, unauthorizedHandler, accessToken);

                        fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                fragmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                profileLoyaltyFragment.updateFragment(business);
                            }
                        });

                        getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, profileLoyaltyFragment).commitNow();

                        // A card-view statistic is sent each time the loyalty tab is switched to.
                        appManager.sendStatisticsCardView(business.card);

                    } else {
                        return;
                    }
                    break;
            }

            if (!isBottomOpened())
                openBottomPart();
        }
    };

    /**
     * Selects the posts tab and schedules a refetch of business.id for the next layout; the
     * listener reads business when it fires, not when it is added.
     */
    public void showPostsFragment() {

        postsBtn.setSelected(true);
        notificationsBtn.setSelected(false);
        loyaltyBtn.setSelected(false);

        // Showing posts always refetches the business. The reply replaces business and re-enables
        // the contact and website buttons. The layout is requested because replacing the posts
        // tab with itself lays nothing out.
        fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fragmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getBusiness(business.id);
            }
        });

        getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, profilePostsFragment).commit();
        fragmentContainer.requestLayout();


    }

    /**
     * Selects the loyalty tab without the active-card check or statistic of the loyalty button. It
     * expects profileLoyaltyFragment to exist already and refetches the business after layout.
     */
    public void showVouchers() {
        postsBtn.setSelected(false);
        notificationsBtn.setSelected(false);
        loyaltyBtn.setSelected(true);

        fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fragmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getBusiness(business.id);
            }
        });
        getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, profileLoyaltyFragment).commit();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // savedInstanceState is null on first creation, which keeps the default of -1.
        if (savedInstanceState != null) {
            restoredPageNumber = savedInstanceState.getInt("page");
        }

    }

    /**
     * Asynchronous: the callback overwrites business, passes the new data to the posts tab and
     * enables the buttons.
     */
    private void getBusiness(int businessId) {
        appManager.getBusiness(businessId, new AppManager.ApiRequest<Business>() {
            @Override
            public void didReceiveData(Business data) {
                business = data;
                profilePostsFragment.updateFragment(data);
                contactBtn.setEnabled(true);
                websiteBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Only page selection is handled; it starts the full business switch.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            onBusinessChange(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Drops the cached header, closes the sheet, sets the new business, disables contact until the
     * refetch in showPostsFragment completes, and records a business view.
     */
    private void onBusinessChange(int position) {

        viewPagerPage = viewPager.findViewWithTag("page" + position);

        if (isBottomOpened()) {
            closeBottomPart();
        }

        Integer businessId = businesses.get(position);
        this.business = user.businessMap.get(businessId);

        contactBtn.setEnabled(false);

        showPostsFragment();

        appManager.sendStatisticsBusinessView(businessId);
    }

    /**
     * Copies the ids into the adapter's own list. The notify call makes every page rebuild through
     * POSITION_NONE.
     */
    public void updateFragmentDataset(int businessId, ArrayList<Integer> businesses) {

        this.business = user.businessMap.get(businessId);

        this.businesses.clear();
        this.businesses.addAll(businesses);


        viewPager.getAdapter().notifyDataSetChanged();

        // businessId must be in the list; otherwise indexOf gives -1 and businesses.get(-1) in
        // onBusinessChange throws.
        int position = businesses.indexOf(businessId);
        viewPager.setCurrentItem(position);
        // Called directly because setCurrentItem raises no page-selected event when the position
        // is unchanged.
        onBusinessChange(position);

        // The restored page is applied after the requested one and only when it is positive.
        if (restoredPageNumber > 0 && restoredPageNumber <= businesses.size()) {
            viewPager.setCurrentItem(restoredPageNumber);
        }

    }

    /**
     * The dialog offers call and email entries only for fields that are non-empty.
     */
    public void onContactClicked(View v) {

        PickerListDialog pld = new PickerListDialog();

        if (!business.phone.isEmpty())
            pld.addItem(getString(R.string.call), new Runnable() {
                @Override
                public void run() {
                    // ACTION_CALL places the call directly instead of opening the dialer.
                    startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse(String.format("tel:%s", business.phone))));
                }
            });

        if (!business.email.isEmpty())
            pld.addItem(getString(R.string.email), new Runnable() {
                @Override
                public void run() {
                    try {
                        // The message/rfc822 type limits the chooser to email apps; when none can
                        // handle it, the caught exception shows a toast.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, new String[]{business.email}), "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Util.showToast(context, getString(R.string.no_email_clients));
                    }
                }
            });

        pld.show(getActivity().getFragmentManager(), "contact-clicked");

    }

    /**
     * Builds one header page per id in businesses; the pages are keyed by their own view.
     */
    class BusinessPageAdapter extends PagerAdapter {

        public BusinessPageAdapter() {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflated without a parent and added to the container manually below.
            RelativeLayout layout = (RelativeLayout) getLayoutInflater(null).inflate(R.layout.profile_header, null);

            // The tag lets onScrollChanged and onBusinessChange find this page's header by
            // position.
            layout.setTag("page" + position);

            Business business = user.businessMap.get(businesses.get(position));

            PicassoUtil.loadImage(context, business.logo.small, (ImageView) layout.findViewById(R.id.profileHeaderLogo));
            ImageView headerBackgroundImage = (ImageView) layout.findViewById(R.id.profileHeaderBackground);
            // The background is forced square at screen width, the same as the pager height.
            headerBackgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(user.getScreenWidth(), user.getScreenWidth()));
            PicassoUtil.loadImage(context, business.cover.normal, headerBackgroundImage);
            ((TextView) layout.findViewById(R.id.businessName)).setText(business.name);
            ((TextView) layout.findViewById(R.id.businessTitle)).setText(business.title);

            container.addView(layout);
            return layout;

        }

        @Override
        public int getCount() {
            return businesses.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison matches it.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt when the list of businesses changes.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added.
            container.removeView((View) object);
        }
    }


}
