/*
 * Runs one conversation through three sends and a retry, and after each send checks two things:
 * the date label of the newest row and the status stored for that message. Each wait passes a
 * condition to Friends.until and asserts the result, so the test goes on only once the row or the
 * stored status has changed. The online flag and the failure code are switched between sends, and
 * they stay in force for every send that follows.
 */
package com.brinodex.chat.conversation;

import static com.brinodex.chat.conversation.Friends.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.stubs.ShadowChatCore;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A text message is stored, handed to ChatCore, and its status follows the confirmation
 * (202 offline, 200 delivered, an error FAILED with Retry, which sends it again).
 */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
    @Test
    public void sendFollowConfirmationAndRetry() {
        Host host = new Host();
        Friends.start(host, BOB, "Bob");
        Friends.open(host, "Bob");
        // The conversation has finished loading before anything is sent, so lastRow reads rows of
        // this conversation only.
        assertEquals(View.GONE, host.view(R.id.loading_list).getVisibility());

        Friends.send(host, "are you there?");
        // The contact has not been set online yet, so this first send gets the "Sent when online"
        // label and is stored OFFLINE.
        assertTrue(Friends.until(host, () -> "Sent when online".equals(Friends.text(Friends.lastRow(host), R.id.message_date))));
        assertEquals(ContactMessage.Status.OFFLINE, Friends.stored(BOB, false, "are you there?").getStatus());

        // From here the contact is online, and the same send path gives the label "Now" and the
        // stored status RECEIVED.
        StubDirectory.setOnline(BOB, true);
        Friends.send(host, "hello Bob");
        assertTrue(Friends.until(host, () -> "Now".equals(Friends.text(Friends.lastRow(host), R.id.message_date))));
        assertEquals(ContactMessage.Status.RECEIVED, Friends.stored(BOB, false, "hello Bob").getStatus());

        // While this failure code is set, the next send is stored FAILED and its row shows the
        // Retry button.
        ShadowChatCore.failSending(408);
        Friends.send(host, "lost");
        assertTrue(Friends.until(host, () -> Friends.lastRow(host).findViewById(R.id.retry).getVisibility() == View.VISIBLE));
        assertEquals(ContactMessage.Status.FAILED, Friends.stored(BOB, false, "lost").getStatus());

        // A code of 0 lets sends go through again, so the Retry click below can succeed.
        ShadowChatCore.failSending(0);
        Friends.lastRow(host).findViewById(R.id.retry).performClick();
        assertTrue(Friends.until(host, () -> Friends.lastRow(host).findViewById(R.id.retry).getVisibility() == View.GONE));
        // The stored status is polled as well, because it only has to move from FAILED to RECEIVED
        // some time after the button hides.
        assertTrue(Friends.until(host, () -> Friends.status(BOB, false, "lost") == ContactMessage.Status.RECEIVED));
    }
}
