/*
 * Checks that tapping a contact row opens a ConversationDetailFragment, and where. On a default
 * screen the conversation replaces the list in the list's container and back returns to the list;
 * on an extra-large landscape screen it fills the detail container while the list and its search
 * field stay. In both layouts opening a conversation clears the unread count but keeps the last
 * message. Tapping another row on the two-pane layout replaces only the detail fragment.
 */
package com.brinodex.chat.contacts;

import static com.brinodex.chat.contacts.Contacts.BOB;
import static com.brinodex.chat.contacts.Contacts.CAROL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.conversation.AbstractConversationDetailFragment;
import com.brinodex.chat.conversation.ConversationDetailFragment;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Tapping a contact opens its conversation, in place of the list or beside it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenConversationTest {
    /** The database outlives a test in this JVM: each test starts with an empty one. */
    @After
    public void closeDatabase() {
        Database.terminate();
    }

    @Test
    public void onePaneOpensInPlaceOfTheList() {
        Host host = new Host();
        host.onboard("Alice");
        Contacts.addFriend(host, BOB + ",Bob");
        ShadowChatCore.incomingMessage(BOB, "hi alice", 0);
        Contacts.awaitRows(host, "Bob|Offline|hi alice|1");

        Contacts.row(host, "Bob").performClick();
        host.settle();
        // With one pane the conversation takes the list's container id.
        Fragment shown = host.top().getFragmentManager().findFragmentById(R.id.contact_list_container);
        assertEquals(ConversationDetailFragment.class, shown.getClass());
        assertTrue(host.texts().contains("hi alice"));

        host.back();
        // Back shows the list again with Bob's unread count cleared and the last message kept.
        Contacts.awaitRows(host, "Bob|Offline|hi alice|");
    }

    /**
     * The xlarge-land qualifiers give the two-pane layout this test needs.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void twoPanesOpenBesideTheList() {
        Host host = new Host();
        host.onboard("Alice");
        Contacts.addFriend(host, CAROL + ",Carol");
        Contacts.addFriend(host, BOB + ",Bob");
        ShadowChatCore.incomingMessage(CAROL, "hi from carol", 0);
        Contacts.awaitRows(host, "Bob|Offline||", "Carol|Offline|hi from carol|1");

        Contacts.row(host, "Carol").performClick();
        host.settle();
        // The search field is still present, so the list stays on screen beside the conversation.
        assertNotNull(host.view(R.id.edit_search));
        Fragment shown = host.top().getFragmentManager().findFragmentById(R.id.contact_detail_container);
        assertEquals(ConversationDetailFragment.class, shown.getClass());
        assertTrue(host.texts().contains("hi from carol"));
        // Carol's unread count clears while her row stays visible.
        Contacts.awaitRows(host, "Bob|Offline||", "Carol|Offline|hi from carol|");

        Contacts.row(host, "Bob").performClick();
        host.settle();
        shown = host.top().getFragmentManager().findFragmentById(R.id.contact_detail_container);
        assertEquals(ConversationDetailFragment.class, shown.getClass());
        // Only the detail container changes; the list container still holds ContactListFragment.
        assertEquals(host.top().getFragmentManager().findFragmentById(R.id.contact_list_container).getClass(), ContactListFragment.class);
        assertTrue(((AbstractConversationDetailFragment) shown).getContactId() != -1);
    }
}
