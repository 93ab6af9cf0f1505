package com.brinodex.chat.conversation;

import static com.brinodex.chat.conversation.Friends.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.stubs.ShadowBitTorrentCommunicator;
import com.brinodex.chat.util.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/**
 * The rules for sending images when posting fails for some of them: the send marks the message FAILED and
 * frames each unposted image for its own slot; Retry posts those and frames them again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachmentRetryTest.FlakyPost.class)
public class AttachmentRetryTest {
    /** Posting works for the first image only, until the network comes back. */
    @Implements(BitTorrentCommunicator.class)
    public static class FlakyPost extends ShadowBitTorrentCommunicator {
        static int gPostsLeft = 1;

        @Implementation
        protected HashMap<String, String> postImage(byte[] blob) {
            return (gPostsLeft-- > 0) ? super.postImage(blob) : null;
        }
    }

    @Test
    public void unpostedImagesFramedInTheirSlotsThenRetried() throws Exception {
        Host host = new Host();
        Friends.start(host, BOB, "Bob");
        Friends.open(host, "Bob");
        AttachmentTest.device(host);
        for (int i = 0; i < 3; i++) {
            AttachmentTest.pickFromGallery(host, Color.RED);
        }
        host.click(R.id.btn_send);
        // the send tries the two unposted images once more after 5 s
        host.pass(Duration.ofSeconds(5));
        assertTrue(Friends.until(host, () -> Friends.status(BOB, false, "") == ContactMessage.Status.FAILED));
        ContactMessage message = Friends.stored(BOB, false, "");
        List<Attachment> attachments = message.getAttachments(true);
        assertTrue(attachments.get(0).isValid());
        assertFalse(attachments.get(2).isValid());
        // the third of three fills the wide slot
        Resources res = host.app.getResources();
        Bitmap second = cached(attachments.get(1));
        Bitmap third = cached(attachments.get(2));
        assertEquals(res.getDimensionPixelSize(R.dimen.BleepLargePreviewSize), third.getWidth());
        assertEquals(res.getDimensionPixelSize(R.dimen.BleepSmallPreviewSize), third.getHeight());

        FlakyPost.gPostsLeft = 99;
        Friends.lastRow(host).findViewById(R.id.retry).performClick();
        assertTrue(Friends.until(host, () -> Friends.status(BOB, false, "") == ContactMessage.Status.OFFLINE));
        message = Friends.stored(BOB, false, "");
        for (Attachment attachment : message.getAttachments(true)) {
            assertTrue(attachment.isValid());
        }
        // both posted now: framed again, without the error overlay
        assertNotSame(second, cached(attachments.get(1)));
        assertNotSame(third, cached(attachments.get(2)));
    }

    private static Bitmap cached(Attachment attachment) {
        return BitmapCache.getImage(BitmapCache.makeKey("attachment_" + attachment.getDatabaseKey()));
    }
}
