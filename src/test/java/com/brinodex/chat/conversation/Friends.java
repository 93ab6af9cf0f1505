package com.brinodex.chat.conversation;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.contacts.Contacts;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start the conversation jobs share, done as a user does it: an onboarded app whose user adds
 * friends by public key on the add-friend screen and opens a conversation from the contact list.
 */
class Friends {
    static final String BOB = "b0b0000000000000000000000000000000000000000000000000000000000001";
    static final String CAROL = "ca201000000000000000000000000000000000000000000000000000000000c1";

    /** Onboards a new user and adds each friend: key, name, key, name... */
    static void start(Host host, String... keysAndNames) {
        host.onboard("Alice");
        for (int i = 0; i < keysAndNames.length; i += 2) {
            Contacts.addFriend(host, keysAndNames[i] + "," + keysAndNames[i + 1]);
        }
    }

    /** Taps the contact list row showing this name. */
    static void open(Host host, String name) {
        ListView list = (ListView) host.view(R.id.contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.contact_name))) {
                list.getChildAt(i).performClick();
                host.run(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError(name + " not in the contact list");
    }

    /** Types the text and taps Send. */
    static void send(Host host, String text) {
        ((EditText) host.view(R.id.edit_message)).setText(text);
        host.click(R.id.btn_send);
        host.run(Duration.ofSeconds(1));
    }

    /** The status of that stored message, null when there is none. */
    static ContactMessage.Status status(String key, boolean bWhisper, String text) {
        ContactMessage message = stored(key, bWhisper, text);
        return (message == null) ? null : message.getStatus();
    }

    /**
     * Lets the app run until the condition holds, at most 10 s: the app's database work runs on
     * threads of its own that the host does not wait for. Returns the condition.
     */
    static boolean until(Host host, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.run(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    /** The conversation's last row on screen. */
    static View lastRow(Host host) {
        ListView list = (ListView) host.view(R.id.message_list);
        return list.getChildAt(list.getChildCount() - 1);
    }

    static String text(View row, int id) {
        TextView view = (row == null) ? null : (TextView) row.findViewById(id);
        return (view == null || view.getVisibility() != View.VISIBLE) ? null : view.getText().toString();
    }

    /** The stored message of the friend with this key and text, null when there is none. */
    static ContactMessage stored(String key, boolean bWhisper, String text) {
        long contactId = ContactTable.getInstance().getContactByPublicKey(key).getDatabaseKey();
        List<ContactMessage> messages = ContactMessageTable.getInstance().getMessagesForContact(contactId, 0, 999, bWhisper);
        for (ContactMessage message : (messages == null) ? new ArrayList<ContactMessage>() : messages) {
            if (text.equals(message.getMessage())) {
                return message;
            }
        }
        return null;
    }
}
