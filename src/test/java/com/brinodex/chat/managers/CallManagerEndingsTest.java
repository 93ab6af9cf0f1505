package com.brinodex.chat.managers;

import static com.brinodex.chat.conversation.PhoneCallFragmentTest.await;
import static com.brinodex.chat.conversation.PhoneCallFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.contacts.Contacts;
import com.brinodex.chat.conversation.PhoneCallFragmentTest;
import com.brinodex.chat.modal.Call;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * How a call that ends unconnected is recorded, and reports that belong to no call or another call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FarEnd.class)
public class CallManagerEndingsTest {
    private static final String ROSA = "0e5a".repeat(16);

    @Test
    public void endings() throws Exception {
        Host host = PhoneCallFragmentTest.onboardWithFriend();
        // a second friend, who calls during a call below
        Contacts.addFriend(host, ROSA + ",Rosa");
        await(host, () -> ((ListView) host.view(R.id.contact_list)).getChildCount() == 2);
        PhoneCallFragmentTest.openConversation(host);
        CallManager callManager = host.service(ChatServerService.class).getCallManager();

        // the far end declines: an outgoing call the user tried, not a missed one
        shadowOf(host.top()).clickMenuItem(R.id.action_call);
        await(host, () -> callManager.getCallInfo() != null);
        FarEnd.receiver.onCallRinging(FarEnd.lastCallId);
        FarEnd.receiver.onCallRejected(FarEnd.lastCallId);
        await(host, () -> host.view(R.id.edit_message) != null && host.texts().contains("You tried to call Friend"));

        // the call fails: the user is told and the screen closes
        shadowOf(host.top()).clickMenuItem(R.id.action_call);
        await(host, () -> callManager.getCallInfo() != null);
        FarEnd.receiver.onCallFailed(FarEnd.lastCallId);
        await(host, () -> host.view(R.id.edit_message) != null);
        assertEquals("The call could not be made.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().matches("(?s)(.*You tried to call Friend\n){2}.*"));

        // in a call, a second incoming call is rejected, rings nowhere and leaves the first one going
        shadowOf(host.top()).clickMenuItem(R.id.action_call);
        await(host, () -> callManager.getCallInfo() != null);
        FarEnd.receiver.onCallAccepted(FarEnd.lastCallId);
        FarEnd.receiver.onCallStarted(FarEnd.lastCallId);
        await(host, () -> shown(host, R.id.btn_layout_end) && callManager.getCallInfo().getStatus() == Call.CallStatus.ACTIVE);
        int first = FarEnd.lastCallId;
        ShadowChatCore.incomingCall(ROSA);
        long end = System.currentTimeMillis() + 1500;
        await(host, () -> System.currentTimeMillis() > end);
        assertEquals(first, callManager.getCallInfo().getId());
        assertTrue(shown(host, R.id.btn_layout_end));
        assertNull(AlertManagerTest.posted(host, AlertManagerTest.INCOMING_CALL));
    }
}
