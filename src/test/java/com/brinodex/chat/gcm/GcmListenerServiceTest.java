/*
 * Delivers pushes through GcmTest.push, first with the chat open, then after the user closes it.
 * After each push it checks whether any GcmHandlerActivity has appeared among the host's recorded
 * activities.
 */
package com.brinodex.chat.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinodex.chat.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which pushes GcmListenerService acts on: only real ones, and only while the chat is closed. */
@RunWith(RobolectricTestRunner.class)
public class GcmListenerServiceTest {

    @Test
    public void aPushWhileTheChatIsOpenOrATestPushStartsNothing() {
        Host host = new Host();
        host.onboard("Ann");
        GcmTest.push(host, "0");
        assertFalse(handlerStarted(host));
        GcmTest.closeChat(host);
        // Even with the chat closed, a push whose test field is "1" starts nothing; the push with
        // "0" that follows starts the handler.
        GcmTest.push(host, "1");
        assertFalse(handlerStarted(host));
        GcmTest.push(host, "0");
        assertTrue(handlerStarted(host));
    }

    private static boolean handlerStarted(Host host) {
        // Scans every activity the host has recorded.
        return host.activities.stream().anyMatch(c -> c.get() instanceof GcmHandlerActivity);
    }
}
