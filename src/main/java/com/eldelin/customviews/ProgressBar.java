/*
 * Thin horizontal bar drawn as one white child whose layout weight, out of a weight sum of 100, is
 * animated to the requested percentage. setProgress cancels and restarts a single shared 300 ms
 * animator from the last value reached to the new target.
 */
package com.eldelin.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

public class ProgressBar extends LinearLayout {

    private ValueAnimator animator;
    /**
     * Last animated weight; the next animation starts here, so a cancelled run continues from
     * where the bar visibly stopped.
     */
    int current = 0;

    public ProgressBar(Context context) {
        super(context);
        init();
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        final View progress = new View(getContext());
        progress.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT));
        progress.setBackgroundColor(Color.WHITE);
        addView(progress);

        animator = ValueAnimator.ofInt(0, 100).setDuration(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator(getContext(), null));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                setWeight(progress, value);
                current = value;
                // On reaching 100 the weight drops to 0, hiding the bar, while current keeps 100.
                // Example: setProgress(40) from 0 widens the bar to 40 of 100 parts over 300 ms.
                if (value == 100) setWeight(progress, 0);
            }
        });
        setOrientation(HORIZONTAL);
        setWeightSum(100);
    }

    private void setWeight(View view, int value) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.weight = value;
        view.requestLayout();
    }

    public void setProgress(int progress) {
        if (progress < 0 || progress > 100) throw new IllegalArgumentException("Progress may be between 0 and 100 percentages");
        animator.cancel();
        animator.setIntValues(current, progress);
        animator.start();
    }
}
