/*
 * Drives one outgoing call per phase through the conversation menu, with the FarEnd shadow
 * installed by @Config, so ringing, acceptance and start are reported only when the test calls its
 * kept receiver. Each phase waits until the CallManager holds call info, then advances the host's
 * clock and checks the status, the toast and the lines left in the conversation. All phases share
 * one host and one CallManager, so the first two wait for the call info to clear before the next
 * call is placed.
 */
package com.brinodex.chat.managers;

import static com.brinodex.chat.conversation.PhoneCallFragmentTest.await;
import static com.brinodex.chat.conversation.PhoneCallFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.conversation.PhoneCallFragmentTest;
import com.brinodex.chat.modal.Call.CallStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * An outgoing call's states as the far end reports them, and its timeouts: 10 s to ring, then
 * 45 s from ringing to answer; an answered call no longer times out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FarEnd.class)
public class CallManagerStatesTest {

    @Test
    public void statesAndTimeouts() throws Exception {
        // The CallManager comes from the running ChatServerService, so the test reads the same
        // call state the conversation screen uses.
        Host host = PhoneCallFragmentTest.onboardWithFriend();
        PhoneCallFragmentTest.openConversation(host);
        CallManager callManager = host.service(ChatServerService.class).getCallManager();

        // never rings: unanswered after 10 s
        shadowOf(host.top()).clickMenuItem(R.id.action_call);
        // The call info appears after the click, and CONNECTING is its state until the far end
        // reports ringing.
        await(host, () -> callManager.getCallInfo() != null);
        assertEquals(CallStatus.CONNECTING, callManager.getCallInfo().getStatus());
        // 9 s stays inside the 10 s ring window, so the call header is still shown.
        host.run(Duration.ofSeconds(9));
        assertTrue(shown(host, R.id.call_header));
        // 2 s more takes the clock to 11 s, past the ring window.
        host.run(Duration.ofSeconds(2));
        // The timeout shows as the message box back in view together with no call info left.
        await(host, () -> host.view(R.id.edit_message) != null && callManager.getCallInfo() == null);
        assertEquals("Friend did not answer.", ShadowToast.getTextOfLatestToast());
        // An unanswered attempt leaves a "You tried to call" line in the conversation.
        assertTrue(host.texts().contains("You tried to call Friend\n"));

        // rings: unanswered 45 s after ringing began
        ShadowToast.reset();
        // The toast was reset just before, so the next toast assertion reads this attempt's toast.
        shadowOf(host.top()).clickMenuItem(R.id.action_call);
        await(host, () -> callManager.getCallInfo() != null);
        // lastCallId holds the id the latest makeCall returned, so this reports ringing for the
        // call just placed.
        FarEnd.receiver.onCallRinging(FarEnd.lastCallId);
        await(host, () -> callManager.getCallInfo().getStatus() == CallStatus.RINGING);
        // 44 s after ringing began is inside the 45 s window; the next 2 s make 46 s, past it.
        host.run(Duration.ofSeconds(44));
        assertEquals(CallStatus.RINGING, callManager.getCallInfo().getStatus());
        host.run(Duration.ofSeconds(2));
        await(host, () -> host.view(R.id.edit_message) != null && callManager.getCallInfo() == null);
        assertEquals("Friend did not answer.", ShadowToast.getTextOfLatestToast());

        // answered: accepting, then active from its start, with no timeout
        shadowOf(host.top()).clickMenuItem(R.id.action_call);
        await(host, () -> callManager.getCallInfo() != null);
        // Ringing then accepted gives ACCEPTING; the 60 s that follow exceed both timeouts, yet
        // the call stays because it was answered.
        FarEnd.receiver.onCallRinging(FarEnd.lastCallId);
        FarEnd.receiver.onCallAccepted(FarEnd.lastCallId);
        await(host, () -> callManager.getCallInfo().getStatus() == CallStatus.ACCEPTING);
        host.run(Duration.ofSeconds(60));
        // Started gives ACTIVE and a positive call start, from which the shown duration counts.
        FarEnd.receiver.onCallStarted(FarEnd.lastCallId);
        await(host, () -> callManager.getCallInfo().getStatus() == CallStatus.ACTIVE);
        assertTrue(callManager.getCallInfo().getCallStart() > 0);
        assertTrue(shown(host, R.id.call_duration));
        // Ending at once gives a zero duration, written as "Call lasted 00:00" in the
        // conversation.
        host.click(R.id.btn_layout_end);
        await(host, () -> host.view(R.id.edit_message) != null && host.texts().contains("Call lasted 00:00\n"));
    }
}
