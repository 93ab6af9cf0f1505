package com.brinodex.chat.conversation;

import static com.brinodex.chat.conversation.PhoneCallFragmentTest.FRIEND_KEY;
import static com.brinodex.chat.conversation.PhoneCallFragmentTest.await;
import static com.brinodex.chat.conversation.PhoneCallFragmentTest.notification;
import static com.brinodex.chat.conversation.PhoneCallFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls from a friend reach an onboarded app through the receiver the ChatCore stand-in keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallFragmentIncomingTest {
    private final Host host = PhoneCallFragmentTest.onboardWithFriend();

    @Test
    public void j19IncomingCall() throws Exception {
        // on the contact list the call comes as a notification; Answer opens the call screen
        int callId = ShadowChatCore.incomingCall(FRIEND_KEY);
        await(host, () -> notification(host, "Incoming call from Friend") != null);
        notification(host, "Incoming call from Friend").actions[1].actionIntent.send();
        await(host, () -> shown(host, R.id.btn_layout_end) && host.texts().contains("Call with"));
        ShadowChatCore.hangUp(callId);
        await(host, () -> shown(host, R.id.contact_list) && notification(host, "Incoming call") == null);

        // unanswered: the caller gives up; a missed-call notification and row
        callId = ShadowChatCore.incomingCall(FRIEND_KEY);
        await(host, () -> notification(host, "Incoming call from Friend") != null);
        ShadowChatCore.hangUp(callId);
        await(host, () -> notification(host, "Missed call") != null && notification(host, "Incoming call") == null);
        await(host, () -> host.texts().contains("Friend tried to call you"));

        // in the conversation the incoming screen shows; Ignore leaves a row and no missed call
        PhoneCallFragmentTest.openConversation(host);
        ShadowChatCore.incomingCall(FRIEND_KEY);
        await(host, () -> shown(host, R.id.btn_layout_ignore));
        host.click(R.id.btn_layout_ignore);
        await(host, () -> host.view(R.id.edit_message) != null);
        assertTrue(host.texts().matches("(?s).*Call lasted 00:0\\d\n.*Friend tried to call you\n.*Friend tried to call you\n.*"));
        assertEquals(null, notification(host, "Missed call"));
    }
}
