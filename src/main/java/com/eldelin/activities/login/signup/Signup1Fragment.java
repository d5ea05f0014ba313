/*
 * First step of sign-up: it collects an email and, unless fbLogin is set, a password with its
 * confirmation, checks them locally and sends a signup request through appManager. create fills
 * the fields and calls init before the fragment is shown. onCreateView wires the buttons and hides
 * the password group when fbLogin is set, and onActivityCreated builds the progress dialog that
 * the signup click shows. On success the two returned values are stored as login data and the
 * Signup callback is told, while the focus listener scrolls the caller's ScrollView to keep the
 * password fields in view.
 */
package com.eldelin.activities.login.signup;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.eldelin.AppManager;
import com.eldelin.BaseFragment;
import com.eldelin.app.R;
import com.eldelin.common.JsonHelper;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import org.json.JSONObject;

public class Signup1Fragment extends BaseFragment {
    private Signup cb;
    private ScrollView scrollView;
    ProgressDialog progressDialog;
    private String email;
    private boolean fbLogin = false;

    /**
     * Gives the current Facebook access token string, or "" when none is set. Every signup request
     * sends it, whichever path is used.
     */
    public String getFbToken()
    {
        return AccessToken.getCurrentAccessToken() == null ? "" : AccessToken.getCurrentAccessToken().getToken();
    }

    public interface Signup {
        void signupDone();
        void onTermsClicked();
        void onHaveAccountClicked();
    }

    /**
     * Used instead of a constructor. A non-null email both prefills the field and sets fbLogin,
     * which drops the password requirement. A null email gives an empty field and password
     * sign-up. init gets null for its handler and token.
     */
    public static Signup1Fragment create(Context context, ScrollView scrollview, @Nullable String email, Signup cb) {
        Signup1Fragment result = new Signup1Fragment();
        result.scrollView = scrollview;
        result.email = email == null ? "" : email;
        // Any non-null email, even "", turns fbLogin on.
        result.fbLogin = email != null;
        result.cb = cb;
        result.init(context, null, null);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_signup1, container, false);
        v.findViewById(R.id.createBtn).setOnClickListener(onSignupBtnClickedListener);
        v.findViewById(R.id.termsBtn).setOnClickListener(onTermsClickedListener);
        ((EditText)v.findViewById(R.id.email)).setText(email);
        if (fbLogin) {
            // With fbLogin the password fields stay hidden and empty, so the signup click never
            // reads them.
            v.findViewById(R.id.passwordFields).setVisibility(View.GONE);
        } else {
            ((EditText) v.findViewById(R.id.password)).setTypeface(Typeface.DEFAULT);
            ((EditText) v.findViewById(R.id.password)).setTransformationMethod(new PasswordTransformationMethod());
            ((EditText) v.findViewById(R.id.password_confirm)).setTypeface(Typeface.DEFAULT);
            ((EditText) v.findViewById(R.id.password_confirm)).setTransformationMethod(new PasswordTransformationMethod());
        }
        v.findViewById(R.id.haveAccountBtn).setOnClickListener(onHaveAccountBtnClickedListener);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same listener serves all three fields and tells them apart by view id.
        view.findViewById(R.id.email).setOnFocusChangeListener(focusListener);
        view.findViewById(R.id.password).setOnFocusChangeListener(focusListener);
        view.findViewById(R.id.password_confirm).setOnFocusChangeListener(focusListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here because it needs the activity. The signup click and both of its callbacks use
        // it.
        progressDialog = new ProgressDialog(getActivity());
    }
    private View.OnClickListener onTermsClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cb.onTermsClicked();
        }
    };
    private View.OnClickListener onHaveAccountBtnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cb.onHaveAccountClicked();
        }
    };
    private View.OnClickListener onSignupBtnClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in this order: empty fields, bad email format, then the send case, and
            // the length and mismatch alerts only when sending is refused. For example "abc"/"abc"
            // gives signup_e3, and "abcdefgh"/"abcdefgx" passes the length check but gives
            // signup_e2.
            View parent = getView();
            // The field is read again, so edits replace the email passed to create.
            email = ((TextView) parent.findViewById(R.id.email)).getText().toString();
            String password = "";
            String passwordConfirm = "";
            if (!fbLogin) {
                password = ((TextView) parent.findViewById(R.id.password)).getText().toString();
                passwordConfirm = ((TextView) parent.findViewById(R.id.password_confirm)).getText().toString();
            }
            if (email.length() == 0 || (!fbLogin && (password.length() == 0 || passwordConfirm.length() == 0))) {
                showAlert(R.string.signup_e1, R.string.signup_e1_text);
            } else if (!Util.isEmail(email)) {
                showAlert(R.string.error, R.string.signup_error_bad_email);
            }
            else if (fbLogin || (password.length() >= 8 && password.equals(passwordConfirm))) {
                progressDialog.show();
                // Language, gender and GCM token come from user. On the fbLogin path the password
                // sent is "".
                appManager.signup(
                        "ee",
                        user.getLanguage(),
                        user.getGender(),
                        email,
                        password,
                        user.getGcmToken(),
                        getFbToken(),
                        new AppManager.ApiRequest<String[]>() {
                    @Override
                    public void didReceiveData(String[] result) {
                        // Stores result[0] and result[1] before calling signupDone, so the array
                        // needs at least two entries.
                        User.storeLoginData(context, result[0], result[1]);
                        progressDialog.dismiss();
                        cb.signupDone();
                    }

                    @Override
                    public void didReceiveError(JSONObject err) {
                        progressDialog.dismiss();
                        // A missing or non-numeric code becomes -1. 409 shows the account-exists
                        // alert, every other error the generic one.
                        int code = JsonHelper.getInt(err, "code", -1);
                        if (code == 409) {
                            // user exists
                            showAlert(R.string.signup_e4, R.string.signup_e4_text);
                        } else {
                            showAlert(R.string.signup_e7, R.string.signup_e7_text);
                        }
                    }
                });
            } else if (password.length() < 8) {
                showAlert(R.string.signup_e3, R.string.signup_e3_text);
            } else if (!password.equals(passwordConfirm)) {
                showAlert(R.string.signup_e2, R.string.signup_e2_text);
            }

        }
    };

    /**
     * Adds the view's getTop to each ancestor's until the parent is the root view, which gives its
     * offset within the view tree. For example, a field at top 40 inside a container at top 300
     * that hangs directly off the root gives 340.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    View.OnFocusChangeListener focusListener = new android.view.View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Only the two password fields scroll on focus. The target puts the field about a
                // scaled 200 below the top of the ScrollView.
                if (v.getId() == R.id.password || v.getId() == R.id.password_confirm){
                    int pos = getRelativeTop(v);
                    scrollView.smoothScrollTo(0, pos - User.getScaledSize(200));
                }
            } else {
                // Any of the three fields losing focus scrolls back to the top.
                scrollView.smoothScrollTo(0, 0);
            }

        }
    };

}
