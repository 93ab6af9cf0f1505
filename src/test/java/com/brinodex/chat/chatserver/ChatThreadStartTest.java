package com.brinodex.chat.chatserver;

import static org.junit.Assert.assertTrue;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A start of the chat whose sip core can't start, or whose register message can't be sent (as
 * with no network), ends with an error, and the user's next visit starts the chat again and
 * registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatThreadStartTest {

    @Test
    public void startsThatFailEndAndTheNextStartRegisters() {
        Host host = new Host();
        host.onboard("Ann");
        host.closeApp();

        ShadowChatCore.failStarting(true);
        visitAndSeeTheStartFail(host);
        ShadowChatCore.failStarting(false);
        host.destroyStoppedServices();

        ShadowChatCore.failRegistering(true);
        visitAndSeeTheStartFail(host);
        ShadowChatCore.failRegistering(false);
        host.destroyStoppedServices();
        host.launch();
        assertTrue(host.until(() -> host.service(ChatServerService.class).isUserRegistered()));
    }

    /** The user opens the app, is told the chat could not start, and leaves with Home. */
    private static void visitAndSeeTheStartFail(Host host) {
        ShadowToast.reset();
        host.launch();
        assertTrue(host.until(() -> host.app.getString(R.string.error_starting).equals(ShadowToast.getTextOfLatestToast())));
        host.home();
    }
}
