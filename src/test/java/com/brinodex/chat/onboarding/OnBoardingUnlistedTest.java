/*
 * Walks the unlisted branch of onboarding and the rule on blank nicknames. The first test creates
 * an unlisted account with a nickname and a country. It checks the stored user and then waits
 * until the stub directory shows the new key online. Skipping the address book then leads to the
 * chat screen and marks onboarding done. The second test checks that a blank nickname raises the
 * minimum-size error, keeps Continue disabled and creates no user.
 */
package com.brinodex.chat.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** A new user continues unlisted, then skips the address book. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingUnlistedTest {
    private final Host host = new Host();
    private final Screens screens = new Screens(host);

    @Test
    public void continuesUnlistedThenSkips() {
        host.launch();
        screens.awaitView("intro screen", R.id.btn_create_account);
        screens.tap(R.id.btn_create_account);
        screens.tap(R.id.txt_continue_unlisted);
        screens.type(R.id.edit_nickname, "Cleo");
        // chooseCountry opens the chooser dialog and clicks the row whose country name matches
        // exactly.
        screens.chooseCountry(R.id.btn_phone_country, "Germany");
        screens.tap(R.id.btn_continue);
        // No wait is needed here: the next screen is already shown once the tap settles.
        assertNotNull("connect-address-book screen", host.view(R.id.btn_connect_addr_book));

        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        // The username is checked only as 32 lowercase hex characters.
        assertTrue(app.getUsername().matches("[0-9a-f]{32}"));
        assertTrue(app.isUnlisted());
        // An unlisted user has no identifier list at all, so null is expected rather than an empty
        // list.
        assertNull(app.getUserIdentifiers());
        assertEquals("Cleo", app.getUserNickname());
        assertEquals("+49", app.getSelectedAreaCode());
        assertEquals("DE", app.getSelectedCountryCode());
        // the chat service, started before the user had a name, registers again under it
        String key = BitTorrentCommunicator.get().getPublicKey(app.getUsername());
        // Registration runs on the app's threads, so the test polls the stub directory until this
        // key shows as online.
        screens.await("registered under its name", () -> StubDirectory.isOnline(key));

        screens.tap(R.id.txt_skip_step);
        screens.await("chat", () -> host.top() instanceof ChatActivity);
        // The done flag is read through the application context, separate from the activity that
        // is now on top.
        assertTrue(OnBoardingActivity.isDone(host.app));
    }

    /** The unlisted screen takes no blank nickname. */
    @Test
    public void unlistedScreenRefusesBlankNickname() {
        host.launch();
        screens.awaitView("intro screen", R.id.btn_create_account);
        screens.tap(R.id.btn_create_account);
        screens.tap(R.id.txt_continue_unlisted);
        // Two spaces count as below the minimum size, just as an empty field would.
        EditText nickname = screens.type(R.id.edit_nickname, "  ");
        // The check runs on the keyboard's Done action, which is why the action is invoked by
        // hand.
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(host.app.getString(R.string.error_wrong_nickname_minsize), String.valueOf(nickname.getError()));
        assertFalse(host.view(R.id.btn_continue).isEnabled());
        // No user is created while the nickname is refused.
        assertNull(BitTorrentChatApplication.getInstance().getUsername());
    }
}
