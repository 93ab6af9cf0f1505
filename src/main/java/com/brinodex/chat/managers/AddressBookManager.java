package com.brinodex.chat.managers;

import android.app.Activity;

import com.brinodex.chat.contacts.import_google.AddressBook;
import com.brinodex.chat.contacts.import_google.AddressBookEntry;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.modal.Identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Scans the device address book for an activity and reports the results through ICallback, always
 * on the UI thread.
 */
public class AddressBookManager {

    public interface ICallback {

        /**
         * Use the UI thread.
         *
         * @param externalContacts null indicates no contacts scanned.
         * @param knownContacts    optional list of contacts already known.
         */
        void afterGettingContacts(List<ExternalContact> externalContacts, List<ExternalContact> knownContacts);

        /**
         * Use the UI thread.
         */
        void beforeGettingContacts();
    }

    /**
     * Scan the address book asynchronously for all contacts.
     *
     * @param activity             used to execute work on the UI thread.
     * @param bFilterKnownContacts option to filter contacts known to the system.
     * @param cb                   is on the UI thread
     */
    public static AddressBook.IMonitor getContactsAsync(Activity activity, boolean bFilterKnownContacts, final ICallback cb) {

        // This is a full scan. The search string and the exact-match flag are ignored because no
        // SearchScanMonitor is created.
        return scanContactsAsync(false, activity, null, false, bFilterKnownContacts, cb);
    }

    /**
     * Scan the address book asynchronously for contacts whose name matches "part" or an identifier (email/phone)
     * contains "part".
     *
     * @param activity             all notification have to happen on the UI thread.
     * @param part                 used to match one or more elements of a contact.
     * @param bExactMatch          true means exact match else partial matching.
     * @param bFilterKnownContacts option to filter contacts known to the system.
     * @param cb                   is on the UI thread
     */
    public static AddressBook.IMonitor searchContactsAsync(Activity activity, String part, boolean bExactMatch, boolean bFilterKnownContacts, ICallback cb) {
        return scanContactsAsync(true, activity, part, bExactMatch, bFilterKnownContacts, cb);
    }

    // internal APIs

    private static AddressBook.IMonitor scanContactsAsync(boolean bSearch, Activity activity, String part, boolean bExactMatch, boolean bFilterKnownContacts, final ICallback cb) {

        // Stays null when activity or cb is null. In that case nothing is scanned and no callback
        // fires.
        ScanMonitor monitor = null;
        if (activity != null && cb != null) {

            final AddressBook addressBook = AddressBook.getInstance();
            if (bSearch) {
                monitor = new SearchScanMonitor(activity, part, bExactMatch, bFilterKnownContacts, cb);
            } else {
                monitor = new ScanMonitor(activity, bFilterKnownContacts, cb);
            }

            // Takes control to discover the external contacts
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cb.beforeGettingContacts();
                }
            });

            addressBook.addMonitor(monitor);
        }
        return monitor;
    }

    private static class SearchScanMonitor extends ScanMonitor {

        private final boolean mExactMatch;
        private final String mSearchString;

        public SearchScanMonitor(Activity activity, String searchString, boolean bExactMatch, boolean bFilterKnownContacts, ICallback cb) {
            super(activity, bFilterKnownContacts, cb);
            mExactMatch = bExactMatch;
            mSearchString = searchString;
        }

        @Override
        protected boolean keepEntry(AddressBookEntry entry) {
            // Exact mode needs a matching element, while partial mode accepts any element that
            // contains the search string.
            return mExactMatch ? entry.hasMatch(mSearchString, false) : entry.contains(mSearchString, false);
        }
    }

    private static class ScanMonitor implements AddressBook.IMonitor {

        private final Activity mActivity;
        private final ICallback mCallback;
        private final boolean mFilterKnownContacts;

        public ScanMonitor(Activity activity, boolean bFilterKnownContacts, ICallback cb) {
            mActivity = activity;
            mCallback = cb;
            mFilterKnownContacts = bFilterKnownContacts;
        }

        /**
         * Derived classes can filter the address book entries.
         *
         * @return true to use the entry.
         */
        protected boolean keepEntry(AddressBookEntry entry) {
            // The full scan keeps every entry.
            return true;
        }

        @Override
        public void onAddressBookScanComplete(AddressBook addressBook) {
            // Both stay null when the address book has no entries, and the callback still fires
            // with (null, null).
            List<ExternalContact> externalContacts = null;
            List<ExternalContact> knownContacts = null;

            // Report the external contacts to the UI
            final AddressBookEntry[] entries = addressBook.getEntries();
            if (entries != null) {

                boolean ok = true;
                ContactTable contactTable = null;
                ContactKeyTable keyTable = null;
                externalContacts = new ArrayList<ExternalContact>();
                if (mFilterKnownContacts) {
                    knownContacts = new ArrayList<ExternalContact>();
                    contactTable = ContactTable.getInstance();
                    keyTable = ContactKeyTable.getInstance();
                    // If either table is missing, nothing is converted. externalContacts then ends
                    // up null while knownContacts is an empty list.
                    ok = ((contactTable != null) && (keyTable != null));
                }
                if (ok) {

                    // Convert the address book entries into external contact objects
                    for (AddressBookEntry entry : entries) {

                        if (keepEntry(entry)) {

                            ExternalContact externalContact = entry.toExternalContact();
                            if (null != externalContact) {

                                // Check if lookup for known contact is requested
                                if (mFilterKnownContacts) {

                                    // Null means no key matched, or the match was a summoned or
                                    // missing contact. Such entries are reported as external.
                                    ExternalContact knownContact = makeKnownContact(contactTable, keyTable, externalContact);

                                    if (null == knownContact) {
                                        externalContacts.add(externalContact);
                                    } else {
                                        knownContacts.add(knownContact);
                                    }
                                } else {
                                    externalContacts.add(externalContact);
                                }
                            }
                        }
                    }
                }

                // Check if the search matched any external contacts
                if (externalContacts.isEmpty()) {
                    // An empty list becomes null to keep the callback rule that null means no
                    // contacts. knownContacts is never nulled and may be empty.
                    externalContacts = null;
                }
            }

            final List<ExternalContact> finalExternalContacts = externalContacts;
            final List<ExternalContact> finalKnownContacts = knownContacts;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.afterGettingContacts(finalExternalContacts, finalKnownContacts);
                }
            });
        }

        /**
         * Returns externalContact itself when one of its emails, or failing that one of its
         * phones, maps to a stored contact that is not summoned. Otherwise returns null.
         */
        private ExternalContact makeKnownContact(final ContactTable contactTable,
                                                 final ContactKeyTable keyTable,
                                                 ExternalContact externalContact) {

            ExternalContact knownContact = null;
            // -1 marks no match. The first matching email wins, and phones are tried only if no
            // email matched.
            long contactId = -1L;

            // Check if the address book entry already exists in our database as an email
            Set<Identifier> ids = externalContact.getEmailIdentifiers();
            if (ids != null) {
                for (Identifier id : ids) {

                    // Check if the address book entry already exists in our database as an email
                    contactId = keyTable.getContactId(id.getData(), ContactKey.Type.EMAIL);
                    if (contactId != -1L) {
                        break;
                    }
                }
            }

            // Check if the address book entry already exists in our database as a phone number
            if (contactId == -1L) {
                ids = externalContact.getPhoneIdentifiers();
                if (ids != null) {
                    for (Identifier id : ids) {

                        contactId = keyTable.getContactId(id.getData(), ContactKey.Type.PHONE);
                        if (contactId != -1L) {
                            break;
                        }
                    }
                }
            }

            // Check if we have a valid match
            if (contactId != -1L) {

                Contact contact = contactTable.getContact(contactId);
                boolean bFound = (contact != null);
                boolean bSummoned = (bFound && contact.isSummoned());
                // Set whenever a key matched, even when the contact row is missing, in which case
                // the flag is false.
                externalContact.setSummoned(bSummoned);
                if (bFound && (!bSummoned)) {
                    knownContact = externalContact;
                }
            }

            return knownContact;
        }
    }
}
