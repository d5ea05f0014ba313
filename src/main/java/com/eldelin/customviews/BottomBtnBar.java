/*
 * Bottom navigation bar whose three buttons come from its inflated XML children. onFinishInflate
 * looks them up, attaches the shared click listener and the long-press listener, and styles the
 * bar by the type of the host Context. A tap is routed by view id to the newsfeed, the identify
 * screen or the bottom sheet menu. Tab highlighting only works when the bar is inflated with one
 * of the checked Activity types as its Context.
 */
package com.eldelin.customviews;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldelin.activities.PostActivity;
import com.eldelin.activities.identify.IdentifyActivity;
import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.eldelin.util.Ui;

public class BottomBtnBar extends RelativeLayout {
    View newsfeedBtn, identifyBtn, moreBtn;
    ImageView newsfeedImg, identifyImg;
    TextView newsfeedTxt, identifyTxt, moreTxt;

    /**
     * One listener serves all three buttons and the view id picks the action; taps on any other id
     * do nothing.
     */
    View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.newsfeedBtn:
                    MainActivity.start(getContext());
                    break;
                case R.id.identifyBtn:
                    onIdentifyClicked();
                    break;
                case R.id.moreBtn:
                    onMoreClicked();
                    break;
            }
        }
    };

    public BottomBtnBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomBtnBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBtnBar(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups run after the XML children exist, so they only succeed when the layout
        // supplies every id used here; a missing button id leaves a null field that fails at the
        // setOnClickListener calls below.
        newsfeedBtn = findViewById(R.id.newsfeedBtn);
        identifyBtn = findViewById(R.id.identifyBtn);
        moreBtn = findViewById(R.id.moreBtn);

        newsfeedTxt = (TextView) findViewById(R.id.newsdeed_txt);
        identifyTxt = (TextView) findViewById(R.id.bottom_bar_identify_txt);
        moreTxt = (TextView) findViewById(R.id.bottom_bar_more_txt);

        newsfeedImg = (ImageView) findViewById(R.id.newsfeed_img);
        identifyImg = (ImageView) findViewById(R.id.bottom_bar_identify_img);

        newsfeedBtn.setOnClickListener(clickListener);
        identifyBtn.setOnClickListener(clickListener);
        moreBtn.setOnClickListener(clickListener);
        moreBtn.setOnLongClickListener(onMoreLongClickListener);

        // The newsfeed button is disabled while the host is already MainActivity, so a tap cannot
        // restart it from itself.
        newsfeedBtn.setEnabled(!isMainActivity());

        // MainActivity and PostActivity both highlight the newsfeed tab; IdentifyActivity
        // highlights identify and sets the other labels to the dark colour; any other host keeps
        // the layout's default styling.
        if (isMainOrPostActivity()) {
            newsfeedImg.setImageDrawable(Ui.getDrawable(getContext(), R.drawable.icon_newsfeed_active));
            newsfeedTxt.setTextColor(getResources().getColor(R.color.blue_active));
        } else if (isIdentifyActivity()) {
            identifyImg.setImageDrawable(Ui.getDrawable(getContext(), R.drawable.qr_scan_btn_active));
            identifyTxt.setTextColor(getResources().getColor(R.color.blue_active));
            newsfeedTxt.setTextColor(getResources().getColor(R.color.text_states_dark));
            newsfeedTxt.setTextColor(getResources().getColor(R.color.text_states_dark));
            moreTxt.setTextColor(getResources().getColor(R.color.text_states_dark));
        }
    }

    /**
     * Long press on More shows the app's versionName in a short toast; if the package lookup
     * throws, the stack trace is logged and no toast appears.
     */
    View.OnLongClickListener onMoreLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String version = "";
            try {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                version = pInfo.versionName;
                Toast.makeText(getContext(), "Version: " + version, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // open the menu.
            return true;
        }
    };

    private boolean isIdentifyActivity() {
        return getContext() instanceof IdentifyActivity;
    }

    public void onMoreClicked() {
        BottomSheetMenu.show(getContext());
    }

    public void onIdentifyClicked() {
        getContext().startActivity(IdentifyActivity.createIntent(getContext(), null));
    }

    private boolean isMainOrPostActivity() {
        return isMainActivity() || getContext() instanceof PostActivity;
    }

    private boolean isMainActivity() {
        return getContext() instanceof MainActivity;
    }

}
