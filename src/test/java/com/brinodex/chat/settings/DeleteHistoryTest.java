/*
 * Stores a conversation, deletes the history from Settings and checks that it is gone. A contact
 * is befriended, and the chat-core shadow then delivers an incoming message that the app stores
 * and shows. The delete-history option is run twice, first cancelled and then confirmed. After
 * that the message table has nothing for the contact's database key, and neither the contact list
 * nor the opened conversation shows the text.
 */
package com.brinodex.chat.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.dialogs.DeleteHistoryDialog;
import com.brinodex.chat.settings.SettingsListFragment.SettingsOptions;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Settings' delete history, after its dialog, empties every conversation. */
@RunWith(RobolectricTestRunner.class)
public class DeleteHistoryTest {
    private final SettingsUser user = new SettingsUser();

    @Test
    public void deleteHistoryEmptiesTheConversations() {
        // The key is 64 hex characters: "b0" repeated 32 times.
        String bob = "b0".repeat(32);
        user.open("Ann").befriend(bob, "", "Bob");
        user.up();
        ShadowChatCore.incomingMessage(bob, "hello there", 0);
        // A second of app time lets the incoming message be stored and reach the contact list.
        user.host.run(Duration.ofMillis(1000));
        assertTrue(user.host.texts(), user.host.texts().contains("hello there"));

        shadowOf(user.activity).clickMenuItem(R.id.action_settings);
        user.host.settle();
        user.option(SettingsOptions.DELETE_HISTORY);
        // Only the confirmed second run is followed by checks, so the cancel step is not asserted
        // by itself.
        user.answer(user.dialog(DeleteHistoryDialog.class), R.id.btn_cancel);
        user.option(SettingsOptions.DELETE_HISTORY);
        user.answer(user.dialog(DeleteHistoryDialog.class), R.id.btn_ok);
        assertEquals("History deleted.", ShadowToast.getTextOfLatestToast());
        // The contact is looked up by public key to get the database key that messages are stored
        // under.
        assertFalse(ContactMessageTable.getInstance().hasMessageForContact(ContactTable.getInstance().getContactByPublicKey(bob).getDatabaseKey()));

        user.up();
        assertFalse(user.host.texts(), user.host.texts().contains("hello there"));
        user.tap(user.row(R.id.contact_list, "Bob"));
        // "Send" shows that the conversation screen is open before its text is checked.
        assertTrue(user.host.texts().contains("Send"));
        assertFalse(user.host.texts(), user.host.texts().contains("hello there"));
    }
}
