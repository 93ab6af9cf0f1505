/*
 * Checks what the contact list shows: each friend's name, online state, last message and unread
 * count, the badge on the action bar icon, and filtering by the search field. The badge is
 * compared as a bitmap before and after an invitation arrives through the poll alarm. Search is
 * checked against a name typed in another case and against message text, then cleared.
 */
package com.brinodex.chat.contacts;

import static com.brinodex.chat.contacts.Contacts.BOB;
import static com.brinodex.chat.contacts.Contacts.CAROL;
import static com.brinodex.chat.contacts.Contacts.DAVE;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.stubs.ShadowChatCore;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The contact list shows friends, their state and unread messages, the badge, and searches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactListFragmentTest {
    @Test
    public void listShowsFriendsBadgeAndSearches() {
        Host host = new Host();
        host.onboard("Alice");
        // Bob is marked online before he is added, so his row reads Online from the start.
        StubDirectory.setOnline(BOB, true);
        Contacts.addFriend(host, CAROL + ",Carol");
        Contacts.addFriend(host, BOB + ",Bob");
        ShadowChatCore.incomingMessage(CAROL, "lunch at noon?", 0);
        // Bob comes first although Carol was added first.
        Contacts.awaitRows(host, "Bob|Online||", "Carol|Offline|lunch at noon?|1");

        // The icon's bitmap is kept so a change can be found by comparing pixels with sameAs.
        Bitmap badge = badge(host);
        StubDirectory.invite(Contacts.myKey(), DAVE, "", "Dave");
        host.fireAlarm("pollForInvites");
        // The wait's result is not checked here; the assertFalse below states why the bitmap must
        // differ.
        host.until(() -> !badge(host).sameAs(badge));
        assertFalse("the badge counts the invitation", badge(host).sameAs(badge));
        // A pending invitation changes the badge but adds no row.
        Contacts.awaitRows(host, "Bob|Online||", "Carol|Offline|lunch at noon?|1");

        Contacts.type(host, R.id.edit_search, "CAR");
        // "CAR" finds Carol, so the name match ignores case.
        Contacts.awaitRows(host, "Carol|Offline|lunch at noon?|1");
        Contacts.type(host, R.id.edit_search, "noon");
        // "noon" appears only in Carol's last message, so search also matches message text.
        Contacts.awaitRows(host, "Carol|Offline|lunch at noon?|1");
        Contacts.type(host, R.id.edit_search, "");
        // One more second is run after clearing before the full list is expected back.
        host.run(Duration.ofSeconds(1));
        Contacts.awaitRows(host, "Bob|Online||", "Carol|Offline|lunch at noon?|1");
    }

    /** The action bar's icon: the logo with the badge beside it. */
    private static Bitmap badge(Host host) {
        return ((BitmapDrawable) ((ImageView) host.view(android.R.id.home)).getDrawable()).getBitmap();
    }
}
