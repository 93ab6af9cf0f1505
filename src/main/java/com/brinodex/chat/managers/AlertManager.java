/*
 * Drives the app's status-bar notifications for unread messages, missed calls, contact
 * invitations, an ongoing call and an incoming call. startManager creates a single connected
 * AlertManager and registers it for local ordered broadcasts, and terminateManager unregisters it
 * and cancels every notification it owns. Chat-thread events enter through
 * handleChatThreadMessage, which updates the in-memory queues (message map, missed-call set,
 * invitation set, current and incoming call contacts) and rebuilds the matching notification from
 * scratch. Taps, swipes and action buttons come back as broadcasts into handleBroadcastAction,
 * which clears the queue for that notification, cancels it and may open a ChatActivity deep link.
 * Static suppression state, owned by whichever fragment sets it first, hides alerts for the
 * contact or invitation list currently on screen.
 */
package com.brinodex.chat.managers;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.NotificationHandlerActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastManager;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.util.BitmapUtil;
import com.brinodex.chat.util.DateUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * The constructor is private, so instances come only from startManager, which keeps at most one
 * connected at a time in gConnectedAlertManager.
 */
public class AlertManager extends AbstractManager {
    // Constants -----------------------------------------------------------------------------------

    private final static int PULSE_COLOR = 0xFF00FF00;
    /**
     * LED timing in milliseconds passed to Notification.Builder.setLights with PULSE_COLOR, giving
     * a cycle of 500 ms lit followed by 1500 ms dark.
     */
    private final static int PULSE_ON_MS = 500;
    private final static int PULSE_OFF_MS = 1500;

    // Enumerations --------------------------------------------------------------------------------

    private enum NotificationType {
        /**
         * Each constant is one notification slot; posting again with the same type replaces the
         * previous notification rather than adding another.
         */
        UNREAD_MESSAGES,
        MISSED_CALLS,
        INVITATIONS,
        CURRENT_CALL,
        INCOMING_CALL;

        /**
         * Derived from declaration order, so UNREAD_MESSAGES is 10000, MISSED_CALLS 10001,
         * INVITATIONS 10002, CURRENT_CALL 10003 and INCOMING_CALL 10004. These values serve both
         * as NotificationManager ids and as PendingIntent request codes, so reordering or
         * inserting constants changes ids that are already carried inside pending intents.
         */
        public final int id = ordinal() + 10000;
    }

    // Private classes -----------------------------------------------------------------------------

    private static class MissedCall {
        /**
         * Pairs the caller with the call time in epoch milliseconds. No equals or hashCode is
         * defined, so the LinkedHashSet holding these compares by identity and keeps every call,
         * even two from the same contact at the same time.
         */
        public final Contact mContact;
        public final long mTimeOfCall;

        /**
         * The time is taken from DateUtils.now() by the missedCall handler, and
         * showMissedCallNotification formats it relative to the current day.
         */
        public MissedCall(long timeOfCall, Contact contact) {
            mContact = contact;
            mTimeOfCall = timeOfCall;
        }
    }

    // Class variables -----------------------------------------------------------------------------

    private final static Object gLock = new Object();

    /**
     * Gates everything that needs API 16: Builder.build, priorities, BigTextStyle, InboxStyle and
     * action buttons; below it the code falls back to getNotification and plain newline-joined
     * text.
     */
    private final static boolean HAS_API_16 = Build.VERSION.SDK_INT >= 16;
    /**
     * Only used to decide whether large-icon avatars are cropped to a circle.
     */
    private final static boolean HAS_API_19 = Build.VERSION.SDK_INT >= 19;
    /**
     * Android reads this as alternating off/on durations: wait 0 ms, vibrate 200 ms, wait 0 ms,
     * vibrate 200 ms.
     */
    private final static long[] VIBRATION_PATTERN = { 0, 200, 0, 200 };

    /**
     * Null while no manager is started; reads and writes happen under gLock so static callers see
     * a consistent value.
     */
    private static AlertManager gConnectedAlertManager = null;

    /**
     * -1 means no contact is suppressed. While set, new messages, missed calls and call
     * notifications for this contact are not shown, and setting it removes the contact's existing
     * notifications.
     */
    private static long gContactSuppressionId = -1;
    /**
     * The fragment that owns the contact suppression; only this fragment, or any fragment while it
     * is null, may change gContactSuppressionId.
     */
    private static Fragment gContactSuppressionFragment = null;
    /**
     * While true, addReceivedInvitationNotification ignores new invitations entirely, so they are
     * neither queued nor counted later.
     */
    private static boolean gInvitationSuppression = false;
    /**
     * Owner of the invitation suppression, with the same first-owner-wins rule as
     * gContactSuppressionFragment.
     */
    private static Fragment gInvitationSuppressionFragment = null;

    // Instance variables --------------------------------------------------------------------------

    private Contact mIncomingCall;
    /**
     * Both call contacts are guarded by this instance's monitor through the synchronized getters
     * and setters, separately from gLock and the per-collection locks; they let a click or a
     * friend deletion find the contact behind the call notification.
     */
    private Contact mCurrentCall;

    /**
     * One receiver serves all six registered actions; it pulls the notification id and contact id
     * out of the intent extras and hands them to handleBroadcastAction.
     */
    private final LocalOrderedBroadcastReceiver mBroadcastReceiver = new LocalOrderedBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int notificationId = BroadcastCentral.getNotficationId(intent);
            final long contactId = BroadcastCentral.getContactId(intent);
            handleBroadcastAction(intent.getAction(), context, contactId, notificationId);
        }
    };

    /**
     * Used only for the asynchronous contact lookup when a message arrives from a contact not yet
     * in mContactMap.
     */
    private final ContactManager mContactManager = new ContactManager();
    /**
     * Cache of contacts by database key, consulted when building message notifications for names
     * and avatars; it is filled by addMessageNotification before the message is queued.
     */
    private final HashMap<Long, Contact> mContactMap = new HashMap<>();

    /**
     * Queued unread messages keyed by message id; insertion order decides line order in the
     * summary and which message becomes the collapsed text. Its own monitor guards every access.
     */
    private final LinkedHashMap<Long, ContactMessage> mMessageNotifications = new LinkedHashMap<>();
    /**
     * Missed calls in arrival order; guarded by locking the set itself.
     */
    private final LinkedHashSet<MissedCall> mMissedCallNotifications = new LinkedHashSet<>();
    /**
     * Contact ids with pending invitations; being a set, a repeated invitation from the same
     * contact does not raise the count.
     */
    private final LinkedHashSet<Long> mInvitationNotifications = new LinkedHashSet<>();

    /**
     * Picasso holds Target objects only weakly, so these strong references keep each pending
     * avatar load alive until its callback runs and removes it.
     */
    private final HashSet<Target> mPicassoTargets = new HashSet<>();

    /**
     * Keeps construction inside startManager so the singleton and receiver registration stay
     * paired.
     */
    private AlertManager() {}

    // Static public methods -----------------------------------------------------------------------

    public static AlertManager getConnectedAlertManager() {
        // May return null before startManager or after terminateManager, so every caller checks
        // for null.
        synchronized (gLock) {
            return gConnectedAlertManager;
        }
    }

    /**
     * Passing -1 releases the suppression, but only if this fragment is the current owner or there
     * is no owner.
     */
    public static void clearCurrentContactId(Fragment owner) {
        setCurrentContactId(owner, -1);
    }

    /**
     * Marks a contact as being on screen. For example, fragment A sets 42 and owns the slot;
     * fragment B then asks for 7 and is ignored; A clears with -1, which resets the id to -1 and
     * the owner to null, letting the next fragment take it.
     */
    public static void setCurrentContactId(Fragment owner, long contactId) {
        // Any id other than -1 counts as suppression, including ids of contacts not in the
        // database.
        final boolean bSuppress = contactId != -1;

        if (null != owner) {
            synchronized (gLock) {
                // The null-owner branch lets the first fragment claim the slot; the equality
                // branch lets only that fragment update or release it.
                if ((gContactSuppressionFragment == owner) || (gContactSuppressionFragment == null)) {
                    gContactSuppressionId = contactId;
                    gContactSuppressionFragment = bSuppress ? owner : null;
                }
            }
        }

        // Starting suppression also clears that contact's existing messages, missed calls and call
        // notifications at once, not just future ones. This runs even if the ownership check above
        // rejected the caller.
        if (bSuppress) {
            final AlertManager alertManager = AlertManager.getConnectedAlertManager();

            // The fragment's Activity serves as the Context for cancelling notifications.
            if ((alertManager != null) && (owner != null))
                alertManager.removeNotificationsForContact(owner.getActivity(), contactId);
        }
    }

    /**
     * Releases invitation suppression if this fragment owns it or nobody does.
     */
    public static void clearInvitationSuppression(Fragment owner) {
        setInvitationSuppression(owner, false);
    }

    /**
     * Same ownership rule as setCurrentContactId: the first fragment to suppress owns the flag
     * until it clears it.
     */
    public static void setInvitationSuppression(Fragment owner, boolean bSuppress) {
        if (null != owner) {
            synchronized (gLock) {
                if ((gInvitationSuppressionFragment == owner) || (gInvitationSuppressionFragment == null)) {
                    gInvitationSuppression = bSuppress;
                    gInvitationSuppressionFragment = bSuppress ? owner : null;
                }
            }
        }

        // Turning suppression on cancels the current invitation notification and empties the
        // invitation queue.
        if (bSuppress) {
            final AlertManager alertManager = AlertManager.getConnectedAlertManager();

            if (alertManager != null)
                alertManager.removeInvitationsNotification(owner.getActivity());
        }
    }

    /**
     * A second call while a manager is connected does nothing, so the receiver is never registered
     * twice.
     */
    public static void startManager(Context context) {
        AlertManager newManager = null;

        // Creation and publication happen under gLock; registration happens outside the lock
        // because it calls into the broadcast manager.
        synchronized (gLock) {
            if (gConnectedAlertManager == null) {
                newManager = new AlertManager();
                gConnectedAlertManager = newManager;
            }
        }

        // Only the call that actually created the manager registers its receiver.
        if (null != newManager)
            newManager.registerReceiver(context);
    }

    /**
     * Detaches the singleton under gLock first, so new static callers see null, then unregisters
     * the receiver and cancels all five notification types, which also empties their queues.
     */
    public static void terminateManager(Context context) {
        AlertManager oldManager;

        synchronized(gLock) {
            oldManager = gConnectedAlertManager;
            gConnectedAlertManager = null;
        }

        if (null != oldManager) {
            oldManager.unregisterReceiver(context);
            oldManager.removeAllNotifications(context);
        }
    }

    // Instance methods ----------------------------------------------------------------------------

    public boolean handleChatThreadMessage(Context context, String action, long contactId, long messageId) {
        // Returns true for every action this manager acts on and false otherwise, letting the
        // caller decide whether to process the action itself.
        boolean bHandled = true;

        // Switching on a String needs a non-null action; a null action throws
        // NullPointerException.
        switch(action) {
            case "com.brinodex.chat.broadcast.allMessagesRead":
                removeAllContactMessagesFromNotification(context, contactId);
                break;

            case "com.brinodex.chat.broadcast.callComplete":
                removeInCallNotification(context);
                break;

            // Shows the ringing notification with answer and ignore buttons unless the caller is
            // the suppressed contact.
            case "com.brinodex.chat.broadcast.callIncoming":
                showIncomingCallNotification(context, contactId);
                break;

            case "com.brinodex.chat.broadcast.invitationReceived":
                addReceivedInvitationNotification(context, contactId, false);
                break;

            // The incoming-call notification is cancelled before the ongoing one is posted, so
            // both are never visible together.
            case "com.brinodex.chat.broadcast.inCall":
                removeIncomingCallNotification(context);
                showInCallNotification(context, contactId);
                break;

            // Merge requests use the same invitation slot and queue as ordinary invitations; only
            // the button actions and text differ.
            case "com.brinodex.chat.broadcast.mergeReceived":
                addReceivedInvitationNotification(context, contactId, true);
                break;

            case "com.brinodex.chat.broadcast.messageRead":
                removeMessageNotification(context, messageId);
                break;

            case "com.brinodex.chat.broadcast.messageReceived":
                addMessageNotification(context, messageId);
                break;

            // A missed call replaces the ringing notification and is stamped with the current
            // time, not the time the call started.
            case "com.brinodex.chat.broadcast.missedCall":
                removeIncomingCallNotification(context);
                addMissedCallNotification(context, contactId, DateUtils.now());
                break;

            case "com.brinodex.chat.broadcast.friendDeleted":
                removeNotificationsForContact(context, contactId);
                // Falls through: reported as unhandled, so the chat thread also unsubscribes from
                // the deleted friend's keys.

            default:
                // Reached for unknown actions and, through the fall-through above, for
                // friendDeleted after its notifications are removed.
                bHandled = false;
                break;
        }

        return bHandled;
    }

    // Private instance methods --------------------------------------------------------------------

    private void registerReceiver(Context context) {
        // Each IntentFilter is a separate registration of the same receiver, and
        // unregisterReceiver removes them all in one call.
        final LocalOrderedBroadcastManager mgr = LocalOrderedBroadcastManager.getInstance(context);

        // Dismissal broadcasts carry only a notification id; the contact id defaults to whatever
        // BroadcastCentral returns when it is absent.
        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.notificationDismissed"));
        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.notificationClicked"));
        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.endCall"));
        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.rejectCall"));
        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.acceptCall"));
        // notificationHandled is treated exactly like notificationClicked by
        // handleBroadcastAction.
        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.notificationHandled"));
    }

    private void unregisterReceiver(Context context) {
        // Must be given a Context from the same application as registration, since the broadcast
        // manager instance is looked up from it.
        LocalOrderedBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Read under gLock so a fragment changing suppression on another thread is seen consistently.
     */
    private static long getContactSuppressionId() {
        synchronized (gLock) {
            return gContactSuppressionId;
        }
    }

    /**
     * Same locking as getContactSuppressionId, for the invitation flag.
     */
    private static boolean getInvitationSuppression() {
        synchronized(gLock) {
            return gInvitationSuppression;
        }
    }

    /**
     * These four accessors synchronize on the AlertManager instance, so call state stays
     * consistent between the chat thread and broadcast handling.
     */
    private synchronized Contact getCurrentCall() {
        return mCurrentCall;
    }

    private synchronized void setCurrentCall(Contact contact) {
        mCurrentCall = contact;
    }

    private synchronized Contact getIncomingCall() {
        return mIncomingCall;
    }

    private synchronized void setIncomingCall(Contact contact) {
        mIncomingCall = contact;
    }

    /**
     * The ongoing-call notification never gets light, vibration or sound; every other type gets
     * them only when the app's master notification switch is on, then each per feature preference.
     */
    private static void applyPreferencesToNotification(Notification.Builder builder, int notificationId) {
        if (notificationId != NotificationType.CURRENT_CALL.id) {
            final BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();

            if (app.getAllNotifications()) {
                if (app.getPulseLight())
                    builder.setLights(PULSE_COLOR, PULSE_ON_MS, PULSE_OFF_MS);

                if (app.getVibration())
                    builder.setVibrate(VIBRATION_PATTERN);

                String ringtoneUri;

                // Only the incoming-call notification uses the ringtone; messages, missed calls
                // and invitations all use the message sound.
                if (notificationId == NotificationType.INCOMING_CALL.id)
                    ringtoneUri = app.getRingtoneUri();
                else
                    ringtoneUri = app.getMessageSoundUri();

                // A null preference means no sound is set, leaving the notification silent.
                if (null != ringtoneUri) {
                    final Uri uri = Uri.parse(ringtoneUri);

                    if (null != uri)
                        builder.setSound(uri);
                }
            }
        }
    }

    /**
     * Builds the tap action for a notification. The request code is the notification id, so each
     * type has its own PendingIntent, and FLAG_UPDATE_CURRENT makes a rebuilt notification
     * overwrite the old contact id extra instead of reusing stale extras.
     */
    private static PendingIntent createClickedPendingIntent(Context context, int notificationId, long contactId) {
        final Intent intent = new Intent(context, NotificationHandlerActivity.class);

        intent.setAction("com.brinodex.chat.notification.clicked");
        BroadcastCentral.setNotficationId(intent, notificationId);
        BroadcastCentral.setContactId(intent, contactId);
        // Within one notification id, the tap, delete and button intents differ by action string,
        // which Android compares when matching PendingIntents, so they do not overwrite one
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // Required when starting from a non-Activity context

        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens ChatActivity at the given screen, passing the DeepLink ordinal; the receiver must
     * decode it with the same enum order.
     */
    private void gotoDeepLink(Context context, ChatActivity.DeepLink deepLink, long contactId) {
        final Intent intent = new Intent(context, ChatActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // Required when starting from a non-Activity context
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra(ChatActivity.EXTRA_DEEPLINK, deepLink.ordinal());

        // A contact id of -1 is treated as none and the extra is left out.
        if (contactId != -1)
            intent.putExtra(ChatActivity.EXTRA_DEEPLINK_CONTACT_ID, contactId);

        context.startActivity(intent);
    }

    private void gotoCall(Context context, long contactId) {
        gotoDeepLink(context, ChatActivity.DeepLink.CALL, contactId);
    }

    private void gotoContacts(Context context) {
        gotoDeepLink(context, ChatActivity.DeepLink.CONTACT_LIST, -1);
    }

    /**
     * Whisper messages open the whisper screen, everything else the normal conversation.
     */
    private void gotoConversation(Context context, long contactId, boolean isWhisper) {
        if (isWhisper)
            gotoDeepLink(context, ChatActivity.DeepLink.WHISPER, contactId);
        else
            gotoDeepLink(context, ChatActivity.DeepLink.CONVERSATION, contactId);
    }

    /**
     * Maps each broadcast to its effect. endCall and rejectCall only cancel the notification and
     * clear its state here; acceptCall also opens the call screen for the contact carried by the
     * answer button's intent.
     */
    private void handleBroadcastAction(String broadcastAction, Context context, long contactId, int notificationId) {
        switch(broadcastAction) {
            case "com.brinodex.chat.broadcast.notificationDismissed":
                handleDismissedBroadcast(context, notificationId);
                break;

            case "com.brinodex.chat.broadcast.notificationClicked":
                handleClickedNotification(context, notificationId, contactId);
                break;

            case "com.brinodex.chat.broadcast.endCall":
                handleDismissedBroadcast(context, notificationId);
                break;

            case "com.brinodex.chat.broadcast.acceptCall":
                handleDismissedBroadcast(context, notificationId);
                gotoCall(context, contactId);
                break;

            case "com.brinodex.chat.broadcast.rejectCall":
                handleDismissedBroadcast(context, notificationId);
                break;

            case "com.brinodex.chat.broadcast.notificationHandled":
                handleClickedNotification(context, notificationId, contactId);
                break;
        }
    }

    /**
     * Routes a tap by notification id; ids not matching any NotificationType are ignored.
     */
    private void handleClickedNotification(Context context, int notificationId, long notificationContactId) {
        if (notificationId == NotificationType.UNREAD_MESSAGES.id)
            onClickUnreadMessages(context, notificationId, notificationContactId);

        else if (notificationId == NotificationType.MISSED_CALLS.id)
            onClickMissedCalls(context, notificationId, notificationContactId);

        else if (notificationId == NotificationType.CURRENT_CALL.id) {
            // Prefers the stored call contact over the intent's contact id, which may be stale or
            // -1.
            Contact contact = getCurrentCall();
            long contactId = (contact == null) ? notificationContactId : contact.getDatabaseKey();

            gotoCall(context, contactId);
            // Reposts the ongoing-call notification after opening the call screen, so tapping it
            // does not remove it while the call continues.
            showInCallNotification(context, contactId);
        }

        else if (notificationId == NotificationType.INCOMING_CALL.id) {
            // Same contact resolution as for the current call, but the incoming notification is
            // then cancelled and mIncomingCall cleared.
            Contact contact = getIncomingCall();
            long contactId = (contact == null) ? notificationContactId : contact.getDatabaseKey();

            gotoCall(context, contactId);
            handleDismissedBroadcast(context, notificationId);
        }

        else if (notificationId == NotificationType.INVITATIONS.id) {
            // Any invitation tap opens the contact list, whether the notification showed one
            // invitation or a summary.
            handleDismissedBroadcast(context, notificationId);
            gotoContacts(context);
        }

    }

    /**
     * Clears the queued state for the given type and cancels that notification. For example, 10001
     * empties mMissedCallNotifications and cancels the missed-calls notification; -1 does nothing,
     * and an unknown id clears no state but is still cancelled.
     */
    private void handleDismissedBroadcast(Context context, int notificationId) {
        if (notificationId != -1) {
            if (notificationId == NotificationType.UNREAD_MESSAGES.id)
                synchronized (mMessageNotifications) {
                    mMessageNotifications.clear();
                }

            else if (notificationId == NotificationType.MISSED_CALLS.id)
                synchronized (mMissedCallNotifications) {
                    mMissedCallNotifications.clear();
                }

            else if (notificationId == NotificationType.CURRENT_CALL.id)
                setCurrentCall(null);

            else if (notificationId == NotificationType.INCOMING_CALL.id)
                setIncomingCall(null);

            else if (notificationId == NotificationType.INVITATIONS.id)
                synchronized(mInvitationNotifications) {
                    mInvitationNotifications.clear();
                }

            // Cancelling an id that is not currently shown has no effect, so callers may call this
            // freely.
            final NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            mgr.cancel(notificationId);
        }
    }

    /**
     * Chooses where a tap on the unread-messages notification leads: a conversation only if every
     * queued message, together with the id from the intent, points at a single contact.
     */
    private void onClickUnreadMessages(Context context, int notificationId, long notificationContactId) {
        // Example: intent id -1 with queued messages from contacts 5 and 5 gives 5; messages from
        // 5 and 8 give -1, so no screen is opened. An intent id of 5 with one message from 8 also
        // gives -1.
        long contactId = notificationContactId;
        boolean bWhisper = false;

        synchronized (mMessageNotifications) {
            if (!mMessageNotifications.isEmpty()) {
                for (ContactMessage msg : mMessageNotifications.values()) {
                    final long msgContactId = msg.getContactId();

                    // Keep going as long as a single valid contactId can be determined

                    if (contactId == -1) {
                        contactId = msgContactId;
                    }
                    else if (contactId != msgContactId) {
                        contactId = -1;   // Mixed ids, give up
                        break;
                    }

                    // For conversations, prioritize whispers over regular messages

                    if (msg.isWhisper())
                        bWhisper = true;
                }
            }
        }

        // With mixed contacts nothing is opened, but the notification is still dismissed and the
        // queue emptied.
        if (contactId != -1)
            gotoConversation(context, contactId, bWhisper);

        handleDismissedBroadcast(context, notificationId);
    }

    /**
     * Opens the caller's conversation only when exactly one missed call is queued; otherwise it
     * falls back to the intent's contact id, which the summary notification sets to -1.
     */
    private void onClickMissedCalls(Context context, int notificationId, long notificationContactId) {
        MissedCall unscreenedMissedCall = null;
        long contactId = notificationContactId;

        synchronized (mMissedCallNotifications) {
            if (mMissedCallNotifications.size() == 1)
                unscreenedMissedCall = mMissedCallNotifications.iterator().next();
        }

        if ((null != unscreenedMissedCall) && (null != unscreenedMissedCall.mContact))
            contactId = unscreenedMissedCall.mContact.getDatabaseKey();

        if (contactId != -1)
            gotoConversation(context, contactId, false);

        handleDismissedBroadcast(context, notificationId);
    }

    /**
     * Decodes a drawable resource and uses it as the large icon.
     */
    private void setNotificationAvatar(Context context, Notification.Builder builder, int iconRes) {
        final Resources resources = context.getResources();
        final Bitmap source = BitmapFactory.decodeResource(resources, iconRes);

        setNotificationAvatar(builder, source);
    }

    /**
     * On API 19 and later the avatar is cropped to a circle by BitmapUtil; older versions show the
     * square bitmap.
     */
    private void setNotificationAvatar(Notification.Builder builder, Bitmap source) {
        final Bitmap avatar = HAS_API_19 ? BitmapUtil.makeCircleBitmap(source) : source;
        builder.setLargeIcon(avatar);
    }

    /**
     * Final step for every notification: attaches a delete intent carrying the notification id,
     * applies sound, light and vibration preferences, posts or replaces the notification, then
     * broadcasts that a notification was shown.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification(Context context, int notificationId, Notification.Builder builder) {
        // Add intent to broadcast if user dismisses notification
        Intent intent = new Intent(context, NotificationHandlerActivity.class);
        // The delete intent shares its request code with the tap intent, but its different action
        // keeps it a separate PendingIntent.
        intent.setAction("com.brinodex.chat.notification.dismissed");
        BroadcastCentral.setNotficationId(intent, notificationId);
        builder.setDeleteIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        applyPreferencesToNotification(builder, notificationId);

        // The original build() method requires API 16, fallback to deprecated getNotification() if <
        final Notification notification = HAS_API_16 ? builder.build() : builder.getNotification();

        final NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(notificationId, notification);

        // Sent on every post, including rebuilds that only change the text.
        BroadcastCentral.sendNotificationShown(context);
    }

    /**
     * Sets a bundled image as the large icon before posting.
     */
    private void showNotification(Context context, int notificationId, Notification.Builder builder, int bigIconResId) {
        setNotificationAvatar(context, builder, bigIconResId);
        showNotification(context, notificationId, builder);
    }

    /**
     * Posts the notification once the avatar at iconUri has been loaded, with the bitmap as the
     * large icon, or without it if loading fails; the post therefore happens later, on the main
     * thread.
     */
    private void showNotification(Context context, int notificationId, Notification.Builder builder, final String iconUri) {
        if (TextUtils.isEmpty(iconUri))
            showNotification(context, notificationId, builder);

        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // Each callback removes its own target first, so the set never grows past the
                // loads still in flight.
                mPicassoTargets.remove(this);

                setNotificationAvatar(builder, bitmap);
                showNotification(context, notificationId, builder);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                mPicassoTargets.remove(this);

                showNotification(context, notificationId, builder);
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        };

        // Picasso requires into() to be called on the main thread and delivers its callbacks
        // there, so mPicassoTargets is touched only from the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mPicassoTargets.add(target);
                Picasso.with(context).load(iconUri).into(target);
            }
        });
    }

    /**
     * Rebuilds the unread-messages notification from the whole queue, leaving out messages from
     * the suppressed contact and all but the first whisper; zero remaining cancels it, one shows
     * that message in full, more shows an inbox-style summary.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showMessageNotification(Context context) {
        final String kWhisperMessage = context.getString(R.string.notif_whisper);
        final String kUnknownContact = context.getString(R.string.unknown_contact);

        final int notificationId = NotificationType.UNREAD_MESSAGES.id;

        boolean bWhisper = false;
        final ArrayList<ContactMessage> messages = new ArrayList<>();

        // We don't display unread messages from the contact currently being displayed

        synchronized (mMessageNotifications) {
            if (!mMessageNotifications.isEmpty()) {
                // The suppression id is read once, so one rebuild uses a single consistent value.
                final long currentContactId = getContactSuppressionId();

                for (final ContactMessage message : mMessageNotifications.values()) {
                    if (message.getContactId() != currentContactId) {
                        // We only want to show one whisper in a summary notification

                        if (message.isWhisper()) {
                            // Example: queue of whisper from A, message from B, whisper from C
                            // gives two entries, the first whisper and B's message; C's whisper is
                            // skipped.
                            if (bWhisper)
                                continue;

                            bWhisper = true;
                        }

                        messages.add(message);
                    }
                }
            }
        }

        // The contactId for the PendingIntent is only set when a single message from a
        // known contact is shown; otherwise it stays at a value of -1

        long contactId = -1;

        // Construct the notification display depending on the number of unread messages

        final int nMessages = messages.size();

        // handleDismissedBroadcast also empties mMessageNotifications, so when only messages from
        // the suppressed contact remain, they are dropped from the queue as well as hidden.
        if (nMessages == 0)
            handleDismissedBroadcast(context, notificationId);

        else {
            // The single-message layout is used even when more messages are queued, if filtering
            // left only one.
            if (nMessages == 1) {
                final ContactMessage message = messages.get(0);

                String contentTitle = "";
                String contentText = "";
                String avatarPath = "";

                // Get the title (user name) of the ContactMessage's contact

                if (bWhisper)
                    contentTitle = kWhisperMessage;
                else {
                    // A whisper gets the whisper title and empty text, and contactId stays -1; a
                    // normal message shows its text under the contact's name, or the
                    // unknown-contact string if the contact is not cached.
                    contentTitle = kUnknownContact;
                    contentText = message.getMessage();

                    // Cache lookup only; the contact was stored here by addMessageNotification
                    // before the message was queued, unless the database returned null.
                    final Contact contact = mContactMap.get(message.getContactId());
                    if (contact != null) {
                        contactId = contact.getDatabaseKey();
                        avatarPath = contact.getAvatarUri();
                        contentTitle = contact.getNameToShow(contentTitle);
                    }
                }

                // Set the icon, ticker, message alerts, etc.

                final int iconResId = R.drawable.ic_notif_chatmsg;

                final Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(iconResId);
                builder.setContentTitle(contentTitle);
                builder.setContentText(contentText);
                builder.setContentIntent(createClickedPendingIntent(context, notificationId, contactId));

                // BigTextStyle lets the expanded notification show the whole message instead of
                // one truncated line.
                if (HAS_API_16) {
                    final Notification.Style notificationStyle = new Notification.BigTextStyle();
                    ((Notification.BigTextStyle)notificationStyle).bigText(contentText);

                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setStyle(notificationStyle);
                }

                // Display the notification

                if (TextUtils.isEmpty(avatarPath)) {
                    final int bigIconResId = R.drawable.ic_contact_picture;
                    showNotification(context, notificationId, builder, bigIconResId);
                }
                else
                    showNotification(context, notificationId, builder, avatarPath);
            }
            else {
                // Set the icon, ticker, message alerts, etc.

                final int iconResId = R.drawable.ic_notif_multiplemsg;
                // The count is formatted into a string resource, e.g. 3 queued entries give the
                // plural title with 3.
                final String contentText = context.getString(R.string.notif_messages_title, nMessages);

                final Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(iconResId);
                builder.setContentTitle(contentText);
                builder.setContentIntent(createClickedPendingIntent(context, notificationId, contactId));

                // Construct the summary display

                if (HAS_API_16) {
                    // InboxStyle shows one line per queued message in queue order.
                    final Notification.Style notificationStyle = new Notification.InboxStyle();

                    // Ends up as the last message's line, which becomes the collapsed content
                    // text.
                    CharSequence lastLine = "";

                    for (ContactMessage message : messages) {
                        // Get the title (user name) of the ContactMessage's contact

                        CharSequence contentSummary = "";

                        if (message.isWhisper())
                            contentSummary = kWhisperMessage;
                        else {
                            String contentTitle = kUnknownContact;

                            final Contact contact = mContactMap.get(message.getContactId());
                            if (contact != null)
                                contentTitle = contact.getNameToShow(contentTitle);

                            // Enable bolding on the title in the summary display style

                            final String htmlText = "<b>" + contentTitle + "</b>   " + message.getMessage();
                            // The contact name is bolded through HTML; the message text is
                            // appended into the same HTML string before Html.fromHtml parses it.
                            contentSummary = Html.fromHtml(htmlText);
                        }

                        if (null != contentSummary) {
                            lastLine = contentSummary;
                            ((Notification.InboxStyle)notificationStyle).addLine(lastLine);
                        }
                    }

                    // The user's own nickname is used as the summary text under the inbox lines.
                    final BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
                    ((Notification.InboxStyle)notificationStyle).setSummaryText(app.getUserNickname());

                    builder.setContentText(lastLine);
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setStyle(notificationStyle);
                }
                else {
                    // Before API 16 there is no InboxStyle, so the lines are joined with newlines
                    // into plain content text.
                    String contentSummary = "";

                    for (final ContactMessage message : messages) {
                        CharSequence messageDisplay;

                        // Get the title (user name) of the ContactMessage's contact

                        if (message.isWhisper()) {
                            messageDisplay = kWhisperMessage;
                        }
                        else {
                            String contentTitle = kUnknownContact;

                            final Contact contact = mContactMap.get(message.getContactId());
                            if (contact != null)
                                contentTitle = contact.getNameToShow(contentTitle);

                            messageDisplay = contentTitle + "   " + message.getMessage();
                        }

                        if (!TextUtils.isEmpty(contentSummary))
                            contentSummary += "\n";

                        contentSummary += messageDisplay;
                    }
                    builder.setContentText(contentSummary);
                }

                // Display the notification

                showNotification(context, notificationId, builder, R.drawable.ic_launcher);
            }
        }
    }

    /**
     * Queues an incoming message and rebuilds the notification. Unknown message ids and call-info
     * messages are ignored; when the sender is not cached, it is fetched asynchronously and the
     * message is queued in the callback.
     */
    private void addMessageNotification(Context context, long messageId) {
        final ContactMessage message = ContactMessageTable.getInstance().getMessage(messageId);
        // A missing message maps to -1, so the check below short-circuits before message is
        // dereferenced.
        final long contactId = (message == null) ? -1 : message.getContactId();

        if ((contactId != -1) && !message.isCallInfo()) {
            if (mContactMap.containsKey(contactId)) {
                synchronized (mMessageNotifications) {
                    mMessageNotifications.put(messageId, message);
                }

                showMessageNotification(context);
            }
            else {
                // The message is queued even if the lookup returns null; it is then shown under
                // the unknown-contact name.
                mContactManager.getContactAsync(contactId, new DatabaseRequestCallback<Contact>() {
                    @Override
                    public void processResults(Contact contact) {
                        if (contact != null)
                            mContactMap.put(contact.getDatabaseKey(), contact);

                        synchronized (mMessageNotifications) {
                            mMessageNotifications.put(messageId, message);
                        }

                        showMessageNotification(context);
                    }
                });
            }
        }
    }

    /**
     * Drops every queued message from one contact; ids are collected first and removed afterwards
     * because removing while iterating values() would throw ConcurrentModificationException.
     */
    private void removeAllContactMessagesFromNotification(Context context, long contactId) {
        if (contactId != -1) {
            HashSet<Long> messagesIdsToRemove = null;

            synchronized (mMessageNotifications) {
                if (!mMessageNotifications.isEmpty()) {
                    messagesIdsToRemove = new HashSet<>();

                    for (final ContactMessage message : mMessageNotifications.values()) {
                        if (message.getContactId() == contactId)
                            messagesIdsToRemove.add(message.getDatabaseKey());
                    }

                    for (final Long messageId : messagesIdsToRemove)
                        mMessageNotifications.remove(messageId);
                }
            }

            // The notification is rebuilt only when something was removed, so an unrelated contact
            // id causes no repost.
            if ((null != messagesIdsToRemove) && !messagesIdsToRemove.isEmpty())
                showMessageNotification(context);
        }
    }

    /**
     * Rebuilds only if the message was actually queued, so read receipts for messages never
     * notified cause no repost.
     */
    private void removeMessageNotification(Context context, long messageId) {
        if (messageId != -1) {
            ContactMessage removedMessage = null;

            synchronized (mMessageNotifications) {
                removedMessage = mMessageNotifications.remove(messageId);
            }

            if (removedMessage != null)
                showMessageNotification(context);
        }
    }

    /**
     * Queues a missed call unless the caller is the suppressed contact; the contact is read
     * synchronously from ContactTable, and an unknown contact is logged and not queued.
     */
    private void addMissedCallNotification(Context context, long contactId, long timeOfCall) {
        final long currentContactId = getContactSuppressionId();

        if (contactId != currentContactId) {
            final Contact callingContact = ContactTable.getInstance().getContact(contactId);

            if (callingContact == null)
                err("Missed call notification with null callingContact");
            else {
                final MissedCall missedCall = new MissedCall(timeOfCall, callingContact);

                synchronized (mMissedCallNotifications) {
                    mMissedCallNotifications.add(missedCall);
                }

                showMissedCallNotification(context);
            }
        }
    }

    /**
     * Rebuilds the missed-calls notification: none cancels it, one shows the caller with name and
     * avatar, more shows a count with one line per call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showMissedCallNotification(Context context) {
        final int notificationId = NotificationType.MISSED_CALLS.id;

        int nMissedCallNotifications;

        synchronized (mMissedCallNotifications) {
            // The size is read and the element fetched under separate locks; between them another
            // thread could change the set.
            nMissedCallNotifications = mMissedCallNotifications.size();
        }

        if (nMissedCallNotifications == 0)
            handleDismissedBroadcast(context, notificationId);

        else if (nMissedCallNotifications == 1) {
            MissedCall unscreenedMissedCall;

            synchronized (mMissedCallNotifications) {
                unscreenedMissedCall = mMissedCallNotifications.iterator().next();
            }

            final Contact contact = unscreenedMissedCall.mContact;
            String avatarPath = contact.getAvatarUri();
            String kUnknownContact = context.getString(R.string.unknown_contact);
            String contactName = contact.getNameToShow(kUnknownContact);

            // Set the icon, ticker, message alerts, etc.

            final Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_notif_activecall)
                    .setContentTitle(contactName)
                    .setContentText(context.getString(R.string.notif_missed_call))
                    .setContentIntent(createClickedPendingIntent(context, notificationId, contact.getDatabaseKey()));

            if (HAS_API_16)
                builder.setPriority(Notification.PRIORITY_DEFAULT);

            if (TextUtils.isEmpty(avatarPath)) {
                final int bigIconResId = R.drawable.ic_contact_picture;
                showNotification(context, notificationId, builder, bigIconResId);
            }
            else
                showNotification(context, notificationId, builder, avatarPath);
        }
        else {
            // Set the icon, ticker, message alerts, etc.

            final int iconResId = R.drawable.ic_notif_activecall;
            final String contentText = context.getString(R.string.notif_missed_calls, nMissedCallNotifications);

            final Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(iconResId);
            builder.setContentTitle(contentText);
            // The summary carries contact -1, so tapping it with several calls still queued opens
            // no conversation.
            builder.setContentIntent(createClickedPendingIntent(context, notificationId, -1));

            final Notification.Style notificationStyle = HAS_API_16 ? new Notification.InboxStyle() : null;

            // Construct the summary display

            final Calendar greatestCal = Calendar.getInstance();
            // The current time is the reference for deciding whether each call is shown as time
            // only or with the weekday and date.
            greatestCal.setTime(new Date());

            // Patterns use the default locale; the short form is hour, minutes and AM/PM, the long
            // form adds abbreviated weekday, month and day.
            final SimpleDateFormat shortDateFormat = new SimpleDateFormat("h:mm a");
            final SimpleDateFormat longDateFormat = new SimpleDateFormat("EEE, MMM d, h:mm a");

            String contentSummary = "";
            String kUnknownContact = context.getString(R.string.unknown_contact);

            CharSequence lastMissedCall = "";
            LinkedHashSet<MissedCall> localMissedCalls;

            // We can free up the list pretty quick if we copy it

            synchronized (mMissedCallNotifications) {
                // Copying under the lock means the slow formatting loop below runs without holding
                // mMissedCallNotifications.
                localMissedCalls = new LinkedHashSet<>(mMissedCallNotifications);
            }

            for (final MissedCall missedCall : localMissedCalls) {
                final Calendar lesserCal = Calendar.getInstance();
                lesserCal.setTime(new Date(missedCall.mTimeOfCall));

                SimpleDateFormat usableDateFormat;

                // Calls from today show just the time; older calls include the day so two calls at
                // the same clock time on different days can be told apart.
                if (DateUtils.isSameDay(lesserCal, greatestCal))
                    usableDateFormat = shortDateFormat;
                else
                    usableDateFormat = longDateFormat;

                CharSequence messageDisplay;
                String dateDisplay = usableDateFormat.format(lesserCal.getTime());

                if (HAS_API_16) {
                    final String htmlText = "<b>" + missedCall.mContact.getNameToShow(kUnknownContact) + "</b>   " + dateDisplay;
                    messageDisplay = Html.fromHtml(htmlText);
                    // Only the last line is kept, becoming the collapsed content text.
                    lastMissedCall = messageDisplay;
                    ((Notification.InboxStyle)notificationStyle).addLine(messageDisplay);
                }
                else {
                    messageDisplay = missedCall.mContact.getNameToShow(kUnknownContact) + "   " + dateDisplay;

                    if (!TextUtils.isEmpty(contentSummary))
                        contentSummary += "\n";

                    contentSummary += messageDisplay;
                }
            }

            if (HAS_API_16) {
                final BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();

                ((Notification.InboxStyle)notificationStyle).setSummaryText(app.getUserNickname());

                builder.setContentText(lastMissedCall);
                builder.setStyle(notificationStyle);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
            else
                builder.setContentText(contentSummary);

            showNotification(context, notificationId, builder, R.drawable.ic_launcher);
        }
    }

    /**
     * Posts the ongoing-call notification with an End Call button and records the caller in
     * mCurrentCall; when the caller is the suppressed contact, only mCurrentCall is cleared and
     * nothing is posted or cancelled.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showInCallNotification(Context context, long contactId) {
        final long currentContactId = getContactSuppressionId();

        if (contactId == currentContactId)
            setCurrentCall(null);
        else {
            final Contact callingContact = ContactTable.getInstance().getContact(contactId);
            // mCurrentCall is set even when the lookup returns null, which clears any previous
            // call contact.
            setCurrentCall(callingContact);

            if (callingContact == null)
                err("In-call notification with null callingContact");
            else {
                // Create end call button

                final int notificationId = NotificationType.CURRENT_CALL.id;

                final Intent intent = new Intent(context, NotificationHandlerActivity.class);
                intent.setAction("com.brinodex.chat.notification.endCall");
                BroadcastCentral.setNotficationId(intent, notificationId);
                BroadcastCentral.setContactId(intent, contactId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // Required when starting from a non-Activity context

                // Shares the CURRENT_CALL request code with the tap intent; the endCall action
                // keeps it distinct.
                final PendingIntent pendingEndCallIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String kUnknownContact = context.getString(R.string.unknown_contact);
                String contactName = callingContact.getNameToShow(kUnknownContact);

                // Set the icon, ticker, message alerts, etc.

                final int iconResId = R.drawable.ic_notif_activecall;

                final Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(iconResId);
                builder.setContentText(Html.fromHtml(context.getString(R.string.notif_ongoing_call_body, contactName)));
                builder.setContentTitle(contactName);
                builder.setContentIntent(createClickedPendingIntent(context, notificationId, contactId));
                // Ongoing notifications cannot be swiped away, so this one leaves only through
                // endCall, callComplete, friend deletion or termination.
                builder.setOngoing(true);

                if (HAS_API_16) {
                    builder.addAction(R.drawable.ic_notif_ignore, context.getString(R.string.notif_end_call), pendingEndCallIntent);
                    // PRIORITY_MAX keeps the active call at the top of the shade; sound and
                    // vibration are skipped for this id by applyPreferencesToNotification.
                    builder.setPriority(Notification.PRIORITY_MAX);
                }

                final String avatarPath = callingContact.getAvatarUri();

                setCurrentCall(callingContact);

                if (TextUtils.isEmpty(avatarPath)) {
                    final int bigIconResId = R.drawable.ic_contact_picture;
                    showNotification(context, notificationId, builder, bigIconResId);
                }
                else
                    showNotification(context, notificationId, builder, avatarPath);
            }
        }
    }

    /**
     * Posts the ringing notification with Ignore and Answer buttons and records the caller in
     * mIncomingCall; when the caller is the suppressed contact it is only cleared.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showIncomingCallNotification(Context context, long contactId) {
        final long currentContactId = getContactSuppressionId();

        if (contactId == currentContactId)
            setIncomingCall(null);
        else {
            final Contact callingContact = ContactTable.getInstance().getContact(contactId);
            setIncomingCall(callingContact);

            if (callingContact == null)
                err("Incoming call notification with null callingContact");
            else {
                final int notificationId = NotificationType.INCOMING_CALL.id;

                // Create answer button

                final Intent answerIntent = new Intent(context, NotificationHandlerActivity.class);
                answerIntent.setAction("com.brinodex.chat.notification.acceptCall");
                BroadcastCentral.setNotficationId(answerIntent, notificationId);
                BroadcastCentral.setContactId(answerIntent, contactId);
                answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // Required when starting from a non-Activity context

                // Answer and ignore share the INCOMING_CALL request code and differ only by
                // action, so both stay valid together.
                final PendingIntent pendingAnswerIntent = PendingIntent.getActivity(context, notificationId, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Create ignore button

                final Intent ignoreIntent = new Intent(context, NotificationHandlerActivity.class);
                ignoreIntent.setAction("com.brinodex.chat.notification.rejectCall");
                BroadcastCentral.setNotficationId(ignoreIntent, notificationId);
                BroadcastCentral.setContactId(ignoreIntent, contactId);
                ignoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // Required when starting from a non-Activity context

                final PendingIntent pendingIgnoreIntent = PendingIntent.getActivity(context, notificationId, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Create the notification

                String kUnknownContact = context.getString(R.string.unknown_contact);
                String contactName = callingContact.getNameToShow(kUnknownContact);

                // Set the icon, ticker, message alerts, etc.

                final int iconResId = R.drawable.ic_notif_activecall;

                final Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(iconResId);
                builder.setContentText(Html.fromHtml(context.getString(R.string.notif_incoming_call, contactName)));
                builder.setContentTitle(contactName);
                builder.setContentIntent(createClickedPendingIntent(context, notificationId, contactId));

                if (HAS_API_16) {
                    // Buttons appear in insertion order, so Ignore is shown before Answer.
                    builder.addAction(R.drawable.ic_notif_ignore, context.getString(R.string.notif_ignore), pendingIgnoreIntent);
                    builder.addAction(R.drawable.ic_notif_answer, context.getString(R.string.notif_answer), pendingAnswerIntent);
                    builder.setPriority(Notification.PRIORITY_MAX);
                }

                final String avatarPath = callingContact.getAvatarUri();

                setIncomingCall(callingContact);

                if (TextUtils.isEmpty(avatarPath)) {
                    final int bigIconResId = R.drawable.ic_contact_picture;
                    showNotification(context, notificationId, builder, bigIconResId);
                }
                else
                    showNotification(context, notificationId, builder, avatarPath);
            }
        }
    }

    /**
     * Adds an invitation or merge request unless invitations are suppressed. The first queued
     * contact gets a full notification with Accept and Ignore; any later distinct contact switches
     * to a count summary without buttons.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addReceivedInvitationNotification(Context context, long contactId, boolean bMerging) {
        if ((contactId != -1) && !getInvitationSuppression()) {
            final int notificationId = NotificationType.INVITATIONS.id;

            int nQueued;

            synchronized (mInvitationNotifications) {
                mInvitationNotifications.add(contactId);
                // Example: invitations from 4 then 9 give nQueued 2 and the summary; a second
                // invitation from 4 alone leaves nQueued at 1 and reposts the single notification.
                nQueued = mInvitationNotifications.size();
            }

            if (nQueued == 1) {
                final Contact contact = ContactTable.getInstance().getContact(contactId);

                String title = context.getString(R.string.unknown_contact);
                if (contact == null)
                    err("Invitation notification with null contact");
                else
                    title = contact.getNameToShow(title);

                // Create accept button

                final Intent acceptIntent = new Intent(context, NotificationHandlerActivity.class);

                // Merge requests and invitations use different button actions, so the handling
                // activity can tell them apart.
                final String acceptAction = bMerging
                                            ? "com.brinodex.chat.notification.acceptMerge"
                                            : "com.brinodex.chat.notification.acceptInvite";

                acceptIntent.setAction(acceptAction);
                BroadcastCentral.setNotficationId(acceptIntent, notificationId);
                BroadcastCentral.setContactId(acceptIntent, contactId);
                acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // Required when starting from a non-Activity context

                final PendingIntent pendingAcceptIntent = PendingIntent.getActivity(context, notificationId, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Create the reject button

                final Intent ignoreIntent = new Intent(context, NotificationHandlerActivity.class);

                final String ignoreAction = bMerging
                                            ? "com.brinodex.chat.notification.rejectMerge"
                                            : "com.brinodex.chat.notification.rejectInvite";

                ignoreIntent.setAction(ignoreAction);
                BroadcastCentral.setNotficationId(ignoreIntent, notificationId);
                BroadcastCentral.setContactId(ignoreIntent, contactId);
                ignoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // Required when starting from a non-Activity context

                final PendingIntent pendingIgnoreIntent = PendingIntent.getActivity(context, notificationId, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                final int iconResId = R.drawable.ic_notif_pendinginvite;

                final Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(iconResId);
                builder.setContentTitle(title);
                builder.setContentIntent(createClickedPendingIntent(context, notificationId, contactId));
                builder.setContentText(context.getString(bMerging ? R.string.notification_has_sent_merge
                                                                  : R.string.notification_has_sent_invite));

                if (HAS_API_16) {
                    // An icon resource of 0 shows the buttons without icons.
                    builder.addAction(0, context.getString(R.string.notif_accept), pendingAcceptIntent);
                    builder.addAction(0, context.getString(R.string.notif_ignore), pendingIgnoreIntent);
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                }

                // A null contact has no avatar, so the default contact picture is used.
                final String avatarPath = (contact == null) ? null : contact.getAvatarUri();

                if (TextUtils.isEmpty(avatarPath)) {
                    final int bigIconResId = R.drawable.ic_contact_picture;
                    showNotification(context, notificationId, builder, bigIconResId);
                }
                else
                    showNotification(context, notificationId, builder, avatarPath);
            }
            else {
                // Set the icon, ticker, title, alert, etc.

                final int icon = R.drawable.ic_notif_pendinginvite;
                final String title = context.getString(R.string.notif_pending_invites);

                final Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(icon);
                builder.setContentTitle(title);
                builder.setContentText(context.getString(R.string.notif_pending_invites_full, nQueued));
                // No single contact is attached, but a tap on any invitation notification opens
                // the contact list anyway.
                builder.setContentIntent(createClickedPendingIntent(context, notificationId, -1));

                if (HAS_API_16)
                    builder.setPriority(Notification.PRIORITY_DEFAULT);

                // Display the notification

                showNotification(context, notificationId, builder, R.drawable.ic_launcher);
            }
        }
    }

    /**
     * Cancels all five notification ids and clears their queues and call contacts.
     */
    private void removeAllNotifications(Context context) {
        for (NotificationType notificationType : NotificationType.values())
            handleDismissedBroadcast(context, notificationType.id);
    }

    /**
     * Cancels the invitation notification and forgets all queued invitations.
     */
    private void removeInvitationsNotification(Context context) {
        handleDismissedBroadcast(context, NotificationType.INVITATIONS.id);
    }

    private void removeIncomingCallNotification(Context context) {
        handleDismissedBroadcast(context, NotificationType.INCOMING_CALL.id);
    }

    private void removeInCallNotification(Context context) {
        handleDismissedBroadcast(context, NotificationType.CURRENT_CALL.id);
    }

    /**
     * Drops every missed call from one contact by copying the others into a new set, keeping their
     * order, then swapping contents. The notification is rebuilt even if nothing matched, and an
     * empty set cancels it.
     */
    private void removeAllMissedCallsFromNotification(Context context, long contactId) {
        if (contactId != -1) {
            // Make a pass through the mMissedCallNotifications set and copy the ones
            // to keep to a new set, so we need as short as time as possible to lock it

            final LinkedHashSet<MissedCall> keepers = new LinkedHashSet<>();

            synchronized (mMissedCallNotifications) {
                for (final MissedCall missedCall : mMissedCallNotifications) {
                    // Queued MissedCall entries always have a contact, since
                    // addMissedCallNotification does not queue a null one.
                    if (missedCall.mContact.getDatabaseKey() != contactId)
                        keepers.add(missedCall);
                }

                mMissedCallNotifications.clear();
                mMissedCallNotifications.addAll(keepers);
            }

            showMissedCallNotification(context);
        }
    }

    /**
     * Removes a contact's messages, ongoing or incoming call notification, and missed calls;
     * queued invitations from that contact are left in place.
     */
    private void removeNotificationsForContact(Context context, long contactId) {
        removeAllContactMessagesFromNotification(context, contactId);

        Contact contact = getCurrentCall();
        if ((contact != null) && contact.getDatabaseKey() == contactId)
            removeInCallNotification(context);

        contact = getIncomingCall();
        if ((contact != null) && contact.getDatabaseKey() == contactId)
            removeIncomingCallNotification(context);

        removeAllMissedCallsFromNotification(context, contactId);
    }
}
