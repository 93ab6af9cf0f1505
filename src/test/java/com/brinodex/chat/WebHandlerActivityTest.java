package com.brinodex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.settings.SettingsListFragment;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An invite link opened while the app is closed: the user confirms the identity it was sent
 * to, which the server checks; the inviting contact is added and the settings open.
 */
@RunWith(RobolectricTestRunner.class)
public class WebHandlerActivityTest {
    static final String BOB = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";

    @Test
    public void anInviteLinkWhileTheAppIsClosedAddsTheIdentityAndTheInvitingContact() {
        Host host = new Host();
        host.onboard("Ann");
        host.closeApp();

        String token = StubDirectory.issueCode("email:ann@example.com");
        Activity link = open(host, "bleep://invite?u=Bob&k=" + BOB + "&id=email:ann@example.com&token=" + token);
        answer(link, R.id.btn_ok);
        assertTrue(host.until(link::isFinishing));

        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        Identifier id = app.getUserIdentifiers().get(0);
        assertEquals("ann@example.com", id.getData());
        String ann = BitTorrentCommunicator.get().getPublicKey(app.getUsername());
        assertEquals(ann, BitTorrentCommunicator.get().regServerMultiFind(new String[] {"email:ann@example.com"})[0]);
        Contact bob = ContactTable.getInstance().getContactByPublicKey(BOB);
        assertTrue(bob.isSummoning());
        assertEquals("Bob", bob.getDisplayName());
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.contact_list_container) instanceof SettingsListFragment);
    }

    /** The user opens the link; the device resolves it through the package manager. */
    static Activity open(Host host, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo info = host.app.getPackageManager().resolveActivity(view, 0).activityInfo;
        return host.start(view.setComponent(new ComponentName(info.packageName, info.name)));
    }

    /** Taps a button (R.id.btn_ok, R.id.btn_cancel) of the identity dialog the link shows. */
    static void answer(Activity link, int button) {
        for (Fragment f : link.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).getDialog().findViewById(button).performClick();
            }
        }
    }
}
