/*
 * Bob's message arrives while the contact list shows. The test checks the stored message, an
 * unread count of 1, the last-message text, and one notification titled with his name and carrying
 * the text. Opening the conversation must mark the message read and clear the notification. A
 * second message that arrives while the conversation is open must be read at once and never
 * notified.
 */
package com.brinodex.chat.conversation;

import static com.brinodex.chat.conversation.Friends.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.List;

/**
 * A message from a friend is stored, counted unread in the contact list and notified; opening
 * the conversation shows it, reads it and clears the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {
    @Test
    public void receiveCountNotifyShow() {
        Host host = new Host();
        Friends.start(host, BOB, "Bob");
        ShadowChatCore.incomingMessage(BOB, "hi Alice", 0);
        ListView contacts = (ListView) host.view(R.id.contact_list);
        // The count is read from the first row, the only contact; until() is needed because
        // storing and counting run off the host's clock.
        assertTrue(Friends.until(host, () -> "1".equals(Friends.text(contacts.getChildAt(0), R.id.contact_unread))));
        assertEquals("hi Alice", Friends.text(contacts.getChildAt(0), R.id.contact_last_message));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Bob", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi Alice", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(Friends.stored(BOB, false, "hi Alice"));

        Friends.open(host, "Bob");
        assertEquals("hi Alice", Friends.text(Friends.lastRow(host), R.id.message));
        // The read state is written in the background, so it is awaited rather than asserted at
        // once.
        assertTrue(Friends.until(host, () -> Friends.stored(BOB, false, "hi Alice").isRead()));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // one arriving while the conversation is open is shown there, read and not notified
        ShadowChatCore.incomingMessage(BOB, "still there?", 0);
        assertTrue(Friends.until(host, () -> "still there?".equals(Friends.text(Friends.lastRow(host), R.id.message))));
        assertTrue(Friends.until(host, () -> Friends.stored(BOB, false, "still there?").isRead()));
        // Zero notifications at this point covers the second message too.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
