/*
 * Lets the user add a phone number or email address as a contact identifier and resend codes for
 * ones already listed. Typed text is classified as phone or email, checked against the
 * application's stored identifiers, then sent through a CommunicatorSignUpTask; on success the
 * identifier is stored and the confirmation-code screen opens. The list's resend buttons reissue
 * the same kind of sign-up request for an existing identifier. Failed requests go to
 * retryCommunicator with token 1 (signup) or 2 (resend), and onRetryCallback maps each token back
 * to its method, passing on the retry count and saved data.
 */
package com.brinodex.chat.settings;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.ContactInfoAdapter;
import com.brinodex.chat.communicator.CommunicatorSignUpTask;
import com.brinodex.chat.communicator.CommunicatorTaskListener;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.Utils;

import java.util.List;

public class ContactInfoSettingsFragment extends BaseChatFragmentWithRetry implements View.OnClickListener {

    public static final String AUTH_FRAGMENT_TAG = "authFragmentTag";

    private LinearLayout incognitoLayout;
    private LinearLayout cognitoLayout;
    private ListView contactInfoList;
    private ContactInfoAdapter contactInfoAdapter;
    private EditText editContactInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_settings_contact_info, container, false);

        incognitoLayout = (LinearLayout)fragmentView.findViewById(R.id.incognito_layout);
        cognitoLayout = (LinearLayout)fragmentView.findViewById(R.id.cognito_layout);
        // Must run after both layouts are looked up, because it toggles their visibility directly.
        refreshIncognitoLayout();

        editContactInfo = (EditText)fragmentView.findViewById(R.id.edit_contact_info);
        editContactInfo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the custom add action, Done and Next submit the text; any other action
                // returns false so the framework still does its default handling.
                if (actionId == getResources().getInteger(R.integer.customImeActionIdAdd) ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Dismiss the software keyboard if appropriate
                    Utils.hideKeyboard(getActivity(), editContactInfo);

                    String strContactInfo = editContactInfo.getText().toString();
                    // A retry count of 0 marks a fresh attempt rather than a replay from the retry
                    // dialog.
                    signup(0, strContactInfo);

                    return true;
                } else {
                    return false;
                }
            }
        });

        contactInfoList = (ListView)fragmentView.findViewById(R.id.contact_info_list);
        // The adapter is created only once and then reused whenever this fragment instance
        // recreates its view.
        if (contactInfoAdapter == null) {
            contactInfoAdapter = new ContactInfoAdapter(getActivity(), this);
        }
        contactInfoList.setAdapter(contactInfoAdapter);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In dual-pane mode no listener is set, so the up action is left to its default handling.
        if (!isDualPane()) {
            // In single pane mode, up pops this screen
            setOnUpPressedListener(new OnUpPressedListener() {
                @Override
                public boolean onUpPressed(boolean isDualPane) {
                    // POP_BACK_STACK_INCLUSIVE pops the entry carrying this tag as well as every
                    // entry above it.
                    getFragmentManager().popBackStack(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO.tag(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
            });
        }
        // populate the identities
        getIdentities();
    }

    private void refreshIncognitoLayout() {
        List<Identifier> list = BitTorrentChatApplication.getInstance().getUserIdentifiers();

        // The incognito layout appears only when the user is unlisted and has no identifiers (null
        // or empty list); a single identifier is enough to show the other layout.
        if (BitTorrentChatApplication.getInstance().isUnlisted() &&
            (list == null || list.size() == 0)) {
            incognitoLayout.setVisibility(View.VISIBLE);
            cognitoLayout.setVisibility(View.GONE);
        } else {
            incognitoLayout.setVisibility(View.GONE);
            cognitoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void getIdentities() {
        List<Identifier> idenifiers = BitTorrentChatApplication.getInstance().getUserIdentifiers();
        // A null list leaves whatever the adapter already shows in place.
        if (idenifiers != null)
            contactInfoAdapter.setIdentifiers(idenifiers);
    }

    private boolean checkIfIdentityAlreadyUsed(Identifier identifierCandidate) {
        List<Identifier> identifiers = BitTorrentChatApplication.getInstance().getUserIdentifiers();
        if (identifiers != null) {
            String candidateData = identifierCandidate.getData();
            for (Identifier existing : identifiers) {
                // The match is exact string equality, so an email that differs only in letter case
                // counts as a new identifier.
                if (existing.getData().equals(candidateData))
                    return true;
            }
        }
        return false;
    }

    private void signup(final int nRetries, final String strContactInfo) {
        Identifier.Type identifierType;
        String identifier;
        boolean fPhone = false;
        String registrationId;

        // Phone detection uses the input stripped to phone characters, but the number is normalized
        // from the trimmed text, so a typed + keeps its country. The email test and the stored
        // email use the raw text.
        String normalizedInput = Utils.stripNonNumericPhoneCharacters(strContactInfo);
        String areaCode = Utils.getLocalInternationalCode(getActivity());

        // Phone is tested first, so text that would pass both tests is treated as a phone number.
        if(Utils.isPhone(normalizedInput)) {
            identifier = Utils.normalizePhoneNumber(getActivity(), strContactInfo.trim(), areaCode, true);
            identifierType = Identifier.Type.PHONE;
            // The registration id is the type prefix followed by the identifier, for example
            // "email:" plus the typed address.
            registrationId = "phone:" + identifier;
            fPhone = true;
        } else if(Utils.isEmail(strContactInfo)) {
            identifier = strContactInfo;
            identifierType = Identifier.Type.EMAIL;
            registrationId = "email:" + strContactInfo;
            fPhone = false;
        } else {
            // Shows the message on the field itself and returns before any duplicate check or
            // network request.
            editContactInfo.setError("You must enter a valid email or phone number");
            return;
        }

        final BitTorrentChatApplication bitTorrentChatApplication = BitTorrentChatApplication.getInstance();
        final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        String publicKey = communicator.getPublicKey(bitTorrentChatApplication.getUsername());
        final Identifier id = Identifier.unverified(identifier, publicKey, fPhone);

        // Runs after phone normalization, so two spellings of a number that normalize to the same
        // string count as duplicates; the field is cleared and an error shown.
        if (checkIfIdentityAlreadyUsed(id)) {
            editContactInfo.setText("");
            error(R.string.error_contact_info_already_added);
            return;
        }

        // The type is copied into a final local because the anonymous listener below reads it.
        final Identifier.Type type = identifierType;

        CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode> signUpListener =
            new CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode>() {
            @Override
            public void onTaskComplete(BitTorrentCommunicator.ResponseCode responseCode) {
                BaseActivity activity = getBaseActivity();
                // If the fragment has lost its activity before the task finishes, the result is
                // dropped entirely: the loading indicator stays, nothing is stored and no retry is
                // offered.
                if (activity != null) {
                    activity.hideLoading();
                    if (responseCode == BitTorrentCommunicator.ResponseCode.SUCCESS) {
                        // The identifier is stored before the redirect, so later duplicate checks
                        // and the list refresh include it.
                        bitTorrentChatApplication.addUserIdentifier(id);
                        redirectToAuthScreen(id.getData(), type);
                    } else {
                        err(BitTorrentCommunicator.getErrorMessage(activity, responseCode));
                        // Token 1 carries the original raw text, so a retry repeats the full
                        // classification and duplicate check.
                        retryCommunicator(nRetries, 1, strContactInfo);
                    }
                }
            }
        };

        // The loading indicator is hidden only inside the listener, and only when the activity
        // still exists.
        getBaseActivity().showLoading(getString(R.string.onboarding_loading_registration));
        CommunicatorSignUpTask signUpTask = new CommunicatorSignUpTask(registrationId, signUpListener);
        signUpTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isDualPane()) {
            // set the title
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.settings_contact_info));
            }
        }
    }

    /**
     * Show the confirmation code entry screen
     * @param data the identifier data (phone number or email)
     * @param identifierType the type of the identifier
     */
    private void redirectToAuthScreen(String data, Identifier.Type identifierType) {
        ChatActivity activity = (ChatActivity)getActivity();
        if (activity != null) {
            Bundle args = new Bundle();

            // Phone data is normalized again here using the application's selected area code, not
            // the local international code that signup uses.
            boolean fPhone = identifierType.equals(Identifier.Type.PHONE);
            if (fPhone) {
                String areaCode = BitTorrentChatApplication.getInstance().getSelectedAreaCode();
                data = Utils.normalizePhoneNumber(activity, data, areaCode, true);
            }
            // This identifier is built without a public key, unlike the one created in signup.
            final Identifier identifier = Identifier.unverified(data, fPhone);
            args.putParcelable("bittorrent.chat.identifier", identifier);
            activity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO_AUTH, args);
        }
    }

    public void refreshUI() {
        // Does nothing unless the fragment is resumed, so calls made while it is paused are
        // ignored.
        if (isResumed()) {
            editContactInfo.setText("");
            getIdentities();
            refreshIncognitoLayout();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_resend) {
            // The resend button sits inside a list row, so the position is looked up from the
            // button's parent view rather than from the button itself.
            int position = contactInfoList.getPositionForView((View)view.getParent());
            final Identifier id = (Identifier)contactInfoAdapter.getItem(position);
            // Starts a fresh resend with a retry count of 0.
            resend(0, id);
        }
    }

    private void resend(final int nRetries, final Identifier id) {
        CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode> resendListener =
            new CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode>() {

            @Override
            public void onTaskComplete(BitTorrentCommunicator.ResponseCode responseCode) {
                if (responseCode == BitTorrentCommunicator.ResponseCode.SUCCESS) {
                    // Resend opens the confirmation screen first and then shows a notice that the
                    // code was resent.
                    redirectToAuthScreen(id.getData(), id.getType());
                    AbstractBaseFragment.inform(R.string.onboarding_auth_code_resent);
                } else {
                    err(BitTorrentCommunicator.getErrorMessage(getActivity(), responseCode));
                    // Token 2 carries the Identifier itself, which onRetryCallback casts back to
                    // replay the resend.
                    retryCommunicator(nRetries, 2, id);
                }
            }
        };
        Identifier.Type type = id.getType();
        String regId;
        // Uses the same prefix scheme as signup but with the stored data as-is, without
        // normalizing it again.
        if (type == Identifier.Type.EMAIL) {
            regId = "email:" + id.getData();
        } else if (type == Identifier.Type.PHONE) {
            regId = "phone:" + id.getData();
        } else {
            // Any other identifier type is reported as an error and no request is sent.
            err("Unimplemented contact identifier encountered: " + type);
            return;
        }
        CommunicatorSignUpTask signUpTask = new CommunicatorSignUpTask(regId, resendListener);
        signUpTask.execute();
    }

    /**
     * When the retry button is hit, replay the action
     * Note: This overrides the common function but is
     * needed because the function to execute is
     * determined by the logic of the caller
     * and indicated by the token passed in
     */
    @Override
    public void onRetryCallback(int nRetries, int token, Object tokenData) {

        // The tokens here must match those passed to retryCommunicator in signup (1, String) and
        // resend (2, Identifier); tokenData is cast according to the token.
        switch (token) {
            case 1: signup(nRetries, (String)tokenData); break;
            case 2: resend(nRetries, (Identifier)tokenData); break;
            default:
                // An unknown token is only reported as an error; no action is replayed.
                err("onRetryDialogCallback(" + token + ") has no handler");
                break;
        }
    }
}
