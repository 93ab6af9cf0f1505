/*
 * Drives the whole app through Host, the test's device: it onboards an unlisted account, checks
 * that the registering overlay appeared and was dismissed, makes a friend come online and waits
 * for the list to say so, then presses Exit with System.exit turned into an exception. Last it
 * reopens the database as a new start would, to check what Exit left stored.
 */
package com.brinodex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.contacts.Contacts;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/**
 * The chat service registers, which clears the "registering" overlay; menu Exit marks the
 * friends offline, stops the service and ends the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest {
    /**
     * The friend's key; the stub directory marks it online, and addFriend takes it joined to the
     * name by a comma.
     */
    private static final String BOB = "b0b0000000000000000000000000000000000000000000000000000000000001";

    @Test
    public void registersThenExitStopsTheService() {
        Host host = new Host();
        host.onboard("Alice");
        ProgressDialog overlay = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.registering_to_network), shadowOf(overlay).getMessage().toString());
        // Not showing means registration finished and closed the overlay.
        assertFalse(overlay.isShowing());

        StubDirectory.setOnline(BOB, true);
        Contacts.addFriend(host, BOB + ",Bob");
        assertTrue(host.until(() -> ContactTable.getInstance().countAllOnlineContacts() == 1));
        assertTrue(host.until(() -> host.texts().contains("Online")));

        // the app ends the process at the end of Exit: the test keeps its JVM and sees the call
        SecurityException exit = null;
        // checkPermission allows everything, so the app keeps running and the test can remove this
        // manager later; only checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(host.top()).clickMenuItem(R.id.action_exit);
            // Keeps the app running until the exit throws; if it never does, until gives up after
            // 20 seconds, exit stays null and the assertion below fails.
            host.until(() -> false);
        } catch (SecurityException e) {
            exit = e;
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit.getMessage());
        assertTrue(shadowOf(host.service(ChatServerService.class)).isStoppedBySelf());
        assertEquals(null, host.top());
        // as the next start finds them
        Database.initialize(host.app, null);
        assertEquals(0, ContactTable.getInstance().countAllOnlineContacts());
        assertEquals(1, ContactTable.getInstance().getAllKeys().size());
    }
}
