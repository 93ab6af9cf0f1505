/*
 * Sets up Alice with Bob and Carol, then lets the directory deliver two invites from Bob so that
 * his contact gains keys. It sends one message, switches the conversation to the other key through
 * the Choose menu, and checks that the next message is stored under that key. Finally, a draft
 * typed for Bob survives leaving his conversation and does not appear in Carol's.
 */
package com.brinodex.chat.conversation;

import static com.brinodex.chat.conversation.Friends.BOB;
import static com.brinodex.chat.conversation.Friends.CAROL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A friend with several keys; Choose picks the key the conversation sends to. A draft typed
 * for one friend is still there on returning to that friend, and only there.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseKeyTest {
    /**
     * A second key for Bob, distinct from BOB, that the directory invites from as his phone.
     */
    static final String BOB_PHONE = "b0b0000000000000000000000000000000000000000000000000000000000002";

    @Test
    public void chooseKeyAndKeepDraft() throws Exception {
        Host host = new Host();
        Friends.start(host, BOB, "Bob", CAROL, "Carol");
        // Bob invites from his key with his email, then from his new phone's key with that email
        String myKey = BitTorrentCommunicator.get().getPublicKey(BitTorrentChatApplication.getInstance().getUsername());
        StubDirectory.invite(myKey, BOB, "email:bob@example.com", "Bob");
        // Firing the alarm makes the app poll for invites now instead of waiting for its schedule.
        host.fireAlarm("pollForInvites");
        long bob = ContactTable.getInstance().getContactByPublicKey(BOB).getDatabaseKey();
        // Bob's contact is expected to hold two keys after the first invite, before the phone key
        // arrives.
        assertTrue(Friends.until(host, () -> ContactKeyTable.getInstance().getKeysForContact(bob).size() == 2));
        StubDirectory.invite(myKey, BOB_PHONE, "email:bob@example.com", "Bob");
        host.fireAlarm("pollForInvites");
        assertTrue(Friends.until(host, () -> ContactKeyTable.getInstance().hasPublicKey(BOB_PHONE)));

        Friends.open(host, "Bob");
        Friends.send(host, "first");
        assertTrue(Friends.until(host, () -> Friends.stored(BOB, false, "first") != null));
        // The key the first message went to, used below to pick a different one.
        String first = Friends.stored(BOB, false, "first").getPublicKey();
        assertTrue(shadowOf(host.top()).getOptionsMenu().findItem(R.id.action_choose).isVisible());
        shadowOf(host.top()).clickMenuItem(R.id.action_choose);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView keys = dialog.getListView();
        assertEquals(2, keys.getCount());
        // Picks the list position whose key is not the one "first" went to: 1 when position 0
        // matches it, otherwise 0.
        int other = first.equals(((ContactKey) keys.getItemAtPosition(0)).mPublicKey) ? 1 : 0;
        String chosen = ((ContactKey) keys.getItemAtPosition(other)).mPublicKey;
        shadowOf(dialog).clickOnItem(other);
        host.settle();
        Friends.send(host, "second");
        assertTrue(Friends.until(host, () -> Friends.stored(BOB, false, "second") != null));
        assertEquals(chosen, Friends.stored(BOB, false, "second").getPublicKey());

        ((EditText) host.view(R.id.edit_message)).setText("see you at");
        // Back leaves with the typed text unsent; Carol's box must be empty and Bob's must still
        // hold the text.
        host.back();
        Friends.open(host, "Carol");
        assertEquals("", ((EditText) host.view(R.id.edit_message)).getText().toString());
        host.back();
        Friends.open(host, "Bob");
        assertEquals("see you at", ((EditText) host.view(R.id.edit_message)).getText().toString());
    }
}
