/*
 * Each of four steps first sends the app home, then makes something happen to one contact. It
 * waits for AlertManager's notification under its id, read through Robolectric's
 * NotificationManager shadow, and then replays the notification's PendingIntent with tap. The
 * steps depend on their order. The invitation is answered through its first action before any
 * message or call arrives. The message from the second step is the text the missed-call tap must
 * show again at the end. The public static helpers and ids are also used by
 * CallManagerEndingsTest.
 */
package com.brinodex.chat.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.conversation.ConversationDetailFragment;
import com.brinodex.chat.conversation.PhoneCallFragment;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.modal.Call;
import com.brinodex.chat.stubs.ShadowChatCore;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With the chat in the background, AlertManager posts a notification for an invitation, a
 * message, a call and a missed call; tapping them (through NotificationHandlerActivity) does what
 * they say.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {
    /**
     * Public key of the peer who invites, messages and calls.
     */
    public static final String BOB = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
    // AlertManager's notification ids
    public static final int MESSAGES = 10000, MISSED_CALLS = 10001, INVITATIONS = 10002, CURRENT_CALL = 10003, INCOMING_CALL = 10004;

    @Test
    public void eachNotificationOpensOrAnswersWhatItShows() {
        Host host = new Host();
        host.onboard("Ann");
        host.home();
        invite(host, BOB, "email:bob@example.com", "Bob");
        Notification invitation = notification(host, INVITATIONS);
        assertEquals("Bob", invitation.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The first action of the invitation settles it, so the contact no longer needs to be
        // accepted or rejected.
        tap(host, INVITATIONS, invitation.actions[0].actionIntent);
        assertTrue(host.until(() -> !contact(BOB).needsAcceptOrReject()));

        host.home();
        ShadowChatCore.incomingMessage(BOB, "hello ann", 0);
        Notification message = notification(host, MESSAGES);
        assertEquals("hello ann", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(host, MESSAGES, message.contentIntent);
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.contact_list_container) instanceof ConversationDetailFragment);
        assertTrue(host.texts().contains("hello ann"));

        host.home();
        int call = ShadowChatCore.incomingCall(BOB);
        // The second action of the ringing notification answers the call: the call turns ACTIVE
        // and the PhoneCallFragment opens.
        tap(host, INCOMING_CALL, notification(host, INCOMING_CALL).actions[1].actionIntent);
        assertTrue(host.until(() -> callStatus(host) == Call.CallStatus.ACTIVE));
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.contact_list_container) instanceof PhoneCallFragment);
        ShadowChatCore.hangUp(call);
        // The call counts as over once the call manager holds no call info.
        assertTrue(host.until(() -> callStatus(host) == null));

        host.home();
        call = ShadowChatCore.incomingCall(BOB);
        // Waits for the ringing notification before hanging up, so the call has rung before it
        // ends unanswered.
        notification(host, INCOMING_CALL);
        ShadowChatCore.hangUp(call);
        Notification missed = notification(host, MISSED_CALLS);
        assertEquals("Bob", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Once the call is missed, its ringing notification is withdrawn and only the missed-call
        // one remains.
        assertNull(posted(host, INCOMING_CALL));
        tap(host, MISSED_CALLS, missed.contentIntent);
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.contact_list_container) instanceof ConversationDetailFragment);
        assertTrue(host.texts().contains("hello ann"));
    }

    /** A peer with this key, id and nickname invites the user, and the invite-poll alarm fires. */
    public static void invite(Host host, String fromKey, String fromId, String nickname) {
        // The user's public key comes from the communicator for the current username, and the
        // invite is addressed to that key. Firing the pollForInvites alarm then lets the app pick
        // up the invite without waiting.
        String user = BitTorrentCommunicator.get().getPublicKey(BitTorrentChatApplication.getInstance().getUsername());
        StubDirectory.invite(user, fromKey, fromId, nickname);
        host.fireAlarm("pollForInvites");
    }

    /** The notification with this id once the app has posted it. */
    public static Notification notification(Host host, int id) {
        // The assertion message names the id, so a notification that never appears is identified.
        assertTrue("notification " + id, host.until(() -> posted(host, id) != null));
        // Fetched again, since until only reports whether the condition came true.
        return posted(host, id);
    }

    public static Notification posted(Host host, int id) {
        // Robolectric returns null when nothing is posted under this id, which the callers use as
        // "not shown".
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The user taps the notification (or one of its buttons); the app then takes it away. */
    public static void tap(Host host, int id, PendingIntent tapped) {
        // Starts the intent saved in the PendingIntent directly, then requires the app to cancel
        // the notification.
        host.start(shadowOf(tapped).getSavedIntent());
        assertTrue(host.until(() -> posted(host, id) == null));
    }

    public static Contact contact(String key) {
        return ContactTable.getInstance().getContactByPublicKey(key);
    }

    public static Call.CallStatus callStatus(Host host) {
        Call call = host.service(ChatServerService.class).getCallManager().getCallInfo();
        // Returns null when the call manager holds no call, which the test reads as "call over".
        return (call == null) ? null : call.getStatus();
    }
}
