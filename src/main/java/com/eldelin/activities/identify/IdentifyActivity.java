/*
 * Runs a scan-and-identify screen: with a url extra it looks the code up at once, otherwise it
 * asks for the camera and shows a QR scanner fragment tagged "QR". Each url, whether scanned or
 * passed in, is routed by its text: urls containing "voucher" go to presenter.sendVoucher and the
 * rest go to presenter.identify, each with its matching prefix stripped. The presenter answers
 * through the IdentifyView callbacks. Each callback swaps one result layout into contentView or
 * hands off to the business screen. contentView is the single container shared by every screen.
 * Several steps are posted to it, so they run after the current callback or layout pass.
 */
package com.eldelin.activities.identify;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldelin.BaseMvpStyleActivity;
import com.eldelin.DLog;
import com.eldelin.activities.business.BusinessActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.BusinessBonus;
import com.eldelin.common.data.Card;
import com.eldelin.util.Barcode;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.QR;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public class IdentifyActivity
        extends BaseMvpStyleActivity<FrameLayout, JSONObject, IdentifyView, IdentifyPresenter>
        implements IdentifyView {

    /**
     * Request code matched in onRequestPermissionsResult to tell this camera request apart from
     * any other.
     */
    private static final int REQUEST_CAMERA_PERMISSIONS = 3;
    /**
     * Stripping this from a sticker url leaves the uuid, e.g. prefix + "abc" gives "abc"; a string
     * without the prefix passes through replace unchanged.
     */
    public static final String ELDELIN_STICKERS_PREFIX = "https://uuid.brand.example/stickers/";
    /**
     * isVoucher matches any url containing "voucher", so a voucher url lacking this prefix is
     * still sent, just unstripped.
     */
    public static final String ELDELIN_VOUCHER_PREFIX = "https://uuid.brand.example/vouchers/";

    /**
     * SINGLE_TOP makes a launch onto a running top instance arrive in onNewIntent instead of
     * creating a new one; a null url opens the scanner.
     */
    public static Intent createIntent(Context context, @Nullable String url) {
        return new Intent(context, IdentifyActivity.class)
                .putExtra("url", url)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DLog.i(this, "Identification url: %s", intent.getStringExtra("url"));
        if(isUuidInIntent(intent)) {
            identifyFromIntent(intent);
            // The url extra is dropped and the intent stored, so a later getIntent no longer
            // carries the same url.
            intent.removeExtra("url");
            setIntent(intent);
        } else {
            // The visibility check keeps a second QR fragment from being added when the scanner is
            // already up.
            if (!isQrVisible()) {
                showQrScreen();
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A url in the launch intent skips the camera and scanner entirely.
        if (isUuidInIntent(getIntent())) {
            showConnectingScreen();
            // Posting runs the lookup after onCreate returns, with the connecting layout already
            // in contentView.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    identifyFromIntent(getIntent());
                }
            });
        } else {
            // Without camera permission the scanner waits for onRequestPermissionsResult; with it,
            // the scanner shows immediately.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                try {

                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSIONS);
                } catch (Exception e) {
                }
            } else {
                showQrScreen();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSIONS) {
            // The camera entry is found by name rather than assumed to sit at index 0.
            int cameraIndex = ArrayUtils.indexOf(permissions, Manifest.permission.CAMERA);
            // An interrupted request delivers empty arrays
            if (cameraIndex < 0 || cameraIndex >= grantResults.length) {
                return;
            }

            // A grant opens the scanner. A denial closes the screen,
            // since there is nothing to show without the camera.
            if (PackageManager.PERMISSION_GRANTED == grantResults[cameraIndex]) {
                DLog.i("%s.onRequestPermissionsResult. Permission granted!", getClass().getSimpleName());
                showQrScreen();
            } else if (PackageManager.PERMISSION_DENIED == grantResults[cameraIndex]) {
                DLog.i("%s.onRequestPermissionsResult. Permission denied!", getClass().getSimpleName());
                finish();
            }
        }
    }

    /**
     * As for a scanned code: a voucher url goes to sendVoucher with the voucher prefix stripped,
     * anything else is identified as a sticker.
     */
    private void identifyFromIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        if (isVoucher(url)) {
            presenter.sendVoucher(url.replace(ELDELIN_VOUCHER_PREFIX, ""));
        } else {
            presenter.identify(getUuidFromIntent(intent));
        }
    }

    private boolean isUuidInIntent(Intent intent) {
        // createIntent always puts the "url" key, even for a null url, so hasExtra alone would be
        // true; the null check is what makes a null url mean "no url".
        return intent.hasExtra("url") && intent.getStringExtra("url") != null;
    }

    private String getUuidFromIntent(Intent intent) {
        return !isUuidInIntent(intent) ? "" : intent.getStringExtra("url").replace(ELDELIN_STICKERS_PREFIX, "");
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.identify;
    }

    private boolean isQrVisible() {
        // The scanner counts as visible while a fragment tagged "QR" is in the manager, the same
        // tag showQrScreen adds it under.
        return getSupportFragmentManager().findFragmentByTag("QR") != null;
    }

    @Override
    protected String getErrorMessage(Throwable throwable, boolean pullToRefresh) {
        return null;
    }

    @Override
    public void setData(JSONObject data) {

    }

    @Override
    public void loadData(boolean pullToRefresh) {

    }

    @Override
    public IdentifyPresenter createPresenter() {
        return new IdentifyPresenter();
    }

    /**
     * Replaces contentView with the scanner layout, then adds the QR fragment into that layout's
     * qrPreviewWrapper.
     */
    public void showQrScreen() {

        contentView.removeAllViews();
        getLayoutInflater().inflate(R.layout.identify_qr, contentView);

        final QR.QRIdentifiedListener qrListener = new QR.QRIdentifiedListener() {
            @Override
            public void onQRIdentified(final String url) {
                DLog.i(IdentifyActivity.this, "onQRIdentified. url: %s", url);

                // The scanner fragment and views go first; the connecting screen and the request
                // follow in a posted runnable, outside the scanner's own callback.
                removeQrView();
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        showConnectingScreen();

                        if (isVoucher(url)) {
                            presenter.sendVoucher(url.replace(ELDELIN_VOUCHER_PREFIX, ""));
                        } else {
                            presenter.identify(url.replace(ELDELIN_STICKERS_PREFIX, ""));
                        }
                    }
                });
            }

        };

        // The add is posted so the transaction runs after the freshly inflated qrPreviewWrapper is
        // attached.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.qrPreviewWrapper, QR.getInstance(qrListener), "QR")
                        .commit();
            }
        });

    }

    private boolean isVoucher(String url) {
        // A plain substring test, so any url containing "voucher" anywhere counts, not only ones
        // starting with the voucher prefix.
        return url.contains("voucher");
    }

    @Override
    public void showError(Throwable e, boolean pullToRefresh) {
        super.showError(e, pullToRefresh);
    }

    @Override
    public void showErrorScreen() {
        // Each result screen clears contentView first, so only one screen's views are inside it at
        // a time.
        contentView.removeAllViews();
        getLayoutInflater().inflate(R.layout.identify_error, contentView);
    }

    @Override
    public void showIdentifiedScreen(String userName, final Card card) {

        contentView.removeAllViews();
        getLayoutInflater().inflate(R.layout.identify_identified, contentView);

        // Fills the card screen: the small logo, the user name, the card number and the card group
        // as status.
        PicassoUtil.loadImage(this, card.logo.small, (ImageView) contentView.findViewById(R.id.logo));
        ((TextView) contentView.findViewById(R.id.customerName)).setText(userName);
        ((TextView) contentView.findViewById(R.id.customerId)).setText(card.number);
        ((TextView) contentView.findViewById(R.id.status)).setText(card.group);

        // The barcode is drawn in a posted runnable because its view has no measured size until
        // layout has run. The bitmap encodes card.number at that measured width and height.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                View barcode = findViewById(R.id.barcode);
                BitmapDrawable barcodeDrawable = new Barcode().create(card.number, barcode.getMeasuredWidth(), barcode.getMeasuredHeight(), getResources());
                barcode.setBackground(barcodeDrawable);
            }
        });
        blurBackground();
    }

    @Override
    protected void onStop() {
        // Leaving the screen finishes it, so coming back starts a new instance and a new
        // identification. A pause alone (the permission dialog, a new intent) keeps it.
        super.onStop();
        finish();
    }

    @Override
    public void showVoucher(BusinessBonus businessBonus, Business business) {

        contentView.removeAllViews();
        getLayoutInflater().inflate(R.layout.identify_voucher, contentView);

        PicassoUtil.loadImage(this, business.logo.small, (ImageView) contentView.findViewById(R.id.logo));
        ((TextView) contentView.findViewById(R.id.name)).setText(business.name);
        ((TextView) contentView.findViewById(R.id.bonus)).setText(getString(R.string.voucher_amount, businessBonus.amount));
        ((TextView) contentView.findViewById(R.id.expires)).setText(getString(R.string.voucher_expires, businessBonus.expires));

        blurBackground();

    }

    @Override
    public void showHasVoucherAlready(int businessId) {

        // Reuses the error layout, hides its retry control and swaps in the already-scanned
        // message; businessId is not displayed.
        contentView.removeAllViews();
        getLayoutInflater().inflate(R.layout.identify_error, contentView);

        contentView.findViewById(R.id.try_again).setVisibility(View.INVISIBLE);
        ((TextView) contentView.findViewById(R.id.point)).setText(getString(R.string.voucher_already_scanned));
    }

    @Override
    public void showErrorVoucherExpiredOrRemoved() {
        // Same layout and hidden retry as showHasVoucherAlready, with the expired-or-removed
        // message.
        contentView.removeAllViews();
        getLayoutInflater().inflate(R.layout.identify_error, contentView);

        contentView.findViewById(R.id.try_again).setVisibility(View.INVISIBLE);
        ((TextView) contentView.findViewById(R.id.point)).setText(getString(R.string.voucher_expired_or_removed));
    }

    private void blurBackground() {
    }

    private void showConnectingScreen() {

        // Unlike the other screens, this adds to contentView without clearing it; on the scan path
        // removeQrView has already emptied it.
        getLayoutInflater().inflate(R.layout.identify_connecting, contentView);
    }

    @Override
    public void startBusinessActivity(Integer businessId) {

        // Passes the business id as extra "business", then finishes, so going back skips this
        // screen.
        startActivity(new Intent(this, BusinessActivity.class)
                .putExtra("business", businessId));

        finish();
    }

    private void removeQrView() {
        // The fragment is removed only if it is attached; the views are cleared in either case.
        if (isQrVisible()) {
            getSupportFragmentManager().beginTransaction().remove(getQrFragment()).commit();
        }
        contentView.removeAllViews();
    }

    private QR getQrFragment() {
        return (QR) getSupportFragmentManager().findFragmentByTag("QR");
    }
}
