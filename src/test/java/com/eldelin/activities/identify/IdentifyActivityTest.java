/*
 * Tests the identify screen, which resolves scanned or tapped codes. It covers stickers, vouchers,
 * camera permission, and NFC tags that arrive through the main screen. Each test logs in, either
 * as the seeded user or as a new sign-up, and loads the profile first. It then opens the screen,
 * with camera permission either granted or left to be requested. Scans are fed straight to the QR
 * fragment's handleResult instead of the camera, and the result is read from the views the screen
 * fills in later. The NFC tests turn on the shadowed adapter. They check which activity the main
 * screen starts and which activity holds foreground dispatch.
 */
package com.eldelin.activities.identify;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import com.eldelin.AppManager;
import com.eldelin.TestSupport;
import com.eldelin.activities.business.BusinessActivity;
import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.eldelin.util.QR;
import com.eldelin.util.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IdentifyActivityTest {

    /**
     * The test application, used for preferences, permissions, strings and the cached User.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        User.invalidateUser(app);
    }

    /** Logs in as the app does and loads /me, as MainActivity does before the identify button. */
    private void logIn(String token) {
        final boolean[] done = {false};
        // No callback object is given here. Only the profile load matters, and the flag below
        // marks when it has answered.
        AppManager.create(app, null, token).me(new AppManager.ApiRequest<Boolean>() {
            @Override
            public void didReceiveData(Boolean changed) {
                done[0] = true;
            }
        });
        TestSupport.waitFor(() -> done[0]);
    }

    private void logInSeed() {
        try {
            // A failed login or a bad JSON reply becomes an AssertionError, so the caller needs no
            // throws clause.
            JSONObject user = TestSupport.call("POST", "/login", "email=seed@example.com&password=password1").getJSONObject("user");
            User.storeLoginData(app, user.getString("access_token"), user.getString("expires"));
            logIn(user.getString("access_token"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The identify button's screen, with camera permission granted. */
    private IdentifyActivity openScanner() {
        // Granting the camera permission before the activity is built means it can set up the
        // scanner without a request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        IdentifyActivity activity = Robolectric.buildActivity(IdentifyActivity.class, IdentifyActivity.createIntent(app, null)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void scan(IdentifyActivity activity, String text) {
        // The QR fragment is found under the tag "QR". Its handleResult receives a Result with the
        // given text, as if the camera had decoded it.
        QR qr = (QR) activity.getSupportFragmentManager().findFragmentByTag("QR");
        Result result = new Result();
        result.setContents(text);
        qr.handleResult(result);
    }

    private String waitForText(IdentifyActivity activity, int id) {
        // The result views are added after the asynchronous lookup, so the method waits until the
        // view exists before reading it.
        TestSupport.waitFor(() -> activity.findViewById(id) != null);
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ownStickerShowsCardWithBarcode() {
        logInSeed();
        IdentifyActivity activity = openScanner();
        View wrapper = activity.findViewById(R.id.qrPreviewWrapper);
        // With the permission granted, a ZBar scanner view sits inside the preview wrapper.
        assertNotNull(TestSupport.find(wrapper, ZBarScannerView.class));

        // A sticker that belongs to the logged-in user shows that user's own card: name, card
        // number and status.
        scan(activity, IdentifyActivity.ELDELIN_STICKERS_PREFIX + "sticker-aroma-seed");
        assertEquals("Seed User", waitForText(activity, R.id.customerName));
        assertEquals("AC000001", ((TextView) activity.findViewById(R.id.customerId)).getText().toString());
        assertEquals("Gold", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // The barcode background is checked only after one more pass of the main looper.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.barcode).getBackground());
    }

    @Test
    public void otherUsersStickerOpensItsBusinessAndUnknownStickerShowsError() {
        // A new user scans the seeded user's sticker. The scan opens business 5 and adds that
        // business to the new user's cached business map.
        logIn(TestSupport.signUpAndStoreLogin(app, "identify-other@example.com"));
        IdentifyActivity activity = openScanner();
        scan(activity, IdentifyActivity.ELDELIN_STICKERS_PREFIX + "sticker-market-seed");
        TestSupport.waitFor(() -> activity.isFinishing());
        Intent business = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusinessActivity.class.getName(), business.getComponent().getClassName());
        assertEquals(5, business.getIntExtra("business", -1));
        assertEquals("Elm Street Bakery", User.getUser(app).businessMap.get(5).name);

        IdentifyActivity second = openScanner();
        // An unknown sticker shows the error text, and the try-again button is visible.
        scan(second, IdentifyActivity.ELDELIN_STICKERS_PREFIX + "sticker-nobody");
        assertEquals("This code could not be identified.", waitForText(second, R.id.point));
        assertTrue(second.findViewById(R.id.try_again).isShown());
    }

    @Test
    public void voucherFirstShownThenAlreadyScannedOrExpired() {
        logIn(TestSupport.signUpAndStoreLogin(app, "identify-voucher@example.com"));
        IdentifyActivity activity = openScanner();
        scan(activity, IdentifyActivity.ELDELIN_VOUCHER_PREFIX + "voucher-aroma-valid");
        assertEquals("Aroma Coffee", waitForText(activity, R.id.name));
        // The amount string is formatted with the double 5, so it matches the screen's own
        // formatting of the voucher value.
        assertEquals(app.getString(R.string.voucher_amount, 5d), ((TextView) activity.findViewById(R.id.bonus)).getText().toString());
        assertEquals(app.getString(R.string.voucher_expires, "31.12.2030"), ((TextView) activity.findViewById(R.id.expires)).getText().toString());

        IdentifyActivity again = openScanner();
        scan(again, IdentifyActivity.ELDELIN_VOUCHER_PREFIX + "voucher-aroma-valid");
        // The same voucher scanned a second time reports that it was already scanned.
        assertEquals(app.getString(R.string.voucher_already_scanned), waitForText(again, R.id.point));

        IdentifyActivity expired = openScanner();
        scan(expired, IdentifyActivity.ELDELIN_VOUCHER_PREFIX + "voucher-booknook-expired");
        assertEquals(app.getString(R.string.voucher_expired_or_removed), waitForText(expired, R.id.point));
        // For an expired voucher the try-again button stays invisible, unlike for an unknown
        // sticker.
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.try_again).getVisibility());
    }

    @Test
    public void cameraPermissionDeniedClosesGrantedShowsScanner() {
        logInSeed();
        // No permission is granted here, so setup makes the activity ask for the camera. Answering
        // "denied" closes it.
        IdentifyActivity denied = Robolectric.buildActivity(IdentifyActivity.class, IdentifyActivity.createIntent(app, null)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        IdentifyActivity granted = Robolectric.buildActivity(IdentifyActivity.class, IdentifyActivity.createIntent(app, null)).setup().get();
        // The second activity gets the first one's request code and permissions, this time marked
        // as granted.
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertNotNull(TestSupport.find(granted.findViewById(R.id.qrPreviewWrapper), ZBarScannerView.class));
    }

    @Test
    public void voucherUrlIsRedeemedAndAPauseKeepsTheScreen() {
        logInSeed();
        String used = IdentifyActivity.ELDELIN_VOUCHER_PREFIX + "voucher-aroma-used";
        // A voucher URL given through createIntent is handled at start, without any scan.
        IdentifyActivity tag = Robolectric.buildActivity(IdentifyActivity.class, IdentifyActivity.createIntent(app, used)).setup().get();
        assertEquals(app.getString(R.string.voucher_already_scanned), waitForText(tag, R.id.point));

        ActivityController<IdentifyActivity> c = Robolectric.buildActivity(IdentifyActivity.class, IdentifyActivity.createIntent(app, null)).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        // Pausing before the answer arrives matches a real permission dialog covering the screen.
        // The scanner must still appear once the screen resumes.
        c.pause(); // the permission dialog is in front
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        c.resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(TestSupport.find(c.get().findViewById(R.id.qrPreviewWrapper), ZBarScannerView.class));
        // The new intent arrives between pause and resume. The screen shows the voucher result and
        // stays open.
        c.pause().newIntent(IdentifyActivity.createIntent(app, used)).resume(); // as Android delivers a new intent
        assertEquals(app.getString(R.string.voucher_already_scanned), waitForText(c.get(), R.id.point));
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void nfcTagOnMainScreenOpensIdentifyForTheSticker() {
        ShadowNfcAdapter adapter = nfcOnAfterLogin();
        String url = "https://app.vendor.example/stickers/sticker-aroma-seed";
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url))
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
        // The manifest gives a tag scanned outside the app to MainActivity, whose Nfc fragment opens IdentifyActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(tag, 0).activityInfo.name);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tag).setup();
        // The main screen passes the tag's URL on through the "url" extra of the activity it
        // starts.
        assertEquals(url, shadowOf(main.get()).getNextStartedActivity().getStringExtra("url"));

        // A tag scanned while the screen is in front arrives in onNewIntent, by foreground dispatch.
        assertEquals(main.get(), adapter.getEnabledActivity());
        main.newIntent(tag);
        Intent identify = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(IdentifyActivity.class.getName(), identify.getComponent().getClassName());
        IdentifyActivity activity = Robolectric.buildActivity(IdentifyActivity.class, identify).setup().get();
        // The identify screen opened from the tag shows the sticker owner's card, as a camera scan
        // would.
        assertEquals("Seed User", waitForText(activity, R.id.customerName));
    }

    @Test
    public void nfcTagHandledOnceWhenRecreatedAndCaughtAgainAfterAnEarlyPause() {
        ShadowNfcAdapter adapter = nfcOnAfterLogin();
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://app.vendor.example/stickers/sticker-aroma-seed"))
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
        // Starting from the tag intent opens one screen, and reading it here clears the queue of
        // started activities.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tag).setup();
        assertNotNull(shadowOf(main.get()).getNextStartedActivity());
        // e.g. the screen turned: the tag that started it opens no second identify screen
        main.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // paused within its first 5 s, the identify screen catches tags again once resumed
        ActivityController<IdentifyActivity> identify = Robolectric.buildActivity(IdentifyActivity.class, IdentifyActivity.createIntent(app, null)).setup();
        identify.pause();
        // Five seconds pass on the main looper while the screen is paused, before it resumes.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        identify.resume();
        // After resuming, the identify screen holds foreground dispatch again.
        assertEquals(identify.get(), adapter.getEnabledActivity());
    }

    private ShadowNfcAdapter nfcOnAfterLogin() {
        logInSeed();
        // Sets the "whats-new" preference flag to true before the main screen starts.
        app.getSharedPreferences("whats-new", 0).edit().putBoolean("whats-new", true).commit();
        // The NFC feature, the hardware and the enabled state are all set, so getDefaultAdapter
        // returns an adapter whose shadow the tests can query.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app));
        adapter.setEnabled(true);
        return adapter;
    }
}
