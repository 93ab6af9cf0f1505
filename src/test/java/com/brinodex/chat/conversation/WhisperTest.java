/*
 * Switches an open conversation into whisper mode and checks two behaviours. First, incoming
 * whispers fade and then disappear from both the list and the database. Second, the Reveal menu
 * item unmasks the title for a limited time over a blurred overlay. Time moves in small steps
 * through host.pass while the choreographer is paused. Each wait loop has a fixed number of steps,
 * so a whisper that never shows, fades or goes ends in a failed assertion instead of a hang. A
 * message the user sends in this mode is stored under the whisper flag with a timeout.
 */
package com.brinodex.chat.conversation;

import static com.brinodex.chat.conversation.Friends.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.managers.WhisperManager;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Whisper mode. A read whisper fades and is deleted after its time; Reveal shows the
 * contact's name for 5 s over a blurred copy of the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhisperTest {
    @Test
    public void whisperFadesAndIsDeletedRevealBlurs() {
        Host host = new Host();
        Friends.start(host, BOB, "Bob");
        Friends.open(host, "Bob");
        // After the mode switch the title is masked: the name's first letter followed by five
        // bullets.
        host.click(R.id.mode);
        assertEquals(View.GONE, host.view(R.id.loading_list).getVisibility());
        assertEquals("B\u2022\u2022\u2022\u2022\u2022", host.top().getActionBar().getTitle());

        // read on arrival; the device's clock must not run ahead of the wall clock from here, nor
        // jump through whole animations
        ShadowChoreographer.setPaused(true);
        for (String text : new String[] {"psst", "again"}) {
            ShadowChatCore.incomingMessage(BOB, text, 1);
            // Waits up to 100 steps of 50 ms, 5 s in all, for the newest row to show the whisper.
            for (int i = 0; i < 100 && !text.equals(Friends.text(Friends.lastRow(host), R.id.message)); i++) {
                host.pass(Duration.ofMillis(50));
            }
            assertEquals(text, Friends.text(Friends.lastRow(host), R.id.message));
            View bubble = Friends.lastRow(host).findViewById(R.id.bubble_message);
            boolean bFaded = false;
            // Waits up to 30 steps of 100 ms, 3 s in all. An alpha strictly between 0 and 1 proves
            // the bubble was caught mid-fade, not before it started or after it ended.
            for (int i = 0; i < 30 && !bFaded; i++) {
                host.pass(Duration.ofMillis(100));
                bFaded = bubble.getAlpha() > 0 && bubble.getAlpha() < 1;
            }
            assertTrue("fades", bFaded);
            ListView list = (ListView) host.view(R.id.message_list);
            // Waits up to 50 steps of 100 ms, 5 s in all, for the list to empty.
            for (int i = 0; i < 50 && list.getCount() > 0; i++) {
                host.pass(Duration.ofMillis(100));
            }
            assertEquals(0, list.getCount());
            // The whisper must be gone from storage, not only from the list.
            assertNull(Friends.stored(BOB, true, text));
        }
        // a deleted whisper is not inspected again
        Handler worker = WhisperManager.getInstance(host.app).getWorkerThreadHandler();
        // No message with what code 1 may still be queued on WhisperManager's worker once both
        // whispers are deleted.
        assertFalse(worker.hasMessages(1));

        Friends.send(host, "secret");
        // The sent message is stored asynchronously, so its record is polled for before its
        // timeout field is read.
        assertTrue(Friends.until(host, () -> Friends.stored(BOB, true, "secret") != null));
        assertEquals(25, Friends.stored(BOB, true, "secret").mTimeOut);

        assertTrue(shadowOf(host.top()).getOptionsMenu().findItem(R.id.action_reveal).isVisible());
        // Reveal unmasks the title and covers the list with an overlay holding a drawable. The
        // list becomes INVISIBLE rather than GONE, so it keeps its place in the layout.
        shadowOf(host.top()).clickMenuItem(R.id.action_reveal);
        assertEquals("Bob", host.top().getActionBar().getTitle());
        assertEquals(View.VISIBLE, host.view(R.id.blur_overlay).getVisibility());
        assertNotNull(((ImageView) host.view(R.id.blur_overlay)).getDrawable());
        assertEquals(View.INVISIBLE, host.view(R.id.message_list).getVisibility());
        // At 4800 ms the reveal is still on. A further 300 ms brings the total to 5100 ms, past
        // the 5 s mark, so the masked title, the hidden overlay and the visible list return.
        host.run(Duration.ofMillis(4800));
        assertEquals("Bob", host.top().getActionBar().getTitle());
        host.run(Duration.ofMillis(300));
        assertEquals("B\u2022\u2022\u2022\u2022\u2022", host.top().getActionBar().getTitle());
        assertEquals(View.GONE, host.view(R.id.blur_overlay).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.message_list).getVisibility());
    }
}
