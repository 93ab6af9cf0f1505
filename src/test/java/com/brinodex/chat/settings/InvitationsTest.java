/*
 * Drives pending invitations from Settings and the full list behind its "more" link. Five stub
 * invitations arrive, and Settings shows four of them while the full list shows all five.
 * Declining one from the full list sends the user back to Settings, where the row, the link and
 * the contact are gone. Accepting one in Settings removes its row and leaves a contact that no
 * longer needs an answer.
 */
package com.brinodex.chat.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pending invitations in Settings: accept, decline, and "more" for the full list. */
@RunWith(RobolectricTestRunner.class)
public class InvitationsTest {
    private final SettingsUser user = new SettingsUser();

    @Test
    public void invitationsAcceptDeclineAndTheFullList() {
        user.open("Ann");
        for (int n = 1; n <= 5; n++) {
            // Invitation n comes from the key made of "a" plus n repeated 32 times, so the third
            // is "a3a3…" with 64 characters, and its name is "Peer" plus n.
            StubDirectory.invite(user.myKey(), ("a" + n).repeat(32), "", "Peer" + n);
        }
        user.pollInvites();
        // Only invitation rows are counted, since countRows looks for an accept button. Settings
        // shows four of the five.
        assertEquals(4, countRows(user.list(R.id.settings_list)));

        user.tap(user.host.view(R.id.expander_link));
        assertTrue(user.top() instanceof InvitationListFragment);
        ListView full = user.list(R.id.settings_list);
        assertEquals(5, countRows(full));
        // The name is read before the tap because the declined row leaves the list.
        String declined = name(full, 0);
        user.tap(full.getChildAt(0).findViewById(R.id.refuse_invite));
        // four left: the full list gives way to Settings, which drops the declined row
        assertTrue(user.await(() -> user.top() instanceof SettingsListFragment));
        assertNull(user.row(declined));
        assertNull(user.host.view(R.id.expander_link));
        // The key is rebuilt from the name: for example, "Peer3" gives substring(4) = "3", and
        // "a3" repeated 32 times is that invitation's key. This holds only for single-digit n.
        assertNull(ContactTable.getInstance().getContactByPublicKey(("a" + declined.substring(4)).repeat(32)));

        String accepted = name(user.list(R.id.settings_list), 1);
        user.tap(user.row(accepted).findViewById(R.id.accept_invite));
        assertNull(user.row(accepted));
        assertEquals(3, countRows(user.list(R.id.settings_list)));
        // An accepted contact stays in the table but no longer waits for accept or reject.
        assertFalse(ContactTable.getInstance().getContactByPublicKey(("a" + accepted.substring(4)).repeat(32)).needsAcceptOrReject());
    }

    /**
     * getChildAt indexes the rows laid out on screen, not adapter positions.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.contact_name)).getText().toString();
    }

    /**
     * Rows without an accept button, such as ordinary settings rows, add 0 to the count.
     */
    private static int countRows(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            n += list.getChildAt(i).findViewById(R.id.accept_invite) == null ? 0 : 1;
        }
        return n;
    }
}
