package com.eldelin.customviews;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.eldelin.util.Util;

public class SlideInPageTransformer implements ViewPager.PageTransformer {
    private static final float offset = 0.6f;

    @Override
    public void transformPage(View view, float position) {
        // Pages more than one page width away are left untouched.
        if (position < -1 || position > 1) return;

        int pageWidth = view.getWidth();

        float scaleFactor = Math.max(offset, 1 - Math.abs(position));
        float horizontal_margin = pageWidth * (1 - scaleFactor) / 2;

        float translationX = position * pageWidth * offset;

        String output = String.format("positioN: %f, offset: %f, smth: %f", position, offset, translationX);
        Util.log(output);
        // Only the current page and pages to its right are shifted, by position * 0.6 page widths.
        // Example: position 0.5 moves 0.3 of the page width.
        if (!(position < 0)) {
            view.setTranslationX(translationX);
        }

    }

}
