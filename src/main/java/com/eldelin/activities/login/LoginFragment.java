/*
 * Shows the four entry buttons and forwards each tap to the LoginFragmentActor passed to create,
 * holding no other state.
 */
package com.eldelin.activities.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldelin.BaseFragment;
import com.eldelin.app.R;

public class LoginFragment extends BaseFragment {
	/**
	 * Assigned only in create; a LoginFragment made in any other way has no actor.
	 */
	private LoginFragmentActor cb;

	/**
	 * @return Create this LoginFragment
	 */
	public static LoginFragment create(LoginFragmentActor cb) {
		final LoginFragment loginFragment = new LoginFragment();
		loginFragment.cb = cb;

		return loginFragment;
	}

	interface LoginFragmentActor {
		void onLoginClicked();

		void onFbLoginClicked();

		void onSignupClicked();

		void onTermsClicked();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);

		// One listener is shared by all four buttons and picks the action from the tapped view's
		// id.
		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.loginBtn:
						cb.onLoginClicked();
						break;

					case R.id.fbLoginBtn:
						cb.onFbLoginClicked();
						break;

					case R.id.signupBtn:
						cb.onSignupClicked();
						break;
					case R.id.termsBtn:
						cb.onTermsClicked();
						break;

					// Ids other than the four buttons are ignored.
					default:
						break;
				}
			}
		};

		view.findViewById(R.id.loginBtn).setOnClickListener(buttonClickListener);
		view.findViewById(R.id.fbLoginBtn).setOnClickListener(buttonClickListener);
		view.findViewById(R.id.signupBtn).setOnClickListener(buttonClickListener);
		view.findViewById(R.id.termsBtn).setOnClickListener(buttonClickListener);

		return view;
	}
}
