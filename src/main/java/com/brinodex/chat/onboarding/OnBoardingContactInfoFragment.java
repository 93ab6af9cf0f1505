package com.brinodex.chat.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.AbstractRetryFragment;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.BitTorrentCommunicator.OnboardingPingStatus;
import com.brinodex.chat.BitTorrentCommunicator.ResponseCode;
import com.brinodex.chat.R;
import com.brinodex.chat.communicator.CommunicatorFindMultipleTask;
import com.brinodex.chat.communicator.CommunicatorSignUpTask;
import com.brinodex.chat.communicator.CommunicatorTaskListener;
import com.brinodex.chat.dialogs.ChooseCountryDialog;
import com.brinodex.chat.modal.CountryInfo;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.onboarding.OnBoardingActivity.OnBoardingFragments;
import com.brinodex.chat.util.CountriesUtil;
import com.brinodex.chat.util.Utils;

import java.util.Map;

public class OnBoardingContactInfoFragment extends AbstractRetryFragment
        implements OnClickListener {
    private EditText editPhoneNumber;
    private EditText editNickname;
    private EditText editEmailAddress;
    private Button btnContinue;
    /**
     * Country info keyed by country code; it turns a code from the chooser, the device locale or
     * stored state back into a CountryInfo.
     */
    private Map<String, CountryInfo> mCountryCodeMap;
    /**
     * Selected country; it may become null when a code is not in the map, since setChosenCountry
     * stores whatever it is given.
     */
    private CountryInfo chosenCountry;
    private TextView txtCountryPhone;
    private ImageView countryFlag;
    private TextView txtAreaCode;
    private TextView useEmailText;
    private TextView usePhoneText;
    private TextView txtEmailAreaCode;
    /**
     * Null until a mode is set; onCreateView then defaults to PHONE.
     */
    private Identifier.Type mode;

    /**
     * Request code given to the chooser dialog as its target request code and checked in
     * onActivityResult to pick out the country result.
     */
    private static final int REQ_COUNTRY_CHOOSE = 556677;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_COUNTRY_CHOOSE && resultCode == Activity.RESULT_OK) {
            // The dialog returns a country code, which is mapped back to its CountryInfo. An
            // unknown code yields null and the views keep showing the previous country.
            setChosenCountry(mCountryCodeMap.get(
                    data.getStringExtra(ChooseCountryDialog.EXTRA_CHOSEN_COUNTRY)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here, before onCreateView, which needs it to pick the default country.
        mCountryCodeMap = CountriesUtil.getCountryInfoMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater
                .inflate(R.layout.fragment_onboarding_contact_info, container, false);

        editPhoneNumber = (EditText) rootView.findViewById(R.id.edit_phone_number);
        editEmailAddress = (EditText) rootView.findViewById(R.id.edit_email);
        editNickname = (EditText) rootView.findViewById(R.id.edit_nickname);
        useEmailText = (TextView) rootView.findViewById(R.id.txt_use_email);
        usePhoneText = (TextView) rootView.findViewById(R.id.txt_use_phone);
        TextView continueUnlistedText = (TextView) rootView
                .findViewById(R.id.txt_continue_unlisted);
        btnContinue = (Button) rootView.findViewById(R.id.btn_continue);
        txtCountryPhone = (TextView) rootView.findViewById(R.id.btn_phone_country);
        countryFlag = (ImageView) rootView.findViewById(R.id.img_flag);
        txtAreaCode = (TextView) rootView.findViewById(R.id.txt_areaCode);
        txtEmailAreaCode = (TextView) rootView.findViewById(R.id.txt_email_areaCode);

        useEmailText.setOnClickListener(this);
        usePhoneText.setOnClickListener(this);
        continueUnlistedText.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        txtCountryPhone.setOnClickListener(this);

        // One shared watcher is attached to all three fields, so editing any of them re-evaluates
        // whether Continue may be enabled.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                updateContinueButton();
            }
        };

        editPhoneNumber.addTextChangedListener(textWatcher);
        editEmailAddress.addTextChangedListener(textWatcher);
        editNickname.addTextChangedListener(textWatcher);

        // Listens for user pressing Next button on nickname
        editNickname.setOnEditorActionListener(new OnEditorActionListener() {
            // Shows the nickname error only when the user moves on from the field. Returning false
            // leaves the keyboard's own Next handling in place.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    validateNickname(true);
                }
                return false;
            }
        });

        editEmailAddress.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String targetText = editEmailAddress.getText().toString();

                    if (!targetText.matches("\\S+@\\S+\\.\\S+")) {
                        editEmailAddress.setError(getString(R.string.error_wrong_email));
                    }
                }
                return false;
            }
        });

        // Checks the raw text on Done for 6 to 14 digits only, so "7700900123" passes and "12345"
        // fails.
        editPhoneNumber.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String targetText = editPhoneNumber.getText().toString();

                    if (!targetText.matches("^[0-9]{6,14}$")) {
                        editPhoneNumber.setError(getString(R.string.error_wrong_phone_number));
                    }
                }
                return false;
            }
        });

        // With mode still null this first check takes the email branch; setContactInfoInputMode
        // below runs it again for the actual mode.
        updateContinueButton();
        setContactInfoInputMode(mode == null ? Identifier.Type.PHONE : mode);

        useEmailText.setPaintFlags(useEmailText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        usePhoneText.setPaintFlags(usePhoneText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        continueUnlistedText.setPaintFlags(continueUnlistedText.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        // On first creation the device's country is picked, falling back to "US" when that code is
        // not in the map. When the view is recreated, the kept country is re-applied to the new
        // views.
        if (chosenCountry == null) {
            CountryInfo info = mCountryCodeMap.get(
                    Utils.getLocalCountryCode(getActivity()));
            if (info == null) {
                info = mCountryCodeMap.get("US");
            }
            setChosenCountry(info);
        }
        else {
            setChosenCountry(chosenCountry);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores state kept outside this fragment: the saved nickname, the input mode and
        // account text from the activity, and the selected area code and country.
        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        String nickname = app.getUserNickname();
        OnBoardingActivity activity = (OnBoardingActivity) getActivity();
        int storedInputMode = activity.getRegInputMode();

        if (!TextUtils.isEmpty(nickname)) {
            editNickname.setText(nickname);
        }

        // -1 means no mode is stored; otherwise the value is an Identifier.Type ordinal, the same
        // form completeReceivingAuthCode passes to the activity.
        if (storedInputMode != -1) {
            mode = Identifier.Type.values()[storedInputMode];
            setContactInfoInputMode(mode);
            String registrationAccountInfo = activity.getRegAccountInfo();
            if (!TextUtils.isEmpty(registrationAccountInfo)) {
                if (mode == Identifier.Type.EMAIL) {
                    editEmailAddress.setText(registrationAccountInfo);
                }
                else {
                    editPhoneNumber.setText(registrationAccountInfo);
                }
            }
        }
        String chosenAreaCode = app.getSelectedAreaCode();
        // The stored area code is the displayed text including "+", saved by performRegistration.
        // The country is restored only when an area code was stored too.
        if (!TextUtils.isEmpty(chosenAreaCode)) {
            txtAreaCode.setText(chosenAreaCode);
            String chosenCountryCode = activity.getSelectedCountryCode();
            if (!TextUtils.isEmpty(chosenCountryCode)) {
                this.chosenCountry = mCountryCodeMap.get(chosenCountryCode);
                setChosenCountry(this.chosenCountry);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed here are ignored.
        int loginHandlerViewId = v.getId();

        if (loginHandlerViewId == R.id.txt_use_email) {
            setContactInfoInputMode(Identifier.Type.EMAIL);

        }
        else
            if (loginHandlerViewId == R.id.txt_use_phone) {
                setContactInfoInputMode(Identifier.Type.PHONE);
            }
            else
                if (loginHandlerViewId == R.id.txt_continue_unlisted) {
                    performContinueUnlisted();
                }
                else
                    if (loginHandlerViewId == R.id.btn_continue) {
                        performContinue();
                    }
                    else
                        if (loginHandlerViewId == R.id.btn_phone_country) {
                            showCountryChooserDialog();
                        }
    }

    /**
     * Stores the country even when it is null, but updates the views only for a non-null one. An
     * area code of "1" shows as "+1", and an empty code clears the text.
     */
    private void setChosenCountry(CountryInfo country) {
        chosenCountry = country;
        if (country != null) {
            txtCountryPhone.setText(country.getCountryName());
            if (TextUtils.isEmpty(country.getAreaCode())) {
                txtAreaCode.setText("");
            }
            else {
                txtAreaCode.setText("+" + country.getAreaCode());
            }
            countryFlag.setImageResource(country.getDrawableId());
        }
    }

    /**
     * Switches the visible input between phone and email, moves focus to the shown field and
     * records the mode; any other value leaves the views and mode unchanged. Continue is
     * re-evaluated at the end because the rules differ per mode.
     */
    private void setContactInfoInputMode(Identifier.Type mode) {
        if (mode == Identifier.Type.EMAIL) {
            useEmailText.setVisibility(View.GONE);
            usePhoneText.setVisibility(View.VISIBLE);
            editPhoneNumber.setVisibility(View.GONE);
            txtAreaCode.setVisibility(View.GONE);
            txtEmailAreaCode.setVisibility(View.GONE);
            editEmailAddress.setVisibility(View.VISIBLE);
            editPhoneNumber.clearFocus();
            editEmailAddress.requestFocus();
            // If we already have a country code, hide the flag and country text
            // but not the areacode editText, so hide just the country view
            if (!TextUtils.isEmpty(Utils.getLocalCountryCode(getActivity()))) {
                countryFlag.setVisibility(View.GONE);
                txtCountryPhone.setVisibility(View.GONE);
            }
            this.mode = mode;
        }
        else
            if (mode == Identifier.Type.PHONE) {
                useEmailText.setVisibility(View.VISIBLE);
                usePhoneText.setVisibility(View.GONE);
                editEmailAddress.setVisibility(View.GONE);
                editPhoneNumber.setVisibility(View.VISIBLE);
                txtAreaCode.setVisibility(View.VISIBLE);
                txtEmailAreaCode.setVisibility(View.GONE);
                editEmailAddress.setVisibility(View.GONE);
                editEmailAddress.clearFocus();
                editPhoneNumber.requestFocus();
                countryFlag.setVisibility(View.VISIBLE);
                txtCountryPhone.setVisibility(View.VISIBLE);
                // Set the identifier to phone
                this.mode = mode;
            }
        updateContinueButton();
    }

    private void showCountryChooserDialog() {
        ChooseCountryDialog dialog = ChooseCountryDialog.newInstance();
        // The target lets the dialog send its result straight to onActivityResult with
        // REQ_COUNTRY_CHOOSE.
        dialog.setTargetFragment(this, REQ_COUNTRY_CHOOSE);
        showDialog(dialog);
    }

    // Validations

    private boolean validateNickname(boolean pressDone) {
        // Check Nickname
        boolean failed = false;

        // The nickname is trimmed, so whitespace alone fails. The error text appears only when
        // pressDone is true, while a valid name clears any earlier error.
        String nickName = editNickname.getText().toString().trim();
        if (nickName.length() < 1) {
            if (pressDone) {
                editNickname.setError(getString(R.string.error_wrong_nickname_minsize));
            }
            failed = true;
        }
        else {
            editNickname.setError(null);
        }

        return !failed;
    }

    /**
     * Returns true only when the nickname is non-empty and the field for the current mode matches
     * its pattern. Phone text passes through Utils.stripNonNumericPhoneCharacters and then needs 6
     * to 14 digits; a null mode is checked as email.
     */
    private boolean validateFields() {
        // Check Nickname
        boolean failed = !validateNickname(false);

        if (!failed) {
            if (mode == Identifier.Type.PHONE) {
                String phoneNumberText = Utils
                        .stripNonNumericPhoneCharacters(editPhoneNumber.getText().toString());
                if (!phoneNumberText.matches("^[0-9]{6,14}$")) {
                    failed = true;
                }
            }
            else {
                String targetText = editEmailAddress.getText().toString();
                if (!targetText.matches("\\S+@\\S+\\.\\S+")) {
                    failed = true;
                }
            }
        }
        return !failed;
    }

    @Override
    public void onRetryCallback(int nRetries, int token, Object tokenData) {
        // A retry runs the whole registration again from the lookup, passing on the retry count it
        // receives.
        performRegistration(nRetries);
    }

    private void completeReceivingAuthCode(OnBoardingActivity activity,
            String registrationAccountInfo) {
        // Saves the trimmed nickname, then hands the untrimmed account text and the mode's ordinal
        // to the activity.
        String nickName = editNickname.getText().toString().trim();
        BitTorrentChatApplication.getInstance().setUserNickname(nickName);
        activity.completeReceivingAuthCode(registrationAccountInfo, mode.ordinal());
    }

    private void performContinue() {
        OnBoardingActivity activity = (OnBoardingActivity) getActivity();
        // Registration starts with a retry count of zero; later attempts arrive through
        // onRetryCallback.
        Utils.hideKeyboard(activity, editPhoneNumber);
        performRegistration(0);
    }

    private void performRegistration(final int nRetries) {
        final BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        final OnBoardingActivity activity = (OnBoardingActivity) getActivity();
        String registrationAccountInfo;
        String registrationId;
        if (mode == Identifier.Type.PHONE) {
            String areaCode = txtAreaCode.getText().toString();
            registrationAccountInfo = editPhoneNumber.getText().toString();
            // The area code text already includes "+", e.g. "+44" and "7700900123" give
            // "phone:+447700900123". With no area code only "+" is prepended. Formatting
            // characters are stripped from the number, as validateFields does.
            String accountValue = new StringBuilder()
                    .append(TextUtils.isEmpty(areaCode) ? "+" : areaCode)
                    .append(Utils.stripNonNumericPhoneCharacters(registrationAccountInfo))
                    .toString();
            registrationId = "phone:" + accountValue;
        }
        else {
            registrationAccountInfo = editEmailAddress.getText().toString();
            registrationId = "email:" + registrationAccountInfo;
        }

        // The selection is stored before any network call so onResume can restore it; the area
        // code is saved as shown, including its "+".
        activity.setSelectedCountryCode(chosenCountry.getCountryCode());
        app.setSelectedAreaCode(txtAreaCode.getText().toString());
        app.setSelectedCountryCode(chosenCountry.getCountryCode());

        // Need to use 'final' values for the inner classes, so name them and use below
        final String accountInfo = registrationAccountInfo;
        final String registrationIdText = registrationId;

        // On successful sign-up continue to receiving the auth code, otherwise
        // record the failed onboarding state and offer a retry
        CommunicatorTaskListener<ResponseCode> signUpListener = new CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode>() {
            // Runs when sign-up finishes. The mode is read at that point to choose which failure
            // status is recorded, and on failure the error is shown and a retry is offered with
            // the same count.
            @Override
            public void onTaskComplete(ResponseCode code) {
                OnBoardingActivity activity = (OnBoardingActivity) getActivity();
                // Activity is null if session was destroyed while task was running
                if (activity != null) {
                    activity.hideLoading();
                    if (code == ResponseCode.SUCCESS) {
                        completeReceivingAuthCode(activity, accountInfo);
                    }
                    else {
                        OnBoardingStatus.setStatus((mode == Identifier.Type.PHONE
                                ? OnboardingPingStatus.ONBOARDING_SIGNUP_PHONE_FAILED
                                : OnboardingPingStatus.ONBOARDING_SIGNUP_EMAIL_FAILED).ordinal());
                        err(BitTorrentCommunicator.getErrorMessage(activity, code));
                        retry(nRetries, R.string.signup_retry_title, R.string.signup_retry_info);
                    }
                }
            }
        };

        // Looks up the registration id: if nothing is found the user is signed up,
        // if the same id is found we continue directly, and if another id is found
        // the user is asked before signing up
        CommunicatorTaskListener<String[]> findListener = new CommunicatorTaskListener<String[]>() {
            // ids[0] is the result for the single id looked up. A null or empty array shows a
            // generic error and offers no retry.
            @Override
            public void onTaskComplete(String[] ids) {
                OnBoardingActivity activity = (OnBoardingActivity) getActivity();
                if (activity != null) {
                    activity.hideLoading();
                    if (ids != null && ids.length >= 1) {
                        String foundId = ids[0];
                        if (TextUtils.isEmpty(foundId)) {
                            // Signup to present this Id
                            signup();
                        }
                        else
                            if (foundId.contentEquals(registrationIdText)) {
                                // Account already signed up, can continue
                                completeReceivingAuthCode(activity, accountInfo);
                            }
                            else {
                                // Present account exists alert before signing up
                                Builder builder = new AlertDialog.Builder(activity);
                                // A TextView is used so the links in the HTML message can be
                                // followed. The dialog signs up only if the user taps continue.
                                TextView account_exists = new TextView(activity);
                                account_exists.setText(
                                        Html.fromHtml(getString(R.string.onboarding_account_exists)));
                                account_exists.setMovementMethod(LinkMovementMethod.getInstance());
                                builder.setView(account_exists);
                                builder.setTitle(R.string.onboarding_account_exists_title);

                                builder.setPositiveButton(R.string.common_continue,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                signup();
                                            }
                                        });
                                showAlertDialog(builder);
                            }
                    }
                    else {
                        AbstractBaseFragment.error(R.string.error_communicator_generic);
                    }
                }
            }

            // Shared by the no-match path and the confirmed-conflict path; the sign-up result goes
            // to signUpListener.
            private void signup() {
                CommunicatorSignUpTask signUpTask = new CommunicatorSignUpTask(registrationIdText,
                        signUpListener);
                signUpTask.execute();
            }
        };

        String[] registrationIds = new String[] {registrationId};
        CommunicatorFindMultipleTask findTask = new CommunicatorFindMultipleTask(registrationIds,
                findListener);
        // The loading indicator is shown before the lookup starts, and each listener hides it when
        // it reports back while the activity still exists.
        activity.showLoading(getString(R.string.onboarding_loading_registration));

        findTask.execute();
    }

    private void performContinueUnlisted() {
        OnBoardingActivity activity = (OnBoardingActivity) getActivity();
        Utils.hideKeyboard(activity, editPhoneNumber);
        // Skips registration: switches to the incognito fragment and records the unlisted status
        // as its ordinal.
        activity.switchToFragment(OnBoardingFragments.INCOGNITO_ACCOUNT);
        OnBoardingStatus.setStatus(OnboardingPingStatus.ONBOARDING_SIGNUP_UNLISTED.ordinal());
    }

    private void updateContinueButton() {
        // Called from the text watcher, the mode switch and view creation, so Continue tracks the
        // current fields and mode.
        btnContinue.setEnabled(validateFields());
    }
}
