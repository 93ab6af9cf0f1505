package com.brinodex.chat;

import static com.brinodex.chat.WebHandlerActivityTest.open;
import static com.brinodex.chat.managers.AlertManagerTest.INVITATIONS;
import static com.brinodex.chat.managers.AlertManagerTest.contact;
import static com.brinodex.chat.managers.AlertManagerTest.invite;
import static com.brinodex.chat.managers.AlertManagerTest.notification;
import static com.brinodex.chat.managers.AlertManagerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;

import com.brinodex.chat.contacts.Contacts;
import com.brinodex.chat.conversation.ConversationDetailFragment;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.settings.SettingsListFragment;
import com.brinodex.chat.stubs.ShadowChatCore;
import com.brinodex.chat.stubs.StubDirectory;
import com.brinodex.chat.stubs.SummonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The invite links WebHandlerActivity reads: one certifying its sender's identity (checked, and
 * a merge for a known contact), one naming a key (also in the opaque form), malformed ones, and
 * the user's identity question answered with Back or failing the server's check, and a link from
 * someone the user summoned.
 */
@RunWith(RobolectricTestRunner.class)
public class WebHandlerLinksTest {
    private static final String BOB = WebHandlerActivityTest.BOB;
    private static final String BOB_NEW = "b1b1b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
    private static final String CARL = "c0c0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
    private static final String EVE = "e0e0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
    private static final String FAY = "f0f0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
    private static final String DAN = "d0d0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";

    @Test
    public void linksAddWhatTheyCertifyOrNameAndNothingElse() throws Exception {
        Host host = new Host();
        host.onboard("Ann");
        // the user summons Fay, who has no account yet
        SummonServer.start();
        Contacts.menu(host, R.id.action_add_contact);
        Contacts.type(host, R.id.edit_id, "fay@example.com");
        Contacts.tap(host, R.id.add_friend_button);
        assertTrue(host.until(() -> host.view(R.id.btn_send_invitation) != null));
        Contacts.tap(host, R.id.btn_send_invitation);
        assertTrue(host.until(() -> host.view(R.id.contact_list) != null));
        host.home();
        StubDirectory.bind("email:carl@example.com", CARL);
        follow(host, "bleep://invite?u=Carl&c=email:carl@example.com");
        assertTrue(contact(CARL).isSummoning());
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.contact_list_container) instanceof SettingsListFragment);

        int contacts = ContactTable.getInstance().getAllKeys().size();
        follow(host, "bleep://invite?u=Nobody&c=email:nobody@example.com");
        follow(host, "bleep://invite?u=Dan&k=not-a-key");
        follow(host, "bleep://invite?k=" + DAN);
        assertEquals(contacts, ContactTable.getInstance().getAllKeys().size());

        follow(host, "bleep:invite?u=Dan&k=" + DAN);
        assertTrue(contact(DAN).isSummoning());

        // Back on the identity question: the named contact is added, the identity is not
        Activity link = open(host, "bleep://invite?u=Eve&k=" + EVE + "&id=email:ann@example.com&token=123456");
        for (Fragment f : link.getFragmentManager().getFragments()) {
            ((DialogFragment) f).getDialog().cancel();
        }
        assertTrue(host.until(link::isFinishing));
        assertTrue(host.until(() -> contact(EVE) != null));
        assertNull(BitTorrentChatApplication.getInstance().getUserIdentifiers());
        // an identity whose token the server does not know is not added
        link = open(host, "bleep://invite?u=Eve&k=" + EVE + "&id=email:ann@example.com&token=000000");
        WebHandlerActivityTest.answer(link, R.id.btn_ok);
        assertTrue(host.until(link::isFinishing));
        assertNull(BitTorrentChatApplication.getInstance().getUserIdentifiers());

        // a known contact certified under a new key: a merge, and the conversation opens
        host.home();
        invite(host, BOB, "email:bob@example.com", "Bob");
        tap(host, INVITATIONS, notification(host, INVITATIONS).actions[0].actionIntent);
        ShadowChatCore.incomingMessage(BOB, "hello ann", 0);
        StubDirectory.bind("email:bob@example.com", BOB_NEW);
        follow(host, "bleep://invite?u=Bob&c=email:bob@example.com");
        assertEquals(BOB_NEW, ContactMergeTable.getInstance().getMergeForContact(contact(BOB).getDatabaseKey()).mPublicKey);
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.contact_list_container) instanceof ConversationDetailFragment);
        assertTrue(host.texts().contains("hello ann"));

        // Fay, whom the user summoned, sends a certified link: the summoned contact takes the key
        // and the name, and its conversation opens
        StubDirectory.bind("email:fay@example.com", FAY);
        follow(host, "bleep://invite?u=Fay&c=email:fay@example.com");
        assertEquals("Fay", contact(FAY).getDisplayName());
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.contact_list_container) instanceof ConversationDetailFragment);
    }

    /** Opens a link that asks no question and lets it run to its end. */
    private static void follow(Host host, String link) {
        Activity handler = open(host, link);
        assertTrue(link, host.until(handler::isFinishing));
        host.settle();
    }
}
