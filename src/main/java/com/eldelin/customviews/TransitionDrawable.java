/*
 * TransitionDrawable that records which layer its last transition call targeted: startTransition
 * marks the second layer as shown and reverseTransition the first. The flag changes at call time,
 * before the fade completes.
 */
package com.eldelin.customviews;

import android.graphics.drawable.Drawable;

public class TransitionDrawable extends android.graphics.drawable.TransitionDrawable {

    private boolean isFirstVisible = true;

    public TransitionDrawable(Drawable[] layers) {
        super(layers);
    }

    @Override
    public void startTransition(int durationMillis) {
        super.startTransition(durationMillis);
        isFirstVisible = false;
    }

    @Override
    public void reverseTransition(int duration) {
        super.reverseTransition(duration);
        isFirstVisible = true;
    }

    public boolean isFirstVisible() {
        return isFirstVisible;
    }

}
