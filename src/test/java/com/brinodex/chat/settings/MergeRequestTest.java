/*
 * Each invitation is sent from a new key with the same email identifier, and Settings shows it on
 * the existing contact's row marked as updated. The first request is declined, and the second is
 * accepted but cancelled in the dialog, and both leave no merge record and keep the old key. The
 * third is accepted and merged, which moves the contact's database key to the new key and keeps
 * the stored message.
 */
package com.brinodex.chat.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.stubs.ShadowChatCore;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Merge requests in Settings: a friend with history who invites from a new key. Decline and the
 * dialog's Cancel drop the request and keep the key; the dialog's Merge moves the contact to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeRequestTest {
    private final SettingsUser user = new SettingsUser();

    @Test
    public void mergeRequestDeclineCancelAndMerge() {
        String bob = "b1".repeat(32);
        // The email identifier given here is what later invitations must repeat to count as the
        // same person.
        user.open("Ann").befriend(bob, "email:bob@example.com", "Bob");
        ShadowChatCore.incomingMessage(bob, "hello", 0);
        // The incoming message gives the contact history, which the final check expects to survive
        // the merge.
        user.host.run(Duration.ofMillis(1000));
        long bobId = ContactTable.getInstance().getContactByPublicKey(bob).getDatabaseKey();

        // The row is found under the known name "Bob" even when the invitation carries another
        // name.
        request("b2".repeat(32), "Bob");
        user.tap(user.row("Bob").findViewById(R.id.refuse_invite));
        assertNull(ContactMergeTable.getInstance().getMergeForContact(bobId));

        request("b3".repeat(32), "Bobby");
        user.tap(user.row("Bob").findViewById(R.id.accept_invite));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog names the contact's current name and the name the new account uses.
        assertEquals("Bob has moved to a new account as Bobby. Merge it into your contact?", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        user.host.run(Duration.ofMillis(1000));
        assertNull(ContactMergeTable.getInstance().getMergeForContact(bobId));
        // After the cancel, the old key still maps to the same database key.
        assertEquals(bobId, ContactTable.getInstance().getContactByPublicKey(bob).getDatabaseKey());

        String moved = "b4".repeat(32);
        request(moved, "Bobby");
        user.tap(user.row("Bob").findViewById(R.id.accept_invite));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        user.host.run(Duration.ofMillis(1000));
        assertNull(user.row("Bob"));
        assertNull(ContactMergeTable.getInstance().getMergeForContact(bobId));
        assertNull(ContactTable.getInstance().getContactByPublicKey(bob));
        // The merge keeps the database key but moves it to the new key, so messages stored under
        // it remain.
        assertEquals(bobId, ContactTable.getInstance().getContactByPublicKey(moved).getDatabaseKey());
        assertTrue(ContactMessageTable.getInstance().hasMessageForContact(bobId));
    }

    /** Bob invites from a new key with his known id: Settings lists him as updated. */
    private void request(String key, String name) {
        // The invitation reuses the contact's email identifier while the key changes on each call.
        StubDirectory.invite(user.myKey(), key, "email:bob@example.com", name);
        user.pollInvites();
        View row = user.row("Bob");
        assertNotNull(row);
        // Each request must first show the row flagged as updated before the test answers it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.contact_updated).getVisibility());
    }
}
