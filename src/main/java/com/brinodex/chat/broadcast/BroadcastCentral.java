/*
 * Names the in-app broadcast actions and extra keys and provides static helpers that build those
 * broadcasts and read them back. Each send method creates an Intent for one action, attaches its
 * extras through the private or public setters, and passes it to the private sendBroadcast. That
 * method hands the Intent to LocalOrderedBroadcastManager and returns the manager's result, or
 * false when no manager instance is obtained. Receivers read the payload with the getters, which
 * fall back to -1, 0, false or null when an extra is absent. All fields are constants, so the
 * class keeps no state between calls, and sendPollForInvites is the one sender that goes through
 * the Context's own broadcast instead.
 */
package com.brinodex.chat.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BroadcastCentral {
	// Priorities from highest to lowest are: 
	//     PRIORITY_MANAGER
	//     PRIORITY_NORMAL
	//     PRIORITY_NOTIFICATION
	public static final int PRIORITY_MANAGER =       750;
	public static final int PRIORITY_NORMAL =        0;
	public static final int PRIORITY_NOTIFICATION = -750;
	
	/**
	 * Default that getCallId returns when the call id extra is missing. setCallId does not filter
	 * this value, so a caller can also store it explicitly and the receiver cannot tell the two
	 * cases apart.
	 */
	public static final int INVALID_CALL_ID = -1;
	public static final int INVALID_NOTIFICATION_ID = -1;
	
	// Constants for broadcast actions, all sharing a common prefix
	private static final String KEY_ROOT = "com.brinodex.chat.broadcast.";
	/**
	 * ACTION_ROOT equals KEY_ROOT, so actions and extra keys share one prefix and differ only by
	 * suffix. For example, the action "com.brinodex.chat.broadcast.contactAdded" and the key
	 * "com.brinodex.chat.broadcast.keyContactId" have the same prefix.
	 */
	private static final String ACTION_ROOT =  KEY_ROOT;

	public static final String BROADCAST_SERVICE_STARTUP = ACTION_ROOT + "serviceStartup";
	public static final String BROADCAST_SERVICE_SHUTTING_DOWN = ACTION_ROOT + "serviceShuttingDown";
	public static final String BROADCAST_REGISTRATION_COMPLETE = ACTION_ROOT + "registrationComplete";
	public static final String BROADCAST_REGISTRATION_FAILED = ACTION_ROOT + "registrationFailed";
	public static final String BROADCAST_USER_NAMED = ACTION_ROOT + "userNamed";
	public static final String BROADCAST_POLL_FOR_INVITES = ACTION_ROOT + "pollForInvites";
	public static final String BROADCAST_INVITATION_RECEIVED = ACTION_ROOT + "invitationReceived";
	public static final String BROADCAST_CONTACT_ADDED = ACTION_ROOT + "contactAdded";
	/**
	 * Several suffixes differ from the constant names: CONTACT_ACCEPTED uses "friendAccepted" and
	 * CONTACT_UPDATE uses "statusChanged". Code that matches on the constants is unaffected, but
	 * anything matching raw strings must use these suffixes.
	 */
	public static final String BROADCAST_CONTACT_ACCEPTED = ACTION_ROOT + "friendAccepted";
	public static final String BROADCAST_CONTACT_REJECTED = ACTION_ROOT + "friendRejected";
	public static final String BROADCAST_MERGE_RECEIVED = ACTION_ROOT + "mergeReceived";
	public static final String BROADCAST_CONTACT_DELETED = ACTION_ROOT + "friendDeleted";
	public static final String BROADCAST_CONTACT_MERGED = ACTION_ROOT + "friendMerged";
	public static final String BROADCAST_CONTACT_UPDATE = ACTION_ROOT + "statusChanged";
	public static final String BROADCAST_MESSAGE_DELETED = ACTION_ROOT + "messageDeleted";
	public static final String BROADCAST_MESSAGE_EXPIRED = ACTION_ROOT + "messageExpired";
	public static final String BROADCAST_MESSAGE_SENT = ACTION_ROOT + "messageSent";
	public static final String BROADCAST_MESSAGE_RECEIVED = ACTION_ROOT + "messageReceived";
	public static final String BROADCAST_MESSAGE_READ = ACTION_ROOT + "messageRead";
	public static final String BROADCAST_MESSAGE_SEND_FAILED = ACTION_ROOT + "messageSendFailed";
	public static final String BROADCAST_MESSAGE_SEND_OFFLINE = ACTION_ROOT + "messageSendOffline";
	public static final String BROADCAST_MESSAGE_SEND_SUCCESS = ACTION_ROOT + "messageSendSuccess";
	public static final String BROADCAST_CALL_INCOMING = ACTION_ROOT + "callIncoming";
	public static final String BROADCAST_CALL_STARTED = ACTION_ROOT + "callStarted";
	public static final String BROADCAST_CALL_ENDED = ACTION_ROOT + "callEnded";
	public static final String BROADCAST_CALL_FAILED = ACTION_ROOT + "callFailed";
	public static final String BROADCAST_CALL_RINGING = ACTION_ROOT + "callRinging";
	public static final String BROADCAST_CALL_ACCEPTED = ACTION_ROOT + "callAccepted";
	public static final String BROADCAST_CALL_REJECTED = ACTION_ROOT + "callRejected";
	public static final String BROADCAST_ALL_MESSAGES_READ = ACTION_ROOT + "allMessagesRead";
	
	public static final String BROADCAST_NOTIFICATION_HANDLED = ACTION_ROOT + "notificationHandled";
	public static final String BROADCAST_NOTIFICATION_SHOWN = ACTION_ROOT + "notificationShown";
	public static final String BROADCAST_NOTIFICATION_CLICKED = ACTION_ROOT + "notificationClicked";
	public static final String BROADCAST_NOTIFICATION_DISMISSED = ACTION_ROOT + "notificationDismissed";
	public static final String BROADCAST_NOTIFICATION_END_CALL = ACTION_ROOT + "endCall";
	public static final String BROADCAST_NOTIFICATION_ACCEPT_CALL = ACTION_ROOT + "acceptCall";
	public static final String BROADCAST_NOTIFICATION_REJECT_CALL = ACTION_ROOT + "rejectCall";

	public static final String BROADCAST_REINVITATION_COMPLETE = ACTION_ROOT + "reinvitationComplete";	
	public static final String BROADCAST_NOTIFICATION_SETTINGS_UPDATED = ACTION_ROOT + "notificationSettingsUpdate";
	public static final String BROADCAST_IN_CALL = ACTION_ROOT + "inCall";
	public static final String BROADCAST_CALL_COMPLETE = ACTION_ROOT + "callComplete";
	public static final String BROADCAST_MISSED_CALL = ACTION_ROOT + "missedCall";
	public static final String BROADCAST_SAVE_ACTIVE_CALL_ID = ACTION_ROOT + "saveActiveCallId";
	public static final String BROADCAST_STOP_AFTER_NOTIFICATION_SHOWN = ACTION_ROOT + "stopAfterNotificationShown";
	/**
	 * KEY_ROOT and ACTION_ROOT hold the same value, so these action strings get the same prefix as
	 * the ones above.
	 */
	public static final String BROADCAST_STOP_HIBERNATION = KEY_ROOT + "stopHibernation";
	public static final String BROADCAST_START_HIBERNATION = KEY_ROOT + "startHibernation";
	
	public static final String BROADCAST_SEND_ANALYTICS = KEY_ROOT + "sendAnalytics";		
	
	// UI STUFF - START
	public static final String BROADCAST_ACTIVE_CONTACT_CHANGED = KEY_ROOT + "activeContactChanged";
	public static final String BROADCAST_CONTACT_EDIT_MODE_CHANGED = KEY_ROOT + "contactEditModeChanged";
	public static final String BROADCAST_CONTACT_NAME_CLICKED = KEY_ROOT + "contactNameClicked";
	public static final String BROADCAST_CONTACT_SELECTION_CHANGED = KEY_ROOT + "contactSelectionChanged";
	public static final String BROADCAST_FINISHED_DELETING_CONTACTS = KEY_ROOT + "finishedDeletingContacts";	
	// UI STUFF - END
	
	// Extra keys
	private static final String KEY_ACTION = KEY_ROOT + "keyAction";
	private static final String KEY_CONTACT_ID = KEY_ROOT + "keyContactId";
	private static final String KEY_CALL_ID = KEY_ROOT + "keyCallId";
	private static final String KEY_PUBLIC_KEYS = KEY_ROOT + "keyPublicKeys";
	private static final String KEY_MESSAGE_ID = KEY_ROOT + "keyMessageId";
	private static final String KEY_EXIT_APP = KEY_ROOT + "keyExitApp";
	private static final String KEY_NOTIFICATION_ID = KEY_ROOT + "keyNotificationId";	
	private static final String KEY_STOP_AFTER_NOTIFICATION_SHOWN = KEY_ROOT + "keyStopAfterNotificationShown";	
	
	// UI STUFF - START
	private static final String KEY_BOOL_ARG = KEY_ROOT + "keyBoolArg";
	// UI STUFF - END

	public static String getAction(Bundle intentBundle) {	
		// Returns null when the bundle was never given an action through setAction.
		return intentBundle.getString(KEY_ACTION);
	}

	public static void setAction(Bundle intentBundle, String action) {
		intentBundle.putString(KEY_ACTION, action);
	}

	/**
	 * One flag key serves two broadcasts: edit mode for CONTACT_EDIT_MODE_CHANGED and
	 * selected/unselected for CONTACT_SELECTION_CHANGED. Its meaning therefore depends on the
	 * Intent's action, and it reads false when absent.
	 */
	public static boolean getBoolArg(Intent intent) {
		return intent.getBooleanExtra(KEY_BOOL_ARG, false);
	}

	private static void setBoolArg(Intent intent, boolean bValue) {
		intent.putExtra(KEY_BOOL_ARG, bValue);
	}
	
	public static int getCallId(Intent intent) {
		return intent.getIntExtra(KEY_CALL_ID, INVALID_CALL_ID);
	}
	
	public static void setCallId(Intent intent, int callId) {
		intent.putExtra(KEY_CALL_ID, callId);
	}
	
	/**
	 * Returns -1 when the extra is absent, and setContactId never writes -1. A sender passing -1
	 * therefore produces an Intent without the extra, and the receiver still reads back -1.
	 */
	public static long getContactId(Intent intent) {
		return intent.getLongExtra(KEY_CONTACT_ID, -1L);
	}

	public static long getContactId(Bundle intentBundle) {
		return intentBundle.getLong(KEY_CONTACT_ID, -1L);
	}
	
	/**
	 * Skipping -1 lets callers pass -1 for "no contact" without adding an extra. The getter's
	 * default restores the same value on the receiving side.
	 */
	public static void setContactId(Intent intent, long contactId) {
		if (contactId != -1L) 
			intent.putExtra(KEY_CONTACT_ID, contactId);
	}

	/**
	 * Same skip rule as the Intent overload, so a bundle built here and read with
	 * getContactId(Bundle) keeps -1 as "no contact".
	 */
	public static void setContactId(Bundle intentBundle, long contactId) {
		if (contactId != -1L) 
			intentBundle.putLong(KEY_CONTACT_ID, contactId);
	}
	
	public static boolean getExitApp(Intent intent) {
		return intent.getBooleanExtra(KEY_EXIT_APP, false);
	}

	public static boolean getExitApp(Bundle intentBundle) {
		return intentBundle.getBoolean(KEY_EXIT_APP, false);
	}
	
	/**
	 * Called only from sendServiceShuttingDown within this class. Receivers read the flag with
	 * getExitApp, which yields false when it is absent.
	 */
	private static void setExitApp(Intent intent, boolean exitApp) {
		intent.putExtra(KEY_EXIT_APP, exitApp);
	}

	public static void setExitApp(Bundle intentBundle, boolean exitApp) {
		intentBundle.putBoolean(KEY_EXIT_APP, exitApp);
	}	

	/**
	 * Returns -1 when absent; setMessageId skips -1, so the round trip keeps -1 meaning "no
	 * message".
	 */
	public static long getMessageId(Intent intent) {
		return intent.getLongExtra(KEY_MESSAGE_ID, -1L);
	}

	public static long getMessageId(Bundle intentBundle) {
		return intentBundle.getLong(KEY_MESSAGE_ID, -1L);
	}

	/**
	 * As with contact ids, -1 is never written, and the getter's default supplies it again on
	 * read.
	 */
	private static void setMessageId(Intent intent, long messageId) {
		if (messageId != -1L)
			intent.putExtra(KEY_MESSAGE_ID, messageId);
	}

	public static void setMessageId(Bundle intentBundle, long messageId) {
		if (messageId != -1L)
			intentBundle.putLong(KEY_MESSAGE_ID, messageId);
	}	
	
	/**
	 * Defaults to 0, not -1, when no notification id was attached. setNotficationId writes every
	 * value, including 0 and negatives.
	 */
	public static int getNotficationId(Intent intent) {
		return intent.getIntExtra(KEY_NOTIFICATION_ID, 0);
	}

	public static void setNotficationId(Intent intent, int notificationId) {
		intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
	}
	
	/**
	 * Returns element 0 of the public key list, or null when the list is absent or empty. For
	 * sendContactMerged that is the old key. For sendCallIncoming and sendMessageSentOffline it is
	 * the single contact key.
	 */
	public static String getPublicKey(Intent intent) {
		String publicKey = null;
		
		ArrayList<String> publicKeys = getPublicKeys(intent);		
		if ((publicKeys != null) && (!publicKeys.isEmpty()))
			publicKey = publicKeys.get(0);
		
		return publicKey;
	}	
	
	/**
	 * Returns null, not an empty list, when the sender's list was null or empty, because
	 * setPublicKeys writes nothing in those cases.
	 */
	public static ArrayList<String> getPublicKeys(Intent intent) {
		return intent.getStringArrayListExtra(KEY_PUBLIC_KEYS);
	}	
	
	public static ArrayList<String> getPublicKeys(Bundle intentBundle) {
		return intentBundle.getStringArrayList(KEY_PUBLIC_KEYS);
	}	
	
	/**
	 * A list holding a single null element is still non-empty, so it is written. getPublicKey then
	 * returns that null from index 0.
	 */
	private static void setPublicKeys(Intent intent, ArrayList<String> publicKeys) {
		if ((null != publicKeys) && (!publicKeys.isEmpty())) {
			intent.putExtra(KEY_PUBLIC_KEYS, publicKeys);
		}
	}	
	
	/**
	 * A null bundle is also accepted and ignored. In every skipped case the bundle is left
	 * unchanged.
	 */
	public static void setPublicKeys(Bundle intentBundle, ArrayList<String> publicKeys) {
		if ((null != intentBundle) && 
				(null != publicKeys) &&
				(!publicKeys.isEmpty())) {
			intentBundle.putStringArrayList(KEY_PUBLIC_KEYS, publicKeys);
		}
	}    

	/**
	 * Defaults to false when the flag was not attached.
	 */
	public static boolean getStopAfterNotificationShown (Intent intent) {
		return intent.getBooleanExtra(KEY_STOP_AFTER_NOTIFICATION_SHOWN, false);
	}
	
	private static void setStopAfterNotificationShown (Intent intent, boolean bStopAfterNotificationShown) {
		intent.putExtra(KEY_STOP_AFTER_NOTIFICATION_SHOWN, bStopAfterNotificationShown);
	}

	/**
	 * The shutDown argument travels in the exit-app extra. Receivers call getExitApp to learn
	 * whether the app should exit along with the service.
	 */
	public static boolean sendServiceShuttingDown(Context context, boolean shutDown) {
		Intent intent = new Intent(BROADCAST_SERVICE_SHUTTING_DOWN);
		setExitApp(intent, shutDown);
		return sendBroadcast(context, intent);		
	}
	
	public static boolean sendStartup(Context context) {
		return sendBroadcast(context, BROADCAST_SERVICE_STARTUP);
	}

	public static boolean sendPollForInvites(Context context) {
		// A system broadcast, as the poll alarm sends it: the chat thread takes it only so.
		context.sendBroadcast(new Intent(BROADCAST_POLL_FOR_INVITES));
		// Always reports true because Context.sendBroadcast returns nothing. Unlike the other
		// senders, this result says nothing about delivery.
		return true;
	}
	
	public static boolean sendInvitationReceived(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_INVITATION_RECEIVED);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);		
	}

	public static boolean sendMergeReceived(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_MERGE_RECEIVED);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);		
	}
	
	public static boolean sendContactAdded(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_CONTACT_ADDED);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);		
	}

	public static boolean sendContactAccepted(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_CONTACT_ACCEPTED);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);		
	}
	
	public static boolean sendContactRejected(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_CONTACT_REJECTED);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);		
	}	
	
	/**
	 * A null or empty list of deleted keys leaves the keys extra off, so receivers get null from
	 * getPublicKeys. A contact id of -1 is likewise omitted.
	 */
	public static boolean sendContactDeleted(Context context, long contactId, ArrayList<String> deletedPublicKeys) {
		Intent intent = new Intent(BROADCAST_CONTACT_DELETED);
		setContactId(intent, contactId);
		setPublicKeys(intent, deletedPublicKeys);
		return sendBroadcast(context, intent);
	}
	
	/**
	 * Position carries meaning: the old key goes in at index 0 and the new key at index 1, so
	 * receivers must read by index. Both are added even if null, which keeps the list non-empty.
	 */
	public static boolean sendContactMerged(Context context, long contactId, String oldPublicKey, String newPublicKey) {
		Intent intent = new Intent(BROADCAST_CONTACT_MERGED);
		ArrayList<String> publicKeys = new ArrayList<String>();
		publicKeys.add(oldPublicKey);
		publicKeys.add(newPublicKey);
		setContactId(intent, contactId);
		setPublicKeys(intent, publicKeys);
		return sendBroadcast(context, intent);		
	}
	
	public static boolean sendRegistrationComplete(Context context) {
		return sendBroadcast(context, BROADCAST_REGISTRATION_COMPLETE);
	}
	
	/**
	 * The user got its name after the chat service registered (onboarding starts the service
	 * first), so the chat thread registers again under that name.
	 */
	public static boolean sendUserNamed(Context context) {
		return sendBroadcast(context, BROADCAST_USER_NAMED);
	}

	public static boolean sendRegistrationFailed(Context context) {
		return sendBroadcast(context, BROADCAST_REGISTRATION_FAILED);
	}	

	/**
	 * Sends the CONTACT_UPDATE action, whose string suffix is "statusChanged".
	 */
	public static boolean sendContactChanged(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_CONTACT_UPDATE);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);		
	}

	public static boolean sendMessageDeleted(Context context, long messageId) {
		Intent intent = new Intent(BROADCAST_MESSAGE_DELETED);
		setMessageId(intent, messageId);
		return sendBroadcast(context, intent);	
	}		

	public static boolean sendMessageExpired(Context context, long messageId) {
		Intent intent = new Intent(BROADCAST_MESSAGE_EXPIRED);
		setMessageId(intent, messageId);
		return sendBroadcast(context, intent);	
	}		
	
	/**
	 * Carries both ids; either one is left off when it is -1.
	 */
	public static boolean sendMessageSent(Context context, long contactId, long messageId) {
		Intent intent = new Intent(BROADCAST_MESSAGE_SENT);
		setContactId(intent, contactId);
		setMessageId(intent, messageId);
		return sendBroadcast(context, intent);		
	}

	public static boolean sendMessageReceived(Context context, long messageId) {
		Intent intent = new Intent(BROADCAST_MESSAGE_RECEIVED);
		setMessageId(intent, messageId);
		return sendBroadcast(context, intent);	
	}	

	public static boolean sendMessageFailed(Context context, long messageId) {
		Intent intent = new Intent(BROADCAST_MESSAGE_SEND_FAILED);
		setMessageId(intent, messageId);
		return sendBroadcast(context, intent);	
	}
	
	/**
	 * Wraps the single contact key in a one-element list so receivers can use getPublicKey.
	 */
	public static boolean sendMessageSentOffline(Context context, long messageId, String contactPublicKey) {
		ArrayList<String> publicKeys = new ArrayList<String>();
		
		Intent intent = new Intent(BROADCAST_MESSAGE_SEND_OFFLINE);
		setMessageId(intent, messageId);

		publicKeys.add(contactPublicKey);		
		setPublicKeys(intent, publicKeys);
		return sendBroadcast(context, intent);	
	}

	public static boolean sendMessageSucceeded(Context context, long messageId) {
		Intent intent = new Intent(BROADCAST_MESSAGE_SEND_SUCCESS);
		setMessageId(intent, messageId);
		return sendBroadcast(context, intent);	
	}	
	
	/**
	 * The call id is written unconditionally, even when it is INVALID_CALL_ID. The contact id is
	 * dropped at -1, and the key list always has one element.
	 */
	public static boolean sendCallIncoming(Context context, long contactId, String contactPublicKey, int callId) {
		ArrayList<String> publicKeys = new ArrayList<String>();
		
		Intent intent = new Intent(BROADCAST_CALL_INCOMING);
		setContactId(intent, contactId);
		setCallId(intent, callId);
		
		publicKeys.add(contactPublicKey);
		setPublicKeys(intent, publicKeys);
		return sendBroadcast(context, intent);		
	}
	
	/**
	 * Call-state senders carry only the call id, so receivers must map it back to a contact
	 * themselves.
	 */
	public static boolean sendCallStarted(Context context, int callId) {
		Intent intent = new Intent(BROADCAST_CALL_STARTED);
		setCallId(intent, callId);
		return sendBroadcast(context, intent);		
	}
	
	public static boolean sendCallEnded(Context context, int callId) {
		Intent intent = new Intent(BROADCAST_CALL_ENDED);
		setCallId(intent, callId);
		return sendBroadcast(context, intent);		
	}
	
	public static boolean sendCallFailed(Context context, int callId) {
		Intent intent = new Intent(BROADCAST_CALL_FAILED);
		setCallId(intent, callId);
		return sendBroadcast(context, intent);		
	}	
	
	public static boolean sendCallRinging(Context context, int callId) {
		Intent intent = new Intent(BROADCAST_CALL_RINGING);
		setCallId(intent, callId);
		return sendBroadcast(context, intent);		
	}
	
	public static boolean sendCallAccepted(Context context, int callId) {
		Intent intent = new Intent(BROADCAST_CALL_ACCEPTED);
		setCallId(intent, callId);
		return sendBroadcast(context, intent);		
	}
	
	public static boolean sendCallRejected(Context context, int callId) {
		Intent intent = new Intent(BROADCAST_CALL_REJECTED);
		setCallId(intent, callId);
		return sendBroadcast(context, intent);		
	}
	
	/**
	 * Identifies the conversation by contact id rather than message id, unlike sendMessageRead
	 * below.
	 */
	public static boolean sendAllContactMessagesRead(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_ALL_MESSAGES_READ);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}
	
	/**
	 * Carries the message id only, omitted at -1; receivers get no contact id here.
	 */
	public static boolean sendMessageRead(Context context, long messageId) {
		Intent intent = new Intent(BROADCAST_MESSAGE_READ);
		setMessageId(intent, messageId);
		return sendBroadcast(context, intent);
	}
	
	/**
	 * The notification id is always attached. Receivers reading it get 0 only if the sender passed
	 * 0.
	 */
	public static boolean sendNotificationDismissedBroadcast(Context context, int notificationId) {
		Intent intent = new Intent(BROADCAST_NOTIFICATION_DISMISSED);
		setNotficationId(intent, notificationId);
		return sendBroadcast(context, intent);
	}
	
	/**
	 * The notification actions below share one payload: an always-present notification id plus a
	 * contact id that is dropped at -1.
	 */
	public static boolean sendNotificationClickedBroadcast(Context context, int notificationId, long contactId) {
		Intent intent = new Intent(BROADCAST_NOTIFICATION_CLICKED);
		setNotficationId(intent, notificationId);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}
	
	public static boolean sendNotificationEndCallBroadcast(Context context, int notificationId, long contactId) {
		Intent intent = new Intent(BROADCAST_NOTIFICATION_END_CALL);
		setNotficationId(intent, notificationId);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}	
	
	public static boolean sendNotificationAcceptCallBroadcast(Context context, int notificationId, long contactId) {
		Intent intent = new Intent(BROADCAST_NOTIFICATION_ACCEPT_CALL);
		setNotficationId(intent, notificationId);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}	
	
	public static boolean sendNotificationRejectCallBroadcast(Context context, int notificationId, long contactId) {
		Intent intent = new Intent(BROADCAST_NOTIFICATION_REJECT_CALL);
		setNotficationId(intent, notificationId);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}	
	
	/**
	 * Same payload as the click and call-action broadcasts, under its own action.
	 */
	public static boolean sendNotificationHandled(Context context, int notificationId, long contactId) {
		Intent intent = new Intent(BROADCAST_NOTIFICATION_HANDLED);
		setNotficationId(intent, notificationId);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}	
	

	public static boolean sendReinvitationComplete(Context context) {
		return sendBroadcast(context, BROADCAST_REINVITATION_COMPLETE);
	}
	
	public static boolean sendNotificationSettingsUpdated(Context context) {
		return sendBroadcast(context, BROADCAST_NOTIFICATION_SETTINGS_UPDATED);
	}
	
	/**
	 * The in-call, call-complete and missed-call broadcasts identify the call by contact id, not
	 * by call id.
	 */
	public static boolean sendInCall(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_IN_CALL);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}	
	
	public static boolean sendCallComplete(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_CALL_COMPLETE);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}
	
	public static boolean sendMissedCall(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_MISSED_CALL);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}
	
	/**
	 * Forwards a call id, including INVALID_CALL_ID, so receivers can store the active call.
	 */
	public static boolean sendSaveActiveCallId(Context context, int callId) {
		Intent intent = new Intent(BROADCAST_SAVE_ACTIVE_CALL_ID);
		setCallId(intent, callId);
		return sendBroadcast(context, intent);
	}
	
	public static boolean sendNotificationShown(Context context) {
		return sendBroadcast(context, BROADCAST_NOTIFICATION_SHOWN);
	}

	/**
	 * The boolean travels under its own key. Receivers read it with getStopAfterNotificationShown,
	 * where absence means false.
	 */
	public static boolean sendStopAfterNotificationShown(Context context, boolean bStopAfterNotificationShown) {
		Intent intent = new Intent(BROADCAST_STOP_AFTER_NOTIFICATION_SHOWN);
		setStopAfterNotificationShown(intent, bStopAfterNotificationShown);
		return sendBroadcast(context, intent);
	}
	
	public static boolean sendHibernate(Context context, boolean bHibernate) {
		// No extra is attached; receivers tell start from stop only by which of the two actions
		// arrives. For example, true sends startHibernation.
		return sendBroadcast(context, (bHibernate) ? BROADCAST_START_HIBERNATION : BROADCAST_STOP_HIBERNATION); 
	}
	

	// UI STUFF - BEGIN
	public static boolean sendActiveContactChanged(Context context, long contactId) {
		// Carries only the contact id, which is dropped at -1.
		Intent intent = new Intent(BROADCAST_ACTIVE_CONTACT_CHANGED);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}	
	
	/**
	 * The edit mode goes in the shared bool argument and is read back with getBoolArg.
	 */
	public static boolean sendContactEditModeChanged(Context context, boolean bEditMode) {
		Intent intent = new Intent(BROADCAST_CONTACT_EDIT_MODE_CHANGED);
		setBoolArg(intent, bEditMode);
		return sendBroadcast(context, intent);
	}		
	
	public static boolean sendContactNameClicked(Context context, long contactId) {
		Intent intent = new Intent(BROADCAST_CONTACT_NAME_CLICKED);
		setContactId(intent, contactId);
		return sendBroadcast(context, intent);
	}	
	
	/**
	 * Receivers need both getters: getContactId for which contact and getBoolArg for whether it
	 * became selected (true) or deselected (false).
	 */
	public static boolean sendContactSelectionChanged(Context context, long contactId, boolean bOn) {
		Intent intent = new Intent(BROADCAST_CONTACT_SELECTION_CHANGED);
		setContactId(intent, contactId);
		setBoolArg(intent, bOn);
		return sendBroadcast(context, intent);
	}	
	
	public static boolean sendFinishedDeletingContacts (Context context) {
		return sendBroadcast(context, BROADCAST_FINISHED_DELETING_CONTACTS);
	}	
	// UI STUFF - END
	

	private static boolean sendBroadcast(Context context, String send) {		
		// Convenience overload for broadcasts with no extras; it wraps the action in a bare
		// Intent.
		return sendBroadcast(context, new Intent(send));
	}
	
	/**
	 * Every sender except sendPollForInvites ends here, so this is the single place where delivery
	 * is decided. The boolean each public sender returns comes from this method.
	 */
	private static boolean sendBroadcast(Context context, final Intent intent) {
		boolean bSuccess = false;
		// getInstance may give null here. The check below then leaves bSuccess false and the
		// Intent is dropped without an exception.
		LocalOrderedBroadcastManager lobm = LocalOrderedBroadcastManager.getInstance(context);
		if (null != lobm)
			bSuccess = lobm.broadcast(intent);
		
		return bSuccess;
	}
}
