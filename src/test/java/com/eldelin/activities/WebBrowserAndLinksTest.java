package com.eldelin.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.eldelin.TestSupport;
import com.eldelin.app.R;
import com.eldelin.util.Linkify;
import com.eldelin.util.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserAndLinksTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // The email set here is expected later as the cookie value when no token is given and as
        // the token extra of web links, even though a different address is signed up next.
        User.invalidateUser(app).email = "reader@example.com";
        TestSupport.signUpAndStoreLogin(app, "browser" + System.nanoTime() + "@example.com");
    }

    @After
    public void tearDown() {
        User.setLoggedIn(false); // static: later tests start logged out
    }

    @Test
    public void browserShowsPageSetsCookieAndBridgeCloses() {
        String host = TestSupport.backend().replace("http://", "").replace("/v1", "");
        WebBrowserActivity a = open(WebBrowserActivity.createIntent(app, host + "/poll/101", "card-token", "Aroma"));
        WebView web = a.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://" + host + "/poll/101", shadow.getLastLoadedUrl());
        assertEquals("http://" + host + "/poll/101", ((TextView) a.findViewById(R.id.url)).getText().toString());
        // The token given to createIntent is set as the eldelin_user cookie for the page URL.
        assertTrue(CookieManager.getInstance().getCookie("http://" + host + "/poll/101").contains("eldelin_user=card-token"));
        shadow.getWebChromeClient().onReceivedTitle(web, "Poll");
        assertEquals("Poll", ((TextView) a.findViewById(R.id.title)).getText().toString());

        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        // Finishing a page loads a javascript: URL that attaches the __eldelin_android interface
        // to window.eldelin.app.
        assertEquals("javascript:window.eldelin.app = __eldelin_android;", shadow.getLastLoadedUrl());
        ((WebBrowserActivity.JavascriptBridge) shadow.getJavascriptInterface("__eldelin_android")).close(true, "{\"visits\":\"daily\"}");
        assertTrue(a.isFinishing());
        assertEquals(WebBrowserActivity.RESULT_CODE_POLL_OK, shadowOf(a).getResultCode());
        assertEquals("{\"visits\":\"daily\"}", shadowOf(a).getResultIntent().getStringExtra("metadata"));

        // The five-argument factory takes a title, which is shown at once, and a null token, so
        // the cookie falls back to the user's email.
        a = open(WebBrowserActivity.createIntent(app, "http://" + host + "/poll/102", null, "Book Nook", "Poll title"));
        shadow = shadowOf((WebView) a.findViewById(R.id.webview));
        assertEquals("Poll title", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertTrue(CookieManager.getInstance().getCookie("http://" + host + "/poll/102").contains("eldelin_user=reader@example.com"));
        ((WebBrowserActivity.JavascriptBridge) shadow.getJavascriptInterface("__eldelin_android")).close(false, "");
        // Closing through the bridge with false is expected to finish with result code 901.
        assertEquals(901, shadowOf(a).getResultCode());

        // back steps back through the page history first; the close button closes at once
        a = open(WebBrowserActivity.createIntent(app, "http://" + host + "/pages/terms", "t", null));
        shadow = shadowOf((WebView) a.findViewById(R.id.webview));
        // Two history entries, so the first back press calls goBack once and keeps the activity,
        // and the test expects the second press to finish it.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory("http://" + host + "/pages/more");
        a.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        a = open(WebBrowserActivity.createIntent(app, "http://" + host + "/pages/terms", "t", null));
        shadow = shadowOf((WebView) a.findViewById(R.id.webview));
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory("http://" + host + "/pages/more");
        // The first Button under the window is the close button, which finishes even with history
        // to go back through.
        TestSupport.find(a.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageGetsTheLocationOnlyWhenTheUserAllows() {
        // The URL has no scheme; only the permission dialog is under test here.
        WebBrowserActivity a = open(WebBrowserActivity.createIntent(app, "www.example.com", "t", null));
        Boolean[] allowed = new Boolean[1];
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf((WebView) a.findViewById(R.id.webview)).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                    "http://www.example.com/", (origin, allow, retain) -> allowed[0] = allow && !retain);
            assertNull(allowed[0]); // nothing before the user answers
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            // The negative button must deny and the positive must grant, each only after the
            // dialog button is clicked.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, allowed[0]);
            allowed[0] = null;
        }
    }

    @Test
    public void linksInTextOpenMailBrowserAndCall() {
        TextView text = new TextView(app);
        text.setText("Write to ann@example.com, see www.example.com or call +372 5550 1234 today.");
        Linkify.addLinks(text);
        URLSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Exactly three spans are expected, in text order: email, web address and phone number.
        assertEquals(3, spans.length);

        String[] expected = {Intent.ACTION_CHOOSER, WebBrowserActivity.class.getName(), Intent.ACTION_CALL};
        for (int i = 0; i < 3; i++) {
            spans[i].onClick(text);
            Intent view = shadowOf(app).getNextStartedActivity();
            // Every span click goes through LinkifyActivity, which starts the real target and
            // finishes.
            assertEquals(LinkifyActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            LinkifyActivity a = Robolectric.buildActivity(LinkifyActivity.class, view).setup().get();
            Intent started = shadowOf(a).getNextStartedActivity();
            // The mail chooser and the call intent have no component, so the action is compared
            // for them, and the class name is compared for the browser.
            assertEquals(expected[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
            assertTrue(a.isFinishing());
            if (i == 0) {
                Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            } else if (i == 1) {
                // The web link keeps its text without a scheme and carries the user's email as its
                // token.
                assertEquals("www.example.com", started.getStringExtra("url"));
                assertEquals("reader@example.com", started.getStringExtra("token"));
            } else {
                // The tel: URI keeps the spaces of the number as written.
                assertEquals("tel:+372 5550 1234", started.getDataString());
            }
        }
    }

    private static WebBrowserActivity open(Intent intent) {
        return Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
    }
}
