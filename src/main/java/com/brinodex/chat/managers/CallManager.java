/*
 * Tracks at most one call at a time. Core call broadcasts (incoming, ringing, accepted, rejected,
 * started, failed, ended) and notification actions (accept, reject, end) move currentCall through
 * its statuses, and each change is reported to the registered CallListeners. The public call
 * actions check state on the UI thread, then post the actual ChatCore work to the handler given to
 * setHandler, which must be set before any of them is used. A timeout task ends outgoing calls
 * that never connect and calls left ringing or unanswered. When a call ends, one CALL_INFO message
 * is stored per call, guarded by finalBroadcastSent, and every fifth connected call opens the
 * rating screen.
 */
package com.brinodex.chat.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.brinodex.chat.RateCallActivity;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastManager;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.chatserver.ChatCore;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.modal.Call;
import com.brinodex.chat.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * This object is responsible for managing the state of the call.
 * It must only be used from the UI thread.
 * One should call the functions to make changes to this object
 * and check for changes by registering a listener to this object.
 */
public class CallManager extends AbstractManager {
    /**
     * Number of connected calls between rating prompts; showRateCall resets the stored counter to
     * 0 when it reaches this value.
     */
    private static final int PHONE_CALLS_TO_RATE = 5;

    /**
     * Callbacks come from the broadcast handlers and the timeout task; the Call passed may be null
     * when no call was being tracked, and onCallFailed is used only for a callFailed broadcast.
     */
    public interface CallListener {
        void onCallUpdated(Call call);
        void onCallFailed(Call call);
    }

    /**
     * Milliseconds an outgoing call may spend before any ringing or accepted broadcast; startCall
     * arms the timer with it.
     */
    private static final int TIMEOUT_CONNECTION = 10 * 1000;
    /**
     * Milliseconds allowed after a ringing broadcast; each ringing broadcast restarts the timer
     * with this value.
     */
    private static final int TIMEOUT_RINGING = 45 * 1000;
    private static final int FORTY_FIVE_SECONDS = 45 * 1000;
    private static final int TEN_SECONDS = 10 * 1000;

    /**
     * Always walked through a copy, so a listener may add or remove itself inside its callback
     * without a ConcurrentModificationException.
     */
    private List<CallListener>  listeners = new ArrayList<>();
    /**
     * The one call being tracked, or null. startCall assigns it only inside its posted task, so it
     * can still be null right after startCall returns.
     */
    private Call currentCall;
    /**
     * Makes the end-of-call record and its broadcasts happen at most once per call; reset only
     * when a new incoming or outgoing call begins.
     */
    private boolean finalBroadcastSent = false;
    /**
     * Runs the ChatCore work; throwOnNoHandler rejects every call action while this is null.
     */
    private Handler handler;
    /**
     * Looping dial tone of an outgoing call; null whenever no tone is playing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Every arming first removes the pending timeoutTask, so at most one timeout is waiting at a
     * time.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * An unanswered incoming call is marked REJECTED, recorded as missed and rejected in the core;
     * any other call is recorded as an unconnected call of ours and dropped. An unanswered-call
     * notice names the contact, falling back to the unknown-contact text.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopDialTone();
            Context context = BitTorrentChatApplication.getInstance();
            // REJECTED is not DISCONNECTED, so isInCall still holds and the following rejectCall
            // really posts the reject.
            if (currentCall != null && currentCall.getStatus() == Call.CallStatus.INCOMING) {
                currentCall.setStatus(Call.CallStatus.REJECTED);
                onEndUnconnectedCall(context, true);
                rejectCall(currentCall.getId());
            } else {
                // This endCall has no context, so it drops the call and marks it DISCONNECTED but
                // sends no callEnded broadcast itself.
                onEndUnconnectedCall(context, false);
                endCall();
            }
            String contactName = context.getString(R.string.unknown_contact);
            // currentCall is not cleared here; it stays set until a later rejected, ended or
            // failed broadcast clears it.
            Contact contact = currentCall == null ? null : ContactTable.getInstance().getContact(currentCall.getContactId());
            if (contact != null) {
                contactName = contact.getNameToShow(contactName);
            }
            AbstractManager.inform(context.getString(R.string.unanswered_call_msg, contactName));
            List<CallListener> listenersCopy = new ArrayList<>(listeners);
            for (CallListener listener : listenersCopy) {
                listener.onCallUpdated(currentCall);
            }
        }
    };

    private LocalOrderedBroadcastManager       broadcastManager;
    private MessageManager                     messageManager;

    private void handleBroadcastAction(String action, Context context, int callId, long contactId, String publicKey, LocalOrderedBroadcastReceiver receiver) {
        // Reports on another call (such as an auto-rejected second one) leave the current call alone.
        if (currentCall != null && callId != currentCall.getId() && !action.equals("com.brinodex.chat.broadcast.callIncoming")) {
            return;
        }
        // Incoming reports always pass the id check above; reports for any other id are ignored
        // once a call is tracked.
        switch (action) {
            case "com.brinodex.chat.broadcast.callIncoming": onBroadcastCallIncoming(callId, contactId, publicKey, receiver); break;
            case "com.brinodex.chat.broadcast.callRinging": onBroadcastCallRinging(); break;
            case "com.brinodex.chat.broadcast.callAccepted": stopDialTone(); onBroadcastCallAccepted(); break;
            case "com.brinodex.chat.broadcast.callRejected": stopDialTone(); onBroadcastCallRejected(context); break;
            case "com.brinodex.chat.broadcast.callStarted": stopDialTone(); onBroadcastCallStarted(context, receiver); break;
            case "com.brinodex.chat.broadcast.callFailed": onBroadcastCallFailed(context); stopDialTone(); break;
            case "com.brinodex.chat.broadcast.callEnded": stopDialTone(); onBroadcastCallEnded(context); break;
        }
    }

    /**
     * Ordered receiver, so a handler can call consumeBroadcast and keep receivers of lower
     * priority from seeing the broadcast.
     */
    private LocalOrderedBroadcastReceiver callBroadcastReceiver = new LocalOrderedBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int callId = BroadcastCentral.getCallId(intent);
            long contactId = BroadcastCentral.getContactId(intent);
            // Only incoming broadcasts carry keys; the first one is used, and publicKey stays null
            // when the list is missing or empty.
            String publicKey = null;

            if (action.contentEquals("com.brinodex.chat.broadcast.callIncoming")) {
                ArrayList<String> publicKeys = BroadcastCentral.getPublicKeys(intent);
                if (publicKeys != null && !publicKeys.isEmpty()) {
                    publicKey = publicKeys.get(0);
                }
            }

            handleBroadcastAction(action, context, callId, contactId, publicKey, this);
        }
    };

    /**
     * Ringing replaces the connection timeout with the longer ringing timeout, so a ringing call
     * may wait 45 seconds.
     */
    private void onBroadcastCallRinging() {
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, TIMEOUT_RINGING);
        if (currentCall != null) {
            currentCall.setStatus(Call.CallStatus.RINGING);
            List<CallListener> listenersCopy = new ArrayList<>(listeners);
            for (CallListener listener : listenersCopy) {
                listener.onCallUpdated(currentCall);
            }
        }
    }

    /**
     * Accepting only cancels the timeout without arming a new one; the call then waits for a
     * started, ended or failed broadcast.
     */
    private void onBroadcastCallAccepted() {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (currentCall != null) {
            currentCall.setStatus(Call.CallStatus.ACCEPTING);
            List<CallListener> listenersCopy = new ArrayList<>(listeners);
            for (CallListener listener : listenersCopy) {
                listener.onCallUpdated(currentCall);
            }
        }
    }

    /**
     * The call is recorded as unconnected, with a missed-call broadcast when it was incoming, and
     * listeners see it as DISCONNECTED before it is forgotten.
     */
    private void onBroadcastCallRejected(Context context) {
        if (currentCall != null) {
            currentCall.setStatus(Call.CallStatus.DISCONNECTED);
        }
        // With no tracked call nothing is stored, yet finalBroadcastSent still becomes true.
        onEndUnconnectedCall(context, currentCall != null && currentCall.isIncoming());
        timeoutHandler.removeCallbacks(timeoutTask);
        List<CallListener> listenersCopy = new ArrayList<>(listeners);
        for (CallListener listener : listenersCopy) {
            listener.onCallUpdated(currentCall);
        }
        currentCall = null;
    }

    /**
     * A new call is tracked only when no call is held; finalBroadcastSent is reset so this call's
     * end gets recorded.
     */
    private void onBroadcastCallIncoming(int callId, long contactId, String publicKey, LocalOrderedBroadcastReceiver receiver) {
        if (currentCall == null) {
            currentCall = new Call(callId, contactId, publicKey, true, Call.CallStatus.INCOMING);
            finalBroadcastSent = false;
            List<CallListener> listenersCopy = new ArrayList<>(listeners);
            for (CallListener listener : listenersCopy) {
                listener.onCallUpdated(currentCall);
            }
        } else {
            // Another call is already in progress, so the new one is rejected, and no later
            // receiver rings for it
            rejectCall(callId);
            receiver.consumeBroadcast();
        }
    }

    /**
     * The start time stored here later becomes the date and the duration base of the
     * connected-call record in onEndConnectedCall.
     */
    private void onBroadcastCallStarted(Context context, LocalOrderedBroadcastReceiver receiver) {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (currentCall == null) {
            // A start with no tracked call is logged and consumed, so receivers further down do
            // not react to it.
            err("call not in map, invalid broadcast");
            // consume the broadcast
            receiver.consumeBroadcast();
        } else {
            BroadcastCentral.sendInCall(context, currentCall.getContactId());
            currentCall.setStatus(Call.CallStatus.ACTIVE);
            currentCall.setCallStart(new Date().getTime());
            List<CallListener> listenersCopy = new ArrayList<>(listeners);
            for (CallListener listener : listenersCopy) {
                listener.onCallUpdated(currentCall);
            }
        }

    }

    /**
     * The record depends on how far the call got: connected calls get a duration record and a
     * rating count, unanswered incoming ones a missed-call record, ones we rejected a record
     * without a missed-call broadcast, ringing outgoing ones a record of our own. Other statuses
     * store nothing here.
     */
    private void onBroadcastCallEnded(Context context) {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (currentCall != null) {
            if (currentCall.hasCallOccured()) {
                onEndConnectedCall(context, currentCall.isIncoming());
            } else if (currentCall.getStatus() == Call.CallStatus.INCOMING) {
                onEndUnconnectedCall(context, true);
            } else if (currentCall.getStatus() == Call.CallStatus.REJECTED) {
                onEndUnconnectedCall(context, true, false);
            } else if (currentCall.getStatus() == Call.CallStatus.RINGING) {
                onEndUnconnectedCall(context, false);
            }
        }
        if (currentCall != null) {
            currentCall.setStatus(Call.CallStatus.DISCONNECTED);
        }

        List<CallListener> listenersCopy = new ArrayList<>(listeners);
        for (CallListener listener : listenersCopy) {
            listener.onCallUpdated(currentCall);
        }
        currentCall = null;
    }

    /**
     * Same cleanup as a rejection, except that listeners get onCallFailed rather than
     * onCallUpdated.
     */
    private void onBroadcastCallFailed(Context context) {
        onEndUnconnectedCall(context, currentCall != null && currentCall.isIncoming());
        timeoutHandler.removeCallbacks(timeoutTask);
        if (currentCall != null) {
            currentCall.setStatus(Call.CallStatus.DISCONNECTED);
        }

        List<CallListener> listenersCopy = new ArrayList<>(listeners);
        for (CallListener listener : listenersCopy) {
            listener.onCallFailed(currentCall);
        }
        currentCall = null;
    }

    /**
     * Carries the accept, reject and end actions, as sent from the call notification.
     */
    private LocalOrderedBroadcastReceiver notificationBroadcastReceiver = new LocalOrderedBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            handleBroadcastNotificationAction(action);
        }
    };

    private void handleBroadcastNotificationAction(String action) {
        switch (action) {
            case "com.brinodex.chat.broadcast.acceptCall": acceptCall(); break;
            // Setting REJECTED first makes the later callEnded broadcast store the call without a
            // missed-call alert.
            case "com.brinodex.chat.broadcast.rejectCall": {
                if (currentCall != null) {
                    currentCall.setStatus(Call.CallStatus.REJECTED);
                    rejectCall(currentCall.getId());
                }
                break;
            }
            // Uses the context-free endCall, so no callEnded broadcast is sent from here.
            case "com.brinodex.chat.broadcast.endCall": endCall(); break;
        }
    }

    public CallManager(Context context) {
        IntentFilter filter = new IntentFilter("com.brinodex.chat.broadcast.callIncoming");
        filter.addAction("com.brinodex.chat.broadcast.callFailed");
        filter.addAction("com.brinodex.chat.broadcast.callEnded");
        filter.addAction("com.brinodex.chat.broadcast.callRinging");
        filter.addAction("com.brinodex.chat.broadcast.callAccepted");
        filter.addAction("com.brinodex.chat.broadcast.callRejected");
        filter.addAction("com.brinodex.chat.broadcast.callStarted");
        // Priority sets this receiver's place among receivers of the same actions, which lets it
        // consume a second incoming call before later receivers ring for it.
        filter.setPriority(750);

        IntentFilter notificationFilter = new IntentFilter("com.brinodex.chat.broadcast.acceptCall");
        notificationFilter.addAction("com.brinodex.chat.broadcast.rejectCall");
        notificationFilter.addAction("com.brinodex.chat.broadcast.endCall");


        broadcastManager = LocalOrderedBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(callBroadcastReceiver, filter);
        // Both receivers stay registered on the shared broadcast manager; nothing shown here
        // unregisters them.
        broadcastManager.registerReceiver(notificationBroadcastReceiver, notificationFilter);
        messageManager = new MessageManager();
    }

    /**
     * Expects currentCall to be set; the message is dated at the call start, and its text is the
     * duration that Utils.getPhoneCallDuration works out from that start.
     */
    private void onEndConnectedCall(Context context, boolean bIncoming) {
        if (!finalBroadcastSent) {
            finalBroadcastSent = true;
            long contactId = currentCall.getContactId();
            ContactMessage message = new ContactMessage();
            message.mContactId = contactId;
            message.mMessageDate = currentCall.getCallStart();
            message.mMessage = Utils.getPhoneCallDuration(message.mMessageDate);
            message.mPublicKey = currentCall.getPublicKey();
            message.mReceiveTime = new Date().getTime();
            message.mSource = bIncoming ? ContactMessage.Source.CONTACT : ContactMessage.Source.MYSELF;
            message.mSecurityType = ContactMessage.SecurityType.P2P;
            message.mMessageType = ContactMessage.MessageType.CALL_INFO;
            message.mStatus = ContactMessage.Status.RECEIVED;
            messageManager.addReceivedMessageAsync(context, message, null);
            // After storing the record, a call-complete broadcast goes out and the rating counter
            // advances.
            BroadcastCentral.sendCallComplete(context, contactId);
            showRateCall(context);
        }
    }

    /**
     * By default only incoming unconnected calls raise a missed-call broadcast; outgoing ones are
     * only stored.
     */
    private void onEndUnconnectedCall(Context context, boolean bIncoming) {
        onEndUnconnectedCall(context, bIncoming, bIncoming);
    }

    /**
     * Unlike the connected-call record, this one is dated now and stored already read; the
     * missed-call broadcast needs both flags to be true.
     */
    private void onEndUnconnectedCall(Context context, boolean bIncoming, boolean bNotifyMissedCall) {
        if (!finalBroadcastSent) {
            finalBroadcastSent = true;
            if (currentCall != null) {
                long contactId = currentCall.getContactId();
                ContactMessage message = new ContactMessage();
                message.mContactId = contactId;
                message.mMessageDate = message.mReceiveTime = new Date().getTime();
                message.mPublicKey = currentCall.getPublicKey();
                message.mSource = bIncoming ? ContactMessage.Source.CONTACT : ContactMessage.Source.MYSELF;
                message.mSecurityType = ContactMessage.SecurityType.P2P;
                message.mMessageType = ContactMessage.MessageType.CALL_INFO;
                message.mRead = true;
                message.mStatus = ContactMessage.Status.RECEIVED;
                messageManager.addReceivedMessageAsync(context, message, null);
                if (bIncoming && bNotifyMissedCall) {
                    BroadcastCentral.sendMissedCall(context, contactId);
                }
            }
        }
    }

    /**
     * For example, a stored count of 4 becomes 5, equals PHONE_CALLS_TO_RATE, resets to 0 and
     * opens RateCallActivity; a count of 2 is simply saved as 3.
     */
    private void showRateCall(Context context) {
        BitTorrentChatApplication application = BitTorrentChatApplication.getInstance();
        int numPhoneCalls = application.getNumPhoneCalls();
        numPhoneCalls++;
        if (numPhoneCalls == PHONE_CALLS_TO_RATE) {
            numPhoneCalls = 0;

            Intent intent = new Intent(context, RateCallActivity.class);
            // NEW_TASK is needed for Android to start an activity from a context that is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        application.setNumPhoneCalls(numPhoneCalls);
    }

    public void setHandler(Handler handler) {
        throwIfNotUiThread();

        this.handler = handler;
    }

    /*
     * Get the current call information. Null means that there is no call
     * This is useful to get the callInfo in onStart of an activity
     */
    public Call getCallInfo() {
        throwIfNotUiThread();

        return currentCall;
    }


    /*
     * Registered listeners must be removed again with removeListener.
     */
    public void addListener(CallListener listener) {
        throwIfNotUiThread();

        // Adding the same listener twice has no effect, so it is notified once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallListener listener) {
        throwIfNotUiThread();

        listeners.remove(listener);
    }

    public boolean isInCall() {
        throwIfNotUiThread();

        // Any status except DISCONNECTED counts, including CONNECTING and REJECTED; no tracked
        // call counts as not in a call.
        return currentCall == null ? false : currentCall.getStatus() != Call.CallStatus.DISCONNECTED;
    }

    /*
     * Returns true if we succeeded in calling otherwise false
     * We can get the current call info from getCallInfo
     */
    public boolean startCall(Context context, final long contactId, final String publicKey) {
        throwOnNoHandler();
        throwIfNotUiThread();

        // -1 marks a contact that can't be called; a call already in progress also blocks a new
        // one.
        if (contactId == -1 || isInCall()) {
            return false;
        }

        final String username = BitTorrentChatApplication.getInstance().getUsername();
        // Reset before the task is posted, so the end of this new call is recorded even if an
        // earlier call's record was already written.
        finalBroadcastSent = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each call starts unmuted, as its Call does: a mute from the last call is undone.
                ChatCore.setInputVolume(100, true);
                int callId = ChatCore.makeCall(username, publicKey);
                currentCall = new Call(callId, contactId, publicKey, false, Call.CallStatus.CONNECTING);
                // The id the core returns for the new call is broadcast so it can be saved
                // elsewhere.
                BroadcastCentral.sendSaveActiveCallId(BitTorrentChatApplication.getInstance(), callId);
            }
        });

        // The timeout is armed at once on the UI thread, before the posted task has created
        // currentCall.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, TIMEOUT_CONNECTION);
        startDialTone(context);
        return true;
    }

    public boolean acceptCall() {
        throwOnNoHandler();
        throwIfNotUiThread();

        // Only checks that some call is active, not that it is incoming.
        if (!isInCall()) {
            return false;
        }

        final int id = currentCall.getId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The id is taken from currentCall when the task is posted, not when it runs.
                ChatCore.setInputVolume(100, true);
                ChatCore.acceptCall(id);
            }
        });

        return true;
    }

    /**
     * The id may belong to a second incoming call, while the isInCall check looks at the tracked
     * call only.
     */
    public boolean rejectCall(final int id) {
        throwOnNoHandler();
        throwIfNotUiThread();

        if (!isInCall()) {
            return false;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                ChatCore.rejectCall(id);
            }
        });

        return true;
    }

    private boolean endCall() {
        return endCall(null);
    }

    /**
     * Marks the call DISCONNECTED at once, so isInCall turns false right away; currentCall itself
     * is cleared only by a later broadcast.
     */
    public boolean endCall(final Context context) {
        throwOnNoHandler();
        throwIfNotUiThread();

        if (!isInCall()) {
            return false;
        }

        timeoutHandler.removeCallbacks(timeoutTask);
        currentCall.setStatus(Call.CallStatus.DISCONNECTED);
        // The id is read when the task is posted, from the call being ended.
        final int id = currentCall.getId();

        handler.post(new Runnable() {
            @Override
            public void run() {
                ChatCore.dropCall(id);
                // if context is not null than inform the UI
                if (context != null) {
                    BroadcastCentral.sendCallEnded(context, id);
                }
            }
        });

        return true;
    }

    private void throwOnNoHandler() {
        if (handler == null) {
            throw new IllegalStateException("Handler must be set before using any calling functions");
        }
    }

    /**
     * Compares loopers, so any thread other than the main one is refused.
     */
    private void throwIfNotUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on UI thread");
        }
    }

    /**
     * Any tone already playing is stopped and released first, so only one player exists at a time.
     */
    private void startDialTone(Context context) {
        stopDialTone();
        mediaPlayer = MediaPlayer.create(context, R.raw.dial);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    /**
     * Nulling the player makes repeated calls harmless; the broadcast dispatch calls this on most
     * call events.
     */
    private void stopDialTone() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
