/*
 * Runs the auth-code confirmation screen for both onboarding and settings, chosen by a constructor
 * flag. The user types a code that a text watcher checks. Continue sends the code, the stored
 * identifier and a subclass-supplied username to a background verify task, and the resend button
 * starts a new sign-up task for the same identifier. The identifier comes from the arguments or
 * saved state and is loaded in onActivityCreated, before either task can run. Task results come
 * back through listeners that record an onboarding status and either notify the hosting activity,
 * which must implement AddContactInfoListener, or show an error; a failed resend offers a retry
 * routed back through onRetryCallback by token.
 */
package com.brinodex.chat.onboarding;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;
import com.brinodex.chat.communicator.CommunicatorAsyncTask;
import com.brinodex.chat.communicator.CommunicatorSignUpTask;
import com.brinodex.chat.communicator.CommunicatorTaskListener;
import com.brinodex.chat.managers.AddContactInfoListener;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.Utils;

import java.util.HashMap;
import java.util.Vector;

public abstract class OnBoardingConfirmationFragment extends BaseChatFragmentWithRetry implements View.OnClickListener {
    /**
     * Bundle key for the Identifier parcelable, read from the arguments or saved state and written
     * back in onSaveInstanceState.
     */
    public static final String KEY_IDENTIFIER = "bittorrent.chat.identifier";

    /**
     * Keys looked up in each summon map returned by the verify call; identity also serves as the
     * key for dropping duplicates.
     */
    private static final String KEY_IDENTITY = "identity";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_PUBLIC_KEY = "public_key";

    /**
     * Created once in the constructor and attached to the code field in onCreateView.
     */
    private final TextWatcher mEditAuthCodeTextWatcher;
    /**
     * Fixed by the subclass at construction; it picks the layout and is passed on to the activity
     * after a successful confirmation.
     */
    private final boolean mIsSettingsVerifyAuthcodeFragment;
    private TextView mIdentifierTextView;
    private EditText mEditAuthCode;
    private Button mContinueButton;

    /**
     * Set only by loadLayoutWithPreviousData; confirmAuth, signup, the success handler and
     * onSaveInstanceState all read it.
     */
    private Identifier mIdentifier;

    /**
     * Subclasses choose the settings or onboarding variant here; the watcher is built now but has
     * no field to watch until the view is inflated.
     */
    protected OnBoardingConfirmationFragment(boolean bIsSettingsVerifyAuthcodeFragment) {
        super();
        mIsSettingsVerifyAuthcodeFragment = bIsSettingsVerifyAuthcodeFragment;

        mEditAuthCodeTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // getString needs the fragment to be attached, so edits that arrive while it is
                // detached are ignored.
                if (getActivity() != null) {
                    // Only letters and digits are allowed, and the empty string also matches:
                    // "ab12" passes, while "ab-1" sets the error and disables Continue.
                    if (!mEditAuthCode.getText().toString().matches("[A-Za-z0-9]*")) {
                        mEditAuthCode.setError(getString(R.string.error_invalid_auth_code));
                        enableContinueButton(false);
                    } else {
                        mEditAuthCode.setError(null);
                        // A valid but empty field still leaves Continue disabled.
                        enableContinueButton(mEditAuthCode.length() > 0);
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Both layouts must define the Continue button, the resend button and the code field,
        // because they are looked up without null checks.
        int layoutResource = mIsSettingsVerifyAuthcodeFragment ? R.layout.fragment_settings_verify_authcode : R.layout.fragment_onboarding_auth_confirm;
        View rootView = inflater.inflate(layoutResource, container, false);

        mContinueButton = (Button) rootView.findViewById(R.id.btn_confirmation_continue);
        mContinueButton.setOnClickListener(this);

        // Continue starts disabled until the watcher sees at least one character and nothing but
        // letters and digits.
        enableContinueButton(false);

        Button btnResendCode = (Button) rootView.findViewById(R.id.btn_resend_code);
        btnResendCode.setOnClickListener(this);

        mEditAuthCode = (EditText) rootView.findViewById(R.id.edit_auth_code);
        mEditAuthCode.addTextChangedListener(mEditAuthCodeTextWatcher);

        TextView txtMistypedSomething = (TextView) rootView.findViewById(R.id.txt_mistyped_something);
        // The mistyped link may be absent from the inflated layout; when present it is underlined
        // so it reads as a link.
        if (txtMistypedSomething != null) {
            txtMistypedSomething.setPaintFlags(txtMistypedSomething.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtMistypedSomething.setOnClickListener(this);
        }

        mIdentifierTextView = (TextView) rootView.findViewById(R.id.txt_regaccount_info);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated fragment keeps the
        // identifier it last saved.
        loadLayoutWithPreviousData(savedInstanceState == null ? getArguments() : savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when there is no identifier, so a later restore again yields null.
        if (mIdentifier != null) {
            outState.putParcelable(KEY_IDENTIFIER, mIdentifier);
        }
    }

    private void loadLayoutWithPreviousData(Bundle bundle) {
        // A missing bundle or key leaves mIdentifier null and the identifier text empty.
        mIdentifier = bundle == null ? null : (Identifier) bundle.getParcelable(KEY_IDENTIFIER);

        if (mIdentifierTextView != null) {
            String text = mIdentifier == null ? null : mIdentifier.getData();
            mIdentifierTextView.setText(text == null ? "" : text);
        }
    }

    /**
     * Guarded so a call before onCreateView has set the button does nothing.
     */
    private void enableContinueButton(final boolean bEnabled) {
        if (mContinueButton != null) {
            mContinueButton.setEnabled(bEnabled);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_resend_code:
                resendAuthCode();
                break;
            case R.id.btn_confirmation_continue:
                performContinue();
                break;
            // Records the mistyped status and hands the identifier text now shown back to the
            // activity so the user can correct it.
            case R.id.txt_mistyped_something:
                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_MISTYPED.ordinal());
                AddContactInfoListener listener = (AddContactInfoListener) getActivity();
                listener.onMistypedSomething(mIdentifierTextView.getText().toString());
                break;
        }
    }

    /**
     * Each attempt starts from zero retries; that count is carried through confirmAuth into the
     * response handler.
     */
    private void performContinue() {
        Utils.hideKeyboard(getActivity(), mEditAuthCode);
        confirmAuth(0);
    }

    /**
     * The username is computed once and the same value goes to both the task and the handler, so
     * registration is completed with exactly the username that was verified.
     */
    private void confirmAuth(final int nRetries) {
        BaseActivity activity = getBaseActivity();
        activity.showLoading(getString(R.string.onboarding_loading_verification));
        final String accountHashedHexString = createUsername();

        CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode> listener = new CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode>() {
            @Override
            public void onTaskComplete(BitTorrentCommunicator.ResponseCode result) {
                info("confirmAuth()...onTaskComplete(" + result + ")");
                handleCommunicatorResponse(nRetries, accountHashedHexString, result);
            }
        };

        // The code is read from the field at this moment, so later edits do not change the running
        // request.
        AuthConfirmationTask authConfirmationTask = new AuthConfirmationTask(mIdentifier, mEditAuthCode.getText().toString(), accountHashedHexString, listener);
        authConfirmationTask.execute();
    }

    /**
     * If the activity is gone when the task returns, nothing is done, including hiding the loading
     * indicator, which belonged to that activity.
     */
    private void handleCommunicatorResponse(int nRetries, String accountHashedHexString, BitTorrentCommunicator.ResponseCode responseCode) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.hideLoading();

            // On SUCCESS the activity receives the identifier data, the username, the type and the
            // settings flag; any other code marks auth as failed and shows a wrong-PIN error on
            // the field without a retry.
            if (responseCode == BitTorrentCommunicator.ResponseCode.SUCCESS) {
                String identifier = mIdentifier.getData();

                AddContactInfoListener addContactInfoListener = (AddContactInfoListener) activity;
                addContactInfoListener.completeRegistrationInfo(identifier, accountHashedHexString, mIdentifier.getType(), mIsSettingsVerifyAuthcodeFragment);
                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_AUTHENTICATED.ordinal());
            } else {
                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_AUTH_FAILED.ordinal());
                // TODO: Should we show retry dialog?
                mEditAuthCode.setError(getString(R.string.error_wrong_pin));
            }
        }
    }

    /**
     * The resend status is recorded before the request starts, then a fresh sign-up is issued for
     * the same identifier.
     */
    private void resendAuthCode() {
        OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_RESEND.ordinal());
        Utils.hideKeyboard(getActivity(), mEditAuthCode);
        signup(0);
    }

    private void signup(final int nRetries) {
        CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode> listener = new CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode>() {
            @Override
            public void onTaskComplete(BitTorrentCommunicator.ResponseCode responseCode) {
                Activity activity = getActivity();
                if (activity != null) {
                    // On failure the status is recorded, the error is shown, and a retry is
                    // offered with token 2, which onRetryCallback maps back to signup with the
                    // retry count.
                    if (responseCode == BitTorrentCommunicator.ResponseCode.SUCCESS) {
                        inform(R.string.onboarding_auth_code_resent);
                    } else {
                        OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_RESEND_AUTH_FAILED.ordinal());
                        err(BitTorrentCommunicator.getErrorMessage(activity, responseCode));
                        // token 2: resend auth code
                        retryCommunicator(nRetries, 2, null);
                    }
                }
            }
        };

        // Any type other than PHONE is sent as email, so a PHONE identifier with data D becomes
        // "phone:D".
        String identifier = (mIdentifier.getType() == Identifier.Type.PHONE ? "phone:" : "email:") + mIdentifier.getData();
        CommunicatorSignUpTask signUpTask = new CommunicatorSignUpTask(identifier, listener);
        signUpTask.execute();
    }

    @Override
    public void onRetryCallback(final int nRetries, final int token, final Object tokenData) {
        switch (token) {
            case 1:
                confirmAuth(nRetries);
                break;
            case 2:
                signup(nRetries);
                break;
            default:
                err("onRetryDialogCallback(" + token + ") has no handler");
                break;
        }
    }

    /**
     * Supplies the username that is sent with the verify call and passed to the activity after
     * success.
     */
    protected abstract String createUsername();

    /**
     * Runs the verify call off the main thread and, when it succeeds, stores each distinct summon
     * as a contact before the listener receives the response code.
     */
    private static class AuthConfirmationTask extends CommunicatorAsyncTask<BitTorrentCommunicator.ResponseCode> {
        private final Identifier mIdentifier;
        private final String mAuthCode;
        private final String mUsername;

        public AuthConfirmationTask(Identifier identifier, String authCode, String username, CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode> listener) {
            super(listener);

            mIdentifier = identifier;
            mAuthCode = authCode;
            mUsername = username;
        }

        @Override
        protected BitTorrentCommunicator.ResponseCode doInBackground(Void... params) {
            // Filled by regServerVerify as an output parameter, one map per summon.
            Vector<HashMap<String, String>> summons = new Vector<>();
            BitTorrentCommunicator communicator = BitTorrentCommunicator.get();

            String identifier = mIdentifier.getData();

            // Here EMAIL is the type tested, so any type other than EMAIL gets the "phone:"
            // prefix.
            String cookie = (mIdentifier.getType() == Identifier.Type.EMAIL ? "email:" : "phone:") + identifier;
            int result = communicator.regServerVerify(cookie, mAuthCode, summons, mUsername);

            // Filter duplicates.
            BitTorrentCommunicator.ResponseCode response = BitTorrentCommunicator.getResponseCode(result);
            // Summons are processed only when verification succeeded; the response code is
            // returned unchanged in every case.
            if (response == BitTorrentCommunicator.ResponseCode.SUCCESS && !summons.isEmpty()) {
                // Keyed by identity, so a later map with the same identity replaces an earlier
                // one: two entries for "email:a" leave a single contact.
                HashMap<String, HashMap<String, String>> uniqueSummons = new HashMap<>();
                for (HashMap<String, String> summon : summons) {
                    if (summon != null) {
                        String identity = summon.get(KEY_IDENTITY);
                        uniqueSummons.put(identity, summon);
                    }
                }

                if (!uniqueSummons.isEmpty()) {
                    ContactManager mgr = new ContactManager();
                    for (HashMap<String, String> summon : uniqueSummons.values()) {
                        boolean bAdd = true;
                        Identifier fromIdentifier = null;

                        String fromPublicKey = summon.get(KEY_PUBLIC_KEY);
                        String fromNickName = summon.get(KEY_NICKNAME);
                        String identity = summon.get(KEY_IDENTITY);
                        // An empty or missing identity still adds the contact, with a null
                        // identifier; only a non-empty identity with neither prefix is skipped.
                        if (!TextUtils.isEmpty(identity)) {
                            if (identity.startsWith("email:")) {
                                identity = identity.substring("email:".length());
                                // The prefix is stripped, and the boolean passed to unverified is
                                // false for email and true for phone.
                                fromIdentifier = Identifier.unverified(identity, false);
                            } else if (identity.startsWith("phone:")) {
                                identity = identity.substring("phone:".length());
                                fromIdentifier = Identifier.unverified(identity, true);
                            } else {
                                bAdd = false;
                            }
                        }

                        if (bAdd) {
                            // Links the sender's public key, nickname and identifier to this
                            // account's own identifier.
                            mgr.addSummoningContact(fromPublicKey, fromNickName, fromIdentifier, mIdentifier);
                        }
                    }
                }
            }

            return response;
        }

    }
}
