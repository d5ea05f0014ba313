/*
 * Runs the whole login and signup flow in one ScrollView, swapping fragments into it. onCreate
 * picks the UI language, sets up the Facebook SDK, and shows either the first-run pager or the
 * login choices, depending on whether a language is stored for the user. Facebook login runs the
 * SDK login, then a graph "me" request, then a server login with the Facebook token; a 404 from
 * the server starts the three signup steps, which end in MainActivity. Password login and password
 * reset run through their own fragments, with the shared appManager and progressDialog.
 */
package com.eldelin.activities.login;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.eldelin.AppManager;
import com.eldelin.BaseActivity;
import com.eldelin.Config;
import com.eldelin.activities.TermsActivity;
import com.eldelin.activities.login.signup.Signup1Fragment;
import com.eldelin.activities.login.signup.Signup2Fragment;
import com.eldelin.activities.login.signup.Signup3Fragment;
import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.eldelin.common.JsonHelper;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.dialogs.PickerDialog;
import com.eldelin.util.Gcm;
import com.eldelin.util.User;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The Activity that retrieves the user credentials.
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Built once in onCreate and handed to each LoginFragment that showLoginFragment creates, so
	 * it must be assigned before the first showLoginFragment call.
	 */
	private LoginFragment.LoginFragmentActor loginActor;
	/**
	 * Every fragment replace here targets this view's id, and some fragments also receive the view
	 * so they can scroll it.
	 */
	private ScrollView fragmentContainer;

	/**
	 * Either "et" or "en" derived from the locale, or any value passed in the "language" extra; it
	 * is read by updateLanguageText and saved by onLoginScreenSliced.
	 */
	String lang = "en";
	/**
	 * Shared by the account check and the password reset; each shows it before its request and
	 * dismisses it in every callback it handles.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set ahead of super.onCreate, like the locale and Facebook setup below, so all are in
		// place before the base class creation runs.
		needsAuthentication = false;
		// Locale.toString() includes the region, so "en_US" fails both checks below and falls back
		// to "en"; only a bare "et" or "en" is kept.
		lang = getResources().getConfiguration().locale.toString();
		if (!lang.equalsIgnoreCase("et") && !lang.equalsIgnoreCase("en")) {
			lang = "en";
		} 
		// The extra is set by onLanguageClicked when it restarts this activity; updating the
		// resource configuration makes the strings load in the picked language.
		if(this.getIntent().getStringExtra("language") != null){
			this.lang = this.getIntent().getStringExtra("language");
			Configuration conf = getResources().getConfiguration();
	         conf.locale = new Locale(lang);
	         getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
	         
	         // Clears the intent so the same extra is not applied again.
	         this.setIntent(null);
		}

		// The callback manager has to exist before onActivityResult can forward Facebook results
		// to it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		fbCallbackManager = CallbackManager.Factory.create();
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this);
		fragmentContainer = (ScrollView) findViewById(R.id.login_activity_container);


		loginActor = new LoginFragment.LoginFragmentActor() {
			@Override
			public void onLoginClicked() {
				showLoginLoginFragment();
			}

			@Override
			public void onFbLoginClicked() {
				// Without a current token the SDK login runs and reports back through the callback
				// registered below; with one, the server check starts at once.
				if (!hasFbToken()) {
					LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Config.FB_PERMISSIONS);
				} else {
					checkIfHasEldelinAccountOrLogin();
				}
			}

			@Override
			public void onSignupClicked() {
				showSignup1Fragment(null);
			}

			@Override
			public void onTermsClicked() {
				startTermsActivity();
			}
		};

		// A recreated screen (process restore) starts again from its first fragment: the restored
		// steps, built without create, are dropped before onStart would build their views.
		if (savedInstanceState != null) {
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// if first time add tutorial login fragment otherwise normal login
		// fragment
		if (user.getLanguage() == null) {
			// First run: the pager fragment is shown without a back stack entry, and its last page
			// calls onLoginScreenSliced.
			getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(), LoginInitialFragment.create(this)).commit();

			// set the language picker text once the layout is done
			fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					// The listener removes itself, so the language text is set once, after the
					// first layout pass has placed the views.
					fragmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					updateLanguageText();
				}
			});

		} else {
			showLoginFragment();
		}
		// Runs the replace committed above right away instead of waiting for it to be scheduled.
		getSupportFragmentManager().executePendingTransactions(); // see above
		Gcm.registerGcm(this);
		LoginManager.getInstance().registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
			// Passing true makes the graph callback go on to checkIfHasEldelinAccountOrLogin; the
			// fetched profile data is not read on this path.
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Passing true sends the graph callback on to checkIfHasEldelinAccountOrLogin. The
				// fetched profile data is not read on this path.
				makeFbGraphRequestForMyInfoAndDirectToSignup(true);
			}

			@Override
			public void onCancel() {
				// Cancel and error are only printed, so the user stays on the current screen.
				System.out.println("onCancel");
			}

			@Override
			public void onError(FacebookException exception) {

				System.out.println("onErroR: " + exception.toString());

			}

		});

	}

	private void startTermsActivity() {
		startActivity(new Intent(this, TermsActivity.class));
	}

	/**
	 * Added to the back stack, so back returns to the login choices; a successful login goes to
	 * startMainActivity.
	 */
	public void showLoginLoginFragment() {
		getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(), LoginLoginFragment.create(this, fragmentContainer, new LoginLoginFragment.Login() {
			@Override
			public void login() {
				startMainActivity();
			}
		})).addToBackStack(null).commit();
	}

	/**
	 * Not added to the back stack, so it replaces the pager or any other fragment with no way
	 * back.
	 */
	private void showLoginFragment() {
		getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(), LoginFragment.create(loginActor)).commit();
	}

	/**
	 * 
	 * @param firstname: Name of user from FB
	 * @param lastname: lastname of user from FB
	 */
	private void showSignup2Fragment(String firstname, String lastname) {
		
		// Uses the accessToken field assigned in Signup1's signupDone, and replaces step 1 without
		// a back stack entry.
		Signup2Fragment fragment = Signup2Fragment.create(this, this, accessToken, fragmentContainer, firstname, lastname, new Signup2Fragment.Signup2() {
			@Override
			public void signup2Done(String mobileCountryCode, String phone) {
				showSignup3Fragment(mobileCountryCode, phone);
			}
		});

		getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(), fragment).commit();
	}

	/**
	 * 
	 * @param mobileCountryCode: the country code for phone number
	 * @param phone: the phone number
	 */
	public void showSignup3Fragment(String mobileCountryCode, String phone) {
		// Step 3 is added to the back stack, so back leaves it; completing it opens MainActivity.
		Signup3Fragment fragment = Signup3Fragment.create(this, accessToken, mobileCountryCode, phone, new Signup3Fragment.Signup3() {
			@Override
			public void completed() {
				startMainActivity();
			}
		});

		getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(), fragment).addToBackStack(null).commit();

	}

	private boolean hasFbToken() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	private String getFbToken() {
		return AccessToken.getCurrentAccessToken() == null ? null : AccessToken.getCurrentAccessToken().getToken();
	}

	/**
	 * Sends an empty email and password together with the Facebook token; on success it stores
	 * data[0] and data[1] and opens MainActivity, on error it goes to signup only for a 404.
	 */
	public void checkIfHasEldelinAccountOrLogin() {
		progressDialog.show();
		appManager.login("", "", user.getGcmToken(), getFbToken(), new AppManager.ApiRequest<String[]>() {
			@Override
			public void didReceiveError(JSONObject error) {
				progressDialog.dismiss();
				// If the error has no "code" the value is -1, which like any code other than 404
				// just closes the dialog and leaves the screen as it is.
				int code = JsonHelper.getInt(error, "code", -1);

				if (code == 404) {
					// no account yet: continue to signup
					makeFbGraphRequestForMyInfoAndDirectToSignup(false);
				}
			}

			@Override
			public void didReceiveData(String[] data) {
				// login success
				progressDialog.dismiss();
				User.storeLoginData(LoginActivity.this, data[0], data[1]);
				startMainActivity();
			}
		});
	}

	/**
	 * Builds a "me" request with the current token; on completion it either runs the server check
	 * (true) or opens signup step 1 with the email taken from the response, "" if that field is
	 * absent (false).
	 */
	private void makeFbGraphRequestForMyInfoAndDirectToSignup(final boolean checkIfHasEldelinAccount) {
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
				if (checkIfHasEldelinAccount) {
					checkIfHasEldelinAccountOrLogin();
				} else {
					showSignup1Fragment(JsonHelper.getString(jsonObject, "email", ""));
				}
			}
		});

		Bundle parameters = new Bundle();
		// Only the email among these fields is read, on the signup path.
		parameters.putString("fields", "id, name, email, birthday");
		request.setParameters(parameters);
		request.executeAsync();
	}

	public void showSignup1Fragment(@Nullable String fbEmail) {
		// Views left in the container are removed before the replace puts in signup step 1.
		fragmentContainer.removeAllViews();

		getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(), Signup1Fragment.create(this, fragmentContainer, fbEmail, new Signup1Fragment.Signup() {
			@Override
			public void signupDone() {
				// Stores the token that signup steps 2 and 3 receive.
				accessToken = getAccessToken();
				Profile profile = Profile.getCurrentProfile();

				// The names stay "" when there is no current profile or a name part is null.
				String firstname = "";
				String lastname = "";

				if (profile != null && profile.getFirstName() != null) {
					firstname = profile.getFirstName();
				}

				// last name
				if (profile != null && profile.getLastName() != null) {
					lastname = profile.getLastName();
				}
				showSignup2Fragment(firstname, lastname);
			}

			@Override
			public void onHaveAccountClicked() {
				// Goes back through onBackPressed, the same as the system back key.
				onBackPressed();
			}

			@Override
			public void onTermsClicked() {
				startTermsActivity();
			}
		})).addToBackStack(null).commit();
	}

	/**
	 * Passes activity results on to the facebook callback manager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Without this forwarding the Facebook login result would never reach the callback
		// registered in onCreate.
		fbCallbackManager.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Keeps the newest intent, so a later getIntent call returns it and not the one that
		// started the activity.
		this.setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_login_activity;
	}

	private CallbackManager fbCallbackManager;

	public void updateLanguageText() {
		// Any value other than "et", including one from the language extra, shows the English
		// label.
		String txt = lang.equalsIgnoreCase("et") ? getString(R.string.estonian) : getString(R.string.english);
		((TextView)findViewById(R.id.language)).setText(txt);
	}

	public void onLanguageClicked(View view) {
		PickerDialog pd = new PickerDialog();
		pd.setDisplayableItems(getResources().getStringArray(R.array.languages));
		pd.setResultItems(getResources().getStringArray(R.array.languages_values));
		pd.setPickedListener(new PickerDialog.OnElementPickedListener() {
			@Override
			public void onElementPicked(String value) {
				// Restarts this activity with the picked value as its "language" extra and
				// finishes the current one, so onCreate applies the new locale.
				startActivity(new Intent(LoginActivity.this, LoginActivity.class).putExtra("language", value));
				LoginActivity.this.finish();
			}
		});
		pd.show(getFragmentManager(), "languages");
	}

	/**
	 * Called when the first-run pager reaches its last page; the region is fixed to "ee" and the
	 * language stored, so later starts skip the pager.
	 */
	public void onLoginScreenSliced() {
		// set user region and language preference
		user.setRegion("ee");
		user.setLanguage(lang);

		// then get to login screen
		showLoginFragment();
	}

	/**
	 * If we are on the login login fragment then navigate back.
	 */
	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStack();
		else
			super.onBackPressed();
	}

	private void startMainActivity() {
		// The flags clear the task, so back from MainActivity cannot return to this screen.
		this.startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		this.finish();
	}

	public void onForgotPasswordClicked(View view) {
		// The reset form is added to the back stack, and success and failure each close the dialog
		// and show their own alert.
		getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(),ForgotPasswordFragment.create(new ForgotPasswordFragment.ResetPassword() {
			@Override
			public void resetPassword(String email) throws IllegalArgumentException {
				progressDialog.show();
				appManager.forgotPassword(email, new AppManager.ApiRequest<Boolean>() {
					@Override
					public void didReceiveData(Boolean data) {
						progressDialog.dismiss();
						showAlert(R.string.reset_password_e2, R.string.reset_password_e2_text);
					}

					@Override
					public void didReceiveError(JSONObject error) {
						progressDialog.dismiss();
						showAlert(R.string.reset_password_e1, R.string.reset_password_e1_text);
					}
				});

			}
		})).addToBackStack(null).commit();
	}
}
