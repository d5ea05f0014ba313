/*
 * Full-screen translucent dialog with no title bar, showing a centred animated spinner over a
 * dimmed black backdrop; every view is built in code inside the constructor.
 */
package com.eldelin.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eldelin.app.R;

public class ProgressDialog extends Dialog {

    @SuppressWarnings("deprecation")
    public ProgressDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        ImageView progressBarImage = new ImageView(context);
        Drawable progressbarDrawable;
        // Above Lollipop the getDrawable overload that takes a theme is used; Lollipop and earlier
        // use the deprecated one-argument form.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            progressbarDrawable = getContext().getResources().getDrawable(R.drawable.progressbar_white, null);
        } else {
            progressbarDrawable = context.getResources().getDrawable(R.drawable.progressbar_white);
        }
        progressBarImage.setBackground(progressbarDrawable);
        progressBarImage.setAlpha(1.0f);
        // The spinner is drawn at 40% of its natural size on both axes.
        progressBarImage.setScaleX(0.4f);
        progressBarImage.setScaleY(0.4f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBarImage.setLayoutParams(lp);
        // The cast requires progressbar_white to be an animation drawable; any other drawable type
        // throws ClassCastException here.
        AnimationDrawable progressbar = (AnimationDrawable) progressBarImage.getBackground();
        progressbar.start();

        RelativeLayout layout = new RelativeLayout(context);
        layout.addView(progressBarImage);

        ColorDrawable blackBackground = new ColorDrawable(Color.BLACK);
        // Alpha 130 of 255 makes the backdrop roughly half opaque.
        blackBackground.setAlpha(130);
        layout.setBackground(blackBackground);

        setContentView(layout);
    }

}
