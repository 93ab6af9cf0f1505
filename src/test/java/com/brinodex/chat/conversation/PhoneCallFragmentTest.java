/*
 * Builds an onboarded app with one online friend and opens the conversation before each test. The
 * test places five calls from the menu: on the first it checks the title, the running duration,
 * mute and the loudspeaker, and on the later ones that mute was reset. It then rates the call. The
 * static helpers are shared with the incoming-call test, and await() polls in wall-clock time
 * between settles of the host.
 */
package com.brinodex.chat.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.RateCallActivity;
import com.brinodex.chat.chatserver.ChatCore;
import com.brinodex.chat.contacts.Contacts;
import com.brinodex.chat.stubs.ShadowBitTorrentCommunicator;
import com.brinodex.chat.stubs.ShadowChatCore;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Calls with a friend from the start of an onboarded app (outgoing; incoming ones are in PhoneCallFragmentIncomingTest), on the
 * ChatCore stand-in, whose far end answers every call at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallFragmentTest {
    /**
     * 64 characters, "ab" repeated 32 times, the same length as the keys the other conversation
     * tests use.
     */
    public static final String FRIEND_KEY = "ab".repeat(32);
    private Host host;

    @Before
    public void setUp() {
        host = onboardWithFriend();
        openConversation(host);
    }

    /** Onboards and adds the online peer FRIEND_KEY as "Friend" by public key: the contact list shows it. */
    public static Host onboardWithFriend() {
        Host host = new Host();
        // the device's part: the dial tone's media described to Robolectric's media player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + host.app.getPackageName() + "/" + R.raw.dial),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        host.onboard("Me");
        // The peer is marked online before it is added, so the contact list can show "Online" once
        // the contact appears.
        StubDirectory.setOnline(FRIEND_KEY, true);
        Contacts.addFriend(host, FRIEND_KEY + ",Friend");
        // Waits for exactly one row and the "Online" text, so callers start from a settled list.
        await(host, () -> ((ListView) host.view(R.id.contact_list)).getChildCount() == 1
                && host.texts().contains("Online"));
        return host;
    }

    /** Taps the friend on the contact list: the conversation opens. */
    public static void openConversation(Host host) {
        ((ListView) host.view(R.id.contact_list)).getChildAt(0).performClick();
        await(host, () -> host.view(R.id.edit_message) != null);
    }

    /** Lets the app run until the condition holds (its chat thread works in real time). */
    public static void await(Host host, BooleanSupplier condition) {
        // The deadline is checked before each retry, so a condition that never holds fails the
        // test with "timed out" after about 10 s instead of returning.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean shown(Host host, int id) {
        // isShown() is true only when the view and all its ancestors are visible and attached, so
        // a view that exists but is hidden counts as not shown.
        return host.view(id) != null && host.view(id).isShown();
    }

    public static Notification notification(Host host, String text) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text is
            // skipped rather than throwing. The match is by substring, so "Incoming call" also
            // finds "Incoming call from Friend".
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void j18OutgoingCall() throws Exception {
        // Each end of a call waits for either the conversation or RateCallActivity; the rating
        // screen is asserted only after the fifth call.
        for (int call = 1; call <= 5; call++) {
            shadowOf(host.top()).clickMenuItem(R.id.action_call);
            await(host, () -> shown(host, R.id.btn_layout_end));
            if (call == 1) {
                assertTrue(host.texts().contains("Call with\nFriend\n"));
                // A wall-clock second and a second of host time both pass, so the duration reads
                // between 00:01 and 00:09.
                Thread.sleep(1000);
                host.run(Duration.ofSeconds(1));
                assertTrue(((TextView) host.view(R.id.call_duration)).getText().toString().matches("00:0[1-9]"));
                host.click(R.id.mute_button);
                await(host, () -> ChatCore.getInputVolume() == 0);
                host.click(R.id.output_device_button);
                ShadowDialog.getLatestDialog().findViewById(R.id.output_speaker).performClick();
                await(host, () -> ShadowChatCore.getOutputDevice() == ChatCore.OutputDevice.LOUDSPEAKER.getPjsipVal());
            } else {
                // the next call starts unmuted, as its mute button shows
                await(host, () -> ChatCore.getInputVolume() == 100);
            }
            host.click(R.id.btn_layout_end);
            await(host, () -> host.view(R.id.edit_message) != null || host.top() instanceof RateCallActivity);
        }
        assertTrue(host.top() instanceof RateCallActivity);
        // OK is pressed on the latest dialog first, then, after settling, Bad quality and OK are
        // pressed on whichever dialog is latest; the rating sent must be {"callQuality":1}.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bad_quality).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        host.settle();
        assertEquals("{\"callQuality\":1}", ShadowBitTorrentCommunicator.lastCallRating());
        assertTrue(host.texts().matches("(?s).*Call lasted 00:0[1-9]\n.*"));
    }
}
