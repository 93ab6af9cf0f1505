/*
 * Takes an unlisted account named Ann through address-book onboarding against a directory that
 * knows two of four contacts and a SummonServer that records summonses. Carol and Dave, bound in
 * the directory, are offered as friends. Erin and Frank, unbound, come next as people to invite,
 * and selecting them all sends one summons. The test ends in ChatActivity with onboarding marked
 * done and each contact listed with its status.
 */
package com.brinodex.chat.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.stubs.StubDirectory;
import com.brinodex.chat.stubs.SummonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The new user's address book: friends with accounts are added, the others invited. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingAddressBookTest {
    private final Host host = new Host();
    private final Screens screens = new Screens(host);

    @Test
    public void addsFriendsAndInvitesOthers() throws Exception {
        SummonServer.start();
        Host.addressBook(
                new Object[] {10L, "Carol", "+44 7911 123456"},
                new Object[] {11L, "Dave", "dave@mail.example"},
                new Object[] {12L, "Erin", "+44 7911 123457"},
                new Object[] {13L, "Frank", "frank@mail.example"});
        StubDirectory.bind("phone:+447911123456", "c".repeat(64));
        StubDirectory.bind("email:dave@mail.example", "d".repeat(64));
        host.unlistedAccount("Ann");

        screens.tap(R.id.btn_connect_addr_book);
        screens.await("friends offered", () -> host.texts().contains("Carol"));
        String offered = host.texts();
        // Friends come in address-book order, and neither unbound contact is among them.
        assertTrue(offered, offered.contains("Carol\nDave\n"));
        assertFalse(offered, offered.contains("Erin"));
        screens.tap(R.id.btn_continue);
        screens.await("others to invite", () -> host.texts().contains("Erin"));
        String invitable = host.texts();
        assertTrue(invitable, invitable.contains("Erin\nFrank\n"));
        // Select all then continue sends the invitations.
        screens.tap(R.id.btn_select_all);
        screens.tap(R.id.btn_continue);
        screens.await("chat with the friends", () -> host.top() instanceof ChatActivity && host.texts().contains("Dave"));

        List<Map<String, String>> summons = SummonServer.getSummons();
        // Both invitees go in one summons, their ids joined by a space in "to", with Ann's
        // nickname as from_name.
        assertEquals(1, summons.size());
        assertEquals("phone:+447911123457 email:frank@mail.example", summons.get(0).get("to"));
        assertEquals("Ann", summons.get(0).get("from_name"));
        assertTrue(host.top() instanceof ChatActivity);
        assertTrue(OnBoardingActivity.isDone(host.app));
        String contacts = host.texts();
        // Friends with accounts show Offline; summoned ones show Invited.
        for (String friend : new String[] {"Carol\nOffline", "Dave\nOffline", "Erin\nInvited", "Frank\nInvited"}) {
            assertTrue(contacts, contacts.contains(friend));
        }
    }
}
