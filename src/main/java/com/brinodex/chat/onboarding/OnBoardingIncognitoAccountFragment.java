/*
 * A fragment that collects a nickname and a country before registration continues without a phone
 * number. When the view is built, the country label and flag are set from the device's local
 * country code, or from the "US" entry if no code is found. A text watcher enables the continue
 * button only while the trimmed nickname is non-empty. A country chosen in the dialog comes back
 * through onActivityResult and replaces the current choice. On continue, the area code, country
 * code and nickname are saved in the application singleton, an onboarding status is set, and the
 * host activity's completeRegistrationInfo is called.
 */
package com.brinodex.chat.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;
import com.brinodex.chat.dialogs.ChooseCountryDialog;
import com.brinodex.chat.modal.CountryInfo;
import com.brinodex.chat.util.CountriesUtil;
import com.brinodex.chat.util.Utils;

import java.util.Map;

public class OnBoardingIncognitoAccountFragment extends AbstractBaseFragment
        implements View.OnClickListener {

    /**
     * Request code passed with the target fragment so that onActivityResult can recognise the
     * country dialog's result.
     */
    private static final int REQ_COUNTRY_CHOOSE = 556678;

    private Button btnContinue;

    private TextView txtCountryPhone;
    private ImageView countryFlag;
    private Map<String, CountryInfo> mCountryCodeMap;
    private CountryInfo mChosenCountry;

    /**
     * Holds the chosen country's area code with a leading "+", or "" when the country has none; it
     * stays null if no country was ever set.
     */
    private String areaCode;
    private String countryCode;

    private EditText editNickname;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCountryCodeMap = CountriesUtil.getCountryInfoMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.fragment_onboarding_incognito_account, container, false);

        txtCountryPhone = (TextView) contentView.findViewById(R.id.btn_phone_country);
        txtCountryPhone.setOnClickListener(this);
        countryFlag = (ImageView) contentView.findViewById(R.id.img_flag);

        // A code that is missing from the map yields null, and setChosenCountry then leaves the
        // label and flag as they are.
        String iso2CountryCode = Utils.getLocalCountryCode(getActivity());
        if ((iso2CountryCode != null) && !TextUtils.isEmpty(iso2CountryCode))
            setChosenCountry(mCountryCodeMap.get(iso2CountryCode));
        else {
            iso2CountryCode = Utils.getLocalCountryCode(getActivity());
            if ((iso2CountryCode != null) && !TextUtils.isEmpty(iso2CountryCode))
                setChosenCountry(mCountryCodeMap.get(iso2CountryCode));
            else
                setChosenCountry(mCountryCodeMap.get("US"));
        }

        btnContinue = (Button) contentView.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);
        // Starts disabled because the nickname field starts empty; the text watcher below turns it
        // on once a non-blank name is typed.
        disableContinueButton(true);

        TextView cancelTextView = (TextView) contentView.findViewById(R.id.txt_cancel);
        cancelTextView.setPaintFlags(cancelTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelTextView.setOnClickListener(this);

        this.editNickname = (EditText) contentView.findViewById(R.id.edit_nickname);
        editNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Passes false so that typing only toggles the button and never shows the error
                // text.
                disableContinueButton(!validateNickname(false));
            }
        });

        editNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action shows the error for an empty name; returning false lets the
                // editor's default handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateNickname(true);
                }
                return false;
            }
        });

        return contentView;
    }

    /**
     * Returns true when the trimmed text has at least one character, so "  " counts as empty; a
     * valid name clears any earlier error, and the error text is only set when pressDone is true.
     */
    private boolean validateNickname(boolean pressDone) {
        boolean isValid = true;
        String nickName = this.editNickname.getText().toString().trim();

        if (nickName.length() < 1) {
            isValid = false;
            if (pressDone) {
                this.editNickname.setError(getString(R.string.error_wrong_nickname_minsize));
            }
        }
        else {
            this.editNickname.setError(null);
        }

        return isValid;
    }

    /**
     * A null country still overwrites mChosenCountry, but the label, flag, areaCode and
     * countryCode keep their previous values.
     */
    private void setChosenCountry(CountryInfo countryInfo) {
        mChosenCountry = countryInfo;
        if (countryInfo != null) {
            txtCountryPhone.setText(mChosenCountry.getCountryName());
            // For example, an area code of "44" becomes "+44", and an empty one becomes "".
            if (TextUtils.isEmpty(mChosenCountry.getAreaCode()))
                areaCode = "";
            else
                areaCode = "+" + mChosenCountry.getAreaCode();
            countryCode = mChosenCountry.getCountryCode();
            countryFlag.setImageResource(mChosenCountry.getDrawableId());
        }
    }


    /**
     * The flag is inverted: passing true disables the button.
     */
    private void disableContinueButton(boolean disabled) {
        btnContinue.setEnabled(!disabled);
    }

    private void showCountryChooserDialog() {
        ChooseCountryDialog dialog = ChooseCountryDialog.newInstance();
        // The dialog reports its result to this fragment under REQ_COUNTRY_CHOOSE, which is
        // handled in onActivityResult.
        dialog.setTargetFragment(this, REQ_COUNTRY_CHOOSE);
        showDialog(dialog);
    }

    private void performContinue() {

        Utils.hideKeyboard(getActivity(), editNickname);

        // Saves the area code and country code exactly as setChosenCountry last left them.
        BitTorrentChatApplication.getInstance().setSelectedAreaCode(areaCode);
        BitTorrentChatApplication.getInstance().setSelectedCountryCode(countryCode);

        // Store the chosen nickname
        String nickname = editNickname.getText().toString().trim();
        BitTorrentChatApplication.getInstance().setUserNickname(nickname);

        // Records the status as the enum ordinal, then hands control to the activity with no phone
        // data and the flag false.
        OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_CONFIRM_UNLISTED.ordinal());
        ((OnBoardingActivity) getActivity()).completeRegistrationInfo( null, null, null, false);

    }

    /**
     * Cancel and return to the previous screen
     */
    private void goBack() {
        Utils.hideKeyboard(getActivity(), editNickname);
        getActivity().onBackPressed();
        // The undo status is recorded after the back navigation has been requested.
        OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_UNDO_UNLISTED.ordinal());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_COUNTRY_CHOOSE && resultCode == Activity.RESULT_OK) {
            // The "chosenCountry" extra is used as a key into the country map; an unknown key
            // gives null, which keeps the previous display.
            mChosenCountry = mCountryCodeMap.get((data.getStringExtra("chosenCountry")));
            setChosenCountry(mChosenCountry);
        }
    }

    @Override
    public void onClick(View v) {
        // The continue, country and cancel views all share this listener and are told apart by
        // their view ID.
        switch (v.getId()) {
            case R.id.btn_continue:
                performContinue();
                break;
            case R.id.btn_phone_country:
                showCountryChooserDialog();
                break;
            case R.id.txt_cancel:
                goBack();
                break;
        }

    }
}
