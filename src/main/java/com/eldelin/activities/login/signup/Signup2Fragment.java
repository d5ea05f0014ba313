/*
 * Second sign-up step: it collects first and last name, gender, birthday and a mobile number with
 * its country code, then sends them as a profile update through appManager.updateMe. create
 * prefills the names and calls init with the handler and access token it is given. The date,
 * country-code and gender dialogs write into birthday, birthdayTxt, countrycode and the user's
 * gender, and the confirm click reads all of these. On success signup2Done receives the country
 * code and the number, and focus changes scroll the supplied ScrollView so the active field stays
 * visible.
 */
package com.eldelin.activities.login.signup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.Api;
import com.eldelin.AppManager;
import com.eldelin.BaseFragment;
import com.eldelin.app.R;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.dialogs.PickerDialog;
import com.eldelin.util.User;
import com.eldelin.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class Signup2Fragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener {
    private Signup2 cb;
    private ScrollView scrollView;
    private ProgressDialog progressDialog;
    private String firstName;
    private String lastName;
    private TextView genderText;

    public interface Signup2 {
        void signup2Done(String countrycode, String mobileNumber);
    }

    /**
     * Null names become "", so the fields start empty.
     */
    public static Signup2Fragment create(Context context, Api.UnauthorizedHandler unauthorizedHandler, String accessToken, ScrollView scrollview, @Nullable String firstName, @Nullable String lastName, Signup2 cb) {
        Signup2Fragment result = new Signup2Fragment();
        result.scrollView = scrollview;
        result.firstName = firstName == null ? "" : firstName;
        result.lastName = lastName == null ? "" : lastName;
        result.cb = cb;
        result.init(context, unauthorizedHandler, accessToken);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_signup2, container, false);
        v.findViewById(R.id.birthday_overlay).setOnClickListener(birthdayOverlayClickListener);
        EditText txt = (EditText) v.findViewById(R.id.firstName);
        txt.setText(firstName);
        txt.setOnFocusChangeListener(this);
        txt = (EditText)v.findViewById(R.id.lastName);
        txt.setText(lastName);
        txt.setOnFocusChangeListener(this);
        v.findViewById(R.id.countrycode_code).setOnClickListener(countrycodeClickListener);

        txt = (EditText)v.findViewById(R.id.signup_mobile);
        txt.setOnFocusChangeListener(this);

        v.findViewById(R.id.confirmBtn).setOnClickListener(confirmBtnClickListener);

        genderText = (TextView) v.findViewById(R.id.gender);
        int genderIdx = 0;
        // Any gender other than exactly "male", null included, shows the second entry of genders.
        if (!"male".equals(user.getGender())) genderIdx = 1;
        genderText.setText(getResources().getStringArray(R.array.genders)[genderIdx]);
        genderText.setOnClickListener(genderClickListener);
        v.findViewById(R.id.gender_container).setOnClickListener(genderClickListener);
        return v;
    }

    private View.OnClickListener genderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same mapping as onCreateView. Picking index 0 stores "male" and any other
            // index stores "female", so the first entry of genders must be the male label.
            int selectedItemIndex = "male".equals(user.getGender()) ? 0 : 1;
            new AlertDialog.Builder(getContext())
                    .setSingleChoiceItems(getContext().getResources().getStringArray(R.array.genders), selectedItemIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            genderText.setText(getContext().getResources().getStringArray(R.array.genders)[which]);
                            user.setGender(
                                    which == 0 ? "male" : "female");
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Focusing lastName scrolls it to about a scaled 200 from the top. signup_mobile
            // instead scrolls toward the bottom 100 ms later, because ScrollView clamps a y of
            // 9999 to its content.
            if (v.getId() == R.id.lastName) {
                scrollView.smoothScrollTo(0, getRelativeTop(v) - User.getScaledSize(200));
            }
            else if (v.getId() == R.id.signup_mobile) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, 9999);
                    }
                }, 100);

            }
        } else {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Gives the view's offset up to the root view by summing getTop over the view and its
     * ancestors, the same as in Signup1Fragment.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
    }


    private View.OnClickListener confirmBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View parent = getView();
            // The keyboard is closed before validating, so alerts and the progress dialog are not
            // covered by it.
            Util.closeKeyboard(getActivity(), parent.findViewById(R.id.firstName));

            String firstName = ((TextView) parent.findViewById(R.id.firstName)).getText().toString();
            String lastName = ((TextView) parent.findViewById(R.id.lastName)).getText().toString();
            final String mobileNumber = ((EditText) parent.findViewById(R.id.signup_mobile)).getText().toString();

            // Names need at least 2 characters, a birthday must have been picked (birthdayTxt is
            // set only in onDateSet), and the mobile number must be non-empty. Its format is not
            // checked.
            if (firstName.length() < 2 || lastName.length() < 2 || birthdayTxt == null || mobileNumber.isEmpty()) {
                showAlert(R.string.signup_e6, R.string.signup_e6_text);
            } else {
                progressDialog.show();
                // Sends the country code current at click time, which is "372" unless one was
                // picked, and the gender shown, "female" while none is set.
                appManager.updateMe(user.getRegion(), user.getLanguage(), "male".equals(user.getGender()) ? "male" : "female", firstName, lastName, birthdayTxt, countrycode, mobileNumber, new AppManager.ApiRequest<Boolean>() {
                    @Override
                    public void didReceiveData(Boolean data) {
                        // hide() is used here, not dismiss(), so the dialog object remains for
                        // another attempt.
                        progressDialog.hide();
                        cb.signup2Done(countrycode, mobileNumber);
                    }

                    @Override
                    public void didReceiveError(JSONObject err) {
                        // Every error, whatever its code, gets the generic alert.
                        showAlert(R.string.signup_e7, R.string.signup_e7_text);
                        progressDialog.hide();
                    }
                });
            }
        }
    };


    /**
     * Stays null until the first date is picked, and after that the same Calendar is reused.
     */
    private Calendar birthday = null;
    /**
     * Sent as the birthday and used by the confirm check as the sign that a date was picked.
     */
    private String birthdayTxt = null;
    /**
     * Default country code, sent unless the picker replaces it.
     */
    private String countrycode = "372";

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (birthday == null) {
            birthday = Calendar.getInstance();
        }
        birthday.set(year, month, day);
        // DatePicker months are zero-based, hence month + 1. The text is not zero-padded: year
        // 1990, month 2, day 5 gives "1990-3-5", while the display shows "05", months[2] and
        // "1990".
        birthdayTxt = String.format("%d-%d-%d", year, month + 1, day);
        String dayText = (new SimpleDateFormat("dd")).format(birthday.getTime());
        String yearText = (new SimpleDateFormat("yyyy")).format(birthday.getTime());
        String displayedDate = String.format("%s %s %s", dayText, getResources().getStringArray(R.array.months)[month], yearText);
        ((EditText) getView().findViewById(R.id.birthday)).setText(displayedDate);

        // Focus moves to the mobile field now and again after 200 ms.
        Util.openKeyboard(getActivity());
        ((EditText) getView().findViewById(R.id.signup_mobile)).requestFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().findViewById(R.id.signup_mobile).requestFocus();
            }
        }, 200);
    }

    View.OnClickListener countrycodeClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Signup2Fragment.this.onFocusChange(v, true);
            PickerDialog pd = new PickerDialog();
            // The two arrays are read as parallel lists: labels are shown, and the matching value
            // is stored and displayed as "( value )".
            pd.setDisplayableItems(getResources().getStringArray(R.array.countrycodes));
            pd.setResultItems(getResources().getStringArray(R.array.countrycodes_values));
            pd.setPickedListener(new PickerDialog.OnElementPickedListener() {
                @Override
                public void onElementPicked(String countrycode) {
                    Signup2Fragment.this.countrycode = countrycode;
                    String displayedCode = String.format("( %s )", countrycode);
                    TextView txt = (TextView) getView().findViewById(R.id.countrycode_code);
                    txt.setText(displayedCode);
                }
            });
            pd.show(getActivity().getFragmentManager(), "countrycodepicker");
        }
    };

    View.OnClickListener birthdayOverlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For current year Y the picker opens at 1 January of Y-30. The latest allowed date is
            // today's date in Y-14, and the earliest is that month and day in 1900.
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR) - 30;
            long maxDate, minDate;
            // now is changed in place, so the minimum date keeps today's month, day and time of
            // day.
            now.set(Calendar.YEAR, now.get(Calendar.YEAR) - 14);
            maxDate = now.getTime().getTime();

            now.set(Calendar.YEAR, 1900);
            minDate = now.getTime().getTime();

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), Signup2Fragment.this, year, Calendar.JANUARY, 1);
            dialog.getDatePicker().setMinDate(minDate);
            dialog.getDatePicker().setMaxDate(maxDate);
            dialog.show();
        }
    };
}
