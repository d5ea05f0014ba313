/*
 * Checks a phone verification code that the user types against the server and, on success, marks
 * the user's phone as verified. onVerifyClicked refuses codes shorter than 6 characters locally
 * and otherwise shows progressDialog until the request answers. Skipping closes the screen and
 * leaves the flag unchanged.
 */
package com.eldelin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.eldelin.AppManager;
import com.eldelin.BaseActivity;
import com.eldelin.app.R;
import com.eldelin.common.JsonHelper;
import com.eldelin.customviews.ProgressDialog;

import org.json.JSONObject;

public class VerifyPhoneActivity extends BaseActivity {

    ProgressDialog progressDialog;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.verify_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        progressDialog = new ProgressDialog(this);
    }

    public void onSkipClicked(View view) {
        finish();
    }

    public void onVerifyClicked(View view) {
        String code = ((EditText) findViewById(R.id.verify_input)).getText().toString();

        // Only a length floor: codes of 6 or more characters go to the server, while "12345" is
        // refused here.
        if (code.length() < 6) {
            showAlert(Integer.valueOf(R.string.verify_e1), R.string.verify_e1_text);
        } else {
            progressDialog.show();

            appManager.isPhoneVerificationCodeCorrect(code, new AppManager.ApiRequest<Boolean>() {
                @Override
                public void didReceiveError(JSONObject error) {
                    progressDialog.dismiss();

                    int title = R.string.verify_e2;
                    int message = R.string.verify_e2_text;

                    // An error code of "404" selects the verify_e3 texts; other errors keep
                    // verify_e2.
                    if (JsonHelper.getString(error, "code", "").trim().equals("404")) {
                        title = R.string.verify_e3;
                        message = R.string.verify_e3_text;
                    }

                    showAlert(Integer.valueOf(title), message);
                }

                @Override
                public void didReceiveData(Boolean data) {
                    progressDialog.dismiss();
                    // Marks the phone as verified on user before closing.
                    user.phoneVerified = true;
                    finish();
                }
            });
        }
    }
}
