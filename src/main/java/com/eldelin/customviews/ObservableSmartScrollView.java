package com.eldelin.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.OverScroller;

/**
 * A SmartScrollView that reports its flings, the end of each touch scroll and every scroll change
 * to an observer.
 */
public class ObservableSmartScrollView extends SmartScrollView {

    /**
     * Overridable callbacks; by default a fling runs as in any ScrollView and the rest do nothing.
     */
    public static class SimpleObserver {

        /**
         * The scroller is set up with this fling, starting at the current scroll position and
         * bounded by the scroll range. Returning true means the observer handled the fling, so the
         * view does not fling itself and does not report the end of the touch scroll.
         */
        public boolean fling(OverScroller scroller, int velocityY) {
            return false;
        }

        public void onScrollFinished() {
        }

        public void onScrollChanged(int newY) {
        }
    }

    private SimpleObserver observer;
    private final OverScroller scroller;
    private boolean flingHandled;

    public ObservableSmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
    }

    public void setObserver(SimpleObserver observer) {
        this.observer = observer;
    }

    @Override
    public void fling(int velocityY) {
        if (observer != null) {
            int range = getChildCount() == 0 ? 0
                    : Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
            scroller.forceFinished(true);
            scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, range);
            if (observer.fling(scroller, velocityY)) {
                flingHandled = true;
                return;
            }
        }
        super.fling(velocityY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            flingHandled = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * ScrollView starts its fling while handling ACTION_UP, so by the end of this call it is known
     * whether the observer took over the gesture's end.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (observer != null && !flingHandled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
            observer.onScrollFinished();
        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (observer != null)
            observer.onScrollChanged(t);
    }
}
