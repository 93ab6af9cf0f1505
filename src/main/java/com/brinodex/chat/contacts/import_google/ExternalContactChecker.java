package com.brinodex.chat.contacts.import_google;

import android.content.Context;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.communicator.CommunicatorFindMultipleTask;
import com.brinodex.chat.communicator.CommunicatorTaskListener;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.Utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handles the work of checking which contacts can be added as friends and
 * which can be sent invites.
 */
public class ExternalContactChecker {
    /**
     * Every path through check() reports CHECK_STARTING first and CHECK_COMPLETE last.
     * RESPONSE_RECEIVED appears only when the communicator returned a non-null array.
     */
    public enum Status {
        CHECK_STARTING,  // if method check is called
        NO_CONTACTS_TO_CHECK,  // if the entire contacts list is empty
        PREPARING,  // right before building the query parameter
        PREPARED,  // right after building query parameter
        RESPONSE_RECEIVED,  // if a response came back from the communicator, good or bad
        CHECK_COMPLETE  // no matter what the result, after the check has finished
    }

    public enum Error {
        COMMUNICATOR_ERROR,  // no response from the communicator
        PARAMETER_ERROR,  // should not happen
        RESPONSE_LENGTH_ERROR  // the communicator returned a different length
    }

    private final String mInternationalPhoneCode;
    private final Collection<ExternalContact> mContactsToCheck;

    public ExternalContactChecker(Context context, Collection<ExternalContact> contactsToCheck) {
        mContactsToCheck = contactsToCheck;

        mInternationalPhoneCode = Utils.getLocalInternationalCode(context);
    }

    /**
     * Spawns a task with a callback that will, in turn, call onCheckResults.
     */
    public void check(Context context) {
        // This is sent before the context test, so even the parameter error path emits a matched
        // start and complete pair.
        onStatusChange(Status.CHECK_STARTING);

        if (context == null) {
            onError(Error.PARAMETER_ERROR);
            onStatusChange(Status.CHECK_COMPLETE);
            return;
        }

        // count the # of emails and phone numbers we're going to check, and
        // prevent duplicates from being checked

        final LinkedHashMap<String, ContactRef> contactMap = new LinkedHashMap<String, ContactRef>();
        // These count only identifiers newly added to the map. An email shared by two contacts
        // counts once, under the first contact that held it.
        int nEmail = 0;
        int nPhone = 0;

        if (mContactsToCheck != null) {
            for (ExternalContact contact : mContactsToCheck) {
                nEmail += addToContactMap(context, contact, contact.getEmailIdentifiers(), contactMap);
                nPhone += addToContactMap(context, contact, contact.getPhoneIdentifiers(), contactMap);
            }
        }

        // The map is empty when the collection is null, empty, or holds no identifiers. In that
        // case no task is spawned and onPrepared is never called.
        if (contactMap.isEmpty()) {
            onStatusChange(Status.NO_CONTACTS_TO_CHECK);
            onStatusChange(Status.CHECK_COMPLETE);
            return;

        } else {
            onStatusChange(Status.PREPARING);

            final int nRef = contactMap.size();
            int index = 0;

            // idStrings and refs are filled in one pass over the LinkedHashMap, so both arrays
            // share its insertion order. processCommunicatorResponse relies on response[i]
            // belonging to refs[i].
            String[] idStrings = new String[nRef];
            final ContactRef[] refs = new ContactRef[nRef];

            for (Map.Entry<String, ContactRef> entry : contactMap.entrySet()) {
                idStrings[index] = entry.getKey();
                refs[index] = entry.getValue();
                index++;
            }

            final CommunicatorFindMultipleTask task = new CommunicatorFindMultipleTask(idStrings,
                    new CommunicatorTaskListener<String[]>() {
                        @Override
                        public void onTaskComplete(String[] response) {
                            processCommunicatorResponse(response, refs);
                        }
                    });

            // PREPARED and onPrepared both run before execute, so a subclass sees the counts
            // before any response can arrive.
            onStatusChange(Status.PREPARED);

            onPrepared(nEmail, nPhone);

            task.execute();
        }
    }

    /**
     * This callback is where results will show up.
     * @param toInvite can be null
     * @param toSummon can be null
     */
    protected void onCheckResults(
            Collection<ExternalContact> toInvite,
            Collection<ExternalContact> toSummon) {

        // do nothing
    }

    private void err(String text) {
        BitTorrentChatApplication.err(getClass().getSimpleName(), text);
    }

    protected void onError(Error error) {
        switch (error) {
            case COMMUNICATOR_ERROR:
                err("communicator error - no results");
                break;

            case PARAMETER_ERROR:
                err("illegal parameter");
                break;

            case RESPONSE_LENGTH_ERROR:
                err("unexpected response length");
                break;
        }
    }

    /**
     * Subclasses can override this to change the form that serves both as the duplicate key and as
     * the string sent to the communicator.
     */
    protected String onExpandPhoneNumber(Context context, String text, String internationalPhoneCode) {
        return Utils.normalizePhoneNumber(context, text, mInternationalPhoneCode, true);
    }

    protected void onPrepared(int nEmail, int nPhone) {
        // do nothing
    }

    protected void onStatusChange(Status status) {
        // do nothing
    }

    // adds a set of identifiers of a contact to the map, keyed by the expanded
    // identifier data. helps ensure no email or number is checked twice.
    // returns the number added.

    private int addToContactMap(
            Context context,
            ExternalContact contact,
            Set<Identifier> idSet,
            Map<String, ContactRef> map) {
        int nAdded = 0;

        if (idSet != null) {
            for (Identifier id : idSet) {
                String data = expandIdentifierData(context, id);
                if (!map.containsKey(data)) {
                    map.put(data, new ContactRef(id, contact));
                    nAdded++;
                }
            }
        }

        return nAdded;
    }

    // builds a string that serves as a quasi-UUID, based on the prefix of
    // email:<EMAIL> or phone:<NUMBER>.

    private String expandIdentifierData(Context context, Identifier id) {
        String result = null;

        if (id != null) {
            result = id.getData();

            // Any type other than EMAIL is expanded as a phone number.
            if (id.getType() == Identifier.Type.EMAIL) {
                result = "email:" + result;
            } else {
                result = "phone:" + onExpandPhoneNumber(context, result, mInternationalPhoneCode);
            }
        }

        return result;
    }

    // private helper that should match up each contact with a public key and
    // assign it the appropriate invite/request bucket.

    private void processCommunicatorResponse(
            String[] response,
            ContactRef[] refs) {
        if (response == null) {
            onError(Error.COMMUNICATOR_ERROR);
            onStatusChange(Status.CHECK_COMPLETE);

        } else {
            final int n = response.length;
            // A length mismatch means indexes can no longer be paired with refs, so the whole
            // response is discarded and no results are delivered.
            final boolean ok = (n == refs.length);

            onStatusChange(Status.RESPONSE_RECEIVED);

            if (!ok) {
                onError(Error.RESPONSE_LENGTH_ERROR);
                onStatusChange(Status.CHECK_COMPLETE);

            } else {
                final LinkedHashSet<ExternalContact> toInvite = new LinkedHashSet<ExternalContact>();
                final LinkedHashSet<ExternalContact> toSummon = new LinkedHashSet<ExternalContact>();

                for (int i = 0; i < n; i++) {
                    final ContactRef ref = refs[i];
                    final String publicKey = response[i];

                    // A null or empty key means no chat account. A contact with several
                    // identifiers can land in both sets. The sets keep each contact once, in
                    // first-seen order.
                    if (TextUtils.isEmpty(publicKey)) {
                        toSummon.add(ref.mContact);

                    } else {
                        // has a chat account, store the public key on the identifier.

                        ref.mContact.setHasChatAccount(true);
                        // Only the identifier from the map entry gets the key. A duplicate
                        // identifier on a later contact is left untouched.
                        ref.mIdentifier.setPublicKey(publicKey);

                        toInvite.add(ref.mContact);
                    }
                }

                // An empty set is passed as null, never as an empty collection.
                onCheckResults(
                        toInvite.isEmpty() ? null : toInvite,
                        toSummon.isEmpty() ? null : toSummon);

                onStatusChange(Status.CHECK_COMPLETE);
            }
        }
    }

    // used as the value for the hash-map of contacts created in the check()
    // method.

    private static class ContactRef {
        public final ExternalContact mContact;
        public final Identifier mIdentifier;

        public ContactRef(Identifier id, ExternalContact contact) {
            mContact = contact;
            mIdentifier = id;
        }
    }
}
