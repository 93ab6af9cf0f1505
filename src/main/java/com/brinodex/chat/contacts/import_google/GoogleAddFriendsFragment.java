package com.brinodex.chat.contacts.import_google;

import android.content.Context;
import android.widget.SearchView;

import com.brinodex.chat.BaseImportContactsActivity;
import com.brinodex.chat.BitTorrentAnalytics;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;
import com.brinodex.chat.dialogs.NoContactsDialog;
import com.brinodex.chat.dialogs.NoContactsSelectionDialog;
import com.brinodex.chat.managers.AddressBookManager;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.onboarding.OnBoardingActivity;
import com.brinodex.chat.onboarding.OnBoardingStatus;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class GoogleAddFriendsFragment extends GoogleContactInviteFragment {
    private Collection<ExternalContact> mInvitableContacts;
    private Collection<ExternalContact> mSummonableContacts;
    private AddressBook.IMonitor mInitialContactMonitor;

    @Override
    public void onDestroy() {
        // Dropping the monitor stops the contact callback from reaching a destroyed fragment.
        if (mInitialContactMonitor != null) {
            AddressBook.getInstance().dropMonitor(mInitialContactMonitor);
            mInitialContactMonitor = null;
        }
        super.onDestroy();
    }

    @Override
    protected void obtainInitialContacts(BaseImportContactsActivity baseImportContactsActivity) {
        // Only one monitor is kept at a time. Any earlier one is dropped before it is replaced.
        if (mInitialContactMonitor != null) AddressBook.getInstance().dropMonitor(mInitialContactMonitor);

        mInitialContactMonitor = AddressBookManager.getContactsAsync(baseImportContactsActivity, true, new AddressBookManager.ICallback() {
            @Override
            public void beforeGettingContacts() {
                getBaseActivity().showLoading(getString(R.string.retrieving_contacts), false, null);
            }

            @Override
            public void afterGettingContacts(List<ExternalContact> list, List<ExternalContact> contacts) {
                // Only the first result is checked; a later scan would repeat the check and reset
                // the list.
                AddressBook.getInstance().dropMonitor(mInitialContactMonitor);

                final BaseImportContactsActivity activity = (BaseImportContactsActivity) getActivity();
                final GoogleAddFriendsFragment.Checker checker = new GoogleAddFriendsFragment.Checker(activity, list);
                // A fresh check starts with zero retries. Later attempts come back through
                // onRetryCallback.
                checkExternalContacts(checker, 0);
            }
        });
    }

    @Override
    protected void performContinue() {
        final List<ExternalContact> selectedContacts = phoneContactAdapter.getSelectedPhoneContacts();
        final BaseImportContactsActivity activity = (BaseImportContactsActivity) getActivity();
        final boolean bOnBoarding = (activity instanceof OnBoardingActivity);

        // Both lists are handed over before branching, so the activity holds them even on the
        // dialog path.
        activity.setExternalContactsToRequest(selectedContacts);
        activity.setExternalContactsToSummon(mSummonableContacts);

        if (selectedContacts == null) {
            // During onboarding, continuing with nothing selected while invitable contacts exist
            // asks the user first. The dialog's runnable then performs the same step.
            if (mInvitableContacts != null && bOnBoarding) {
                final NoContactsSelectionDialog dialog = NoContactsSelectionDialog.newInstance(new Runnable() {
                    @Override
                    public void run() {
                        gotoNextStep();
                    }
                });

                showCustomDialog(dialog);
                return;
            }

        } else {
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setQuery("", false);
            searchView.clearFocus();

            // while onboarding, record how many emails and phone numbers were selected

            if (bOnBoarding) {
                int nEmail = 0;
                int nPhone = 0;

                if (selectedContacts != null) {
                    for (ExternalContact contact : selectedContacts) {
                        Set<Identifier> idSet = contact.getEmailIdentifiers();
                        if (idSet != null) nEmail += idSet.size();

                        idSet = contact.getPhoneIdentifiers();
                        if (idSet != null) nPhone += idSet.size();
                    }
                }

                BitTorrentAnalytics.addNumFriendsImportedOnboardEmail(activity, nEmail);
                BitTorrentAnalytics.addNumFriendsImportedOnboardPhone(activity, nPhone);

                // The onboarding stage is stored as the enum ordinal.
                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_ADD_FRIENDS.ordinal());
            }
        }

        gotoNextStep();
    }

    @Override
    protected boolean shouldDisableContinueButtonIfEmptySelection() {
        // When there are contacts to summon, an empty selection may still continue, since the
        // invite step follows.
        return mSummonableContacts == null;
    }

    // parent will call child when it needs to retry the communicator

    @Override
    public void onRetryCallback(int nRetries, int token, Object tokenData) {
        // tokenData is the Checker handed to retryCommunicator in onCheckComplete, so a retry
        // reuses the same contact list.
        final GoogleAddFriendsFragment.Checker checker = (GoogleAddFriendsFragment.Checker) tokenData;
        checkExternalContacts(checker, nRetries);
    }

    // check with the back end to see if these people have chat accounts

    private void checkExternalContacts(final GoogleAddFriendsFragment.Checker checker, int nRetries) {

        checker.check(getActivity(), nRetries);

    }

    // finish importing if there is nobody to invite, otherwise proceed
    // to the invite step.

    private void gotoNextStep() {

        final BaseImportContactsActivity activity = (BaseImportContactsActivity) getActivity();

        // A null list means nobody needs an invite, so importing finishes here.
        if (mSummonableContacts == null) {
            activity.finishImportingContacts(null);
        } else {
            activity.switchToImportContactFragment(BaseImportContactsActivity.ImportContactsFragments.INVITE_CONTACTS, null);
        }
    }

    // handle a response from the check() method

    private void onCheckComplete(Checker checker, boolean bCommunicatorError, int nRetries) {
        // Communicator and response-length errors retry with the same checker. With only
        // summonable contacts there is nothing to select, so the flow skips straight to
        // performContinue.
        if (bCommunicatorError) {
            retryCommunicator(nRetries, 0, checker);
        } else if (mInvitableContacts == null) {
            if (mSummonableContacts == null) {
                showNoContactsDialog();

            } else {
                performContinue();
            }
        } else {
            phoneContactAdapter.setPhoneContacts(ExternalContact.toMap(mInvitableContacts));
            disableContinueButton(false);
        }
    }

    // show a dialog informing the user that no contacts were found.

    private void showNoContactsDialog() {
        final NoContactsDialog dialog = NoContactsDialog.newInstance();


        showCustomDialog(dialog);
    }

    // class that checks which of the external contacts have chat accounts.

    private class Checker extends ExternalContactChecker {
        /**
         * This is an inner class, so results are written directly into the fragment's fields.
         */
        private static final String PLUS = "+";

        private boolean mCommunicatorError = false;
        private int mRetries = 0;

        // constructor, pass in the list of external contacts

        public Checker(Context context, Collection<ExternalContact> contactsToCheck) {
            super(context, contactsToCheck);
        }

        // check with retries

        public void check(Context context, int nRetries) {
            // The retry count is kept so that CHECK_COMPLETE can pass it on to onCheckComplete.
            mRetries = nRetries;
            check(context);
        }

        // when a result set comes in, store it into mInvitableContacts and mSummonableContacts

        @Override
        protected void onCheckResults(
                Collection<ExternalContact> toInvite,
                Collection<ExternalContact> toSummon) {
            super.onCheckResults(toInvite, toSummon);
            mInvitableContacts = toInvite;
            mSummonableContacts = toSummon;
        }

        // error handler, no UI is shown here; anything but a parameter error
        // is treated as a communicator error

        @Override
        protected void onError(Error errorType) {
            super.onError(errorType);

            // A parameter error leaves the flag clear, so onCheckComplete does not retry it. It
            // then treats the null results as no contacts found.
            if (errorType != Error.PARAMETER_ERROR) {
                mCommunicatorError = true;
            }
        }

        // phone numbers are expanded to an international form, which
        // precedes the phone number with a '+'.

        @Override
        protected String onExpandPhoneNumber(Context context, String text, String internationalPhoneCode) {
            // makes sure a phone number has one and only one '+' at the front.

            return PLUS + text.replace(PLUS, "");
        }

        // when a status change comes in, we watch for CHECK_STARTING and CHECK_COMPLETE.
        // we reset mCommunicatorError and call showLoading/hideLoading in the order they occur

        @Override
        protected void onStatusChange(Status status) {
            super.onStatusChange(status);
            BaseImportContactsActivity activity = (BaseImportContactsActivity) getActivity();

            // If the fragment is detached, results are still stored but loading is never hidden
            // and no next step runs.
            if (activity != null) {
                switch (status) {
                    case CHECK_COMPLETE:
                        // Loading is hidden first because onCheckComplete may show a dialog or
                        // switch fragments.
                        activity.hideLoading();
                        onCheckComplete(this, mCommunicatorError, mRetries);
                        break;

                    case CHECK_STARTING:
                        // The flag is reset for each attempt, so an earlier failure cannot trigger
                        // a retry after a later success.
                        mCommunicatorError = false;
                        activity.showLoading();
                        break;
                }
            }
        }
    }
}
