/*
 * A NestedScrollView that freezes its own scrolling while a drag gesture is in progress. The
 * dragging flag is set by onTouchEvent on a move. It is cleared by a down event, or in
 * dispatchTouchEvent by an up or cancel. While the flag is set, dispatchTouchEvent drops incoming
 * events, and scrollTo, setScrollY, computeScroll and onScrollChanged skip their superclass calls,
 * so the scroll offset stays where it was. fling, scrollBy and onNestedScroll only print a trace
 * line and never reach the superclass.
 */
package com.eldelin.activities.profile;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OuterScrollView extends NestedScrollView {

    public OuterScrollView (Context context) {
        super(context);
        init();
    }

    public OuterScrollView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OuterScrollView (Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Gesture state read by the touch and scroll overrides below; it has package visibility, so
     * classes in this package can also read or set it directly.
     */
    boolean dragging = false;

    private void init() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction() is compared whole, without masking, so a second finger's pointer-down or
        // pointer-up events match none of these constants and leave the flag unchanged.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            System.out.println("SETTING DRAGGING TO TRUE");
            dragging = true;
        }
        else {
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
                System.out.println("ACTION_UP or ACTION_CANCEL");
            else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                System.out.println("ACTION_DOWN. DRAGGING TO FALSE");
                dragging = false;
            }
        }

        // The superclass still gets every event that reaches this method, including the move that
        // has just set the flag.
        boolean result = super.onTouchEvent(ev);
        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        System.out.println("onSrollChanged " + l + ", t" + t);
        // While dragging, the scroll-change notification and whatever the superclass does with it
        // are not passed on.
        if (!dragging) {
            System.out.println("OuterScrollView.onScrollChanged. superOnScrollChanged()");
            super.onScrollChanged(l,t,oldl,oldt);
        }
    }

    @Override
    public void computeScroll() {
        System.out.println("OuterScrollView.computeScroll dragging = " + dragging);
        // Skipping the superclass here keeps a running scroller animation from moving the view
        // while a drag is active.
        if (!dragging) {
            System.out.println("super.computeScroll()");
            super.computeScroll();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        System.out.println("OuterScrollView.onInterceptTouchEvent");

        // While dragging, the gesture is never intercepted, so events stay with the children.
        if (dragging) {
            return false;
        }

        System.out.println("OuterScrollView.onInterceptTouchEvent - return super.onInterceptTouchEvent(ev);");
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        boolean result = false;
        System.out.println("OuterScrollView.dispatchTouchEvent");

        // Example: a down clears the flag and passes through; the first move that reaches
        // onTouchEvent sets it; later moves are dropped and return false; the up resets the flag
        // but is itself dropped, so the superclass never sees that up.
        if (dragging) {
            // While dragging, events are swallowed until the gesture ends
            if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
            }
        }
        else {
            result = super.dispatchTouchEvent(ev);
            System.out.println("OuterScrollView.dispatchTouchEvent - super.dispatchTouchEvent(ev) . result " + result);
        }

        return result;
    }

    public void reportState() {
        System.out.println(" ------- OuterScrollView.reportState ------");
        System.out.println("dragging: " + dragging);
        System.out.println(" ------- OuterScrollView.reportState ------");
    }

    /**
     * Only prints a trace line; the velocity is not passed to the superclass.
     */
    @Override
    public void fling(int velocityY) {
        System.out.println("OuterScrollView.fling");
    }

    /**
     * Only prints a trace line, so scroll left unconsumed by a nested child is not applied to this
     * view.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        System.out.println("OuterScrollView.onNestedScroll");
    }

    @Override
    public void scrollBy(int x, int y) {
        System.out.println("OuterScrollView.scrollBy");
    }

    @Override
    public void scrollTo(int x, int y) {
        System.out.println("OuterScrollView.scrollTo dragging = " + dragging);
        if (!dragging) {
            System.out.println("super.scrollTo(x, y);");
            super.scrollTo(x, y);
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        System.out.println("OuterScrollView.onStartNestedScroll");
        return super.onStartNestedScroll(child,target,nestedScrollAxes);
    }

    @Override
    public void setScrollY (int value) {
        System.out.println("OuterScrollView.setScrollY value = " + value + ", dragging " + dragging);
        if (!dragging)
            super.setScrollY(value);
    }


}
