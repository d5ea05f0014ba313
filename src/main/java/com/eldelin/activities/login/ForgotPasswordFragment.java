package com.eldelin.activities.login;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldelin.BaseFragment;
import com.eldelin.app.R;
import com.eldelin.util.Util;

/**
 * Asks for the e-mail address whose password is to be reset and hands it to the ResetPassword
 * given to create.
 */
public class ForgotPasswordFragment extends BaseFragment {
	private ResetPassword cb;

	public interface ResetPassword {
		/**
		 * Throws IllegalArgumentException when the address cannot be used; the fragment then
		 * shows the reset error.
		 */
		void resetPassword(String email) throws IllegalArgumentException;
	}

	public static ForgotPasswordFragment create(ResetPassword cb) {
		ForgotPasswordFragment result = new ForgotPasswordFragment();
		result.cb = cb;
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		final EditText emailEditText = (EditText) view.findViewById(R.id.email);

		view.findViewById(R.id.resetPasswordBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.closeKeyboard(getActivity(), emailEditText);
				try {
					cb.resetPassword(emailEditText.getText().toString());
				} catch (IllegalArgumentException e) {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.reset_password_e1).setMessage(R.string.reset_password_e1_text).setNeutralButton(R.string.ok, null).create().show();
				}
			}
		});

		return view;
	}
}
