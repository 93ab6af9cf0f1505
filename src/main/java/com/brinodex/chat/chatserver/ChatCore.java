/*
 * Declares the native methods of the btchatcore library, which is loaded when the class is
 * initialized, and wraps two of them in Java. sendMessage turns a ContactMessage into the
 * arguments of sendChatMessage. setOutputDevice records the chosen OutputDevice and then passes
 * that device's int value down.
 */
package com.brinodex.chat.chatserver;

import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.ContactMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ChatCore {
    static {
        // If the library cannot be loaded, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("btchatcore");
    }

    /**
     * Each constant carries the int passed to the native setOutputDevice; the enum's declaration
     * order is not used.
     */
    public enum OutputDevice {
        DEFAULT_OUTPUT(0), // default output device (default setting)

        LOUDSPEAKER(1), // external loudspeaker

        EARPIECE(2), // earpiece

        BLUETOOTH(4); // blue tooth device

        private int pjsipVal;

        private OutputDevice(int pjsipVal) {
            this.pjsipVal = pjsipVal;
        }

        public int getPjsipVal() {
            return pjsipVal;
        }
    }

    /**
     * Holds the device last passed to setOutputDevice; it starts as LOUDSPEAKER before any native
     * call.
     */
    static OutputDevice selectedOutputDevice = OutputDevice.LOUDSPEAKER;

    public static native int initPjSip(NotificationReceiver notificationReceiver,
            ClientUtil clientUtil, int pjsipPort, int communicatorPort, int rtpPort, String userName,
            boolean udp);

    public static native int sendSubscribeMessage(String id, String domain, int expires);

    public static native int sendRegisterMessage(String id, int expires);

    public static native int makeCall(String destinationId, String destinationDomain);

    public static native int dropCall(int callId);

    public static native int acceptCall(int callId);

    public static native int rejectCall(int callId);

    public static native void releaseSipClient();

    public static int sendMessage(String sender, String receiver, ContactMessage contactMessage) {
        long id = contactMessage.getDatabaseKey();

        int flags = 0;

        // anything but P2P goes through the relay
        if (contactMessage.getSecurityType() != ContactMessage.SecurityType.P2P) {
            // Bit 0 is set for every security type except P2P, so a P2P message sends flags 0 and
            // any other sends 1.
            flags |= 1;
        }

        // A null collection counts as no attachments.
        Collection<Attachment> attachments = contactMessage.getAttachments(true);

        int numAttachments = attachments == null ? 0 : attachments.size();

        // Stays null when there are no attachments, so the native side gets null rather than an
        // empty array.
        AttachmentHolder[] attachmentHolderArray = null;

        if (numAttachments > 0) {
            attachmentHolderArray = new AttachmentHolder[numAttachments];

            int index = 0;

            for (Attachment attachment : attachments) {
                // Each attachment becomes a map with the keys uuid, secret_key and size, with size
                // boxed as an Integer.
                attachmentHolderArray[index++] =
                        new AttachmentHolder(attachment.mUUID, attachment.mSecretKey,
                                attachment.mContentSize);
            }
        }

        // The database key is passed as the message id, broadcastChatId is always 0, and mTimeOut
        // is passed as the timer.
        return sendChatMessage(sender, receiver, contactMessage.getMessage(), id, flags, 0,
                attachmentHolderArray, contactMessage.mTimeOut);
    }

    private static native int sendChatMessage(String sender, String receiver, String content,
            long id, int flags, int broadcastChatId, Map<String, Object>[] attachments, int timer);

    public static native void setInputVolume(int level, boolean isDivideSize);

    public static native void setSoundVolume(int level, boolean isDivideSize);

    public static native int getInputVolume();

    public static native int getSoundVolume();

    public static native void increaseVolume();

    public static native void decreaseVolume();

    private static native void setOutputDevice(int val);

    public static void setOutputDevice(OutputDevice audioDevice) {
        selectedOutputDevice = audioDevice;
        setOutputDevice(audioDevice.getPjsipVal());
    }

    private static class AttachmentHolder extends HashMap<String, Object> {
        public AttachmentHolder(String uuid, String secretKey, int size) {
            put("uuid", uuid);
            put("secret_key", secretKey);
            put("size", size);
        }
    }
}
