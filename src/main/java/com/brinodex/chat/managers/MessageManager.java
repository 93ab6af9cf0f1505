package com.brinodex.chat.managers;

import android.content.Context;
import android.text.TextUtils;

import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.AttachmentTable;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.util.ConcurrentAsyncTask;

import java.util.Collection;
import java.util.List;

/**
 * Handles storage and retrieval for message data.
 */
public class MessageManager extends AbstractManager {

    /**
     * Serializes the unique-time search and the insert in addMessage, so two threads cannot give
     * two messages the same time, and keeps the read of unsent ids in sendPendingMessages from
     * overlapping an insert.
     */
    private static final Object ADD_MESSAGE_LOCK = new Object();

    /**
     * Asynchronously adds a message.
     *
     * @param context The context.
     * @param message The message to add or update.
     * @param attachments Optional collection of attachments for the message to add or update.
     */
    public void addReceivedMessageAsync(final Context context, final ContactMessage message, final Collection<Attachment> attachments) {
        // A toContactId of -1 marks the message as received. Its time is always made unique, and
        // no listener is notified.
        addMessageAsync(context, message, attachments, -1, true, null);
    }

    /**
     * Asynchronously adds a message.
     *
     * @param context The context.
     * @param message The message to add or update.
     * @param attachments Optional collection of attachments for the message to add or update.
     * @param toContactId The id of the contact where this message is being sent.
     */
    public void addMessageAsync(final Context context, final ContactMessage message, final Collection<Attachment> attachments, final long toContactId, final boolean bForceUniqueTime, final SuccessFailListener<Void> listener) {
        // The listener's onSuccess runs even when addMessage returns false, so it only signals
        // that the work finished.
        final ConcurrentAsyncTask<Void, Void, Void> task = new ConcurrentAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                addMessage(context, message, attachments, toContactId, bForceUniqueTime, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void voidObject) {
                super.onPostExecute(voidObject);
                if (listener != null){
                    listener.onSuccess();
                }
            }
        };
        task.run();
    }

    /**
     * Adds a message to the database.
     *
     * @param context The context.
     * @param message The message to add or update.
     * @param attachments Optional collection of attachments for the message to add or update.
     * @param toContactId The id of the contact the message is sent to, or -1 if the message was received.
     * @param bForceUniqueTime If true, then if another message for the same contact already exists at the same message time, the time of this message is incremented until the time is unique.
     */
    public boolean addMessage(final Context context, final ContactMessage message, final Collection<Attachment> attachments, final long toContactId, boolean bForceUniqueTime, boolean bBroadcast) {
        boolean bSuccess = true;
        final boolean bHasAttachments = (
            attachments != null &&
            !attachments.isEmpty()
        );
        // -1 is the only value treated as received; any other id, including 0, is handled as a
        // sent message.
        final boolean bReceivedMessage = (toContactId == -1);
        final long contactId = message.getContactId();
        final Database database = Database.getInstance();
        final AttachmentTable attachmentTable = AttachmentTable.getInstance();
        final ContactKeyTable contactKeyTable = ContactKeyTable.getInstance();
        final ContactMessageTable contactMessageTable = ContactMessageTable.getInstance();
        // If any table or the database is unavailable, nothing is written and nothing is
        // broadcast.
        bSuccess = (
            database != null &&
            attachmentTable != null &&
            contactKeyTable != null &&
            contactMessageTable != null
        );
        long messageId = -1;
        if ( bSuccess ){
            synchronized ( ADD_MESSAGE_LOCK ){
                // First, store original message information in case
                // we need to rollback upon transaction failure.
                final long originalMessageDate = message.getMessageDate();
                final ContactMessage.SecurityType originalSecurityType = message.getSecurityType();

                // Ensure the message time is unique.
                if (bForceUniqueTime){
                    // The search and the later insert both run under ADD_MESSAGE_LOCK, so the
                    // chosen time stays free until the record is written.
                    long timestamp = message.getMessageDate();
                    final boolean bIsWhisper = message.isWhisper();
                    // Whisper and non-whisper messages are checked separately, so each may hold
                    // the same time once. Example: if 1000 and 1001 are taken, the message is
                    // stored at 1002.
                    while (
                        contactMessageTable.doesMessageForContactExistAtTime(contactId, timestamp, bIsWhisper)
                    ){
                        timestamp++;
                    }
                    message.setMessageDate(timestamp);
                }

                // If the transaction cannot begin, the adjusted time is undone in the failure
                // block below.
                bSuccess = database.beginTransaction();
                if ( bSuccess ){
                    // Set the securityType to RELAY.
                    message.setSecurityType(ContactMessage.SecurityType.RELAY);
                    bSuccess = contactMessageTable.addOrUpdateRecord(message);
                    if ( bSuccess ) {
                        // The id is read back from the message after the record is written, and it
                        // links the attachments.
                        messageId = message.getDatabaseKey();

                        // If the message has attachments, link them to the message.
                        if (bHasAttachments) {
                            // The loop does not stop at the first failed attachment. Every
                            // attachment gets this message id, and that id is not reset on
                            // failure.
                            for (final Attachment attachment : attachments) {
                                attachment.mMessageId = messageId;
                                if (!attachmentTable.addOrUpdateRecord(attachment)) {
                                    bSuccess = false;
                                }
                            }
                        }
                    }
                    // Received the message successfully, update the public key time
                    if (bSuccess && bReceivedMessage && !TextUtils.isEmpty(message.mPublicKey)){
                        bSuccess = contactKeyTable.updateTimeForPublicKey(message.mPublicKey);
                    }
                    // A failed finish counts as failure even if every write succeeded.
                    if (!database.finishTransaction(bSuccess)) {
                        bSuccess = false;
                    }
                }

                // If there is a failure, reset values to original values.
                if ( !bSuccess ){
                    // Resetting messageId to -1 together with bSuccess being false keeps any
                    // broadcast from using a message that was not stored.
                    message.setMessageDate(originalMessageDate);
                    message.setSecurityType(originalSecurityType);
                    messageId = -1;
                }
            }
        }

        // Received messages report only the message id, while sent messages also report the
        // destination contact.
        if ( bSuccess && bBroadcast ){
            if ( bReceivedMessage ){
                BroadcastCentral.sendMessageReceived(context, messageId);
            }
            else {
                BroadcastCentral.sendMessageSent(context, contactId, messageId);
            }
        }

        return bSuccess;

    }

    /**
     * Delete all messages for a contact.
     * @param contactId The id of the contact to delete all messages for.
     */
    public static void deleteMessagesForContactAsync(final long contactId, final SuccessFailListener<Void> listener){
        // A contact id of -1 does nothing, and the listener is never called.
        if ( contactId != -1 ){
            ConcurrentAsyncTask<Void, Void, Void> task = new ConcurrentAsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(final Void ... params){
                    ContactMessageTable contactMessageTable = ContactMessageTable.getInstance();
                    if ( contactMessageTable != null ){
                        contactMessageTable.deleteMessagesForContact(contactId);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void voidObject) {
                    super.onPostExecute(voidObject);
                    if (listener != null){
                        // Called whether or not the table was available, so this only signals
                        // completion.
                        listener.onSuccess();
                    }
                }
            };
            task.run();
        }
    }

    /**
     * Tell the application to broadcast pending (unsent) messages to users listening for MESSAGE_SENT events.
     * @param context The context.
     * @param toContact The contact to send all pending messages to.
     * @return true if sending of pending messages was possible. Note, this does not mean the messages were actually sent, only that the method was able to initiate sending of the messages.
     */
    public boolean sendPendingMessages(final Context context, final Contact toContact, boolean bWhisper){
        // An offline contact, or a null context or contact, returns false with nothing queued.
        boolean bPossible = (
            (context != null) &&
            (toContact != null) &&
            toContact.isOnline()
        );
        if ( bPossible ){
            final ContactMessageTable contactMessageTable = ContactMessageTable.getInstance();
            bPossible = (contactMessageTable != null);
            if ( bPossible ){
                final long contactId = toContact.getDatabaseKey();
                final List<Long> messageIds;
                // Synchronized with addMessage so the unsent list is read consistently.
                synchronized( ADD_MESSAGE_LOCK ) {
                    messageIds = contactMessageTable.getUnsentMessageIdsForContact(contactId, bWhisper);
                }
                // A null id list still returns true, because the method only reports whether
                // sending could start.
                if (messageIds != null) {
                    final ConcurrentAsyncTask<Void, Void, Void> task = new ConcurrentAsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            for (final long messageId : messageIds) {
                                // Each pending message is re-announced as sent to the same contact
                                // id that was read under the lock.
                                BroadcastCentral.sendMessageSent(context, contactId, messageId);
                            }
                            return null;
                        }
                    };
                    task.execute();
                }
            }
        }
        return bPossible;
    }

    /**
     * Marks all the messages for a contact as read.
     *
     * @param context The context.
     * @param contactId The contact whose messages to all mark as read.
     */
    public void markAllMessagesAsRead(final Context context, final long contactId, final boolean bWhisper) {
        ConcurrentAsyncTask<Void, Void, Boolean> task = new ConcurrentAsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(final Void... params){
                boolean bSuccess = false;
                final Database database = Database.getInstance();
                final ContactMessageTable contactMessageTable = ContactMessageTable.getInstance();
                // Thanks to short-circuiting, beginTransaction is called only when both the
                // database and the table exist.
                bSuccess = (
                    (database != null) &&
                    (contactMessageTable != null) &&
                    database.beginTransaction()
                );
                if ( bSuccess ){
                    // The result of the update is not checked, so the transaction is always
                    // finished as successful.
                    contactMessageTable.markMessagesForContactsAsRead(contactId,bWhisper);
                    bSuccess = database.finishTransaction(true);
                }
                return bSuccess;
            }

            @Override
            protected void onPostExecute(final Boolean bSuccess) {
                super.onPostExecute(bSuccess);
                if ( (bSuccess != null) &&
                     bSuccess ){
                    BroadcastCentral.sendAllContactMessagesRead(context, contactId);
                }
            }
        };
        task.run();
    }

    /**
     * Marks a message as read, asynchronously.
     * @param context The context.
     * @param message The message to mark as read.
     */
    public void markRead(final Context context, final ContactMessage message) {
        // Already-read messages are skipped before any task is scheduled.
        if (!message.mRead) {
            ConcurrentAsyncTask<Void, Void, Boolean> task = new ConcurrentAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(final Void... params) {
                    boolean bSuccess = false;
                    // Checked again in the background because the message may have been marked
                    // read after this task was scheduled.
                    if (!message.mRead) {
                        final Database database = Database.getInstance();
                        final ContactMessageTable contactMessageTable = ContactMessageTable.getInstance();
                        bSuccess = (
                                (database != null) &&
                                        (contactMessageTable != null) &&
                                        database.beginTransaction()
                        );
                        if (bSuccess) {
                            // The flag is set before writing because the record is saved from the
                            // message's own fields. It is cleared again if the write or the commit
                            // fails.
                            message.mRead = true;
                            bSuccess = contactMessageTable.addOrUpdateRecord(message);
                            if (!database.finishTransaction(bSuccess)) {
                                bSuccess = false;
                            }
                            if (!bSuccess) {
                                message.mRead = false;
                            }
                        }
                    }

                    return bSuccess;
                }

                @Override
                protected void onPostExecute(final Boolean bSuccess) {
                    super.onPostExecute(bSuccess);
                    if ( bSuccess != null &&
                         bSuccess ) {
                        // Whisper messages also notify WhisperManager with their timeout.
                        // Call-info messages do not send a read broadcast.
                        if (message.isWhisper()){
                            WhisperManager.onWhisperRead(context, message.getDatabaseKey(), message.mTimeOut);
                        }
                        if ( !message.isCallInfo() ) {
                            BroadcastCentral.sendMessageRead(context, message.getDatabaseKey());
                        }
                    }
                }
            };
            task.run();
        }
    }

    /**
     * Updates a message, asynchronously.
     * @param message The message to update.
     */
    public void updateMessageAsync(final ContactMessage message, final SuccessFailListener<Void> listener){
        ConcurrentAsyncTask<Void, Void, Boolean> task = new ConcurrentAsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(final Void... params){
                return updateMessage(message);
            }

            @Override
            protected void onPostExecute(final Boolean bSuccess) {
                super.onPostExecute(bSuccess);
                if (listener != null){
                    // A null or false result reports failure with a null reply.
                    if (bSuccess!= null && bSuccess) {
                        listener.onSuccess();
                    }
                    else {
                        listener.onFailure(null);
                    }
                }
            }
        };
        task.run();
    }

    /**
     * Updates a message, synchronously.
     * @param message The message to update.
     */
    public boolean updateMessage(final ContactMessage message){
        boolean bSuccess = false;
        final Database database = Database.getInstance();
        final ContactMessageTable contactMessageTable = ContactMessageTable.getInstance();
        bSuccess = (
            (database != null) &&
            (contactMessageTable != null) &&
            database.beginTransaction()
        );
        if ( bSuccess ) {
            bSuccess = contactMessageTable.addOrUpdateRecord(message);
            if (!database.finishTransaction(bSuccess)) {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * Same pattern as updateMessage, applied to the attachment table.
     */
    public boolean updateAttachment(Attachment attachment) {
        boolean bSuccess = false;
        final Database database = Database.getInstance();
        final AttachmentTable attachmentTable = AttachmentTable.getInstance();
        bSuccess = (
            (database != null) &&
            (attachmentTable != null) &&
            database.beginTransaction()
        );
        if ( bSuccess ) {
            bSuccess = attachmentTable.addOrUpdateRecord(attachment);
            if (!database.finishTransaction(bSuccess)) {
                bSuccess = false;
            }
        }
        return bSuccess;
    }

    /**
     * The listener must not be null. It receives null when the message table is unavailable.
     */
    public void getMessage(final long messageId, final DatabaseRequestCallback<ContactMessage> listener){
        ConcurrentAsyncTask<Void, Void, ContactMessage> task = new ConcurrentAsyncTask<Void, Void, ContactMessage>(){
            @Override
            protected ContactMessage doInBackground(final Void... params){
                ContactMessage message = null;
                final ContactMessageTable contactMessageTable = ContactMessageTable.getInstance();
                if (contactMessageTable != null) {
                     message = contactMessageTable.getMessage(messageId);
                }
                return message;
            }

            @Override
            protected void onPostExecute(final ContactMessage message) {
                super.onPostExecute(message);
                listener.processResults(message);
            }
        };
        task.run();
    }

    /**
     * The listener must not be null. It receives null when the message table is unavailable.
     */
    public void searchConversationsAsync(final String searchFor, final DatabaseRequestCallback<Collection<Long>> listener){
        ConcurrentAsyncTask<Void, Void, Collection<Long>> task = new ConcurrentAsyncTask<Void, Void, Collection<Long>>(){
            @Override
            protected Collection<Long> doInBackground(final Void... params){
                Collection<Long> contactIds = null;
                final ContactMessageTable contactMessageTable = ContactMessageTable.getInstance();
                if (contactMessageTable != null) {
                    contactIds = contactMessageTable.findContactIds(searchFor);
                }
                return contactIds;
            }

            @Override
            protected void onPostExecute(final Collection<Long> contactIds) {
                super.onPostExecute(contactIds);
                listener.processResults(contactIds);
            }
        };
        task.run();
    }

}
