/*
 * Runs edit mode on three friends, one of whom has an unread message. Bob and Eve are picked and
 * deleted in one confirmed action, then Carol's messages are deleted and checked in the message
 * table, and finally Carol is renamed through the name dialog. Each step is checked by waiting for
 * the contact list's rows.
 */
package com.brinodex.chat.contacts;

import static com.brinodex.chat.contacts.Contacts.BOB;
import static com.brinodex.chat.contacts.Contacts.CAROL;
import static com.brinodex.chat.contacts.Contacts.EVE;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Edit mode deletes friends and a friend's messages, and renames a friend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditModeTest {
    @Test
    public void deletesFriendsMessagesAndRenames() {
        Host host = new Host();
        host.onboard("Alice");
        Contacts.addFriend(host, BOB + ",Bob");
        Contacts.addFriend(host, CAROL + ",Carol");
        Contacts.addFriend(host, EVE + ",Eve");
        ShadowChatCore.incomingMessage(CAROL, "hi from carol", 0);
        Contacts.awaitRows(host, "Bob|Offline||", "Carol|Offline|hi from carol|1", "Eve|Offline||");

        // In edit mode the clicks on Bob's and Eve's rows pick them for the delete action that
        // follows.
        Contacts.menu(host, R.id.action_edit);
        Contacts.row(host, "Bob").performClick();
        Contacts.row(host, "Eve").performClick();
        Contacts.menu(host, R.id.action_delete_contacts);
        // The deletion takes effect only once the confirmation dialog's positive button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Contacts.awaitRows(host, "Carol|Offline|hi from carol|1");

        // Carol's database key is read now so her messages can be looked up directly in the table
        // afterwards.
        long carol = ContactTable.getInstance().getContactByPublicKey(CAROL).getDatabaseKey();
        Contacts.row(host, "Carol").performClick();
        Contacts.menu(host, R.id.action_delete_messages);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row keeps Carol but loses both the last message and the unread count.
        Contacts.awaitRows(host, "Carol|Offline||");
        // The table is checked too, so deletion is proven in storage and not only in the view.
        assertFalse(ContactMessageTable.getInstance().hasMessageForContact(carol));

        Contacts.menu(host, R.id.action_edit_name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The name field is the last child of the dialog's content view; its text replaces the
        // nickname when OK is pressed.
        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.contentView);
        ((EditText) content.getChildAt(content.getChildCount() - 1)).setText("Caroline");
        dialog.findViewById(R.id.btn_ok).performClick();
        Contacts.awaitRows(host, "Caroline|Offline||");
    }
}
