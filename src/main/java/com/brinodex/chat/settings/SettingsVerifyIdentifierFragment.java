/*
 * Lets the user type a phone number or email, turns it into an unverified Identifier, and on OK
 * starts a sign-up task for it. A text watcher rebuilds mIdentifier on every edit and enables OK
 * only when that identifier is non-null; the OK click passes it to signup. On success the
 * identifier is added to the application and this screen is replaced by the authorization-code
 * screen. On failure retryCommunicator is given RETRY_ACTION_SIGN_UP and the same identifier, and
 * onRetryCallback uses that token to call signup again.
 */
package com.brinodex.chat.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.communicator.CommunicatorSignUpTask;
import com.brinodex.chat.communicator.CommunicatorTaskListener;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.Utils;

public class SettingsVerifyIdentifierFragment extends BaseChatFragmentWithRetry {

    /**
     * Token handed to retryCommunicator and matched in onRetryCallback to route a retry back to
     * signup.
     */
    private static final int RETRY_ACTION_SIGN_UP = 1;

    /**
     * Last identifier parsed from the text field, or null when the text is invalid; the OK click
     * sends whatever is stored here.
     */
    private Identifier mIdentifier;
    private EditText mEditText;
    private Button mOkButton;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BitTorrentChatApplication.getInstance().setNagUserToAddId(false);
        // The Up handler is installed only in single pane, where it pops this screen inclusively
        // by its tag; in dual pane no handler is set here.
        if (!isDualPane()) {
            setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener(){
                @Override
                public boolean onUpPressed(final boolean bDualPane) {
                    final FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.popBackStack(ChatActivity.DetailFragment.SETTINGS_VERIFY_IDENTIFIER.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
            });
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base view is discarded; the layout inflated next is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        final View contentView = inflater.inflate(R.layout.fragment_settings_verify_identifier, container, false);
        mEditText = (EditText)contentView.findViewById(R.id.identifier_data);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                final String data = s.toString();
                mIdentifier = makeIdentifier(data);
                enableOkButton(mIdentifier != null);
            }
        });
        mOkButton = (Button)contentView.findViewById(R.id.btn_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                signup(0, mIdentifier);
            }
        });
        // Starts disabled because the field begins with no valid identifier; the watcher
        // re-enables it.
        enableOkButton(false);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isDualPane()) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.settings_authorization_code));
            }
        }
    }

    private void enableOkButton(final boolean bEnable) {
        // The watcher is attached before the button is looked up, so this guards calls made before
        // mOkButton is set.
        if (mOkButton != null) {
            mOkButton.setEnabled(bEnable);
            mOkButton.setBackgroundResource(bEnable ? R.drawable.green_button : R.drawable.grey_button);
        }
    }

    /**
     * Returns null when the application, communicator or activity is missing, when the text is
     * neither phone nor email, when normalization yields empty text, or when no public key exists
     * for the current username. Example: valid email text but an empty public key sets identifier
     * back to null, so OK stays disabled.
     */
    private Identifier makeIdentifier(final String data) {
        Identifier identifier = null;
        final BitTorrentChatApplication bittorrentApp = BitTorrentChatApplication.getInstance();
        final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        final Activity activity = getActivity();
        if (bittorrentApp != null && communicator != null && activity != null) {
            final String trimmedData = data.trim();
            // The phone check runs on the stripped text; the number is normalized, and the email
            // check runs, on the trimmed text.
            // Text that passes the phone check is never treated as email.
            final String isPhoneCheckData = Utils.stripNonNumericPhoneCharacters(trimmedData);
            if (Utils.isPhone(isPhoneCheckData)) {
                final String code = Utils.getLocalInternationalCode(activity);
                // Uses the device's local international code, unlike redirectToAuthScreen, which
                // uses the application's selected area code.
                String phoneNormalized = Utils.normalizePhoneNumber(getActivity(), trimmedData, code, true);
                if (!TextUtils.isEmpty(phoneNormalized)) {
                    identifier = Identifier.unverified(phoneNormalized, true);
                }
            } else if (Utils.isEmail(trimmedData)) {
                identifier = Identifier.unverified(trimmedData, false);
            }
        }

        // An identifier is usable only with the current user's public key attached; without one it
        // is dropped.
        if (identifier != null) {
            final String publicKey = communicator.getPublicKey(bittorrentApp.getUsername());
            if (TextUtils.isEmpty(publicKey)) {
                identifier = null;
            } else {
                identifier.setPublicKey(publicKey);
            }
        }
        return identifier;
    }

    private void signup(final int nRetries, final Identifier identifier) {
        if (identifier != null) {
            final BaseActivity activity = getBaseActivity();
            if (activity != null) {
                final boolean bVerifyPhone = identifier.getType() == Identifier.Type.PHONE;
                final String registrationId = (bVerifyPhone ? "phone:" : "email:") + identifier.getData();

                final CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode> taskListener =
                        new CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode>() {
                    @Override
                    public void onTaskComplete(final BitTorrentCommunicator.ResponseCode response) {
                        final ChatActivity chatActivity = (ChatActivity)getActivity();
                        // The task can finish after the fragment is detached; then getActivity is
                        // null and the result is dropped without hiding the loading indicator
                        // here.
                        if (chatActivity != null) {
                            chatActivity.hideLoading();
                            if (response == BitTorrentCommunicator.ResponseCode.SUCCESS) {
                                final BitTorrentChatApplication bittorrentApp = BitTorrentChatApplication.getInstance();
                                final Bundle args = new Bundle();
                                // The identifier is stored in the application before navigating,
                                // and the same object goes to the code screen under the shared
                                // bundle key.
                                bittorrentApp.addUserIdentifier(identifier);
                                args.putParcelable("bittorrent.chat.identifier", identifier);
                                // The code screen takes this screen's back-stack entry in both
                                // layouts, so the pops by its tag find it.
                                getFragmentManager().popBackStack(ChatActivity.DetailFragment.SETTINGS_VERIFY_IDENTIFIER.tag(),
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                chatActivity.switchDetailFragment(
                                        ChatActivity.DetailFragment.SETTINGS_VERIFY_AUTHCODE,
                                        args);
                            } else {
                                err(BitTorrentCommunicator.getErrorMessage(chatActivity, response));
                                // The error is shown first, then retryCommunicator gets the
                                // current retry count along with the token and identifier.
                                retryCommunicator(nRetries, RETRY_ACTION_SIGN_UP, identifier);
                            }
                        }
                    }
                };

                // Shown before the task runs and hidden in the listener once a response arrives.
                activity.showLoading(getString(R.string.onboarding_loading_registration));
                final CommunicatorSignUpTask task = new CommunicatorSignUpTask(registrationId, taskListener);
                task.execute();
            }
        }
    }

    @Override
    public void onRetryCallback(final int nRetries, final int actionToken, final Object retryArg) {
        switch(actionToken) {
            case RETRY_ACTION_SIGN_UP: {
                signup(nRetries, (Identifier)retryArg);
            } break;

            default: {
                // Any other token has no handler and only reports an error.
                err("onRetryDialogCallback(" + actionToken + ") has no handler");
            } break;
        }
    }
}
