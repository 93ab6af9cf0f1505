/*
 * Drives the add-friend screen through the Contacts helpers and checks what each step leaves
 * behind: invites recorded by StubDirectory, summons recorded by SummonServer, the dialogs shown
 * and the rows of the contact list. Each test onboards a fresh user named "Alice" before opening
 * the add screen, and the database is closed after each test so the next one starts empty. Invites
 * go to identifiers that StubDirectory has bound to a key, and summons to those it has not.
 */
package com.brinodex.chat.contacts;

import static com.brinodex.chat.contacts.Contacts.BOB;
import static com.brinodex.chat.contacts.Contacts.DAVE;
import static com.brinodex.chat.contacts.Contacts.EVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.stubs.StubDirectory;
import com.brinodex.chat.stubs.SummonServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Adding a friend by email, phone or public key, with the address book's suggestions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddContactFragmentTest {
    /** The database outlives a test in this JVM: each test starts with an empty one. */
    @After
    public void closeDatabase() {
        Database.terminate();
    }

    @Test
    public void friendRequestsAndSummons() throws Exception {
        // Summons from an earlier test in this JVM are cleared, so the later check that exactly
        // one was sent counts only this test's.
        SummonServer.start();
        SummonServer.clearSummons();
        // Both rows carry contact id 10, so the address book groups them into one person with two
        // email addresses; only the work address is bound to a key below.
        Host.addressBook(
                new Object[] {10L, "Dave Doe", "dave@work.example"},
                new Object[] {10L, "Dave Doe", "dave@home.example"});
        StubDirectory.bind("email:bob@mail.example", BOB);
        StubDirectory.bind("email:dave@work.example", DAVE);
        Host host = new Host();
        host.onboard("Alice");

        Contacts.addFriend(host, "bob@mail.example");
        // Rows read as name|status|last message|unread count; added by email with no nickname, the
        // address itself is the shown name.
        Contacts.awaitRows(host, "bob@mail.example|Offline||");
        assertEquals(1, StubDirectory.takeInvites(BOB).size());

        Contacts.menu(host, R.id.action_add_contact);
        // Typing "dave" leaves a single suggestion even though two address rows match, because
        // both belong to contact 10.
        Contacts.type(host, R.id.edit_id, "dave");
        ListView suggestions = (ListView) host.view(R.id.phone_contact_list);
        assertEquals(1, suggestions.getCount());
        // Picking the suggestion invites the key bound to the work address right away, then opens
        // the screen offering to invite the unbound home address.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertTrue(host.until(() -> host.view(R.id.btn_send_invitation) != null));
        assertTrue(host.texts().contains("dave@home.example"));
        assertEquals(1, StubDirectory.takeInvites(DAVE).size());

        // The unbound home address gets a summons instead of an invite, sent under the onboarded
        // display name.
        Contacts.tap(host, R.id.btn_send_invitation);
        assertTrue(host.until(() -> host.view(R.id.contact_list) != null));
        List<Map<String, String>> summons = SummonServer.getSummons();
        assertEquals(1, summons.size());
        assertEquals("email:dave@home.example", summons.get(0).get("to"));
        assertEquals("Alice", summons.get(0).get("from_name"));
        // Dave shows twice: once as the friend found through the work address and once as the
        // pending summons to the home address.
        Contacts.awaitRows(host, "bob@mail.example|Offline||", "Dave Doe|Offline||", "Dave Doe|Invited||");
    }

    /** A friend asked for again can't be invited: the offer to try again outlives turning the screen. */
    @Test
    public void retryOfferOutlivesTurningTheScreen() {
        Host host = new Host();
        host.onboard("Alice");
        Contacts.addFriend(host, EVE);
        Contacts.menu(host, R.id.action_add_contact);
        Contacts.type(host, R.id.edit_id, EVE);
        // Eve is already a friend, so adding her again brings up a dialog rather than returning to
        // the list.
        Contacts.tap(host, R.id.add_friend_button);
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));

        // Recreating the top activity is what turning the screen does; the dialog shown afterwards
        // must still carry the retry title.
        host.activities.stream().filter(c -> c.get() == host.top()).findFirst().get().recreate();
        host.settle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals(host.app.getString(R.string.invite_retry_title), title.getText().toString());
    }

    @Test
    public void addIsEnabledForValidIdsOnly() {
        Host host = new Host();
        host.onboard("Alice");
        Contacts.menu(host, R.id.action_add_contact);
        // Valid: an email with a dotted domain, a phone number with or without spaces, parentheses
        // or dashes, a full key, and a key followed by one nickname.
        String[] valid = {"bob@mail.example", "+1 202 555 0143", "+1 (202) 555-0143", "2025550143", BOB, BOB + ",Bob"};
        // Invalid: an email without a dotted domain, too few digits, a plain word, a key one
        // character short or long, a comma with an empty nickname, and two nicknames.
        String[] invalid = {"bob@mail", "12345", "bob", BOB.substring(1), BOB + "0", BOB + ",", "," , BOB + ",Bob,Bobby"};
        for (String id : valid) {
            Contacts.type(host, R.id.edit_id, id);
            // The id is passed as the assertion message, so a failure names the input; type has
            // already waited 1500 ms for the button state to update.
            assertTrue(id, host.view(R.id.add_friend_button).isEnabled());
        }
        for (String id : invalid) {
            Contacts.type(host, R.id.edit_id, id);
            assertTrue(id, !host.view(R.id.add_friend_button).isEnabled());
        }
    }
}
