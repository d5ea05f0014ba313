/*
 * Final sign-up step: it shows the phone number from the step before and checks a verification
 * code with the server, or lets the user skip. create stores the number and callback and calls
 * init with the access token. onAttach builds the progress dialog, onResume focuses the code field
 * and opens the keyboard, and onDetach drops the dialog. Both a verified code and the
 * confirm-later button end in Signup3.completed.
 */
package com.eldelin.activities.login.signup;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldelin.AppManager;
import com.eldelin.BaseFragment;
import com.eldelin.app.R;
import com.eldelin.common.JsonHelper;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.util.Util;

import org.json.JSONObject;

public class Signup3Fragment extends BaseFragment {
    private Signup3 cb;
    private String countryCode;
    private String phone;
    private ProgressDialog progressBar;

    public interface Signup3 {
        void completed();
    }

    public static Signup3Fragment create(
            Context context,
            String accessToken,
            String countryCode,
            String phone,
            Signup3 cb) {
        Signup3Fragment result = new Signup3Fragment();
        result.countryCode = countryCode;
        result.phone = phone;
        result.cb = cb;
        result.init(context, null, accessToken);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The dialog is built from the attach context, so it exists before any click.
        progressBar = new ProgressDialog(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_signup3, container, false);
        ((TextView)v.findViewById(R.id.phone)).setText(String.format("(+%s) %s", countryCode, phone));
        v.findViewById(R.id.completeBtn).setOnClickListener(onCompleteClickListener);
        v.findViewById(R.id.confirmLaterBtn).setOnClickListener(onConfirmLaterListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the step refocuses the code field.
        View v = getView().findViewById(R.id.verificationInput);
        v.requestFocus();
        Util.openKeyboard(getActivity());
    }

    View.OnClickListener onConfirmLaterListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cb.completed();
        }
    };

    View.OnClickListener onCompleteClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText verificationInput = (EditText) getView().findViewById(R.id.verificationInput);
            String code = verificationInput.getText().toString();
            // Only the length is checked: exactly 6 characters go to the server, whatever they
            // are.
            if (code.length() != 6) {
                showInvalidCodeAlert(getString(R.string.signup_e9), getString(R.string.signup_e9_text));
            } else {
                progressBar.show();
                appManager.isPhoneVerificationCodeCorrect(code, new AppManager.ApiRequest<Boolean>() {
                    @Override
                    public void didReceiveData(Boolean result) {
                        progressBar.dismiss();
                        // The keyboard is closed 300 ms later, after completed() has already run.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Util.closeKeyboard(context, getView());
                            }
                        }, 300);

                        cb.completed();
                    }

                    @Override
                    public void didReceiveError(JSONObject err) {
                        progressBar.dismiss();
                        // A missing or non-numeric code becomes -1. 404 shows the invalid-code
                        // alert, and every other code shows the generic one.
                        int errorCode = JsonHelper.getInt(err, "code", -1);
                        if (errorCode == 404) {
                            showInvalidCodeAlert(getString(R.string.signup_e10), getString(R.string.signup_e10_text));
                        } else {
                            showInvalidCodeAlert(getString(R.string.signup_e7), getString(R.string.signup_e7_text));
                        }
                    }
                });
            }
        }
    };

    /**
     * A null title falls back to the generic error title. The OK button has no listener, so it
     * only dismisses.
     */
    private void showInvalidCodeAlert(@Nullable String title, String message) {
        if (title == null) {
            title = getString(R.string.error);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(
                        getString(R.string.ok),
                        null
                )
                .create()
                .show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released on detach. onAttach makes a new one if the fragment is attached again.
        progressBar = null;
    }
}
