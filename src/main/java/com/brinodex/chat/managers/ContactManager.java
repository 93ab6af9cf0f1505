package com.brinodex.chat.managers;

import android.content.Context;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentAnalytics;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.BitTorrentCommunicator.ResponseCode;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactMerge;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.ConcurrentAsyncTask;
import com.brinodex.chat.util.DateUtils;
import com.brinodex.chat.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactManager extends AbstractManager {

    /**
     * Selects which add-friend analytics counter is incremented.
     */
    private static enum InviteMethodType {
        EMAIL,
        PHONE,
        PUBLIC_KEY
    }

    // temp struct
    private static class Invitation {
        public String mEmailOrPhone;
        public boolean mPhone = false;
        public String mPublicKey;
        public boolean mIncognito = false;
        public String mNickname;
        public String mAvatarUri;
    }

    /**
     * Deletes one contact off the calling thread. It reports the deleted key, or -1 on failure,
     * and broadcasts the deletion on success.
     */
    private static class RemoveTask extends ConcurrentAsyncTask<Void,Void,Long> {
        private final SuccessFailListener<Long> mCallback;
        private final long mContactId;
        private final Context mContext;
        private ArrayList<String> mPublicKeys;

        public RemoveTask(final Context context, final long contactId, final SuccessFailListener<Long> callback) {
            super();
            mContactId = contactId;
            mContext = context;
            mCallback = callback;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            ContactTable contactTable = ContactTable.getInstance();
            ContactKeyTable keyTable = ContactKeyTable.getInstance();
            if (keyTable != null) {
                // mPublicKeys stays null when the key table is unavailable, and the deletion
                // broadcast then carries null.
                mPublicKeys = keyTable.getPublicKeysForContact(mContactId);  // get before we delete!
            }
            if (contactTable != null) {
                Contact contact = contactTable.getContact(mContactId);
                // deleteTransaction() returns the deleted row's key. -1 is the failure value
                // checked in onPostExecute.
                return contactTable.deleteTransaction(contact);
            }
            return -1L;
        }

        @Override
        protected void onPostExecute(final Long key) {
            super.onPostExecute(key);

            // -1 marks failure and is passed to onFailure as-is. Nothing is broadcast in that
            // case.
            if (key == -1) {
                if (mCallback != null) {
                    mCallback.onFailure(key);
                }
            } else {
                if (mCallback != null) {
                    mCallback.onSuccessMessage(key);
                }

                // The keys read before deletion let receivers match the removed contact by public
                // key.
                BroadcastCentral.sendContactDeleted(mContext, key, mPublicKeys);
            }
        }
    }

    /**
     * @param publicKey
     *            public key to search by
     * @param callback
     *            result callback
     */
    public static void getContactByPublicKeyAsync(final String publicKey, final DatabaseRequestCallback<Contact> callback) {
        ConcurrentAsyncTask<Void, Void, Contact> task = new ConcurrentAsyncTask<Void, Void, Contact>() {
            @Override
            protected Contact doInBackground(Void... voids) {
                ContactTable contactTable = ContactTable.getInstance();
                // A missing table and an unknown key both yield null.
                return (contactTable != null) ? contactTable.getContactByPublicKey(publicKey) : null;
            }

            @Override
            protected void onPostExecute(Contact contact) {
                super.onPostExecute(contact);
                callback.processResults(contact);
            }
        };

        task.run();
    }

    public void getContactAsync(final long id, final DatabaseRequestCallback<Contact> callback) {
        ConcurrentAsyncTask<Void, Void, Contact> task = new ConcurrentAsyncTask<Void, Void, Contact>() {
            @Override
            protected Contact doInBackground(Void... voids) {
                ContactTable contactTable = ContactTable.getInstance();
                return (contactTable != null) ? contactTable.getContact(id) : null;
            }

            @Override
            protected void onPostExecute(Contact contact) {
                super.onPostExecute(contact);
                if (callback != null) {
                    callback.processResults(contact);
                }
            }
        };

        task.run();
    }

    public static void updateContactAsync(final Context context, final Contact contact, final SuccessFailListener<String> callback) {
        ConcurrentAsyncTask<Void, Void, Boolean> task = new ConcurrentAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean success = false;

                Database database = Database.getInstance();
                ContactTable contactTable = ContactTable.getInstance();
                // The update runs only when both singletons exist and a transaction could be
                // started. A failed commit also counts as failure.
                if ((database != null) && (contactTable != null) && database.beginTransaction()) {
                    success = true;
                }
                if (success) {
                    success = contactTable.addOrUpdateRecord(contact);
                    if (!database.finishTransaction(success)) {
                        success = false;
                    }
                }

                return success;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    // The change is broadcast only after a successful commit.
                    BroadcastCentral.sendContactChanged(context, contact.getDatabaseKey());
                } else {
                    if (callback != null) {
                        callback.onFailure(null);
                    }
                }
            }
        };

        task.run();
    }

    public static void removeContactAsync(final Context context, final long contactId, final SuccessFailListener<Long> callback) {
        // An id of -1 is ignored, and the callback is never invoked.
        if (contactId != -1) {
            RemoveTask task = new RemoveTask(context, contactId, callback);
            task.run();
        }
    }

    /**
     * Allow or reject the given contact.
     * 
     * @param context
     *            the calling context
     * @param contactId
     *            database id identifying the Contact
     * @param bAccept
     *            TRUE to accept the invitation, FALSE to reject it
     * @param listener
     *            result callback
     */
    public void acceptOrDeclineContactRequestAsync(final Context context, final long contactId, final boolean bAccept, final SuccessFailListener<String> listener) {

        // The contact is loaded synchronously on the calling thread. A missing context, missing
        // table or unknown id fails immediately, before any task runs.
        Contact loadedC = null;

        final ContactTable contactTable = ContactTable.getInstance();
        if ((context != null) && (contactTable != null)) {
            loadedC = contactTable.getContact(contactId);
        }

        if ((context != null) && (loadedC != null)) {
            final Contact requestContact = loadedC;
            ConcurrentAsyncTask<Object, Void, Boolean> task = new ConcurrentAsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... strings) {
                    boolean success = false;
                    Database database = Database.getInstance();
                    ContactTable contactTable = ContactTable.getInstance();
                    if ((database != null) && (contactTable != null)) {
                        success = true;
                    }
                    if (success) {
                        if (bAccept) {
                            // Contacts that no longer need accept or reject are left untouched and
                            // still reported as success.
                            if (requestContact.needsAcceptOrReject()) {
                                // Read before makeOffline() changes the state, so the failure
                                // branch knows whether to restore summoning or inviting.
                                boolean bSummoning = requestContact.isSummoning();
                                // The loaded object is changed before the write. On any failure it
                                // is reverted below, so it matches the stored row again.
                                requestContact.makeOffline();
                                success = database.beginTransaction();
                                if (success) {
                                    success = contactTable.addOrUpdateRecord(requestContact);
                                    if (!database.finishTransaction(success)) {
                                        success = false;
                                    }
                                }
                                if (success) {
                                    BitTorrentAnalytics.incrementNumInvitesAccepted(context);
                                    BroadcastCentral.sendContactAccepted(context, requestContact.getDatabaseKey());
                                    // Accepting a summoning contact also sends that sender an
                                    // invite carrying the summoned identifier, so the other side
                                    // can pair it.
                                    if (bSummoning) {
                                        String allegedPublicKey = requestContact.getPrimaryPublicKeyToSend(false);
                                        String summonedData = requestContact.getSummonedIdentifier(allegedPublicKey);
                                        invite(allegedPublicKey, summonedData);
                                    }
                                } else {
                                    // restore the previous state
                                    if (bSummoning) {
                                        requestContact.makeSummoning();
                                    } else {
                                        requestContact.makeInviting();
                                    }
                                }
                            }
                        } else {
                            // Without a database key there is nothing to delete, and the decline
                            // is reported as success.
                            if (requestContact.hasDatabaseKey()) {
                                long key = requestContact.getDatabaseKey();
                                success = database.beginTransaction();
                                if (success) {
                                    // deleteTransaction() returns the deleted row's key, so
                                    // success means exactly this contact was removed.
                                    success = (contactTable.deleteTransaction(requestContact) == key);
                                    if (!database.finishTransaction(success)) {
                                        success = false;
                                    }
                                }
                                if (success) {
                                    BitTorrentAnalytics.incrementNumInvitesRejected(context);
                                    BroadcastCentral.sendContactRejected(context, key);
                                }
                            }
                        }
                    }
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (listener != null) {
                        if (result) {
                            listener.onSuccess();
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append("failed to ").append(bAccept ? "accept" : "decline").append(" contact request");
                            listener.onFailure(sb.toString());
                        }
                    }
                }
            };

            task.run();
        } else {
            if (listener != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("failed to ").append(bAccept ? "accept" : "decline").append(" contact request - no context or contact");
                listener.onFailure(sb.toString());
            }
        }
    }

    /**
     * Process and store received invitation.
     * @param context       calling context
     * @param publicKey     sender's public key
     * @param nickname      sender's nickname (if any)
     * @param identifier    optional email or phone (prefixed with 'email:' or 'phone:')
     * @param isIncognito   TRUE if the new contact is incognito
     */
    public void handleInvitation(final Context context, final String publicKey, final String nickname, final String identifier, final boolean isIncognito) {
        // Invitations whose public key fails validation are ignored silently.
        if (Utils.isPublicKey(publicKey)) {
            boolean bIdentifier = !TextUtils.isEmpty(identifier);

            Invitation invitation = new Invitation();
            invitation.mPublicKey = publicKey;
            invitation.mIncognito = isIncognito;
            if (!TextUtils.isEmpty(nickname)) {
                invitation.mNickname = nickname;
            }
            if (bIdentifier) {
                boolean bValid = false;
                // Only "email:" and "phone:" prefixes are understood. Any other non-empty
                // identifier leaves bValid false.
                if (identifier.startsWith("email:")) {
                    invitation.mEmailOrPhone = identifier.substring("email:".length());
                    bValid = Utils.isEmail(invitation.mEmailOrPhone);
                } else if (identifier.startsWith("phone:")) {
                    invitation.mEmailOrPhone = identifier.substring("phone:".length());
                    // Phone numbers are normalized before validation. mPhone is set only for a
                    // number that validates.
                    invitation.mEmailOrPhone = Utils.normalizePhoneNumber(context, invitation.mEmailOrPhone, null, true);
                    bValid = Utils.isPhone(invitation.mEmailOrPhone);
                    invitation.mPhone = bValid;
                }
                // An identifier that fails validation drops the whole invitation, not just the
                // identifier.
                if (!bValid) {
                    return;
                }
            }

            addPendingContactInvitationAsync(context, invitation);
        }
    }

    /**
     * Add or update a contact.
     * @param context               calling context
     * @param pendingInvitation     information about the pending invitation
     */
    private void addPendingContactInvitationAsync(final Context context, final Invitation pendingInvitation) {
        ConcurrentAsyncTask<Void, Void, Void> task = new ConcurrentAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                addPendingInvitation(context, pendingInvitation);
                return null;
            }
        };

        task.run();
    }

    public void getAllContactsAsync(final Context context, final DatabaseRequestCallback<List<Contact>> callback) {
        ConcurrentAsyncTask<Void, Void, List<Contact>> task = new ConcurrentAsyncTask<Void, Void, List<Contact>>() {
            @Override
            protected List<Contact> doInBackground(Void... params) {
                List<Long> keys = null;

                ContactTable ct = ContactTable.getInstance();
                if (ct != null) {
                    keys = ct.getAllKeys();
                }

                return getContactsForKeys(keys);
            }

            @Override
            protected void onPostExecute(List<Contact> contacts) {
                super.onPostExecute(contacts);

                // getContactsForKeys() returns null for an empty result, so the contact count is
                // set only when at least one contact was found.
                if (contacts != null) {
                    // Falls back to the application context when no context was passed.
                    Context c = (context != null) ? context : BitTorrentChatApplication.getInstance();
                    BitTorrentAnalytics.setNumContacts(c, contacts.size());
                }

                if (callback != null) {
                    callback.processResults(contacts);
                }
            }
        };

        task.run();
    }

    public void getFriendsStatsAsync(final DatabaseRequestCallback<Integer> listener) {
        ConcurrentAsyncTask<Void, Void, Integer> task = new ConcurrentAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int nOnline = 0;

                ContactTable ct = ContactTable.getInstance();
                if (ct != null) {
                    nOnline = ct.countAllOnlineContacts();
                }
                return nOnline;
            }

            @Override
            protected void onPostExecute(Integer nOnline) {
                super.onPostExecute(nOnline);
                if (listener != null) {
                    listener.processResults(nOnline);
                }
            }
        };
        task.run();
    }

    public void getInvitationsAsync(final DatabaseRequestCallback<Integer> listener) {
        ConcurrentAsyncTask<Void, Void, Integer> task = new ConcurrentAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int nAll = 0;

                ContactTable ct = ContactTable.getInstance();
                if (ct != null) {
                    nAll = ct.countAllInvitations();
                }

                ContactMergeTable mt = ContactMergeTable.getInstance();
                if (mt != null) {
                    // The invitation count includes pending merges as well as contact invitations.
                    nAll += mt.countAllContacts();
                }

                return nAll;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.processResults(result);
                }
            }
        };
        task.run();
    }

    /**
     * Returns null when keys is null, the table is missing or no contact was found, never an empty
     * list. Ids without a contact row are skipped.
     */
    private List<Contact> getContactsForKeys(final Collection<Long> keys) {
        List<Contact> results = null;

        if (keys != null) {
            ContactTable ct = ContactTable.getInstance();
            if (ct != null) {
                results = new ArrayList<>();
                for (long key : keys) {
                    Contact contact = ct.getContact(key);
                    if (contact != null) {
                        results.add(contact);
                    }
                }
                if (results.isEmpty()) {
                    results = null;
                }
            }
        }

        return results;
    }

    public void searchContactsAsync(final String searchFor, final DatabaseRequestCallback<List<Contact>> cb) {
        ConcurrentAsyncTask<Void, Void, List<Contact>> task = new ConcurrentAsyncTask<Void, Void, List<Contact>>() {
            @Override
            protected List<Contact> doInBackground(Void... params) {

                Collection<Long> keys;
                // A set, so a contact matched by both the contact table and the key table is
                // returned once. Result order is not preserved.
                HashSet<Long> allKeys = new HashSet<>();

                ContactTable contactTable = ContactTable.getInstance();
                ContactKeyTable keyTable = ContactKeyTable.getInstance();
                if (contactTable != null) {
                    keys = contactTable.findContactIds(searchFor);
                    if (keys != null) {
                        allKeys.addAll(keys);
                    }
                    keys = keyTable.findContactIds(searchFor);
                    if (keys != null) {
                        allKeys.addAll(keys);
                    }
                }

                return getContactsForKeys(allKeys);
            }

            @Override
            protected void onPostExecute(List<Contact> result) {
                super.onPostExecute(result);
                if (cb != null) {
                    cb.processResults(result);
                }
            }
        };
        task.run();
    }

    public void setAllContactsOfflineAsync(final Runnable finalAction) {
        ConcurrentAsyncTask<Void, Void, Boolean> task = new ConcurrentAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                Database database = Database.getInstance();
                ContactTable contactTable = ContactTable.getInstance();
                if ((database != null) && (contactTable != null) && database.beginTransaction()) {
                    success = true;
                }
                if (success) {
                    success = contactTable.setAllContactsOffline();
                    if (!database.finishTransaction(success)) {
                        success = false;
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);

                // finalAction runs only after a successful commit.
                if ((finalAction != null) && result) {
                    finalAction.run();
                }
            }
        };
        task.run();
    }

    /**
     * Outcome callbacks for addFriendRequestAsync(). Errors come with the server or database
     * response code.
     */
    public static interface IInviteListener {
        enum Error {
            COMMUNICATOR_ERROR, DATABASE_ERROR, PUBLIC_KEY_EXPECTED, PUBLIC_KEY_IN_USE
        }

        void onInvitedFriend();

        void onInviteError(Error err, ResponseCode errCode);
    }

    /**
     * Add a friend by sending the given invitation.
     */
    public void addFriendRequestAsync(final Context context, final String nickname, final String publicKey, final IInviteListener listener) {
        // An empty key is rejected synchronously on the calling thread, and no task is started.
        if (TextUtils.isEmpty(publicKey)) {
            err("attempt to add incognito friend with no public key");
            if (listener != null) {
                listener.onInviteError(IInviteListener.Error.PUBLIC_KEY_EXPECTED, ResponseCode.INVALID_ARGUMENT);
            }
        } else {
            new ConcurrentAsyncTask<Void, Void, ResponseCode>() {
                @Override
                protected ResponseCode doInBackground(Void... voids) {
                    return addFriendRequestTask(context, nickname, publicKey);
                }

                @Override
                protected void onPostExecute(ResponseCode responseCode) {
                    super.onPostExecute(responseCode);
                    if (listener != null) {
                        if (responseCode == ResponseCode.SUCCESS) {
                            listener.onInvitedFriend();
                        } else {
                            // Every non-success code, including ALREADY_EXISTS and server
                            // failures, is reported as DATABASE_ERROR. The actual code is passed
                            // alongside it.
                            listener.onInviteError(IInviteListener.Error.DATABASE_ERROR, responseCode);
                        }
                    }
                }
            }.run();
        }
    }

    /**
     * Add a friend by sending the given invitation.
     * @return response code
     */
    private ResponseCode addFriendRequestTask(final Context context, final String nickname, final String publicKey) {

        boolean bSuccess = false;
        ResponseCode responseCode = null;

        Database database = Database.getInstance();
        ContactKeyTable keyTable = ContactKeyTable.getInstance();
        ContactTable contactTable = ContactTable.getInstance();
        if ((database != null) && (keyTable != null) && (contactTable != null)) {
            bSuccess = true;
        }

        if (!bSuccess) {
            responseCode = ResponseCode.CREATION_FAILED;
        } else {
            // validate public key is unique
            Contact contact = contactTable.getContactByPublicKey(publicKey);
            if (contact != null) {
                err("attempt to add incognito friend for public key already in use");
                responseCode = ResponseCode.ALREADY_EXISTS;
            } else {

                // send up an invite to the server
                responseCode = invite(publicKey);
                if (responseCode == ResponseCode.SUCCESS) {
                    bSuccess = true;

                    contact = new Contact();
                    contact.setIncognito(true);

                    // record the invitation
                    bSuccess = database.beginTransaction();
                    if (bSuccess) {
                        bSuccess = contactTable.addRecord(contact);
                        if (bSuccess) {
                            ContactKey ckey = new ContactKey();
                            // The contact's database key is available here because addRecord()
                            // just stored it.
                            ckey.mContactId = contact.getDatabaseKey();
                            ckey.mPublicKey = publicKey;
                            ckey.mUpdateTime = DateUtils.now();
                            ckey.mNameAssigned = nickname;
                            bSuccess = keyTable.addRecord(ckey);
                        }
                        if (!database.finishTransaction(bSuccess)) {
                            bSuccess = false;
                        }
                    }
                    if (bSuccess) {
                        updateAddFriendAnalytics(InviteMethodType.PUBLIC_KEY, context);
                        BroadcastCentral.sendContactAdded(context, contact.getDatabaseKey());

                        BitTorrentAnalytics.setUserType(context, BitTorrentAnalytics.UserTypes.FOLLOWER.value());
                        if (!TextUtils.isEmpty(contact.getAvatarUri())) {
                            BitTorrentAnalytics.incrementNumContactsWithPicture(context);
                        }
                    }

                    responseCode = bSuccess ? ResponseCode.SUCCESS : ResponseCode.UNKNOWN;
                }
            }
        }

        return responseCode;
    }

    /**
     * Add a friend by sending an invitation to the server.
     */
    public void addFriendRequestAsync(final Context context, final ExternalContact externalContact, final Collection<Identifier> identifiers, final IInviteListener listener) {
        new ConcurrentAsyncTask<Void, Void, ResponseCode>() {
            @Override
            protected ResponseCode doInBackground(Void... voids) {
                return addFriendRequestTask(context, externalContact, identifiers);
            }

            @Override
            protected void onPostExecute(ResponseCode responseCode) {
                super.onPostExecute(responseCode);
                if (listener != null) {
                    if (responseCode == ResponseCode.SUCCESS) {
                        listener.onInvitedFriend();
                    } else {
                        listener.onInviteError(IInviteListener.Error.DATABASE_ERROR, responseCode);
                    }
                }
            }
        }.run();
    }

    /**
     * Add a friend by sending an invitation to the server.
     * @return response code
     */
    private ResponseCode addFriendRequestTask(final Context context, final ExternalContact externalContact, final Collection<Identifier> identifiers) {

        boolean bSuccess = false;
        ResponseCode responseCode = null;

        Database database = Database.getInstance();
        ContactTable contactTable = ContactTable.getInstance();
        ContactKeyTable keyTable = ContactKeyTable.getInstance();
        ContactMessageTable messageTable = ContactMessageTable.getInstance();
        if ((database != null) && (keyTable != null) && (contactTable != null)) {
            bSuccess = true;
        }

        if (!bSuccess) {
            responseCode = ResponseCode.CREATION_FAILED;
        } else {
            // build a list of email/phone identifiers without contacts
            Contact contact;
            ArrayList<Identifier> identifiersToAdd = new ArrayList<>();
            String pubKey;
            // Identifiers whose public key or email/phone data already belongs to a contact are
            // skipped. Only the rest are invited and stored.
            for (Identifier identifier : identifiers) {
                pubKey = identifier.getPublicKey();
                contact = contactTable.getContactByPublicKey(pubKey);
                if (contact == null) {
                    ContactKey.Type type = (identifier.getType() == Identifier.Type.PHONE) ? ContactKey.Type.PHONE : ContactKey.Type.EMAIL;
                    contact = contactTable.getContactByPublicKeyOrData(identifier.getData(), type);
                    if (contact == null) {
                        identifiersToAdd.add(identifier);
                    } else {
                        messageTable.hasMessageForContact(contact.getDatabaseKey());
                    }
                }
            }

            // When every identifier is already known, SUCCESS is returned without contacting the
            // server.
            if (identifiersToAdd.isEmpty()) {
                responseCode = ResponseCode.SUCCESS;
            } else {
                responseCode = ResponseCode.UNKNOWN;

                // send invitation to the server
                ArrayList<Identifier> identifiersInvited = new ArrayList<>();
                for (Identifier identifier : identifiersToAdd) {
                    ResponseCode respCode = invite(identifier.getPublicKey());
                    if (respCode == ResponseCode.SUCCESS) {
                        identifiersInvited.add(identifier);
                    } else {
                        // responseCode keeps the code of the first failed invite. Later failures
                        // do not overwrite it.
                        if (bSuccess) {
                            bSuccess = false;
                            responseCode = respCode;
                        }
                    }
                }

                // if invites were successfully sent, then store the identifier
                contact = null;
                if (!identifiersInvited.isEmpty()) {
                    // run the invitation storing as a single transaction
                    if (database.beginTransaction()) {
                        boolean bPhone;
                        ContactKey ckey;
                        for (Identifier identifier : identifiersInvited) {
                            bPhone = identifier.getType() == Identifier.Type.PHONE;

                            // create one contact record with the first given contact's email or phone
                            if (contact == null) {
                                contact = new Contact();
                                contact.setAvatarUri(externalContact.getAvatarUri());
                                if (!contactTable.addRecord(contact)) {
                                    bSuccess = false;
                                }
                            }

                            // create and store a key for this iteration
                            if (bSuccess) {
                                ckey = new ContactKey();
                                ckey.mContactId = contact.getDatabaseKey();
                                ckey.mPublicKey = identifier.getPublicKey();
                                ckey.mType = (bPhone) ? ContactKey.Type.PHONE : ContactKey.Type.EMAIL;
                                ckey.mUpdateTime = DateUtils.now();
                                ckey.mData = identifier.getData();
                                ckey.mNameAssigned = externalContact.getName();
                                if (!keyTable.addRecord(ckey)) {
                                    bSuccess = false;
                                }
                            }
                            if (bSuccess) {
                                updateAddFriendAnalytics((bPhone) ? InviteMethodType.PHONE : InviteMethodType.EMAIL, context);
                            }
                        }

                        if (!database.finishTransaction(bSuccess)) {
                            bSuccess = false;
                        }
                    }

                    if (bSuccess && (contact != null)) {
                        BroadcastCentral.sendContactAdded(context, contact.getDatabaseKey());
                        // The follower user type and contact counters are updated only when the
                        // shared contact was stored successfully.
                        BitTorrentAnalytics.setUserType(context, BitTorrentAnalytics.UserTypes.FOLLOWER.value());
                        if (!TextUtils.isEmpty(contact.getAvatarUri())) {
                            BitTorrentAnalytics.incrementNumContactsWithPicture(context);
                        }
                        BitTorrentAnalytics.incrementNumInvitedContacts(context);
                    }

                    if (bSuccess) {
                        responseCode = ResponseCode.SUCCESS;
                    }
                }
            }
        }

        return responseCode;
    }

    /**
     * Store a received contact invitation.
     *
     * @param context               calling context
     * @param invitation            invitor's information
     */
    private boolean addPendingInvitation(final Context context, final Invitation invitation) {
        // An identifier is present only when handleInvitation() validated an email or phone.
        boolean bHasId = (invitation.mEmailOrPhone != null);

        boolean bSuccess = false;
        Database database = Database.getInstance();
        ContactTable contactTable = ContactTable.getInstance();
        ContactKeyTable keyTable = ContactKeyTable.getInstance();
        ContactMergeTable mergeTable = ContactMergeTable.getInstance();
        ContactMessageTable messageTable = ContactMessageTable.getInstance();
        if ((database != null) && (contactTable != null) && (keyTable != null) && (mergeTable != null) && (messageTable != null)) {
            bSuccess = true;
        }

        if (bSuccess) {
            boolean bKnownPublicKey = false;
            boolean bKnownEmailOrPhone = false;

            // Linked sets drop duplicates found by both passes and keep the order of discovery, so
            // updates and broadcasts follow that order.
            LinkedHashSet<ContactKey> idKeysToDelete = new LinkedHashSet<>();
            LinkedHashSet<ContactKey> idKeysToUpdate = new LinkedHashSet<>();
            LinkedHashSet<Contact> idContactsToUpdate = new LinkedHashSet<>();

            LinkedHashSet<ContactKey> idKeysToMerge = new LinkedHashSet<>();
            LinkedHashSet<Contact> idContactsToMerge = new LinkedHashSet<>();

            Contact contact;
            ContactKey cKey;

            // examine existing keys for matching public key
            Collection<Long> allPubKeyKeys = keyTable.getKeysForPublicKey(invitation.mPublicKey);
            if (allPubKeyKeys != null) {
                for (long pubKeyKeyId: allPubKeyKeys) {
                    cKey = keyTable.getKey(pubKeyKeyId);
                    if (cKey != null) {
                        contact = contactTable.getContact(cKey.mContactId);
                        if (contact != null) {
                            bKnownPublicKey = true;

                            if (bHasId) {
                                boolean bEmail = (cKey.mType == ContactKey.Type.EMAIL);
                                boolean bPhone = (cKey.mType == ContactKey.Type.PHONE);
                                boolean bIdentifierKey = bEmail || bPhone;
                                // The stored identifier counts as a match only when it is the same
                                // kind (phone vs email) as the invitation's and the data is equal.
                                // Keys of type PUBLIC_KEY never match.
                                boolean allegedMatchesIdentifier = bIdentifierKey && (bPhone == invitation.mPhone);
                                if (allegedMatchesIdentifier) {
                                    allegedMatchesIdentifier = cKey.mData.contentEquals(invitation.mEmailOrPhone);
                                }
                                if (allegedMatchesIdentifier) {
                                    bKnownEmailOrPhone = true;
                                }
                            }
                        } else {
                            // A key whose contact row no longer exists is an orphan and is queued
                            // for deletion.
                            idKeysToDelete.add(cKey);
                        }
                    }
                }
            }

            // examine existing keys for matching email/phone
            if (bHasId) {
                Collection<Long> allIdKeys = keyTable.getKeysForData(invitation.mEmailOrPhone, invitation.mPhone);
                if (allIdKeys != null) {
                    for (long emailOrPhoneKeyId: allIdKeys) {
                        cKey = keyTable.getKey(emailOrPhoneKeyId);
                        if (cKey != null) {
                            // True when the stored key has no public key yet or holds a different
                            // one than the invitation.
                            boolean bKeyPublicKeyChanged = (TextUtils.isEmpty(cKey.mPublicKey) || !cKey.mPublicKey.contentEquals(invitation.mPublicKey));
                            contact = contactTable.getContact(cKey.mContactId);
                            if (contact != null) {
                                bKnownEmailOrPhone = true;

                                // A contact still awaiting accept or reject only has its key
                                // refreshed. Its state is left for the user to decide.
                                if (contact.needsAcceptOrReject()) {
                                    idKeysToUpdate.add(cKey);
                                } else if (contact.isSummoned()) {
                                    idContactsToUpdate.add(contact);
                                    idKeysToUpdate.add(cKey);
                                } else {
                                    // An established contact with message history keeps its stored
                                    // key. A new public key becomes a merge proposal for the UI
                                    // instead of overwriting the key, and only when that key does
                                    // not already belong to a contact. A matching key is just
                                    // refreshed.
                                    if (messageTable.hasMessageForContact(cKey.mContactId)) {
                                        // update key and tally merge if new public key
                                        if (bKeyPublicKeyChanged) {
                                            if (!bKnownPublicKey) {
                                                idKeysToMerge.add(cKey);
                                                idContactsToMerge.add(contact);
                                            }
                                        } else {
                                            idKeysToUpdate.add(cKey);
                                            continue;
                                        }
                                    } else {
                                        // update
                                        if (bKeyPublicKeyChanged) {
                                            idContactsToUpdate.add(contact);
                                        }
                                        idKeysToUpdate.add(cKey);
                                    }
                                }
                            } else {
                                idKeysToDelete.add(cKey);
                            }
                        }
                    }
                }
            }

            // delete keys without contacts that are not being updated or merged
            for (ContactKey keyToDelete : idKeysToDelete) {
                // Orphans that are also queued for update or merge are kept.
                if (!idKeysToMerge.contains(keyToDelete) && !idKeysToUpdate.contains(keyToDelete)) {
                    keyTable.deleteTransaction(keyToDelete);
                }
            }

            // An invitation from a known email or phone takes precedence over one from a known
            // public key, and a contact is created only when neither matches. A known identifier
            // updates the keys and contacts queued above and records merges. A known key only adds
            // an identifier key and brings contacts online.
            if (bKnownEmailOrPhone) {
                info("received invitation from known identifier: " + invitation.mEmailOrPhone);

                // update existing keys with new public key
                bSuccess = true;
                for (ContactKey key : idKeysToUpdate) {
                    info("  updating key #" + key.getDatabaseKey());
                    // Existing keys take the invitation's public key, identifier type, data and
                    // received nickname.
                    key.mPublicKey = invitation.mPublicKey;
                    key.mType = (invitation.mPhone) ? ContactKey.Type.PHONE : ContactKey.Type.EMAIL;
                    key.mUpdateTime = DateUtils.now();
                    key.mData = invitation.mEmailOrPhone;
                    key.mNameReceived = invitation.mNickname;
                    if (!keyTable.updateTransaction(key)) {
                        bSuccess = false;
                        break;
                    }
                }

                // update existing contacts to be accepted/online
                MessageManager messageManager = null;
                for (Contact idContactToUpdate : idContactsToUpdate) {
                    // Contacts that are already online are skipped, so no accepted or changed
                    // broadcast is sent for them.
                    if (idContactToUpdate.isOnline()) {
                        continue;   // already online
                    }

                    long contactId = idContactToUpdate.getDatabaseKey();
                    // State is read before makeOnline() because makeOnline() replaces it. The
                    // flags decide the accepted broadcast, the reply invite and the
                    // pending-message flush below.
                    boolean bSummoned = idContactToUpdate.isSummoned();
                    boolean bSummoning = idContactToUpdate.isSummoning();
                    boolean bInvite = bSummoned || idContactToUpdate.needsAcceptOrReject();

                    info("  updating contact #" + contactId + " to " + ((bInvite) ? "accepted/online" : "online"));
                    idContactToUpdate.makeOnline();
                    if (!contactTable.updateTransaction(idContactToUpdate)) {
                        bSuccess = false;
                        break;
                    }

                    if (bInvite) {
                        BroadcastCentral.sendContactAccepted(context, contactId);
                        if (idContactToUpdate.isInviting()) {
                            BitTorrentAnalytics.incrementNumInvitesAutoAccepted(context);
                        }
                    }

                    // The local user asked to be summoned, so an invite carrying the summoned
                    // identifier is sent back to the sender's key.
                    if (bSummoning) {
                        String allegedPublicKey = invitation.mPublicKey;
                        String summonedData = idContactToUpdate.getSummonedIdentifier(allegedPublicKey);
                        invite(allegedPublicKey, summonedData);
                    }
                    BroadcastCentral.sendContactChanged(context, contactId);
                    // Messages queued for a summoned contact can go out now that it has a public
                    // key. Both variants are flushed, first with false and then with true.
                    if (bSummoned) {
                        if (messageManager == null) {
                            messageManager = new MessageManager();
                        }
                        messageManager.sendPendingMessages(context, idContactToUpdate, false);
                        messageManager.sendPendingMessages(context, idContactToUpdate, true);
                    }
                }

                // Merges are stored first. The UI is alerted for each affected contact only after
                // every merge row was written.
                if (!idKeysToMerge.isEmpty()) {

                    // add merges
                    for (ContactKey key : idKeysToMerge) {
                        long contactId = key.mContactId;
                        long contactKeyId = key.getDatabaseKey();

                        info("  adding merge for key #" + contactKeyId + ", contact #" + contactId);
                        ContactMerge merge = new ContactMerge();
                        merge.mContactId = contactId;
                        merge.mContactKeyId = contactKeyId;
                        merge.mPublicKey = invitation.mPublicKey;   // new public key
                        merge.mName = invitation.mNickname;         // new nickname
                        if (!mergeTable.addTransaction(merge)) {
                            bSuccess = false;
                            break;
                        }
                    }

                    // alert the UI
                    if (bSuccess) {
                        for (Contact contactToMerge : idContactsToMerge) {
                            BroadcastCentral.sendMergeReceived(context, contactToMerge.getDatabaseKey());
                        }
                    }
                }
            } else if (bKnownPublicKey) {
                if (bHasId) {
                    info("received invitation from known public key via: " + invitation.mEmailOrPhone + ", key: " + invitation.mPublicKey);
                } else {
                    info("received invitation from known public key: " + invitation.mPublicKey);
                }

                // add keys to found contact
                Collection<Long> allContactIds = keyTable.getContactIds(invitation.mPublicKey);
                if (allContactIds != null) {
                    bSuccess = true;
                    for (long contactId : allContactIds) {
                        contact = contactTable.getContact(contactId);
                        if (contact != null) {
                            if (bHasId) {
                                info("  adding identifier key to contact #" + contactId);
                                cKey = new ContactKey();
                                cKey.mContactId = contactId;
                                cKey.mPublicKey = invitation.mPublicKey;
                                cKey.mType = (invitation.mPhone) ? ContactKey.Type.PHONE : ContactKey.Type.EMAIL;
                                cKey.mUpdateTime = DateUtils.now();
                                cKey.mData = invitation.mEmailOrPhone;
                                cKey.mNameReceived = invitation.mNickname;
                                if (!keyTable.addTransaction(cKey)) {
                                    bSuccess = false;
                                    break;
                                }
                            }
                            // A failed key insert or contact update stops the loop and the
                            // invitation as a whole fails.
                            if (bSuccess && !contact.isOnline()) {
                                // update contact to be accepted/online
                                boolean bSummoning = contact.isSummoning();
                                boolean bInvite = contact.needsAcceptOrReject();
                                info("  updating contact #" + contactId + " to " + ((bInvite) ? "accepted/online" : "online"));
                                contact.makeOnline();
                                if (contactTable.updateTransaction(contact)) {
                                    if (bInvite) {
                                        BroadcastCentral.sendContactAccepted(context, contactId);
                                        if (bSummoning) {
                                            String allegedPublicKey = invitation.mPublicKey;
                                            String summonedData = contact.getSummonedIdentifier(allegedPublicKey);
                                            invite(allegedPublicKey, summonedData);
                                        } else if (contact.isInviting()) {
                                            BitTorrentAnalytics.incrementNumInvitesAutoAccepted(context);
                                        }
                                    }
                                    BroadcastCentral.sendContactChanged(context, contactId);
                                } else {
                                    bSuccess = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                if (bHasId) {
                    info("creating contact from invitation via: " + invitation.mEmailOrPhone + ", key: " + invitation.mPublicKey);
                } else {
                    info("creating contact from invitation, key: " + invitation.mPublicKey);
                }

                // store contact/keys
                contact = new Contact();
                contact.setIncognito(invitation.mIncognito);
                contact.setAvatarUri(invitation.mAvatarUri);
                // New contacts from an invitation start as inviting.
                // acceptOrDeclineContactRequestAsync restores this same state when accepting
                // fails.
                contact.makeInviting();
                bSuccess = database.beginTransaction();
                if (bSuccess) {
                    bSuccess = contactTable.addRecord(contact);
                    if (bSuccess) {
                        cKey = new ContactKey();
                        cKey.mContactId = contact.getDatabaseKey();
                        cKey.mPublicKey = invitation.mPublicKey;
                        // Without an identifier the key is typed PUBLIC_KEY and mData stays unset.
                        // Otherwise the type follows mPhone.
                        cKey.mType = bHasId ? (invitation.mPhone) ? ContactKey.Type.PHONE : ContactKey.Type.EMAIL : ContactKey.Type.PUBLIC_KEY;
                        cKey.mUpdateTime = DateUtils.now();
                        if (bHasId) {
                            cKey.mData = invitation.mEmailOrPhone;
                        }
                        cKey.mNameReceived = invitation.mNickname;
                        bSuccess = keyTable.addRecord(cKey);
                    }
                    if (!database.finishTransaction(bSuccess)) {
                        bSuccess = false;
                    }
                }
                if (bSuccess) {
                    BroadcastCentral.sendInvitationReceived(context, contact.getDatabaseKey());

                    BitTorrentAnalytics.incrementNumInvitesReceived(context);
                    BitTorrentAnalytics.setUserType(context, BitTorrentAnalytics.UserTypes.FOLLOWER.value());
                    if (!TextUtils.isEmpty(contact.getAvatarUri())) {
                        BitTorrentAnalytics.incrementNumContactsWithPicture(context);
                    }
                }
            }
        }

        // Only failures are logged. The result is returned either way.
        if (!bSuccess) {
            err("addPendingInvitation() failed");
        }

        return bSuccess;
    }

    private void updateAddFriendAnalytics(final InviteMethodType type, final Context context) {
        switch(type) {
            case EMAIL:
                BitTorrentAnalytics.incrementNumFriendsAddedByEmail(context);
                break;
            case PHONE:
                BitTorrentAnalytics.incrementNumFriendsAddedByPhoneNumber(context);
                break;
            case PUBLIC_KEY:
                BitTorrentAnalytics.incrementNumFriendsAddedByPublicKey(context);
                break;
            default:
                break;
        }
    }
    
    /**
     * Runs synchronously on the calling thread. Email and phone identifiers that already map to a
     * contact are skipped, and the rest share one new summoned contact. Returns true when there is
     * nothing new to store.
     */
    public boolean addSummonedContact(ExternalContact externalContact) {
        boolean bSuccess = false;
        Database database = Database.getInstance();
        ContactTable contactTable = ContactTable.getInstance();
        ContactKeyTable keyTable = ContactKeyTable.getInstance();
        if ((database != null) && (keyTable != null) && (contactTable != null)) {
            bSuccess = true;
        }

        if (!bSuccess) {
            bSuccess = false;
        } else {

            // build a list of email/phone identifiers without contacts
            Contact contact;
            ArrayList<Identifier> identifiersToAdd = new ArrayList<>();

            Set<Identifier> idSet = externalContact.getEmailIdentifiers();
            if (idSet != null) {
                for (Identifier identifier : idSet) {
                    contact = contactTable.getContactByPublicKeyOrData(identifier.getData(), ContactKey.Type.EMAIL);
                    if (contact == null) {
                        identifiersToAdd.add(identifier);
                    }
                }
            }
            idSet = externalContact.getPhoneIdentifiers();
            if (idSet != null) {
                for (Identifier identifier : idSet) {
                    contact = contactTable.getContactByPublicKeyOrData(identifier.getData(), ContactKey.Type.PHONE);
                    if (contact == null) {
                        identifiersToAdd.add(identifier);
                    }
                }
            }

            // store the identifiers without contacts
            contact = null;
            if (!identifiersToAdd.isEmpty()) {
                if (database.beginTransaction()) {
                    boolean bPhone;
                    ContactKey ckey;
                    for (Identifier identifier : identifiersToAdd) {
                        bPhone = (identifier.getType() == Identifier.Type.PHONE);

                        // create one contact record with the first given contact's email or phone
                        if (contact == null) {
                            contact = new Contact();
                            contact.makeSummoned();
                            contact.setAvatarUri(externalContact.getAvatarUri());
                            if (!contactTable.addRecord(contact)) {
                                bSuccess = false;
                            }
                        }

                        // create and store a key for this iteration
                        if (bSuccess) {
                            ckey = new ContactKey();
                            ckey.mContactId = contact.getDatabaseKey();
                            ckey.mPublicKey = identifier.getPublicKey();
                            ckey.mType = bPhone ? ContactKey.Type.PHONE : ContactKey.Type.EMAIL;
                            ckey.mUpdateTime = DateUtils.now();
                            ckey.mData = identifier.getData();
                            ckey.mNameAssigned = externalContact.getName();
                            if (!keyTable.addRecord(ckey)) {
                                bSuccess = false;
                            }
                        }

                        // The first failed insert stops the loop. The transaction is then finished
                        // with false.
                        if (!bSuccess) {
                            break;
                        }
                    }

                    if (!database.finishTransaction(bSuccess)) {
                        bSuccess = false;
                    }
                }
            }
        }

        return bSuccess;
    }
    
    /**
     * Stores a summoning contact for an alleged public key, all inside one transaction. Returns
     * false for an invalid key, a missing table or a failed transaction.
     */
    public boolean addSummoningContact(String allegedPublicKey, String name, Identifier identifier, Identifier summonedIdentifier) {
        boolean bSuccess = false;

        String identifierData = (identifier == null) ? null : identifier.getData();
        String summonedIdentifierData = (summonedIdentifier == null) ? null : summonedIdentifier.getData();
        boolean bIdentifier = !TextUtils.isEmpty(identifierData);
        boolean bSummonedIdentifier = !TextUtils.isEmpty(summonedIdentifierData);

        if (Utils.isPublicKey(allegedPublicKey)) {
            Database database = Database.getInstance();
            ContactTable contactTable = ContactTable.getInstance();
            ContactKeyTable keyTable = ContactKeyTable.getInstance();
            if ((database != null) && (keyTable != null) && (contactTable != null) && database.beginTransaction()) {
                bSuccess = true;
            }
            if (bSuccess) {
                ContactKey.Type keyIdentifierType = ContactKey.Type.PUBLIC_KEY;
                ContactKey ckey;
                if (bIdentifier) {
                    boolean bPhone = (identifier.getType() == Identifier.Type.PHONE);
                    keyIdentifierType = bPhone ? ContactKey.Type.PHONE : ContactKey.Type.EMAIL;
                }
                Contact contact = new Contact();
                contact.makeSummoning();
                bSuccess = contactTable.addRecord(contact);
                if (bSuccess) {
                    String summonedData = null;
                    if (bSummonedIdentifier) {
                        String prefix = (summonedIdentifier.getType() == Identifier.Type.EMAIL) ? "email:" : "phone:";
                        summonedData = prefix + summonedIdentifierData;
                    }
                    ckey = new ContactKey();
                    ckey.mContactId = contact.getDatabaseKey();
                    ckey.mPublicKey = allegedPublicKey;
                    ckey.mType = keyIdentifierType;
                    ckey.mUpdateTime = DateUtils.now();
                    if (bIdentifier) {
                        ckey.mData = identifierData;
                    }
                    ckey.mNameReceived = name;
                    ckey.mSummonedData = summonedData;
                    bSuccess = keyTable.addRecord(ckey);
                }
                // The result of finishing the transaction replaces bSuccess, so a failed commit is
                // reported as a failure too.
                bSuccess = database.finishTransaction(bSuccess);
            }

        }

        if (!bSuccess) {
            // The failure log lists only the fields that are present.
            boolean bName = !TextUtils.isEmpty(name);
            boolean bPublicKey = !TextUtils.isEmpty(allegedPublicKey);
            StringBuilder sb = new StringBuilder();
            sb.append("addSummoningContact() failed");
            if (bIdentifier) {
                sb.append(", fromId:").append(identifierData);
            }
            if (bName) {
                sb.append(", fromName:").append(name);
            }
            if (bPublicKey) {
                sb.append(", fromPublicKey:").append(allegedPublicKey);
            }
            if (bSummonedIdentifier) {
                sb.append(", toId:").append(summonedIdentifierData);
            }
            err(sb.toString());
        }

        return bSuccess;
    }

    /**
     * Invites a single key using the user's own identifier as the invitor id.
     */
    private static ResponseCode invite(final String inviteePublicKey) {
        return invite(inviteePublicKey, null);
    }

    /**
     * Wraps a single key in a list so that all invites go through the collection overload.
     */
    private static ResponseCode invite(final String inviteePublicKey, String invitorSummonedId) {
        ArrayList<String> publicKeys = new ArrayList<>();
        publicKeys.add(inviteePublicKey);
        return invite(publicKeys, invitorSummonedId);
    }

    private static ResponseCode invite(Collection<String> publicKeys, String invitorSummonedId) {
        ResponseCode responseCode = null;

        if (publicKeys != null) {
            BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
            String invitorUsername = app.getUsername();
            // A summoned identifier, when given, replaces the user's own identifier as the invitor
            // id.
            String invitorId = (TextUtils.isEmpty(invitorSummonedId)) ? app.getUserIdentifier() : invitorSummonedId;
            String invitorNickname = app.getUserNickname();
            BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
            // Only the last invitee's response code is returned. The result is null when
            // publicKeys is null or empty.
            for (String inviteePublicKey : publicKeys) {
                // send a pending invitation via the registration server
                int response = communicator.regServerInvite(invitorUsername, invitorId, inviteePublicKey, "", invitorNickname);
                responseCode = BitTorrentCommunicator.getResponseCode(response);
            }
        }

        return responseCode;
    }

    /**
     * Invite the given users again.
     * @param publicKeys     list of public keys to send invitations
     */
    public static void reinvite(final Collection<String> publicKeys) {
        // Results of the re-sent invitations are discarded.
        invite(publicKeys, null);
    }

    /**
     * Flag messages with invalid status as failed.
     * @param sinceWhen     do not include any messages before this time
     */
    public void markInvalidStatusMessagesAsFailed(final long sinceWhen) {
        // Runs synchronously inside one transaction. Nothing happens when a table is missing or
        // the transaction cannot start.
        boolean bSuccess = false;

        Database database = Database.getInstance();
        ContactTable contactTable = ContactTable.getInstance();
        ContactMessageTable messageTable = ContactMessageTable.getInstance();
        if ((database != null) && (contactTable != null) && (messageTable != null) && database.beginTransaction()) {
            bSuccess = true;
        }

        if (bSuccess) {
            contactTable.markInvalidStatusMessagesAsFailed(messageTable, sinceWhen);

            if (!database.finishTransaction(bSuccess)) {
            }
        }
    }

}
