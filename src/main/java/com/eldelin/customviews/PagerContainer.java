package com.eldelin.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager that fills the area inside this view's padding. Children are not clipped, so
 * the neighbouring pages show in the padding, and touches there are handed to the pager so it can
 * be dragged from them too.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);

        viewPager = new ViewPager(context);
        viewPager.setClipChildren(false);
        viewPager.addOnPageChangeListener(this);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Reached only for touches outside the pager, as touches inside it go to the pager itself.
     * They are moved into the pager's coordinates and handed on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ev.offsetLocation(-viewPager.getLeft(), -viewPager.getTop());
        return viewPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The neighbour pages drawn outside the pager must be redrawn as it scrolls.
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
