package com.eldelin.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.eldelin.BaseActivity;
import com.eldelin.app.R;
import com.eldelin.customviews.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;

public class WebBrowserActivity extends BaseActivity {
    /**
     * Result code sent by close(true, ...); it has the same value as REQUEST_CODE_POLL, so the
     * caller gets back 900 for both.
     */
    public  static final int RESULT_CODE_POLL_OK = 900;

    private static final int RESULT_CODE_POLL_CANCEL = 901;
    public static final int REQUEST_CODE_POLL = 900;
    private WebView webView;
    private String url;
    private String token;
    private String title;
    private String backupTitle;
    private ProgressDialog progressDialog;
    private HashMap<String,NameValuePair> cookieMap = new HashMap<>();

    /**
     * Longer page titles are cut to this many characters and "..." is added.
     */
    private final int TITLE_MAX_LENGTH = 37;
    /**
     * Longer URLs in the URL line are cut to this many characters and "..." is added.
     */
    private final int URL_MAX_LENGTH = 45;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.webbrowser_activity;
    }

    // Exposed to the page as window.eldelin.app once loading has finished
    class JavascriptBridge {

        /**
         * Called from page script. true sets RESULT_CODE_POLL_OK with the metadata string as the
         * "metadata" extra. false sets RESULT_CODE_POLL_CANCEL with no data intent, so the
         * metadata is dropped.
         */
        @JavascriptInterface
        public void close(boolean result, String metadata) {
            Intent data = new Intent();
            data.putExtra("metadata", metadata);

            if (result) {
                setResult(RESULT_CODE_POLL_OK, data);
            } else {
                setResult(RESULT_CODE_POLL_CANCEL);
            }

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "url" extra is required: the scheme check below reads it without a null check.
        url = getIntent().getStringExtra("url");
        token = getIntent().getStringExtra("token");

        backupTitle = getIntent().getStringExtra("backupTitle");
        title = getIntent().getStringExtra("title");

        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = String.format("%s%s", "http://", url);

       String urlToTextView;

       urlToTextView = url;

        // Only the displayed text is shortened; the full URL is still loaded. A 60-character URL
        // shows as its first 45 characters plus "...".
        if(urlToTextView.length() > URL_MAX_LENGTH) {
            urlToTextView = String.format("%s...", urlToTextView.substring(0, URL_MAX_LENGTH));
        }


        ((TextView)findViewById(R.id.url)).setText(urlToTextView);
        webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDatabaseEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {

            // Title order: the title extra, then the page title (cut to 37 characters plus "..."),
            // then backupTitle, then the URL itself. In the last case the URL line is hidden,
            // since it would show the same text twice.
            public void onReceivedTitle(WebView view, String pageTitle) {

                if(pageTitle.length() > TITLE_MAX_LENGTH) {
                    pageTitle = String.format("%s...", pageTitle.substring(0, TITLE_MAX_LENGTH));
                }
                if(WebBrowserActivity.this.title != null) {
                    ((TextView) findViewById(R.id.title)).setText(WebBrowserActivity.this.title);

                }
                else if(pageTitle != null && !pageTitle.isEmpty()){
                    ((TextView) findViewById(R.id.title)).setText(pageTitle);
                }
                else if(backupTitle != null && !backupTitle.isEmpty()) {
                    ((TextView) findViewById(R.id.title)).setText(backupTitle);
                }
                else {
                    ((TextView) findViewById(R.id.title)).setText(WebBrowserActivity.this.url);
                    findViewById(R.id.url).setVisibility(View.GONE);
                }

            }

            // The user decides for each request; the answer is not remembered.
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Asks again for every request, because retain is false. "Not now" denies the
                // origin and OK allows it.
                new AlertDialog.Builder(WebBrowserActivity.this)
                        .setTitle(R.string.location)
                        .setMessage(getString(R.string.web_location_request, origin))
                        .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        }).show();
            }
        });

        // This is the inner WebViewClient declared below, not the platform class, so that
        // onPageFinished runs.
        webView.setWebViewClient(new WebViewClient());
        // Registered under __eldelin_android. onPageFinished later copies it to
        // window.eldelin.app.
        webView.addJavascriptInterface(new JavascriptBridge(), "__eldelin_android");

        // With no usable token, the signed-in user's email is used as the cookie value.
        if (token == null || token.isEmpty()) {
            token = user.email;
        }

        if (token != null) {
            String cookie = String.format("eldelin_user=%s", token);
            CookieManager cookieManager = CookieManager.getInstance();

            // API 22 and above use removeSessionCookies; API 21 and below use the older
            // removeSessionCookie. Session cookies are cleared before eldelin_user is set for the
            // URL.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeSessionCookies (null);
            } else{
                cookieManager.removeSessionCookie();

            }
            cookieManager.setCookie(url, cookie);

            // The same cookie also goes as an explicit header on the first load, so that request
            // carries it directly. Later requests use the CookieManager entry.
            Map<String, String> additionalHttpHeaders = new HashMap<>();
            additionalHttpHeaders.put("Cookie", cookie);

            webView.loadUrl(url, additionalHttpHeaders);
        }
        else {
            webView.loadUrl(url);
        }

        // Shown after the load starts and cancelled in onPageFinished.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();

        Log.i(TAG, "Loading url: " + url);

        // An explicit title is shown at once, before onReceivedTitle fires.
        if(title != null)
        {
            ((TextView) findViewById(R.id.title)).setText(title);
        }

    }

    /**
     * Same as the five-argument form with no explicit title, so the page title or backupTitle
     * decides the title.
     */
    public static Intent createIntent(Context context, String url, String token, @Nullable String backupTitle) {

        return createIntent(context,url,token,backupTitle,null);
    }

    public static Intent createIntent(Context context, String url, String token, @Nullable String backupTitle, @Nullable String title) {
        return new Intent(context, WebBrowserActivity.class)
                .putExtra("url", url)
                .putExtra("token", token)
                .putExtra("backupTitle", backupTitle)
                .putExtra("title",title);
    }




    public class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including later navigations. In JavaScript, the
            // assignment only works if the page already defines window.eldelin.
            view.loadUrl("javascript:window.eldelin.app = __eldelin_android;");
            progressDialog.cancel();
        }

    }

    /**
     * Leaves the activity right away, skipping the page-history step in onBackPressed.
     */
    public void onCloseBrowserClicked(View view) {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history. Only when there is no earlier page does back
        // close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }
}
