/*
 * Add-contact screen where the user types a phone number, an email or a public key, optionally
 * followed by a comma and a nickname. Each edit revalidates the text to enable the add button and,
 * after a 333 ms pause in typing, searches the address book to list matching phone contacts. A
 * public key is invited directly. A phone or email is first searched in the address book, then a
 * Checker splits the found contacts into friend requests and contacts handed to the email summon
 * screen. Failures come back through onRetryCallback with token 1 (re-run the Checker) or token 2
 * (re-send the public-key invite).
 */
package com.brinodex.chat.contacts;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.PhoneContactAdapter;
import com.brinodex.chat.contacts.import_google.AddressBook;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.contacts.import_google.ExternalContactChecker;
import com.brinodex.chat.managers.AddressBookManager;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AddContactFragment extends AddContactBaseFragment{
    /**
     * Splits the public key from an optional nickname, as in "KEY,Bob". Any comma at all makes
     * validateFields treat the input as a public key.
     */
    public static final String NICKNAME_SEPARATOR = ",";
    private EditText mEditField;
    private ImageButton mClearButton;
    private Button mAddFriendButton;
    private View mButtonGroup;
    private ListView mListView;
    private ProgressBar searchProgress;
    private PhoneContactAdapter phoneContactAdapter;
    /**
     * Written by validateFields only when the text is valid and read by onAddFriendButtonClick.
     * Invalid text leaves the previous value in place, but the add button is then disabled.
     */
    private ChatActivity.InformationType informationType;
    /**
     * Handle of the latest address-book search, whether started by typing or by the add button.
     * Both paths share this one field, so a new search of either kind drops the other's pending
     * monitor before replacing it.
     */
    private AddressBook.IMonitor mSearchContactsMonitor;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View contentView = inflater.inflate(R.layout.fragment_add_contact, container, false);

        mEditField = (EditText) contentView.findViewById(R.id.edit_id);
        mClearButton = (ImageButton) contentView.findViewById(R.id.clear_id_button);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddContactFragment.this.mEditField.setText("");
            }
        });
        // The watcher drives validation, clear-button visibility, padding and the delayed contact
        // search on every edit.
        mEditField.addTextChangedListener(new EditTextWatcher());
        searchProgress = (ProgressBar) contentView.findViewById(R.id.search_progress);

        mButtonGroup = contentView.findViewById(R.id.button_group);
        mAddFriendButton = (Button)contentView.findViewById(R.id.add_friend_button);
        // Enabled later only when validateFields accepts the text in afterTextChanged.
        mAddFriendButton.setEnabled(false);
        mAddFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddFriendButtonClick();
            }
        });

        Button scanButton = (Button)contentView.findViewById(R.id.scan_qr_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performScanQRCode();
            }
        });

        mListView = (ListView)contentView.findViewById(R.id.phone_contact_list);
        configureListView();

        return contentView;
    }

    @Override
    public void onDestroy() {
        // Drops any pending search monitor when the fragment is destroyed.
        if (mSearchContactsMonitor != null) {
            AddressBook.getInstance().dropMonitor(mSearchContactsMonitor);
            mSearchContactsMonitor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the focus so users can just start typing
        // (Only necessary in dual-panel mode)
        if( isDualPane() ) {
            mEditField.requestFocus();
        }
    }

    // After an invitation request is sent, we handle the response.
    private void handleResponse( int nRetries, boolean success, BitTorrentCommunicator.ResponseCode reply){
        // Handles the outcome of a public-key invite reported by InviteListener. When the fragment
        // is detached, the whole outcome is ignored, including hiding the loading indicator.
        final BaseActivity activity = getBaseActivity();
        if( activity != null ){
            activity.hideLoading();
            if( success ){
                inform(R.string.add_contact_friend_added);
                FragmentManager fm = getFragmentManager();
                // On success, pops inclusively past the ADD_CONTACT entry, so the user leaves the
                // add-contact flow, just as with the Up button.
                fm.popBackStack(ChatActivity.DetailFragment.ADD_CONTACT.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                err(BitTorrentCommunicator.getErrorMessage(activity,reply));
                // retry token 2: invite by public key
                retryInvitation(nRetries, 2, null);
            }
        }
    }

    // Utility
    private String getEditText(){ return mEditField.getText().toString(); }

    /**
     * Reuses an adapter built earlier by this fragment, so a recreated view is reattached to the
     * same contact list.
     */
    private void configureListView() {
        if (phoneContactAdapter == null) {
            phoneContactAdapter = new PhoneContactAdapter(getActivity(), false);
        }
        mListView.setAdapter(phoneContactAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                /*
                    Show progress widget, and check if contact is using S2S chat.
                        - if yes, show them add friend form
                        - if no, invite or summon them to S2S chat
                */
                BaseActivity currActivity = getBaseActivity();
                Utils.hideKeyboard(currActivity, mEditField);

                // Tapping a listed contact bypasses the text field and sends that single contact
                // through the Checker flow.
                ExternalContact fromPhoneContact = (ExternalContact) phoneContactAdapter.getItem(position);
                checkExternalContact(fromPhoneContact);
            }
        });
    }

    /**
     * Only these five characters are removed; anything else, such as dots or letters, stays, and
     * Utils.isPhone then decides.
     */
    private String stripNonNumericPhoneCharacters(String phoneNumber){
        // '-', '(', ')', '+' and spaces are removed. For example "+1 (555) 123-4567" becomes
        // "15551234567".
        return phoneNumber.replace("-", "").replace("(","").replace(")","").replace("+","").replace(" ","");
    }

    /**
     * Classifies the text, records informationType and sets or clears the field's error message.
     * With a comma, the text must be a valid key followed by at most one valid nickname. Without a
     * comma, phone is tried on the stripped text, then email and public key on the raw text. When
     * none of them matches, the method returns false and clears the error.
     */
    private boolean validateFields(){
        boolean isValid = false;
        String information = getEditText();

        if (information.contains(NICKNAME_SEPARATOR)) {

            // Text made only of separators, for example ",,", is reported as an invalid public
            // key.
            if (TextUtils.isEmpty(information.replace(NICKNAME_SEPARATOR,""))) {
                mEditField.setError(getString(R.string.error_invalid_public_key));
                return isValid;
            } else if (information.endsWith(NICKNAME_SEPARATOR)) {
                mEditField.setError(getString(R.string.error_wrong_nickname));
                return isValid;
            } else {
                String [] informationArray = information.split(NICKNAME_SEPARATOR);
                if(!Utils.isPublicKey(informationArray[0])) {
                    mEditField.setError(getString(R.string.error_invalid_public_key));
                    return isValid;
                }
                // Exactly two parts means key plus nickname; more parts mean extra commas, as in
                // "KEY,Bob,X".
                if(informationArray.length == 2) {
                    String errorNickname = Utils.validateNickname(getActivity(), informationArray[1]);
                    // A null result means the nickname is valid, and passing it to setError also
                    // clears any earlier error.
                    mEditField.setError(errorNickname);
                    if (errorNickname != null) {
                        return isValid;
                    }
                } else if(informationArray.length > 2) {
                    mEditField.setError(getActivity().getString(R.string.error_wrong_nickname));
                    return isValid;
                }
            }
            // A key with a nickname is still PUBLIC_KEY; invitePublicKey splits the nickname off
            // again when sending.
            informationType = ChatActivity.InformationType.PUBLIC_KEY;
            isValid = true;
        } else {
            mEditField.setError(null);

            // Phone input requires special handling to remove hyphens and parentheses.
            String enteredPhoneText = stripNonNumericPhoneCharacters(information);

            // Phone is tried first, so text that would also pass the email or key checks is
            // classified as a phone number.
            if( Utils.isPhone(enteredPhoneText) ){
                isValid = true;
                informationType = ChatActivity.InformationType.PHONE;
            } else if( Utils.isEmail(information) ){
                isValid = true;
                informationType = ChatActivity.InformationType.EMAIL;
            } else if(Utils.isPublicKey(information)) {
                isValid = true;
                informationType = ChatActivity.InformationType.PUBLIC_KEY;
            }
        }

        return isValid;
    }

    /**
     * Searches the address book for the typed email or phone, then checks every contact found. If
     * the search returns null, an unverified identifier built from the typed text is checked
     * instead, so adding still proceeds for someone not in the address book. Results arriving
     * after the fragment has detached are ignored.
     */
    private void findAndAddExternalContactMatchingEmailOrPhone(final String identifierData, final boolean bPhone) {

        final AddressBookManager.ICallback cb = new AddressBookManager.ICallback() {
            @Override
            public void beforeGettingContacts() {
                searchProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterGettingContacts(List<ExternalContact> externalContacts, List<ExternalContact> linkedContacts) {
                final BaseActivity activity = getBaseActivity();
                if(activity != null) {
                    searchProgress.setVisibility(View.GONE);
                    if (externalContacts == null) {
                        // Couldn't find contacts... But we should continue anyway with this email/phone
                        final Identifier id = Identifier.unverified(identifierData, null, bPhone);
                        ExternalContact newContact = new ExternalContact();
                        newContact.setPrimaryIdentifier(id);
                        checkExternalContact(newContact);
                    } else {
                        checkExternalContacts(externalContacts);
                    }
                }
            }
        };

        searchProgress.setVisibility(View.VISIBLE);
        // Drops the previous search, which may be a typing search from SearchTask, before starting
        // this one.
        if (mSearchContactsMonitor != null) {
            AddressBook.getInstance().dropMonitor(mSearchContactsMonitor);
        }
        mSearchContactsMonitor = AddressBookManager.searchContactsAsync(getActivity(), identifierData, true, true, cb);
    }

    /**
     * Wraps a single contact in a one-element list for the Checker; a null contact is ignored.
     */
    private void checkExternalContact(ExternalContact editedContact) {
        if (editedContact != null) {
            List<ExternalContact> contacts = new ArrayList<ExternalContact>();
            contacts.add(editedContact);
            checkExternalContacts(contacts);
        }
    }

    /**
     * Each call builds a fresh Checker starting at retry count 0. Retries instead reuse the same
     * Checker, which arrives through onRetryCallback token 1.
     */
    private void checkExternalContacts(List<ExternalContact> contacts) {
        Context context = getActivity();
        Checker checker = new Checker(context, contacts);
        checkExternalContacts(checker, 0);
    }

    private void checkExternalContacts(Checker checker, int nRetries) {
        // check stores nRetries on the Checker first, so that onError can pass the count on to
        // retryInvitation.
        checker.check(getActivity(), nRetries);
    }

    /**
     * Uses the informationType from the last successful validateFields. This is current, because
     * the button is only enabled while validation passes. Public keys are invited at once, and
     * invitePublicKey shows loading itself. Phone and email show loading here and then go through
     * the address-book search.
     */
    private void onAddFriendButtonClick() {
        boolean bPhone = false;
        final BaseActivity activity = getBaseActivity();
        Utils.hideKeyboard(activity, mEditField);

        if (informationType == ChatActivity.InformationType.PUBLIC_KEY) {
            invitePublicKey(0);
        } else {
            String emailOrPhone = getEditText();
            if (informationType == ChatActivity.InformationType.PHONE) {
                bPhone = true;
            }
            activity.showLoading();
            findAndAddExternalContactMatchingEmailOrPhone(emailOrPhone, bPhone);
        }
    }

    /**
     * Rereads the field, so retries via token 2 send whatever text is in the field at that moment.
     * The retry count travels inside InviteListener, so a failure can offer the next retry with
     * it.
     */
    private void invitePublicKey(int nRetries) {
        final BaseActivity activity = getBaseActivity();
        final ContactManager contactManager = new ContactManager();
        String publicKey = getEditText();
        final String nickname;

        activity.showLoading();
        if (publicKey.contains(NICKNAME_SEPARATOR)) {
            final String[] publicKeyAndNick = publicKey.split(NICKNAME_SEPARATOR);
            publicKey = publicKeyAndNick[0];
            // "KEY,Bob" sends nickname "Bob" for "KEY"; any other part count gives an empty
            // nickname.
            nickname = publicKeyAndNick.length == 2 ? publicKeyAndNick[1] : "";
        } else {
            nickname = "";
        }
        contactManager.addFriendRequestAsync(activity, nickname, publicKey, new InviteListener(nRetries));
    }

    private void performScanQRCode(){
        ChatActivity activity = (ChatActivity)getActivity();
        Bundle bArgs = new Bundle();

        Utils.hideKeyboard(activity, mEditField);
        // The in-person screen receives this screen's tag as its "upFrag" argument.
        bArgs.putString("upFrag", ChatActivity.DetailFragment.ADD_CONTACT.tag());
        activity.switchDetailFragment(ChatActivity.DetailFragment.ADD_CONTACT_IN_PERSON, bArgs);
    }

    /**
     * Shows either the matched-contact list or the button group, never both at once.
     */
    private void showContactList(boolean show) {
        if (show) {
            mButtonGroup.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mButtonGroup.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onRetryCallback( int nRetries, int token, Object tokenData ){
        // Token 1 re-runs the Checker passed as tokenData, and token 2 re-sends the public-key
        // invite. Any other token only reports an error.
        switch( token ){
            case 1: // contact check
                checkExternalContacts( (Checker) tokenData, nRetries);
                break;

            case 2: // invite by public key
                invitePublicKey( nRetries );
                break;

            default:
                err( "onRetryDialogCallback(" + token + ") has no handler" );
                break;
        }
    }

    /**
     * Delayed search listing phone contacts that match one snapshot of the typed text; it is
     * posted by EditTextWatcher.
     */
    private class SearchTask implements Runnable {
        private final String mSearchString;

        public SearchTask(String searchString) {
            super();
            mSearchString = searchString;
        }

        @Override
        public void run() {
            // Because it runs after a delay, the fragment may already have detached.
            if (getActivity() == null) {
                return;
            }
            final AddressBookManager.ICallback cb = new AddressBookManager.ICallback() {
                @Override
                public void beforeGettingContacts() {
                    searchProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void afterGettingContacts(List<ExternalContact> externalContacts, List<ExternalContact> linkedContacts) {
                    // Make sure still in the same search state
                    if (getEditText().equals(mSearchString)) {
                        // For example, a result for "a" that arrives after the text became "ab" is
                        // dropped, leaving the list to the search for "ab".
                        searchProgress.setVisibility(View.GONE);
                        if (externalContacts == null) {
                            // Couldn't find contacts
                            showContactList(false);
                        } else {
                            // Show the matching contacts
                            phoneContactAdapter.setPhoneContacts(ExternalContact.toMap(externalContacts));
                            showContactList(true);
                        }
                    }
                }
            };

            searchProgress.setVisibility(View.VISIBLE);
            // Drops any earlier search, including one started by the add button, because both
            // paths share mSearchContactsMonitor.
            if (mSearchContactsMonitor != null) {
                AddressBook.getInstance().dropMonitor(mSearchContactsMonitor);
            }
            mSearchContactsMonitor = AddressBookManager.searchContactsAsync(getActivity(), mSearchString, false, true, cb);
        }
    }

    /**
     * Sorts the checked contacts into those to send friend requests to and those to summon by
     * email. It keeps the retry count of the current run for use on error.
     */
    private class Checker extends ExternalContactChecker {

        private int mRetries;

        public Checker(Context context, Collection<ExternalContact> contactsToCheck) {
            super(context, contactsToCheck);
        }

        public void check(Context context, int nRetries) {
            mRetries = nRetries;
            check(context);
        }

        /**
         * When there is no one to invite, it goes straight to summoning. Otherwise summoning
         * starts only from the friend requests' onSuccess callback.
         */
        @Override
        protected void onCheckResults(Collection<ExternalContact> toInvite, Collection<ExternalContact> toSummon) {
            super.onCheckResults(toInvite, toSummon);
            if (toInvite == null) {
                summon(toSummon);
            } else {
                final ChatActivity activity = (ChatActivity) getActivity();
                if (activity != null) {
                    activity.addFriendRequests(toInvite, new SuccessFailListener<BitTorrentCommunicator.ResponseCode>() {
                        @Override
                        public void onSuccess() {
                            summon(toSummon);
                        }
                    });
                }
            }
        }

        @Override
        protected void onError(Error error) {
            super.onError(error);
            // Retry token 1 carries this Checker, so onRetryCallback can call check on it again
            // with the stored count.
            if (error != ExternalContactChecker.Error.PARAMETER_ERROR) {
                // we can deal with errors outside of invalid parameter...retry is probably a logical UX for most of these
                retryInvitation(mRetries, 1, this);
            }
        }

        @Override
        protected void onStatusChange(Status newStatus) {
            super.onStatusChange(newStatus);
            final BaseActivity activity = getBaseActivity();
            if (activity != null) {
                // The loading indicator follows the check: shown at CHECK_STARTING and hidden at
                // CHECK_COMPLETE; other statuses leave it as it is.
                switch (newStatus) {
                    case CHECK_STARTING:
                        activity.showLoading();
                        break;
                    case CHECK_COMPLETE:
                        activity.hideLoading();
                        break;
                }
            }
        }

        /**
         * A null toSummon means nobody needs summoning, so the add flow finishes. Otherwise the
         * contacts are copied into an ArrayList, as putParcelableArrayList requires, and the email
         * screen receives them under "contacts.val".
         */
        private void summon(Collection<ExternalContact> toSummon) {
            final ChatActivity activity = (ChatActivity) getActivity();
            if (activity != null) {
                if (toSummon == null) {
                    activity.onFinishAddingFriend();
                } else {
                    Bundle bArgs = new Bundle();
                    ArrayList<ExternalContact> contacts = new ArrayList<ExternalContact>();
                    for (ExternalContact contact : toSummon) {
                        contacts.add(contact);
                    }
                    bArgs.putParcelableArrayList("contacts.val", contacts);
                    activity.switchDetailFragment(ChatActivity.DetailFragment.ADD_CONTACT_EMAIL, bArgs);
                }
            }
        }
    };

    private class EditTextWatcher implements TextWatcher {
        /**
         * Debounce delay: each edit cancels the pending search. Typing "abc" quickly therefore
         * runs one search, for "abc", 333 ms after the last key.
         */
        private static final int SEARCH_TASK_DELAY = 333; //ms
        /**
         * A no-argument Handler binds to the Looper of the thread creating the watcher. That is
         * the UI thread in onCreateView, so delayed searches run there.
         */
        private final Handler mHandler = new Handler();
        private Runnable mSearchTask;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Right padding is edittext_progress_padding while there is text and 0 when the field
            // is empty. With text, setPadding is called only when the value actually differs.
            final boolean bEmpty = TextUtils.isEmpty( getEditText() );
            int newPaddingRight;
            boolean updatePadding = bEmpty;

            if( !bEmpty ) {
                newPaddingRight = (int) getResources().getDimension(R.dimen.edittext_progress_padding);
                updatePadding = mEditField.getPaddingRight() != newPaddingRight;
            } else {
                newPaddingRight = 0;
            }

            if( updatePadding ){
                mEditField.setPadding(mEditField.getPaddingLeft(), mEditField.getPaddingTop(), newPaddingRight, mEditField.getPaddingBottom());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Revalidates on every change, so the button's state always matches the current text.
            mAddFriendButton.setEnabled(validateFields());

            // Don't do a search for every keystroke (because the user may still be typing)
            if (mSearchTask != null) {
                mHandler.removeCallbacks(mSearchTask);
                mSearchTask = null;
            }

            String searchString = getEditText();
            // Empty text cancels any search, hides the list and progress bar, and clears the
            // adapter without scheduling a new search.
            if (TextUtils.isEmpty(searchString)) {
                showContactList(false);
                phoneContactAdapter.clearAll();
                searchProgress.setVisibility(View.GONE);

                mClearButton.setVisibility(View.GONE);
            } else {
                mClearButton.setVisibility(View.VISIBLE);

                // We have a search string
                mSearchTask = new SearchTask(searchString);
                mHandler.postDelayed(mSearchTask, EditTextWatcher.SEARCH_TASK_DELAY);
            }
        }
    }

    /**
     * Carries the retry count of one invite attempt, so both outcomes reach handleResponse with
     * it.
     */
    private class InviteListener implements ContactManager.IInviteListener {

        private final int mRetries;

        public InviteListener(int nRetries) {
            mRetries = nRetries;
        }

        @Override
        public void onInviteError(ContactManager.IInviteListener.Error error, BitTorrentCommunicator.ResponseCode response) {
            handleResponse(mRetries, false, response);
        }

        @Override
        public void onInvitedFriend() {
            handleResponse(mRetries, true, null);
        }
    }
}
