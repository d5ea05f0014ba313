/*
 * Shows one business's details and walks the user through joining it. onCreate fills the header
 * from the business already cached on the user. onResume fetches fresh business details and the
 * business's locations in parallel, and initBottomUiIfDataIn builds the two-page pager once both
 * have arrived. Joining is a chain of dialogs: addBusiness picks the first dialog from the user
 * and card state, each dialog's positive button carries an integer tag, and a shared listener
 * hands that tag to alertViewCallback, which shows the next step until tag 10 calls joinBusiness.
 * A card with an unanswered poll pauses the chain in a web page, and onActivityResult resumes it
 * through a stored Runnable.
 */
package com.eldelin.activities.business;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldelin.AppManager;
import com.eldelin.BaseActivity;
import com.eldelin.activities.SettingsActivity;
import com.eldelin.activities.WebBrowserActivity;
import com.eldelin.activities.profile.ProfileActivity;
import com.eldelin.app.R;
import com.eldelin.common.JsonHelper;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.BusinessLocation;
import com.eldelin.customviews.ProgressDialog;
import com.eldelin.util.PicassoUtil;
import com.eldelin.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shared state: business and locations start null and are filled by the two API callbacks, while
 * the card fields below are cached by addBusiness on its first run.
 */
public class BusinessActivity extends BaseActivity {

    /**
     * Read from the launching intent in onCreate and reused for every API call and for the profile
     * screen.
     */
    private int businessId;
    private ViewPager viewPager;
    private Button descriptionBtn, locationBtn;
    private ArrayList<BusinessLocation> locations;
    private PagerAdapter pagerAdapter;
    private Business business = null;
    /**
     * Code the user typed in a manual, id_card, personal_code or existing-number dialog; it stays
     * null on the automatic path and is sent as-is to joinBusiness.
     */
    private String userInsertedCode = null;
    private int REQUEST_CODE_NAMES = 27;
    /**
     * Matched against upper-cased input: a prefix of AA, EA, PB or A, then 7 or 8 digits. For
     * example, "aa1234567" becomes "AA1234567" and matches, while "AB1234567" fails because AB is
     * not one of the listed prefixes.
     */
    private final String REGEX_ID_CARD = "^(AA|EA|PB|A)\\d{7,8}$";
    /**
     * Continuation to run once the poll web page reports success. directToPoll sets it and
     * onActivityResult runs it.
     */
    Runnable pollCallback;
    /**
     * Once true, later dialog steps skip the poll, so a user is sent to it at most once per
     * activity instance after success.
     */
    boolean pollAnswered = false;
    /**
     * Poll answer returned by the web page; it stays "" when no poll was answered and is passed to
     * joinBusiness either way.
     */
    String metadata = "";
    private String cardType = "";
    private String cardNumber = "";
    private String businessName = "";
    /**
     * Derived once from the user's card for this business in addBusiness; hasBusinessCard means
     * the card already has a number.
     */
    private boolean askExistingNumber = false, hasBusinessCard = false, hasTerms = false;
    /**
     * Button labels of the last dialog built by addBusiness; alertViewCallback reuses them as the
     * default labels of its next dialog.
     */
    String alertDialogPositiveText = "", alertDialogNegativeText = "";

    /**
     * businessName is still "" when this initializer runs, so the title stays empty until
     * addBusiness sets it.
     */
    String alertDialogTitle = businessName;
    String alertDialogMessage = "";

    /**
     * Shared button listener for the join chain. The step identity is not in the listener but in
     * the tag stored on the dialog's positive button after show(), so one listener can serve every
     * step.
     */
    DialogInterface.OnClickListener alertViewButtonClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // Always read from the positive button, even when the negative one was pressed,
            // because only the positive button carries the tag. A dialog without a tag would fail
            // on this unboxing cast.
            int tag = (int) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getTag();
            alertViewCallback(tag, which == AlertDialog.BUTTON_POSITIVE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This local shadows the business field, which stays null until getBusiness returns. The
        // cached entry must exist, or the next line fails.
        Business business = user.businessMap.get(getIntent().getIntExtra("business", -1));
        businessId = business.id;

        // InitUI
        PicassoUtil.loadImage(this, business.logo.normal, (ImageView) findViewById(R.id.businessLogo));
        ((TextView) BusinessActivity.this.findViewById(R.id.businessName)).setText(business.name);

        // INVISIBLE rather than GONE keeps the badge's space, so the header layout does not shift.
        findViewById(R.id.joined).setVisibility(business.joined ? View.VISIBLE : View.INVISIBLE);
        ((TextView) BusinessActivity.this.findViewById(R.id.businessTitle)).setText(business.title);
        ((TextView) BusinessActivity.this.findViewById(R.id.businessCategory)).setText(business.category);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the description and page 1 the locations, matching the order in
                // PagerAdapter.getItem.
                if (position == 0) {
                    setDescriptionBtnActive();
                } else {
                    setLocationBtnActive();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        descriptionBtn = (Button) findViewById(R.id.descriptionBtn);
        locationBtn = (Button) findViewById(R.id.locationBtn);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.business;
    }

    /**
     * Refetches on every resume, so data changed on other screens is shown again. The two requests
     * run in parallel and may finish in either order.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showLoading();
        getBusiness(businessId);
        getBusinessLocations();
    }

    // Api Call to get the business details
    private void getBusiness(int businessId) {

        appManager.getBusiness(businessId, new AppManager.ApiRequest<Business>() {

            @Override
            public void didReceiveData(Business data) {
                business = data;

                // A non-empty card number means the user already holds this business's card, so
                // only "open" is offered. Otherwise the join button is shown and open is hidden.
                if (!user.cardsMap.get(data.card).number.isEmpty()) {
                    findViewById(R.id.openBusiness).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.joinBusiness).setVisibility(View.VISIBLE);
                    findViewById(R.id.openBusiness).setVisibility(View.GONE);
                }

                // Whichever of the two callbacks arrives second triggers the pager build.
                initBottomUiIfDataIn();
            }

        });
    }

    /**
     * Waits until both business and locations are non-null. On a later resume both still hold old
     * values, so the first callback to return rebuilds the pager immediately with a fresh adapter.
     */
    private void initBottomUiIfDataIn() {
        if (business != null && locations != null) {
            hideLoading();
            pagerAdapter = new PagerAdapter(getFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
            // Restores the button styling for the page the pager is on, because onPageSelected
            // does not fire when an adapter is set.
            if (viewPager.getCurrentItem() == 0) {
                setDescriptionBtnActive();
            } else {
                setLocationBtnActive();
            }
        }
    }

    private void showLoading() {
        ImageView pBarImage = (ImageView) findViewById(R.id.progressbar);
        // Requires the progressbar view's background to be an AnimationDrawable, or this cast
        // throws.
        AnimationDrawable progressbar = (AnimationDrawable) pBarImage.getBackground();
        progressbar.start();
    }

    private void hideLoading() {
        findViewById(R.id.progressbarContainer).setVisibility(View.INVISIBLE);
        findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
    }

    /**
     * Only moves the pager; the page listener then restyles the buttons.
     */
    public void onDescriptionClicked(View view) {
        viewPager.setCurrentItem(0);
    }

    private void setDescriptionBtnActive() {
        descriptionBtn.setBackgroundResource(R.drawable.roundcorners_left_on);
        descriptionBtn.setTextColor(Color.BLACK);
        locationBtn.setTextColor(getResources().getColor(R.color.default_gray));
        locationBtn.setBackgroundResource(R.drawable.roundcorners_right_off);
    }

    public void onLocationClicked(View view) {
        viewPager.setCurrentItem(1);
    }

    // Api Call to get the locations of the business
    private void getBusinessLocations() {

        appManager.getBusinessLocations(businessId, new AppManager.ApiRequest<List<BusinessLocation>>() {

            @Override
            public void didReceiveData(List<BusinessLocation> data) {
                // Replaces the list on each response rather than appending, so repeated resumes do
                // not duplicate locations.
                locations = new ArrayList<BusinessLocation>();
                locations.clear();
                locations.addAll(data);

                initBottomUiIfDataIn();
            }
        });
    }

    private void setLocationBtnActive() {
        descriptionBtn.setBackgroundResource(R.drawable.roundcorners_left_off);
        descriptionBtn.setTextColor(getResources().getColor(R.color.default_gray));
        locationBtn.setBackgroundResource(R.drawable.roundcorners_right_on);
        locationBtn.setTextColor(Color.BLACK);
    }

    /**
     * Entry point of the join chain.
     */
    public void onAddBusinessClicked(View v) {
        addBusiness();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful poll result resumes the chain. Any other result leaves pollAnswered
        // false, so the poll is offered again on the next attempt.
        if (requestCode == WebBrowserActivity.REQUEST_CODE_POLL && resultCode == WebBrowserActivity.RESULT_CODE_POLL_OK) {
            metadata = data.getStringExtra("metadata");
            pollAnswered = true;
            pollCallback.run();
        }
    }

    /**
     * Decides the first join dialog. Checks run in a fixed order: missing user name (tag 1),
     * unnumbered card that asks for an existing number (tag 2), card already numbered (open
     * directly), then by card type: automatic (tag 10), manual (tag 3), id_card (tag 4),
     * personal_code (tag 5), and otherwise an info dialog. It needs the business field, so it must
     * run after getBusiness has returned.
     */
    private void addBusiness() {
        // Card details are cached on the first call only. Once businessName is set, re-entry from
        // the poll callback reuses them.
        if (businessName.trim().isEmpty()) {
            businessName = business.name;
            alertDialogTitle = businessName;
            cardType = user.cardsMap.get(business.card).type;
            cardNumber = user.cardsMap.get(business.card).number;
            askExistingNumber = user.cardsMap.get(business.card).askExistingNumber;
            hasBusinessCard = !cardNumber.isEmpty();
            hasTerms = user.cardsMap.get(business.card).terms.isEmpty() ? false : true;
        }

        boolean addDialogInput = false;
        int tag;
        DialogInterface.OnClickListener dialogNegativeClick = alertViewButtonClicked;
        DialogInterface.OnClickListener dialogPositiveClick = alertViewButtonClicked;

        final EditText addBusinessDialogInput = new EditText(this);
        alertDialogPositiveText = getString(R.string.ok);
        alertDialogNegativeText = getString(R.string.cancel);

        // A missing first or last name blocks every other path, whatever the card type.
        if (user.firstName.isEmpty() || user.lastName.isEmpty()) {
            tag = 1;
            alertDialogTitle = getString(R.string.business_missing);
            alertDialogMessage = getString(R.string.business_missing_text);
            dialogPositiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This positive button bypasses the shared listener, so tag 1 never reaches
                    // alertViewCallback on positive. A negative click does reach it, but no branch
                    // there handles tag 1, so the chain just ends.
                    startActivityForResult(new Intent(BusinessActivity.this, SettingsActivity.class), REQUEST_CODE_NAMES);
                }
            };
        } else if (!hasBusinessCard && askExistingNumber) {
            tag = 2;
            alertDialogMessage = getString(R.string.business_ask);
            alertDialogPositiveText = getString(R.string.yes);
            alertDialogNegativeText = getString(R.string.no);
        } else if (hasBusinessCard) {
            openBusiness();
            return;
        } else if (cardType.equalsIgnoreCase("automatic")) {
            if (user.cardsMap.get(business.card).hasPoll() && !pollAnswered) {
                // The poll runs before the share dialog. The Runnable calls addBusiness again,
                // which now finds pollAnswered true and falls through to the share message.
                directToPoll(new Runnable() {
                    @Override
                    public void run() {
                        addBusiness();
                    }
                });
                return;
            }
            if (hasTerms) {
                alertDialogMessage = getString(R.string.business_share_terms);
            } else {
                alertDialogMessage = getString(R.string.business_share);
            }
            // Tag 10 means a positive click goes straight to joinBusiness.
            tag = 10;
        } else if (cardType.equals("manual")) {
            tag = 3;
            addDialogInput = true;
            alertDialogMessage = getString(R.string.business_existing);
            dialogPositiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The typed text is captured before delegating, because the shared listener
                    // only sees the dialog and the tag.
                    userInsertedCode = addBusinessDialogInput.getText().toString();
                    alertViewButtonClicked.onClick(dialog, which);
                }
            };
        } else if (cardType.equals("id_card")) {
            addDialogInput = true;
            alertDialogTitle = getString(R.string.business_idcard);
            alertDialogMessage = getString(R.string.business_idcard_text);
            // Prefills the number the user last saved, so a repeat join needs no retyping.
            addBusinessDialogInput.setText(user.getIdCardNumber());

            addBusinessDialogInput.setHint(R.string.business_hint_id_card);
            tag = 4;
            dialogPositiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String inputText = addBusinessDialogInput.getText().toString().toUpperCase();
                    if (inputText.matches(REGEX_ID_CARD)) {
                        userInsertedCode = inputText;
                        // Stored on the user only after it matches REGEX_ID_CARD, so invalid
                        // entries never overwrite the saved number.
                        user.setIdCardNumber(userInsertedCode);
                        alertViewButtonClicked.onClick(dialog, which);
                    } else {
                        showAlert(R.string.business_e6, R.string.business_e6_text);
                    }
                }
            };
        } else if (cardType.equals("personal_code")) {
            addDialogInput = true;
            addBusinessDialogInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            addBusinessDialogInput.setText(user.getPersonalCode());

            addBusinessDialogInput.setHint(R.string.business_hint_personal_code);
            alertDialogTitle = getString(R.string.business_personalcode);
            alertDialogMessage = getString(R.string.business_personalcode_text);
            tag = 5;
            dialogPositiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The typed text is read twice, once to validate and once to store; both reads
                    // see the same field content.
                    if (validatePersonalCode(addBusinessDialogInput.getText().toString())) {
                        userInsertedCode = addBusinessDialogInput.getText().toString();
                        user.setPersonalCode(userInsertedCode);
                        alertViewButtonClicked.onClick(dialog, which);
                    } else {
                        showAlert(R.string.business_e5, R.string.business_e5_text);
                    }
                }
            };
        } else {
            // Unknown card types get a single informational dialog with no tag, which ends the
            // chain.
            new AlertDialog.Builder(this)
                    .setTitle(businessName)
                    .setMessage(getString(R.string.business_none))
                    .setNeutralButton(getString(R.string.ok), null)
                    .create().show();
            return;
        }

        // The default listeners are the shared one. The branches above replaced only the positive
        // listener where they must capture input first.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(alertDialogTitle)
                .setMessage(alertDialogMessage)
                .setNegativeButton(alertDialogNegativeText, dialogNegativeClick)
                .setPositiveButton(alertDialogPositiveText, dialogPositiveClick);
        if (addDialogInput) {
            builder.setView(addBusinessDialogInput);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The tag is set after show() because the button does not exist before the dialog is
        // created and shown.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(tag);
    }

    /**
     * The Runnable stays in pollCallback until onActivityResult runs it. Any later directToPoll
     * call replaces it.
     */
    private void directToPoll(Runnable callBack) {
        pollCallback = callBack;
        Intent intent = WebBrowserActivity.createIntent(
                BusinessActivity.this,
                user.cardsMap.get(business.card).poll,
                business.token,
                business.name);
        startActivityForResult(intent, WebBrowserActivity.REQUEST_CODE_POLL);
    }

    /**
     * Next step of the chain, chosen by the tag of the dialog just closed and by which button was
     * pressed. The main cases are: tag 2 "no" shows the card-type dialog; tag 2 "yes" asks for the
     * existing number; a positive on tag 3, 4 or 5 shows the share confirmation; a positive on tag
     * 10 joins. Every other combination, such as cancel on 3, 4, 5 or 10, ends the chain with the
     * dialog dismissed.
     */
    private void alertViewCallback(final int tag, final boolean positiveClicked) {
        // A new input field per step, so text typed in an earlier dialog is not carried over.
        final EditText addBusinessDialogInput = new EditText(this);
        DialogInterface.OnClickListener alertDialogNegativeClick = alertViewButtonClicked;
        DialogInterface.OnClickListener alertDialogPositiveClick = alertViewButtonClicked;

        Util.log("tag: " + tag + ", positiveClicked: " + positiveClicked);

        // The default button labels come from the last addBusiness dialog; most branches below
        // override them.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                .setTitle(alertDialogTitle)
                .setNegativeButton(alertDialogNegativeText, alertDialogNegativeClick)
                .setPositiveButton(alertDialogPositiveText, alertDialogPositiveClick);

        // The user has no existing number to enter, so the flow continues as for a first join of
        // that card type, mirroring addBusiness.
        if (tag == 2 && !positiveClicked) {
            if (cardType.equals("automatic")) {

                if (user.cardsMap.get(business.card).hasPoll() && !pollAnswered) {
                    directToPoll(new Runnable() {
                        @Override
                        public void run() {
                            // After the poll, the same step is replayed with the same tag and
                            // button. It then takes the else branch because pollAnswered is now
                            // true.
                            alertViewCallback(tag, positiveClicked);
                        }
                    });
                } else {
                    String message;
                    if (hasTerms) {
                        message = getString(R.string.business_share_terms);
                    } else {
                        message = getString(R.string.business_share);
                    }

                    AlertDialog alert = alertBuilder
                            .setMessage(message)
                            .setNegativeButton(getString(R.string.no), alertDialogNegativeClick)
                            .setPositiveButton(getString(R.string.yes), alertDialogPositiveClick)
                            .create();
                    alert.show();
                    // Tagged 10 so that "yes" on this confirmation calls joinBusiness.
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTag(10);
                }


            } else if (cardType.equals("manual")) {
                AlertDialog alert = alertBuilder
                        .setMessage(getString(R.string.business_existing))
                        .setNegativeButton(getString(R.string.cancel), alertDialogNegativeClick)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                userInsertedCode = addBusinessDialogInput.getText().toString();
                                alertViewButtonClicked.onClick(dialog, which);
                            }
                        })
                        .setView(addBusinessDialogInput)
                        .create();
                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTag(3);

            } else if (cardType.equals("id_card")) {
                addBusinessDialogInput.setText(user.getIdCardNumber());
                addBusinessDialogInput.setHint(R.string.business_hint_id_card);
                AlertDialog alert = alertBuilder
                        .setTitle(getString(R.string.business_idcard))
                        .setMessage(getString(R.string.business_idcard_text))
                        .setNegativeButton(getString(R.string.cancel), alertDialogNegativeClick)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String inputText = addBusinessDialogInput.getText().toString().toUpperCase();
                                if (inputText.matches(REGEX_ID_CARD)) {
                                    userInsertedCode = inputText;
                                    user.setIdCardNumber(userInsertedCode);
                                    alertViewButtonClicked.onClick(dialog, which);
                                } else {
                                    showAlert(R.string.business_e6, R.string.business_e6_text);
                                }
                            }
                        })
                        .setView(addBusinessDialogInput)
                        .create();
                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTag(4);

            } else if (cardType.equals("personal_code")) {
                addBusinessDialogInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                addBusinessDialogInput.setText(user.getPersonalCode());
                addBusinessDialogInput.setHint(R.string.business_hint_personal_code);
                AlertDialog alert = alertBuilder
                        .setTitle(getString(R.string.business_personalcode))
                        .setMessage(getString(R.string.business_personalcode_text))
                        .setNegativeButton(getString(R.string.cancel), alertDialogNegativeClick)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (validatePersonalCode(addBusinessDialogInput.getText().toString())) {
                                    userInsertedCode = addBusinessDialogInput.getText().toString();
                                    user.setPersonalCode(userInsertedCode);
                                    alertViewButtonClicked.onClick(dialog, which);
                                } else {
                                    showAlert(R.string.business_e5, R.string.business_e5_text);
                                }
                            }
                        })
                        .setView(addBusinessDialogInput)
                        .create();
                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTag(5);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(businessName)
                        .setMessage(getString(R.string.business_none))
                        .setNeutralButton(getString(R.string.ok), null)
                        .create().show();
            }
        } else if (tag == 2 && positiveClicked) {
            // The existing number is typed in here. This dialog is tagged 5 below, so confirming
            // it leads to the share step like a personal-code entry, but the code is not checked
            // by validatePersonalCode.
            addBusinessDialogInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            AlertDialog alert = alertBuilder
                    .setMessage(getString(R.string.business_existing))
                    .setNegativeButton(getString(R.string.cancel), alertDialogNegativeClick)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            userInsertedCode = addBusinessDialogInput.getText().toString();
                            alertViewButtonClicked.onClick(dialog, which);
                        }
                    })
                    .setView(addBusinessDialogInput)
                    .create();
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTag(5);

        } else if ((tag == 3 || tag == 4 || tag == 5) && (positiveClicked)) {
            if (user.cardsMap.get(business.card).hasPoll() && !pollAnswered) {
                directToPoll(new Runnable() {
                    @Override
                    public void run() {
                        alertViewCallback(tag, positiveClicked);
                    }
                });
            } else {
                AlertDialog alert = alertBuilder
                        .setMessage(getString(hasTerms ? R.string.business_share_terms : R.string.business_share))
                        .setNegativeButton(getString(R.string.cancel), alertDialogNegativeClick)
                        .setPositiveButton(getString(R.string.ok), alertDialogPositiveClick)
                        .create();
                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTag(10);
            }
        } else if (tag == 10 && positiveClicked) {
            joinBusiness();
        }
    }

    /**
     * Checks an 11-character code whose last digit is a check digit. It first weights the first
     * ten digits 1 to 9 then 1 and takes the sum mod 11; if that gives 10, it reweights with 3 to
     * 9, 1, 2, 3, and a second 10 becomes 0. Example: for "12345678902" the first pass sums 285,
     * and 285 mod 11 = 10. The second pass sums 222, and 222 mod 11 = 2, which matches the last
     * digit, so the code is valid. Any length other than 11 returns false.
     */
    private boolean validatePersonalCode(String code) {
        boolean valid = false;
        if (code.length() == 11) {
            int sum = 0;
            for (int i = 0; i < 10; i++) {

                int multiplier = i + 1;
                if (multiplier > 9) {
                    multiplier = 1;
                }
                sum += Character.getNumericValue(code.charAt(i)) * multiplier;
            }
            sum = sum % 11;
            if (sum == 10) {
                sum = 0;
                sum += Character.getNumericValue(code.charAt(0)) * 3;
                sum += Character.getNumericValue(code.charAt(1)) * 4;
                sum += Character.getNumericValue(code.charAt(2)) * 5;
                sum += Character.getNumericValue(code.charAt(3)) * 6;
                sum += Character.getNumericValue(code.charAt(4)) * 7;
                sum += Character.getNumericValue(code.charAt(5)) * 8;
                sum += Character.getNumericValue(code.charAt(6)) * 9;
                sum += Character.getNumericValue(code.charAt(7)) * 1;
                sum += Character.getNumericValue(code.charAt(8)) * 2;
                sum += Character.getNumericValue(code.charAt(9)) * 3;
                sum = sum % 11;
            }
            if (sum == 10) {
                sum = 0;
            }
            if (Character.getNumericValue(code.charAt(10)) == sum) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Exposes the appManager inherited from BaseActivity to callers outside this class.
     */
    public AppManager getAppManager() {
        return appManager;
    }

    /**
     * Sends the join request with whatever the chain collected: the typed code (null on the
     * automatic path), the card type and the poll metadata.
     */
    private void joinBusiness() {


        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.show();

        appManager.joinBusiness(businessId, userInsertedCode, cardType, metadata, new AppManager.ApiRequest<Boolean>() {

            @Override
            public void didReceiveError(JSONObject error) {
                progressDialog.cancel();
                // An error code of "409", after trimming, gets its own message; every other error,
                // or one without a code, gets the generic failure dialog.
                if (JsonHelper.getString(error, "code", "").trim().equals("409")) {
                    new AlertDialog.Builder(BusinessActivity.this)
                            .setTitle(getString(R.string.business_409))
                            .setMessage(getString(R.string.business_409_text))
                            .setNeutralButton(getString(R.string.ok), null)
                            .create().show();
                } else {
                    new AlertDialog.Builder(BusinessActivity.this)
                            .setTitle(getString(R.string.business_e2))
                            .setMessage(getString(R.string.business_e2_text))
                            .setNeutralButton(getString(R.string.ok), null)
                            .create().show();
                }
            }

            @Override
            public void didReceiveData(Boolean data) {
                progressDialog.cancel();
                findViewById(R.id.joinBusiness).setVisibility(View.GONE);
                findViewById(R.id.openBusiness).setVisibility(View.VISIBLE);
                // Updates the in-memory user so other screens see the new membership. The card id
                // is added unless the user already holds that card.
                if (!user.cardIds.contains(business.card)) user.cardIds.add(business.card);
                // The fetched business is cached by id, so other screens and a later onCreate
                // lookup find it.
                user.businessMap.put(businessId, business);
                user.businessIds.add(businessId);

                // Opening the profile finishes this activity, so the button updates above are only
                // visible until the screen closes.
                openBusiness();
            }
        });
    }

    // Move to Business page
    public void onOpenBusinessClicked(View view) {
        openBusiness();
    }

    /**
     * Passes a one-element list holding this business. finish() removes this screen from the back
     * stack, so Back does not return to it.
     */
    private void openBusiness() {
        ArrayList<Integer> businesses = new ArrayList<Integer>();
        businesses.add(businessId);
        startActivity(new Intent(this, ProfileActivity.class).putExtra("businessId", businessId).putIntegerArrayListExtra("businesses", businesses));
        finish();
    }

    /**
     * Caches both fragments, so a fragment's arguments are fixed by the data present the first
     * time it is requested. The pager is only given this adapter after business and locations have
     * both loaded.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private BusinessDescriptionFragment description;
        private BusinessLocationFragment location;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            Bundle bundle = new Bundle();
            switch (position) {
                case 0:
                    if (description == null) {
                        description = new BusinessDescriptionFragment();
                        // business.id is not added if business is still null; the fragment then
                        // gets an empty bundle.
                        if (business != null)
                            bundle.putInt("business", business.id);
                        description.setArguments(bundle);
                    }
                    result = description;
                    break;
                case 1:
                    if (location == null) {
                        location = new BusinessLocationFragment();
                        // Passes the list loaded by getBusinessLocations; it is non-null here
                        // because the adapter is only built after both loads finish.
                        bundle.putParcelableArrayList("locations", locations);
                        location.setArguments(bundle);
                    }
                    result = location;
                    break;

            }
            return result;
        }

        @Override
        public int getCount() {
            // Fixed at two pages: description and locations.
            return 2;
        }
    }
}
