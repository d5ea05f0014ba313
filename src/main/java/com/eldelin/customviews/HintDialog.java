package com.eldelin.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * A dialog without a title that shows the given layout as a hint. A tap on the layout, or outside
 * it, dismisses the dialog.
 */
public class HintDialog extends Dialog {

    public HintDialog(Context context, int layoutRes) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View content = LayoutInflater.from(context).inflate(layoutRes, null);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(content);
        setCanceledOnTouchOutside(true);
    }
}
