/*
 * Scroll view that shares vertical drags with a nested instance of itself. Each instance finds its
 * nearest SmartScrollView ancestor once attached, registers itself there as the active child on
 * ACTION_DOWN and clears it on ACTION_UP or ACTION_CANCEL. The outer instance then uses the
 * child's scroll position, the drag direction and the child's enabled flag to decide in
 * onInterceptTouchEvent whether to take the gesture.
 */
package com.eldelin.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView {

    public int MOVING_UP = 2;
    public int MOVING_DOWN = 1;
    public int MOVING_NOWHERE = 0;

    private float lasty;
    private int direction;

    /**
     * Own enabled flag behind isEnabled and setEnabled; an outer instance reads it to decide
     * whether to take over the drag.
     */
    private boolean enabled;

    private SmartScrollView parent;
    private SmartScrollView child;

    public SmartScrollView(Context context) {
        super(context);
        init();
    }

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmartScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        enabled = true;

        // The lookup is posted because the view has no parents yet while its constructor runs.
        post(new Runnable() {
            @Override
            public void run() {
                parent = getParentScrollView();
            }
        });
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActiveScrollview(SmartScrollView active) {
        child = active;
    }

    public void removeActiveScrollView() {
        child = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled) {
            setScrollY(getScrollY());
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The child registers on ACTION_DOWN, and the outer intercept ignores the child on
        // ACTION_DOWN, so the child counts from the first move onward.
        if (parent != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            parent.setActiveScrollview(this);
        } else if (parent != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            parent.removeActiveScrollView();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            direction = MOVING_NOWHERE;
            lasty = ev.getY();
        }

        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            removeActiveScrollView();
        }

        // Direction compares this Y with the previous one: larger means the finger moved down,
        // smaller means up, equal means none; for ACTION_CANCEL the view's top is subtracted
        // first.
        float y = ev.getAction() == MotionEvent.ACTION_CANCEL ? ev.getY() - getTop() : ev.getY();
        if (y > lasty) {
            direction = MOVING_DOWN;
        } else if (y < lasty) {
            direction = MOVING_UP;
        } else {
            direction = MOVING_NOWHERE;
        }
        lasty = y;

        boolean intercept;
        if (child != null && ev.getAction() != MotionEvent.ACTION_DOWN) {

            // Remaining scroll distance of the child, where zero means scrolled to the end.
            // Example: content bottom 1500, height 500, scrollY 1000 gives 0.
            int offset = child.getChildAt(getChildCount() - 1).getBottom() - (child.getHeight() + child.getScrollY());

            // Intercept only when the active inner scroll view is at its edge or disabled
            boolean top = ev.getAction() != MotionEvent.ACTION_DOWN && direction == MOVING_DOWN && child.getScrollY() == 0;
            boolean bottom = ev.getAction() != MotionEvent.ACTION_DOWN && direction == MOVING_UP && offset == 0;
            boolean disabled = !child.isEnabled();

            intercept = top || bottom || disabled ? super.onInterceptTouchEvent(ev) : false;
        } else {
            intercept = super.onInterceptTouchEvent(ev);
        }
        return intercept;
    }

    /**
     * The search starts at the grandparent, so the direct parent is never matched; it returns null
     * when no ancestor is a SmartScrollView.
     */
    protected SmartScrollView getParentScrollView() {
        SmartScrollView parent = null;
        ViewParent currentView = getParent();
        while (currentView != null) {
            currentView = currentView.getParent();
            if (currentView instanceof SmartScrollView) {
                parent = (SmartScrollView) currentView;
                break;
            }
        }
        return parent;
    }

}
