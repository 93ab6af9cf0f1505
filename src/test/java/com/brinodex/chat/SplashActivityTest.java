package com.brinodex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Once onboarded, the app's start goes from the splash to the contact list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {
    @Test
    public void onboardedStartOpensTheContactList() {
        Host host = new Host();
        host.onboard("Alice");
        host.back();
        assertEquals(null, host.top());

        Activity splash = host.launch();
        assertEquals(SplashActivity.class, splash.getClass());
        host.run(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertEquals(ChatActivity.class, host.top().getClass());
        View list = host.view(R.id.contact_list_container);
        assertTrue("laid out", list.getWidth() > 0 && list.getHeight() > 0);
        assertTrue(host.texts().contains("Search contacts"));
    }
}
