/*
 * Follows two invitations recorded in StubDirectory for the user's own key. The first is fetched
 * when the in-person screen is left; it shows no row in the contact list, is counted as an
 * invitation and is declined from the settings list, which removes the contact record. The second
 * is fetched by the poll alarm after the user has gone home, shows as a notification, and is
 * accepted by starting the intent behind the notification's Accept action. pendingRow finds the
 * row to decline.
 */
package com.brinodex.chat.contacts;

import static com.brinodex.chat.contacts.Contacts.DAVE;
import static com.brinodex.chat.contacts.Contacts.EVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Invitations recorded for the user arrive through invite polling, as pending rows and as a
 * notification, and are declined or accepted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationTest {
    @Test
    public void invitationsArriveAndAreAnswered() {
        Host host = new Host();
        host.onboard("Alice");

        // leaving the in-person screen polls for invitations
        StubDirectory.invite(Contacts.myKey(), EVE, "", "Eve");
        // Opening and then leaving the in-person screen triggers the poll that picks up Eve's
        // invitation.
        Contacts.menu(host, R.id.action_add_contact);
        Contacts.tap(host, R.id.scan_qr_button);
        // The first back leaves the scan screen, the second leaves the add screen for the contact
        // list.
        host.back();
        host.back();
        assertTrue(host.until(() -> ContactTable.getInstance().countAllInvitations() == 1));
        // No rows are expected: an invitation is counted in the table but never shown as a contact
        // row.
        Contacts.awaitRows(host);
        Contacts.menu(host, R.id.action_settings);
        pendingRow(host, "Eve").findViewById(R.id.refuse_invite).performClick();
        // Declining deletes the contact record outright, so lookup by key returns null.
        assertTrue(host.until(() -> ContactTable.getInstance().getContactByPublicKey(EVE) == null));

        host.back();
        // With the user gone home, the invitation fetched by the alarm is expected as a
        // notification.
        host.home();
        StubDirectory.invite(Contacts.myKey(), DAVE, "", "Dave");
        host.fireAlarm("pollForInvites");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must appear, titled with the inviter's nickname.
        assertTrue(host.until(() -> shadowOf(notifications).getAllNotifications().size() == 1));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Dave", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Accept", notification.actions[0].title.toString());
        // Starting the intent saved in the Accept action's pending intent does what tapping Accept
        // does.
        host.start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertTrue(host.until(() -> ContactTable.getInstance().countAllInvitations() == 0));
        // Accepting leaves no invitations and makes Dave a contact who can get messages, while
        // declined Eve stays gone.
        assertTrue(ContactTable.getInstance().getContactByPublicKey(DAVE).canAddMessages());
        assertNull(ContactTable.getInstance().getContactByPublicKey(EVE));
    }

    /** The settings list's pending invitation row showing this name. */
    private static View pendingRow(Host host, String name) {
        ListView list = (ListView) host.view(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only pending rows have a refuse button, which tells them apart from the settings
            // list's other rows.
            if (row.findViewById(R.id.refuse_invite) != null && name.equals(Contacts.text(row, R.id.contact_name))) {
                return row;
            }
        }
        // Failing names the missing row instead of returning null to the caller.
        throw new AssertionError("no pending row " + name);
    }
}
