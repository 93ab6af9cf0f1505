/*
 * Hidden activity started by notification actions. Once the chat service is registered, it reads
 * the intent's action, notification id and contact id, and turns them into BroadcastCentral
 * broadcasts or into contact-request and merge handling. A call action whose contact id is -1 is
 * dismissed with an error instead of forwarded. Synchronous actions close the activity at once;
 * invite and merge actions keep it open until their async listener, merge dialog or merge handler
 * calls finish(). Merge handling writes the pending ContactMerge row's name and key into the
 * contact's key row, deletes the merge row, and always sends the handled broadcast.
 */
package com.brinodex.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactMerge;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.util.DateUtils;

/**
 * Handles notification actions, including merge with existing contact confirmation.
 */
public class NotificationHandlerActivity extends AbstractHiddenActivity
{
    /**
     * Every action constant below starts with this prefix.
     */
    private static final String ACTION_ROOT = "com.brinodex.chat.notification.";

    public static final String ACTION_DISMISSED        = "com.brinodex.chat.notification.dismissed";
    public static final String ACTION_CLICKED          = "com.brinodex.chat.notification.clicked";

    // call notification actions
    public static final String ACTION_ACCEPT_CALL      = "com.brinodex.chat.notification.acceptCall";
    public static final String ACTION_END_CALL         = "com.brinodex.chat.notification.endCall";
    public static final String ACTION_REJECT_CALL      = "com.brinodex.chat.notification.rejectCall";

    public static final String ACTION_ACCEPT_INVITE    = "com.brinodex.chat.notification.acceptInvite";
    public static final String ACTION_REJECT_INVITE    = "com.brinodex.chat.notification.rejectInvite";

    public static final String ACTION_ACCEPT_MERGE      = "com.brinodex.chat.notification.acceptMerge";
    public static final String ACTION_REJECT_MERGE      = "com.brinodex.chat.notification.rejectMerge";


    @Override
    protected void onChatServiceRegistered()
    {
        // Intent handling starts here rather than in onCreate, after the base class's registration
        // work in super.
        super.onChatServiceRegistered();

        handleIntent();
    }

    private void handleIntent()
    {
        // Stays false for actions handled synchronously, so the activity finishes right after the
        // switch; the async paths set it and call finish() themselves.
        boolean bindAfter = false;
        Intent intent = getIntent();
        String action = intent.getAction();
        int notificationId = BroadcastCentral.getNotficationId(intent);
        long contactId = BroadcastCentral.getContactId(intent);

        // A String switch compares with equals(); an action that matches no case falls straight
        // through to finish().
        switch (action)
        {
            case ACTION_CLICKED:
                BroadcastCentral.sendNotificationClickedBroadcast(this, notificationId, contactId);

                break;
            case ACTION_DISMISSED:
                BroadcastCentral.sendNotificationDismissedBroadcast(this, notificationId);

                break;
            case ACTION_END_CALL:
                handleEndCallNotificationBroadcast(notificationId, contactId);

                break;
            case ACTION_ACCEPT_CALL:
                handleAcceptCallNotificationBroadcast(notificationId, contactId);

                break;
            case ACTION_REJECT_CALL:
                handleRejectCallNotificationBroadcast(notificationId, contactId);

                break;
            case ACTION_ACCEPT_INVITE:
            case ACTION_REJECT_INVITE:
                bindAfter = true;
                // Both invite actions share one path; the accept flag is true only for
                // ACTION_ACCEPT_INVITE.
                acceptOrRejectInvite(ACTION_ACCEPT_INVITE.equals(action), notificationId, contactId);

                break;
            case ACTION_ACCEPT_MERGE:
                bindAfter = true;
                // Accepting a merge asks the user first; passing a null name selects the
                // single-name dialog message.
                promptUserToConfirmMerge(notificationId, contactId, null);

                break;
            case ACTION_REJECT_MERGE:
                bindAfter = true;
                // Rejecting skips the dialog and discards the pending merge directly.
                onHandleMergeConfirmation(notificationId, contactId, false);

                break;
        }

        if (!bindAfter)
            finish();
    }

    private void acceptOrRejectInvite(boolean accept, final int notificationId, final long contactId)
    {
        ContactManager cm = new ContactManager();
        // Both outcomes finish the activity, but only success sends the notification-handled
        // broadcast.
        cm.acceptOrDeclineContactRequestAsync(this, contactId, accept, new SuccessFailListener<String>()
        {
            @Override
            public void onSuccess() {
                BroadcastCentral.sendNotificationHandled(NotificationHandlerActivity.this, notificationId, contactId);
                finish();
            }
            @Override
            public void onFailure(String reply) {
                error(reply);
                finish();
            }
        });
    }

    /**
     * Logs the error and broadcasts a dismissal instead of the requested call action; it does not
     * finish, because handleIntent does that.
     */
    private void dismissWithError(final int notificationId, final String err)
    {
        err(err);
        BroadcastCentral.sendNotificationDismissedBroadcast(this, notificationId);
    }

    private void handleAcceptCallNotificationBroadcast(final int notificationId, final long contactId)
    {
        // The handlers treat -1 as an unknown contact, so such call actions become dismissals.
        if (contactId == -1)
        {
            dismissWithError(notificationId, "unknown contactId handling accept call broadcast");
        }
        else
        {
            BroadcastCentral.sendNotificationAcceptCallBroadcast(this, notificationId, contactId);
        }
    }

    private void handleEndCallNotificationBroadcast(final int notificationId, final long contactId)
    {
        if (contactId == -1)
        {
            dismissWithError(notificationId, "unknown contactId handling end call broadcast");
        }
        else
        {
            BroadcastCentral.sendNotificationEndCallBroadcast(this, notificationId, contactId);
        }

    }

    private void handleRejectCallNotificationBroadcast(final int notificationId, final long contactId)
    {
        if (contactId == -1)
        {
            dismissWithError(notificationId, "unknown contactId handling reject call broadcast");
        }
        else
        {
            BroadcastCentral.sendNotificationRejectCallBroadcast(this, notificationId, contactId);
        }
    }


    /**
     * Executes on user confirmation of merge. If merge is true, merge contact with complementary
     * id. Else discard complementary id.
     *
     * @param contactId   contact to merge
     */
    private void onHandleMergeConfirmation(final int notificationId, final long contactId, final boolean merge)
    {
        Database db = Database.getInstance();
        ContactKeyTable ckt = ContactKeyTable.getInstance();
        ContactMergeTable cmt = ContactMergeTable.getInstance();
        // Each later step runs only if every earlier one succeeded; a null table, a missing merge
        // row or a failed check stops the chain without a message, yet the handled broadcast and
        // finish() below still run.
        boolean success = (db != null && ckt != null && cmt != null);
        ContactMerge cm = null;
        if (success)
        {
            cm = cmt.getMergeForContact(contactId);
            success = (cm != null);
        }
        if (success)
        {
            if (merge)
            {
                ContactKey ck = ckt.getKey(cm.mContactKeyId);
                success = (ck != null);
                if (success)
                    success = (ck.mContactId == contactId);
                if (success)
                    success = (!ckt.hasPublicKey(cm.mPublicKey));
                if (success)
                {
                    // The old key is kept only for the merged broadcast, which carries both the
                    // old and the new key.
                    String oldPublicKey = ck.mPublicKey;
                    ck.mNameReceived = cm.mName;
                    ck.mPublicKey = cm.mPublicKey;
                    ck.mUpdateTime = DateUtils.now();
                    // The key row is updated before the merge row is deleted, and the broadcast
                    // goes out only if both writes succeed; a failed delete after a successful
                    // update leaves the key changed while the merge row is still present.
                    success = ckt.updateTransaction(ck);
                    if (success)
                        success = (cmt.deleteTransaction(cm) != -1);
                    if (success)
                        BroadcastCentral.sendContactMerged(this, contactId, oldPublicKey, cm.mPublicKey);
                }
            }
            else
            {
                // Rejecting only deletes the pending merge row; the contact's key is untouched.
                success = (cmt.deleteTransaction(cm) != -1);
            }
        }

        // Sent whatever the outcome, so the notification is reported handled even when the merge
        // failed.
        BroadcastCentral.sendNotificationHandled(this, notificationId, contactId);

        finish();
    }


    private void promptUserToConfirmMerge(final int notificationId, final long contactId, final String name)
    {
        Contact c = ContactTable.getInstance().getContact(contactId);
        String oldName = c.getDisplayName();
        // With the single caller passing a null name, newName is false, and message1 with only the
        // old display name is shown.
        boolean newName = (name != null && (!name.contentEquals(oldName)));

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.contacts_merge_title);
        adb.setMessage(newName ?
                getString(R.string.contacts_merge_message2, oldName, name) :
                getString(R.string.contacts_merge_message1, oldName));
        adb.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel discards the pending merge, the same as the reject action.
                onHandleMergeConfirmation(notificationId, contactId, false);
            }
        });
        adb.setPositiveButton(R.string.contacts_merge_confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Confirm applies the merge; both buttons end in finish() inside
                // onHandleMergeConfirmation.
                onHandleMergeConfirmation(notificationId, contactId, true);
            }
        });
        // Dismissing the dialog with back or an outside tap only closes this activity; the merge
        // stays pending and its notification stays.
        adb.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
        // show() returns at once; the activity stays open until a button or a cancel finishes it.
        adb.show();
    }

}
