/*
 * Shows the email and password form and logs in through appManager with the stored GCM token and
 * an empty Facebook token. On success it stores the returned pair through User.storeLoginData and
 * calls the Login callback, and on error it shows an alert. Focus on the password field scrolls
 * the host ScrollView so the field stays in view, and losing focus scrolls back to the top. The
 * progress dialog is built in onActivityCreated, before any tap can reach the login button.
 */
package com.eldelin.activities.login;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.Api;
import com.eldelin.AppManager;
import com.eldelin.BaseFragment;
import com.eldelin.app.R;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import org.json.JSONObject;

public class LoginLoginFragment extends BaseFragment implements Api.UnauthorizedHandler {
	public static LoginLoginFragment create(Context context, ScrollView scrollView, Login cb) {
		LoginLoginFragment result = new LoginLoginFragment();
		result.scrollView = scrollView;
		result.cb = cb;
		result.init(context, result, null);
		return result;
	}
	private Login cb;
	private ProgressDialog progressDialog;
	private ScrollView scrollView;

	public interface Login {
		void login();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_login_login, container, false);
		final EditText passwordEditText = (EditText) view.findViewById(R.id.password);

		passwordEditText.setTypeface(Typeface.DEFAULT);
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

		view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = ((TextView)view.findViewById(R.id.email)).getText().toString();
				final String password = passwordEditText.getText().toString();

				Util.closeKeyboard(context, view.findViewById(R.id.email));

				progressDialog.show();
				// Logs only whether a GCM token is present, not the token itself.
				Log.i(getClass().getSimpleName(), "gcm RegId set: " + (user.getGcmToken() != null));
				appManager.login(email, password, user.getGcmToken(), "", new AppManager.ApiRequest<String[]>() {
					@Override
					public void didReceiveError(JSONObject error) {
						new AlertDialog.Builder(context).setTitle(R.string.login_e1).setMessage(R.string.login_e1_text).setNeutralButton(R.string.ok, null).create().show();
						progressDialog.dismiss();
					}

					@Override
					public void didReceiveData(String[] data) {
						// login success
						progressDialog.dismiss();
						// The data is stored before cb.login, so the login data is saved before
						// the callback moves to MainActivity.
						User.storeLoginData(context, data[0], data[1]);
						cb.login();
					}
				});
			}
		});

		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					// The 140 ms delay lets the scroll run after focus has moved, so a
					// blur-triggered scroll to the top does not win over it.
					v.postDelayed(new Runnable() {

						@Override
						public void run() {
							// For example, if the field sits 900 px below the root and
							// getScaledSize(180) gives 270, the scroll goes to 630, leaving room
							// above the field.
							if (v.getId() == R.id.password)
								scrollView.scrollTo(0, getRelativeTop(v) - User.getScaledSize(180));
						}
					}, 140);

				} else {
					// Any field that loses focus scrolls the form back to the top.
					scrollView.smoothScrollTo(0, 0);
				}
			}

		};

		view.findViewById(R.id.email).setOnFocusChangeListener(focusListener);
		passwordEditText.setOnFocusChangeListener(focusListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here because the context is available by this point, and both the click handler
		// and didReceiveUnauthorized use it.
		progressDialog = new ProgressDialog(context);
	}

	// top offset of the view relative to the root view
	private int getRelativeTop(View myView) {
		// Adds each view's top to its parent's until the parent is the root view; a field at 40
		// inside a layout at 300 under the root gives 340.
		return myView.getParent() == myView.getRootView() ? myView.getTop() : myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	@Override
	public void didReceiveUnauthorized() {
		// An unauthorized reply gets the same dialog handling and alert as a failed login.
		progressDialog.dismiss();
		showAlert(R.string.login_e1, R.string.login_e1_text);
	}

}
