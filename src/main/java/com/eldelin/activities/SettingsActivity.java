/*
 * Lets the signed-in user edit profile details, password, birthday, phone and picture, and saves
 * them to the server. onCreate prefills the screen from user. The pickers and the date dialog
 * update the pending fields gender, language, country, mobileCountrycode and birthday.
 * onSaveClicked validates these and passes them to saveData. saveData sends a profile update, plus
 * a password update when passwords were typed, and each success reaches
 * closeActivityIfAllRequestsFinished, which uses the shared doneCounter to leave the screen after
 * two completions. An external activity picks and crops the picture into a temp file, which is
 * then stored on a background thread and shown.
 */
package com.eldelin.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.eldelin.AppManager;
import com.eldelin.BaseActivity;
import com.eldelin.app.R;
import com.eldelin.customviews.ActionBar;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.dialogs.PickerDialog;
import com.eldelin.util.Util;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Chosen birthday; null until the user has one stored or picks a date, and onSaveClicked
     * refuses to save while it is null.
     */
    private Calendar birthday;

    /**
     * Pending gender, language and country, held as codes from the pickers' result arrays rather
     * than the shown text; saveData sends them and copies them into user on success.
     */
    private String gender;
    private String language;
    private String country;
    /**
     * Dialling code sent with the phone number: the user's stored code from load, else this
     * default, until the code picker changes it.
     */
    private String mobileCountrycode = "372";
    private String birthdayTxt;

    /**
     * Request code that onActivityResult matches to recognise the image picker's reply.
     */
    private static final int REQ_CODE_PICK_IMAGE = 69;
    private ProgressDialog progressDialog;

    /**
     * Number of finished save requests; closeActivityIfAllRequestsFinished leaves the screen when
     * it reaches 2, and saveData and settingUpdateFailed set it back to 0.
     */
    private int doneCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);

        // Keeps the soft keyboard hidden when the screen opens, even though it starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.getBottomLine().setVisibility(View.VISIBLE);
        actionBar.title.setText(getString(R.string.personal_details));
        actionBar.title.setGravity(Gravity.CENTER);
        actionBar.rightButton.setVisibility(View.VISIBLE);
        actionBar.rightButton.setText(getString(R.string.save));
        actionBar.rightButton.setTextColor(getResources().getColor(R.color.text_black));
        actionBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        // Without a stored image, the layout's default image view and text keep their initial
        // visibility.
        if (user.hasUserImage()) {
            setUserImageToImageview();
        }

        ((TextView) findViewById(R.id.email)).setText(user.email);
        ((TextView) findViewById(R.id.firstname)).setText(user.firstName);
        ((TextView) findViewById(R.id.lastname)).setText(user.lastName);
        ((EditText) findViewById(R.id.password_current)).setTypeface(Typeface.DEFAULT);
        ((EditText) findViewById(R.id.password_current)).setTransformationMethod(new PasswordTransformationMethod());
        ((EditText) findViewById(R.id.password_new)).setTypeface(Typeface.DEFAULT);
        ((EditText) findViewById(R.id.password_new)).setTransformationMethod(new PasswordTransformationMethod());
        ((EditText) findViewById(R.id.password_confirm)).setTypeface(Typeface.DEFAULT);
        ((EditText) findViewById(R.id.password_confirm)).setTransformationMethod(new PasswordTransformationMethod());

        if (!user.birthday.isEmpty()) // Only set birthday if one exists
        {
            // The stored birthday is converted once to a Date that both fills the label and seeds
            // the birthday Calendar, so saving without reopening the picker sends the same date.
            Date bDay = Util.timestamptzToDate(user.birthday);
            ((TextView) findViewById(R.id.birthday)).setText(Util.birthdayDateToString(bDay));
            birthday = Calendar.getInstance();
            birthday.setTime(bDay);
        }

        if (!user.phoneCountry.isEmpty()) // Only set phone if one exists
        {
            setCountrycode(user.phoneCountry);
            // The stored dialling code replaces the default, so a save sends it unless the code
            // picker changes it.
            mobileCountrycode = user.phoneCountry;
            ((EditText) findViewById(R.id.mobile)).setText(user.phone);
        }

        // The language code is shown by its display name; findDisplayableValue needs the code to
        // be present in languages_values.
        language = user.getLanguage();
        String languageTxt = findDisplayableValue(language,
                getResources().getStringArray(R.array.languages_values),
                getResources().getStringArray(R.array.languages));
        ((TextView) findViewById(R.id.language)).setText(languageTxt);

        gender = user.gender;
        // Any gender other than exactly "male", including an empty one, is shown as Female.
        String genderTxt = user.gender.equals("male") ? "Male" : "Female";
        ((TextView) findViewById(R.id.gender)).setText(genderTxt);

        country = user.country;
        String countryTxt = findDisplayableValue(country,
                getResources().getStringArray(R.array.countries_values),
                getResources().getStringArray(R.array.countries));
        ((TextView) findViewById(R.id.region)).setText(countryTxt);
    }

    /**
     * Checks input in order and stops at the first failure with an alert: both names need at least
     * 2 characters, so "Al" passes and "A" fails, and a birthday and phone number are required;
     * the password fields come next. saveData is called only when every check passes.
     */
    public void onSaveClicked() {
        final String firstName = ((TextView) findViewById(R.id.firstname)).getText().toString();
        final String lastName = ((TextView) findViewById(R.id.lastname)).getText().toString();
        // A missing birthday becomes an empty string, which the check below rejects, so a birthday
        // must be set to save.
        String birthdayStr = birthday != null ? Util.dateToApiDate(birthday.getTime()) : "";
        final String newPhoneNumber = ((EditText) findViewById(R.id.mobile)).getText().toString();

        if (firstName.length() < 2 || lastName.length() < 2 || birthdayStr.isEmpty() || newPhoneNumber.isEmpty()) {
            showAlert(getString(R.string.settings_e6), getString(R.string.settings_e6_text));
            return;
        }

        String currentPassword = ((EditText) findViewById(R.id.password_current)).getText().toString();
        String newPassword = ((EditText) findViewById(R.id.password_new)).getText().toString();
        String confirmPassword = ((EditText) findViewById(R.id.password_confirm)).getText().toString();
        // Empty current and new passwords mean no password change, the confirm field is then
        // ignored, and null tells saveData to skip that request. Otherwise new must equal confirm,
        // and then both must have 8 or more characters: current "" with new and confirm "abcdefgh"
        // passes the match test but fails on length.
        if (currentPassword.isEmpty() && newPassword.isEmpty()) {
            currentPassword = null;
            newPassword = null;
        } else if (!newPassword.equals(confirmPassword)) // new and confirm passwords do not match
        {
            showAlert(getString(R.string.settings_e2), getString(R.string.settings_e2_text));
            return;
        } else if (currentPassword.length() < 8 || newPassword.length() < 8) // minimum length of password is 8 characters
        {
            showAlert(getString(R.string.settings_e3), getString(R.string.settings_e3_text));
            return;
        }

        saveData(firstName, lastName, birthdayStr, newPhoneNumber, currentPassword, newPassword);
    }

    public void saveData(final String firstName, final String lastName, final String birthdayStr, final String newPhoneNumber, @Nullable String currentPassword, @Nullable String newPassword) {
        progressDialog.show();
        // Reset so counts from an earlier save attempt do not carry over.
        doneCounter = 0;

        // Update me
        appManager.updateMe(country, language, gender, firstName, lastName, birthdayStr, mobileCountrycode,
                newPhoneNumber, new AppManager.ApiRequest<Boolean>() {
                    @Override
                    public void didReceiveError(JSONObject error) {
                        settingUpdateFailed(getString(R.string.settings_e4), getString(R.string.settings_e4_text));
                    }

                    @Override
                    public void didReceiveData(Boolean phoneVerified) {
                        Boolean verified = newPhoneNumber.isEmpty() || phoneVerified; // Special case. If no new verification was sent - user is verified.

                        user.country = country;
                        user.language = language;
                        user.gender = gender;
                        user.firstName = firstName;
                        user.lastName = lastName;
                        // birthday is non-null here because onSaveClicked rejects a save without
                        // one; user keeps the timestamp form, not the API date string that was
                        // sent.
                        user.birthday = Util.dateToTimestamptz(birthday.getTime());
                        user.phoneCountry = mobileCountrycode;
                        user.phone = newPhoneNumber;
                        user.phoneVerified = verified;

                        // finish() only schedules the close, so the setters below still run within
                        // this callback.
                        closeActivityIfAllRequestsFinished(verified);
                        user.setLanguage(language);
                        user.setGender(gender);
                        user.setRegion(country);
                    }
                });

        // Update password
        if (currentPassword != null && newPassword != null) {
            // Runs alongside the profile update; its success is the second completion the counter
            // needs.
            appManager.updatePassword(currentPassword, newPassword, new AppManager.ApiRequest<Void>() {
                @Override
                public void didReceiveError(JSONObject error) {
                    String message = getString(R.string.settings_e1_text);

                    try {
                        // A code of 403 selects the e5 message; any other code, or a missing code
                        // field that throws JSONException, keeps the generic e1 text.
                        if (error.getString("code").trim().equals("403")) {
                            message = getString(R.string.settings_e5_text);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    settingUpdateFailed(getString(R.string.settings_e1), message);
                }

                @Override
                public void didReceiveData(Void data) {
                    // The profile step stores its phone flag in user before counting, so either
                    // order of the two answers opens phone verification when it is needed.
                    closeActivityIfAllRequestsFinished(user.phoneVerified);
                }
            });
        } else {
            // Counts the skipped password step as done, so the profile reply alone brings the
            // count to 2.
            closeActivityIfAllRequestsFinished();
        }
    }

    private void settingUpdateFailed(@Nullable String title, String message) {
        progressDialog.cancel();
        // After this reset, a later success from the other request only brings the count to 1, so
        // the screen stays open with the alert: password fails (0), profile succeeds (1), no
        // finish.
        doneCounter = 0;

        showAlert(title, message);
    }

    private void closeActivityIfAllRequestsFinished() {
        closeActivityIfAllRequestsFinished(true);
    }

    /**
     * The phoneVerified flag passed by the call that brings the count to 2 decides the next
     * screen (the password step passes the flag the profile step stored). False opens phone
     * verification; true returns RESULT_OK. Either way this screen finishes.
     */
    private void closeActivityIfAllRequestsFinished(boolean phoneVerified) {
        doneCounter++;
        // Each save needs two completions: the profile reply, plus either the password reply or
        // the skip count from saveData.
        if (doneCounter >= 2) {
            progressDialog.cancel();

            if (!phoneVerified) {
                // Open verify phone activity
                Intent intent = new Intent(this, VerifyPhoneActivity.class);
                startActivity(intent);
            } else {
                setResult(Activity.RESULT_OK, new Intent());
            }

            finish();
        }
    }

    /**
     * Picker dialogs take parallel arrays, the shown names and the codes returned to
     * onElementPicked, which stores the code and redisplays its name.
     */
    public void onLanguageClicked(View view) {
        PickerDialog pd = new PickerDialog();
        pd.setDisplayableItems(getResources().getStringArray(R.array.languages));
        pd.setResultItems(getResources().getStringArray(R.array.languages_values));
        pd.setPickedListener(new PickerDialog.OnElementPickedListener() {
            @Override
            public void onElementPicked(String value) {
                language = value;
                String languageTxt = findDisplayableValue(value,
                        getResources().getStringArray(R.array.languages_values),
                        getResources().getStringArray(R.array.languages));
                ((TextView) findViewById(R.id.language)).setText(languageTxt);
            }
        });
        pd.show(getFragmentManager(), "languages");
    }

    public void onGenderClicked(View view) {
        PickerDialog pd = new PickerDialog();
        pd.setDisplayableItems(new String[]{"Male", "Female"});
        pd.setResultItems(new String[]{"male", "female"});
        pd.setPickedListener(new PickerDialog.OnElementPickedListener() {
            @Override
            public void onElementPicked(String value) {
                gender = value;
                // Case-insensitive here, unlike the exact match in onCreate; each picker value
                // maps to its own label.
                String genderTxt = value.equalsIgnoreCase("male") ? "Male" : "Female";
                ((TextView) findViewById(R.id.gender)).setText(genderTxt);
            }
        });
        pd.show(getFragmentManager(), "genders");
    }

    public void onRegionClicked(View view) {
        PickerDialog pd = new PickerDialog();
        pd.setDisplayableItems(getResources().getStringArray(R.array.countries));
        pd.setResultItems(getResources().getStringArray(R.array.countries_values));
        pd.setPickedListener(new PickerDialog.OnElementPickedListener() {
            @Override
            public void onElementPicked(String value) {
                country = value;
                String countryTxt = findDisplayableValue(value,
                        getResources().getStringArray(R.array.countries_values),
                        getResources().getStringArray(R.array.countries));
                ((TextView) findViewById(R.id.region)).setText(countryTxt);
            }
        });
        pd.show(getFragmentManager(), "countries");
    }

    /**
     * Maps a code to its display text by position: it scans shortValues for the first equal entry
     * and returns values at that index, so the arrays must be parallel and shortValue must be
     * among shortValues. Example: codes {"x","y"} with names {"X name","Y name"} turn "y" into
     * position 1 and return "Y name".
     */
    private String findDisplayableValue(String shortValue, String[] shortValues, String[] values) {
        int pos = 0;
        for (String s : shortValues) {
            if (shortValue.equals(s)) {
                break;
            }

            pos++;
        }

        return values[pos];
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.settings;
    }

    public void onChooseCountrycodeClicked(View view) {
        PickerDialog pd = new PickerDialog();
        pd.setDisplayableItems(getResources().getStringArray(R.array.countrycodes));
        pd.setResultItems(getResources().getStringArray(R.array.countrycodes_values));
        pd.setPickedListener(new PickerDialog.OnElementPickedListener() {
            @Override
            public void onElementPicked(String value) {
                mobileCountrycode = value;
                setCountrycode(value);
            }
        });
        pd.show(getFragmentManager(), "countrycodepicker");
    }

    private void setCountrycode(String value) {
        // Wraps the code in brackets with spaces, so "372" becomes "( 372 )".
        String s = String.format("( %s )", value);
        ((TextView) findViewById(R.id.countrycode_code)).setText(s);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Created on the first pick; an existing Calendar keeps its time-of-day fields and only
        // its date changes.
        if (birthday == null) {
            birthday = Calendar.getInstance();
        }

        // DatePicker months are zero-based like Calendar's, so monthOfYear is passed unchanged.
        birthday.set(year, monthOfYear, dayOfMonth);
        birthdayTxt = Util.birthdayDateToString(birthday.getTime());
        ((TextView) findViewById(R.id.birthday)).setText(birthdayTxt);
    }

    public void onBirthdayClicked(View v) {
        Calendar cal = Calendar.getInstance();
        // Ranges are relative to today: in year Y the picker opens on January 1 of Y-30 when no
        // birthday is set, the latest selectable date is today's month and day in Y-14, and the
        // earliest is that month and day in 1900.
        int startYear = cal.get(Calendar.YEAR) - 30;
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 14);
        long maxDate = cal.getTime().getTime();
        // cal still holds today's month, day and time, so only the year moves to 1900.
        cal.set(Calendar.YEAR, 1900);
        long minDate = cal.getTime().getTime();

        // Without a birthday the picker only opens on this date; birthday stays null until onDateSet.
        Calendar shown = birthday;
        if (shown == null) {
            shown = Calendar.getInstance();
            shown.set(startYear, Calendar.JANUARY, 1);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(minDate);
        datePickerDialog.getDatePicker().setMaxDate(maxDate);
        datePickerDialog.show();
    }

    public void onSelectUserImageClicked(View view) {
        // Without external storage there is no file for the picker to write to.
        File tempFile = getTempFile();
        if (tempFile == null) {
            return;
        }
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");

        // Asks the picker to crop to a square (3 by 3) and write the JPEG result into the temp
        // file rather than return it in the intent.
        photoPickerIntent.putExtra("crop", "true");
        photoPickerIntent.putExtra("aspectX", 3);
        photoPickerIntent.putExtra("aspectY", 3);
        photoPickerIntent.putExtra("scale", true);
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);
    }

    private File getTempFile() {
        File file = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // A fixed name lets onActivityResult find the same file by calling getTempFile again;
            // a failed createNewFile is ignored and the path is still returned.
            file = new File(Environment.getExternalStorageDirectory(), "tmp.jpg");
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case REQ_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // Same fixed path the picker wrote into.
                    final File tempFile = getTempFile();
                    new AsyncTask<Integer, Integer, Integer>() {
                        @Override
                        protected Integer doInBackground(Integer... params) {
                            int status = 1;
                            try {
                                user.storeUserImage(tempFile, getResources().getDimensionPixelSize(R.dimen.menu_user_image_size));
                            } catch (IOException e) {
                                e.printStackTrace();
                                status = -1;
                            }

                            return status;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            super.onPostExecute(result);

                            // The temp file is removed and the new image shown only on success;
                            // after a failure the file stays and the previous image remains.
                            if (result == 1) {
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }

                                if (user.hasUserImage()) {
                                    setUserImageToImageview();
                                }
                            }
                        }
                    }.execute(1);
                }
        }
    }

    /**
     * Rounds the stored user image's corners and shows it; the first time, the image view is made
     * visible and the placeholder text view is hidden.
     */
    private void setUserImageToImageview() {
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(getResources().getDimensionPixelSize(R.dimen.settings_user_image_size))
                .build();

        ImageView userImage = ((ImageView) findViewById(R.id.userImage));
        userImage.setImageDrawable(new BitmapDrawable(getResources(), transformation.transform(user.getUserImage())));
        if (userImage.getVisibility() != View.VISIBLE) {
            userImage.setVisibility(View.VISIBLE);
            findViewById(R.id.userImageTxt).setVisibility(View.GONE);
        }
    }

    public void onTermsClicked(View v) {
        startActivity(new Intent(this, TermsActivity.class));
    }
}
