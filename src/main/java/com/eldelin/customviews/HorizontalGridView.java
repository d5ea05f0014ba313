/*
 * Grid view that appears horizontal by rotating itself a quarter turn counter-clockwise once its
 * adapter is set.
 */
package com.eldelin.customviews;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListAdapter;

@Deprecated
public class HorizontalGridView extends GridView {

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Height becomes the screen width because after the rotation the height runs across the
        // screen; layout params must already exist when setAdapter is called.
        getLayoutParams().height = width;

        setRotation(-90);
    }
}
