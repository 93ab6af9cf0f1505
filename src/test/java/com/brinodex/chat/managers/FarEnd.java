package com.brinodex.chat.managers;

import com.brinodex.chat.chatserver.ChatCore;
import com.brinodex.chat.chatserver.ClientUtil;
import com.brinodex.chat.chatserver.NotificationReceiver;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The ChatCore stand-in with a far end that does not answer by itself: a test reports for it
 * through the kept receiver. makeCall gives the next id.
 */
@Implements(ChatCore.class)
public class FarEnd extends ShadowChatCore {
    static NotificationReceiver receiver;
    static int lastCallId = 1000;

    @Implementation
    protected static int initPjSip(NotificationReceiver notificationReceiver, ClientUtil clientUtil,
            int minRtpPort, int chatPin, int maxCall, String timeout, boolean udp) {
        receiver = notificationReceiver;
        return ShadowChatCore.initPjSip(notificationReceiver, clientUtil, minRtpPort, chatPin, maxCall, timeout, udp);
    }

    @Implementation
    protected static int makeCall(String destinationId, String destinationDomain) {
        return ++lastCallId;
    }
}
