/*
 * Robolectric tests for two custom views: ProgressBar must reject values outside 0–100 and, after
 * its animation, set its first child's layout weight, and SlideInPageTransformer must shift a page
 * sideways by a share of its width.
 */
package com.eldelin.customviews;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarTest {

    @Test
    public void acceptsZeroToHundredAndAnimatesTheBarToTheValue() {
        ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication());
        // -1 and 101 sit just outside the accepted 0–100 range, so each must throw
        // IllegalArgumentException.
        for (int outside : new int[]{-1, 101}) {
            try {
                bar.setProgress(outside);
                fail("accepted " + outside);
            } catch (IllegalArgumentException expected) {
            }
        }
        bar.setProgress(0);
        bar.setProgress(40);
        // The bar animates toward the new value, so the main looper is advanced 400 ms before the
        // weight is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(40f, ((LinearLayout.LayoutParams) bar.getChildAt(0).getLayoutParams()).weight, 0f);
        bar.setProgress(100);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // At 100 the test expects the first child's weight to be 0, not 100.
        assertEquals(0f, ((LinearLayout.LayoutParams) bar.getChildAt(0).getLayoutParams()).weight, 0f);
    }

    @Test
    public void slideInTransformerShiftsThePageByAPartOfItsWidth() {
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 200, 100);
        // For a 200-pixel-wide page at position 0.5 the expected shift is 60, which is 0.3 of the
        // width.
        new SlideInPageTransformer().transformPage(page, 0.5f);
        assertEquals(60f, page.getTranslationX(), 0.01f);
    }
}
