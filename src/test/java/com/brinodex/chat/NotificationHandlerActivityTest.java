package com.brinodex.chat;

import static com.brinodex.chat.managers.AlertManagerTest.BOB;
import static com.brinodex.chat.managers.AlertManagerTest.CURRENT_CALL;
import static com.brinodex.chat.managers.AlertManagerTest.INCOMING_CALL;
import static com.brinodex.chat.managers.AlertManagerTest.INVITATIONS;
import static com.brinodex.chat.managers.AlertManagerTest.MISSED_CALLS;
import static com.brinodex.chat.managers.AlertManagerTest.callStatus;
import static com.brinodex.chat.managers.AlertManagerTest.contact;
import static com.brinodex.chat.managers.AlertManagerTest.invite;
import static com.brinodex.chat.managers.AlertManagerTest.notification;
import static com.brinodex.chat.managers.AlertManagerTest.posted;
import static com.brinodex.chat.managers.AlertManagerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.modal.Call;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The notification buttons NotificationHandlerActivity acts on: ignore an invitation, ignore or
 * accept (after confirming) a contact's move to a new account, ignore a call, end a call.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerActivityTest {
    private static final String CARL = "c0c0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
    private static final String BOB_NEW = "b1b1b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";

    @Test
    public void theNotificationButtonsIgnoreMergeAndEnd() {
        Host host = new Host();
        host.onboard("Ann");
        host.home();
        invite(host, CARL, "", "Carl");
        tap(host, INVITATIONS, notification(host, INVITATIONS).actions[1].actionIntent);
        assertTrue(host.until(() -> contact(CARL) == null));

        host.home();
        invite(host, BOB, "email:bob@example.com", "Bob");
        tap(host, INVITATIONS, notification(host, INVITATIONS).actions[0].actionIntent);
        ShadowChatCore.incomingMessage(BOB, "hello ann", 0);
        host.home();
        // Bob moves to a new account: ignored, then accepted after the confirmation dialog
        invite(host, BOB_NEW, "email:bob@example.com", "Bob");
        tap(host, INVITATIONS, notification(host, INVITATIONS).actions[1].actionIntent);
        long bob = contact(BOB).getDatabaseKey();
        assertTrue(host.until(() -> ContactMergeTable.getInstance().getMergeForContact(bob) == null));
        host.home();
        invite(host, BOB_NEW, "email:bob@example.com", "Bob");
        // backing out of the confirmation closes it and leaves the move waiting
        Activity handler = host.start(shadowOf(notification(host, INVITATIONS).actions[0].actionIntent).getSavedIntent());
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(host.until(handler::isFinishing));
        assertNotNull(ContactMergeTable.getInstance().getMergeForContact(bob));
        host.start(shadowOf(notification(host, INVITATIONS).actions[0].actionIntent).getSavedIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> posted(host, INVITATIONS) == null));
        assertEquals(Arrays.asList(BOB_NEW), new ArrayList<>(contact(BOB_NEW).getPublicKeys()));

        host.home();
        ShadowChatCore.incomingCall(BOB_NEW);
        tap(host, INCOMING_CALL, notification(host, INCOMING_CALL).actions[0].actionIntent);
        assertTrue(host.until(() -> callStatus(host) == null));
        assertNull(posted(host, MISSED_CALLS));

        ShadowChatCore.incomingCall(BOB_NEW);
        tap(host, INCOMING_CALL, notification(host, INCOMING_CALL).actions[1].actionIntent);
        assertTrue(host.until(() -> callStatus(host) == Call.CallStatus.ACTIVE));
        host.home();
        // the in-call notification is posted as a call starts and the call screen takes it away:
        // it is asked for again as CallManager does, with the user away from the call screen
        BroadcastCentral.sendInCall(host.app, bob);
        tap(host, CURRENT_CALL, notification(host, CURRENT_CALL).actions[0].actionIntent);
        assertTrue(host.until(() -> callStatus(host) == null));
    }
}
