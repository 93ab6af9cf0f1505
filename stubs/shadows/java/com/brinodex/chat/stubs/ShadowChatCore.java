package com.brinodex.chat.stubs;

import android.os.Handler;
import android.os.Looper;

import com.brinodex.chat.chatserver.ChatCore;
import com.brinodex.chat.chatserver.ClientUtil;
import com.brinodex.chat.chatserver.NotificationReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * A plain stand-in for the native library libbtchatcore behind ChatCore's native methods, not the
 * real SIP engine: a Robolectric shadow joined through robolectric.properties. It keeps the
 * NotificationReceiver that initPjSip gets and reports through it on the calling thread's looper,
 * once the call has returned, as the engine's own thread would. A registered user is online in
 * StubDirectory; a message goes to its receiver's inbox there, and a user's inbox is handed over
 * through messageReceived when it registers (sendRegisterMessage) or when a test calls
 * checkInbox(). The far end answers every call at once.
 */
@Implements(ChatCore.class)
public class ShadowChatCore {

    private static NotificationReceiver gReceiver;
    private static ClientUtil gClientUtil;
    // public key of the registered user
    private static String gKey;
    private static int gLastCallId = 0;
    private static long gLastMessageId = 0;
    private static int gInputVolume = 100;
    private static int gSoundVolume = 100;
    private static int gOutputDevice = 0;
    // a code other than 0: every message fails with it
    private static int gSendError = 0;
    // true: a register message can't be sent, as with no network
    private static boolean gRegisterFails = false;
    // true: the sip core can't start, as when its port is taken
    private static boolean gInitFails = false;

    @Implementation
    protected static int initPjSip(NotificationReceiver notificationReceiver,
            ClientUtil clientUtil, int pjsipPort, int communicatorPort, int rtpPort, String userName,
            boolean udp) {
        if (gInitFails) {
            return -1;
        }
        gReceiver = notificationReceiver;
        gClientUtil = clientUtil;
        return 0;
    }

    @Implementation
    protected static int sendSubscribeMessage(String id, String domain, int expires) {
        // expires 0 unsubscribes
        if (expires != 0) {
            final String status = StubDirectory.isOnline(domain) ? "open" : "closed";
            report(receiver -> receiver.notificationArrived(domain, status));
        }
        return 0;
    }

    @Implementation
    protected static int sendRegisterMessage(String id, int expires) {
        if (gRegisterFails) {
            return -1;
        }
        final String key = ShadowBitTorrentCommunicator.userKey(id);
        gKey = key;
        if (key != null) {
            StubDirectory.setOnline(key, true);
        }
        report(receiver -> {
            receiver.registerClientComplete(200);
            deliverInbox(receiver, key);
        });
        return 0;
    }

    @Implementation
    protected static int makeCall(String destinationId, String destinationDomain) {
        final int callId = nextCallId();
        report(receiver -> {
            receiver.onCallRinging(callId);
            receiver.onCallAccepted(callId);
            receiver.onCallStarted(callId);
        });
        return callId;
    }

    @Implementation
    protected static int dropCall(int callId) {
        report(receiver -> receiver.onCallEnded(callId));
        return 0;
    }

    @Implementation
    protected static int acceptCall(int callId) {
        report(receiver -> {
            receiver.onCallAccepted(callId);
            receiver.onCallStarted(callId);
        });
        return 0;
    }

    @Implementation
    protected static int rejectCall(int callId) {
        report(receiver -> receiver.onCallEnded(callId));
        return 0;
    }

    @Implementation
    protected static void releaseSipClient() {
        if (gKey != null) {
            StubDirectory.setOnline(gKey, false);
        }
        gKey = null;
        gReceiver = null;
    }

    // confirms with 200 (delivered) when the receiver is online, else 202 (delivered offline)
    @Implementation
    protected static int sendChatMessage(String sender, String receiver, String content,
            long id, int flags, int broadcastChatId, Map<String, Object>[] attachments, int timer) {
        if (gSendError != 0) {
            final int error = gSendError;
            report(notificationReceiver -> notificationReceiver.messageSentConfirmation(id, error));
            return 0;
        }
        int nAttachments = (attachments == null) ? 0 : attachments.length;
        long now = (gClientUtil == null) ? System.currentTimeMillis() : gClientUtil.getEpochTime();
        Properties message = StubDirectory.entry("text", content,
                "from", ShadowBitTorrentCommunicator.userKey(sender), "time", String.valueOf(now),
                "id", String.valueOf(id), "timer", String.valueOf(timer),
                "attachments", String.valueOf(nAttachments));
        for (int i = 0; i < nAttachments; i++) {
            message.putAll(StubDirectory.entry("uuid." + i, (String) attachments[i].get("uuid"),
                    "secret_key." + i, (String) attachments[i].get("secret_key"),
                    "size." + i, String.valueOf(attachments[i].get("size"))));
        }
        StubDirectory.put(StubDirectory.list("inbox", receiver), message);
        final int result = StubDirectory.isOnline(receiver) ? 200 : 202;
        report(notificationReceiver -> notificationReceiver.messageSentConfirmation(id, result));
        return 0;
    }

    @Implementation
    protected static void setInputVolume(int level, boolean isDivideSize) {
        gInputVolume = level;
    }

    @Implementation
    protected static void setSoundVolume(int level, boolean isDivideSize) {
        gSoundVolume = level;
    }

    @Implementation
    protected static int getInputVolume() {
        return gInputVolume;
    }

    @Implementation
    protected static int getSoundVolume() {
        return gSoundVolume;
    }

    @Implementation
    protected static void increaseVolume() {
        gSoundVolume = Math.min(100, gSoundVolume + 10);
    }

    @Implementation
    protected static void decreaseVolume() {
        gSoundVolume = Math.max(0, gSoundVolume - 10);
    }

    @Implementation
    protected static void setOutputDevice(int val) {
        gOutputDevice = val;
    }

    /**
     * For tests: the pjsip value of the output device last set.
     */
    public static int getOutputDevice() {
        return gOutputDevice;
    }

    /**
     * For tests: a peer with this public key calls the registered user. Returns the call id.
     */
    public static int incomingCall(String fromKey) {
        int callId = nextCallId();
        gReceiver.onIncomingVoiceCall(callId, fromKey);
        return callId;
    }

    /**
     * For tests: the peer ends the call with this id, or stops calling before it was answered.
     */
    public static void hangUp(int callId) {
        gReceiver.onCallEnded(callId);
    }

    /**
     * For tests: from now on each message is not delivered and is confirmed with this error code
     * (e.g. 408, no answer from the network), as the engine reports a failed send; 0 ends that.
     */
    public static void failSending(int error) {
        gSendError = error;
    }

    /**
     * For tests: while true, each register message fails to be sent, as the engine's does with
     * no network.
     */
    public static void failRegistering(boolean fails) {
        gRegisterFails = fails;
    }

    /** For tests: while true, the sip core fails to start, as the engine's does on a taken port. */
    public static void failStarting(boolean fails) {
        gInitFails = fails;
    }

    /**
     * For tests: a message from a peer with this public key reaches the registered user (a
     * positive timeout makes it a whisper); each attachment has uuid, secret_key and size.
     */
    @SafeVarargs
    public static void incomingMessage(String fromKey, String text, int timeout, Map<String, Object>... attachments) {
        Vector<Map<String, Object>> list = (attachments.length == 0) ? null : new Vector<>(Arrays.asList(attachments));
        long id;
        synchronized (ShadowChatCore.class) {
            id = ++gLastMessageId;
        }
        gReceiver.messageReceived(text, gKey, fromKey, System.currentTimeMillis(), id, timeout, list);
    }

    /**
     * For tests: hands the registered user's inbox over now, as registering does; this is how a
     * run picks up what another run sharing the directory has sent.
     */
    public static void checkInbox() {
        deliverInbox(gReceiver, gKey);
    }

    private static void deliverInbox(NotificationReceiver receiver, String key) {
        if (key != null) {
            for (HashMap<String, String> message : StubDirectory.take(StubDirectory.list("inbox", key))) {
                int nAttachments = Integer.parseInt(message.get("attachments"));
                Vector<HashMap<String, Object>> attachments = (nAttachments == 0) ? null : new Vector<HashMap<String, Object>>();
                for (int i = 0; i < nAttachments; i++) {
                    HashMap<String, Object> attachment = new HashMap<>();
                    attachment.put("uuid", message.get("uuid." + i));
                    attachment.put("secret_key", message.get("secret_key." + i));
                    attachment.put("size", Integer.valueOf(message.get("size." + i)));
                    attachments.add(attachment);
                }
                receiver.messageReceived(message.get("text"), key, message.get("from"),
                        Long.parseLong(message.get("time")), Long.parseLong(message.get("id")),
                        Integer.parseInt(message.get("timer")), attachments);
            }
        }
    }

    private static synchronized int nextCallId() {
        return ++gLastCallId;
    }

    /**
     * Runs the report on the calling thread's looper (the main one if it has none), after the
     * call returns; nothing when no receiver is kept.
     */
    private static void report(Consumer<NotificationReceiver> report) {
        final NotificationReceiver receiver = gReceiver;
        if (receiver != null) {
            Looper looper = Looper.myLooper();
            new Handler(looper != null ? looper : Looper.getMainLooper()).post(() -> report.accept(receiver));
        }
    }
}
