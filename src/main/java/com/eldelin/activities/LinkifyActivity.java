/*
 * Trampoline activity that receives links made clickable in post text, with the app's own scheme
 * in front. It strips that prefix and, checking in order, dials a phone number, opens an email
 * chooser, or opens a web URL, using the Facebook app for Facebook links when it is installed and
 * the in-app browser otherwise; anything else just goes back. It always finishes straight after.
 */
package com.eldelin.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.eldelin.BaseActivity;
import com.eldelin.app.R;

//Used for the linkify feature to handle e-mails, phone numbers and urls
public class LinkifyActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_linkify;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String dataString = intent.getDataString();
        String url = dataString.substring("com.eldelin.app://".length(), dataString.length()).trim();

        // Order matters: a string is tried as a phone number first, then as an email, then as a
        // URL.
        if (isPhoneNumber(url)) {
            // Dashes are removed before building the tel: URI, and ACTION_CALL dials without
            // showing the dialer first.
            startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse(String.format("tel:%s", url.replace("-", "")))));
        } else if (isEmail(url)) {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url});
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } else if (isUrl(url)) {
            // facebook handling
            if (isFacebookLink(url) && isFacebookAppInstalled()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                startActivity(WebBrowserActivity.createIntent(this, url, user.email, ""));
            }
        } else {
            onBackPressed();
        }
        // Runs after every branch, so this activity never stays on screen.
        finish();
    }

    boolean isEmail(String url) {
        return url.matches("[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})");
    }

    boolean isUrl(String url) {
        return url.matches("(((http|https)://)|www\\.)+([-a-zA-Z0-9+&@#/%?=~_|!:,;]+\\.?)+[-a-zA-Z0-9+&@#/%=~_|]");
    }

    boolean isFacebookLink(String url) {
        return url.contains("facebook.com");
    }

    boolean isFacebookAppInstalled() {
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // which the catch turns into false.
            return getPackageManager().getApplicationInfo("com.facebook.katana", 0) != null;
        } catch (PackageManager.NameNotFoundException noFbException) {
            return false;
        }
    }

    boolean isPhoneNumber(String url) {
        return url.matches("(((\\+)?[\\d^0]+)|([\\d^0]))?" + "(([^\\S\\n]|-)?[0-9]{2,15}){2,5}");
    }
}
