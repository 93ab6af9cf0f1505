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
        host.launch();
        assertTrue(host.until(() -> host.app.getString(R.string.error_starting).equals(ShadowToast.getTextOfLatestToast())));
        host.home();
        ShadowChatCore.failStarting(false);
        host.destroyStoppedServices();
        ShadowToast.reset();

        ShadowChatCore.failRegistering(true);
        host.launch();
        assertTrue(host.until(() -> host.app.getString(R.string.error_starting).equals(ShadowToast.getTextOfLatestToast())));
        host.home();
        ShadowChatCore.failRegistering(false);
        host.destroyStoppedServices();
        host.launch();
        assertTrue(host.until(() -> host.service(ChatServerService.class).isUserRegistered()));
    }
}
