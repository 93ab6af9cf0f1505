/*
 * Places calls to the friend set up by PhoneCallFragmentTest through CallManager. For each call,
 * FarEnd's receiver either reports the call started, after which the user ends it, or reports it
 * rejected. The test then counts how many RateCallActivity instances the host has recorded. Each
 * call waits until the call info is cleared, so the next startCall begins with no call in
 * progress.
 */
package com.brinodex.chat.managers;

import static com.brinodex.chat.conversation.PhoneCallFragmentTest.FRIEND_KEY;
import static com.brinodex.chat.conversation.PhoneCallFragmentTest.await;
import static org.junit.Assert.assertEquals;

import com.brinodex.chat.Host;
import com.brinodex.chat.RateCallActivity;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.conversation.PhoneCallFragmentTest;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.modal.Call.CallStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every fifth connected call opens the rating screen; calls that never connect do not count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FarEnd.class)
public class CallManagerRatingTest {
    /**
     * Set at the start of the test and shared by the call and ratings helpers.
     */
    private Host host;
    private CallManager callManager;

    @Test
    public void everyFifthConnectedCallIsRated() {
        host = PhoneCallFragmentTest.onboardWithFriend();
        callManager = host.service(ChatServerService.class).getCallManager();
        long contactId = ContactTable.getInstance().getContactByPublicKey(FRIEND_KEY).getDatabaseKey();
        // The connected count runs 1, 2, 2, 3, 4 over these five calls, so no rating appears yet.
        for (boolean connects : new boolean[] {true, true, false, true, true}) {
            call(contactId, connects);
        }
        assertEquals(0, ratings());
        // The fifth connected call opens the first rating.
        call(contactId, true);
        assertEquals(1, ratings());
        host.top().finish();
        // These are connected calls six to nine, which add no rating; the tenth connected call,
        // made below, adds the second.
        for (int i = 0; i < 4; i++) {
            call(contactId, true);
        }
        assertEquals(1, ratings());
        call(contactId, true);
        assertEquals(2, ratings());
    }

    private void call(long contactId, boolean connects) {
        callManager.startCall(host.app, contactId, FRIEND_KEY);
        // FarEnd.lastCallId refers to the call just started, once its call info exists.
        await(host, () -> callManager.getCallInfo() != null);
        if (connects) {
            FarEnd.receiver.onCallStarted(FarEnd.lastCallId);
            await(host, () -> callManager.getCallInfo().getStatus() == CallStatus.ACTIVE);
            // The user hangs up a connected call, while a rejected call is ended by the far end's
            // report. Either way the helper waits below until no call info is left.
            callManager.endCall(host.app);
        } else {
            FarEnd.receiver.onCallRejected(FarEnd.lastCallId);
        }
        await(host, () -> callManager.getCallInfo() == null);
    }

    private int ratings() {
        // Counts every recorded activity that is a RateCallActivity.
        return (int) host.activities.stream().filter(c -> c.get() instanceof RateCallActivity).count();
    }
}
