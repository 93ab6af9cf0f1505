/*
 * Drives the app the way a user attaches images. device() registers a gallery, a camera and a
 * media provider, and pickFromGallery and takePhoto answer the attach dialog's two choices with
 * solid-color JPEGs. The test then sends four images, checks what was posted, and receives two
 * from Bob. The helpers share the Host, so device() must run before any pick, and each step runs
 * the host's clock forward so the app's background work can finish. middle() turns a shown bitmap
 * back into a pure color so that JPEG noise does not break the color checks.
 */
package com.brinodex.chat.conversation;

import static com.brinodex.chat.conversation.Friends.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.PreviewAttachmentActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.stubs.ShadowChatCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/**
 * Up to four images from the gallery or the camera are posted and sent; a received one is
 * fetched, shown as a thumbnail and opens the preview with previous and next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTest {
    @Test
    public void attachSendReceivePreview() throws IOException {
        Host host = new Host();
        Friends.start(host, BOB, "Bob");
        Friends.open(host, "Bob");
        device(host);
        pickFromGallery(host, Color.RED);
        takePhoto(host, Color.BLUE);
        pickFromGallery(host, Color.RED);
        // After three images the attach button is still enabled; the fourth fills the group and
        // disables it, so four is the limit checked here.
        assertTrue(host.view(R.id.btn_attach).isEnabled());
        pickFromGallery(host, Color.BLUE);
        assertEquals(4, ((ViewGroup) host.view(R.id.attachmentGroup)).getChildCount());
        assertFalse(host.view(R.id.btn_attach).isEnabled());

        host.click(R.id.btn_send);
        assertTrue(Friends.until(host, () -> Friends.status(BOB, false, "") == ContactMessage.Status.OFFLINE));
        assertEquals(View.VISIBLE, Friends.lastRow(host).findViewById(R.id.picture_4_group).getVisibility());
        ContactMessage sent = Friends.stored(BOB, false, "");
        List<Attachment> attachments = sent.getAttachments(true);
        assertEquals(4, attachments.size());
        for (Attachment attachment : attachments) {
            assertTrue(attachment.isValid());
            // Each posted image can be fetched back with the secret key, UUID and size stored on
            // its attachment, and the fetched bytes have exactly that stored size.
            assertEquals(attachment.mContentSize, BitTorrentCommunicator.get().fetchImage(attachment.mSecretKey, attachment.mUUID, attachment.mContentSize).length);
        }

        // Bob's device posts two images and sends them
        ShadowChatCore.incomingMessage(BOB, "look", 0, posted(Color.GREEN), posted(Color.YELLOW));
        // Waits on the right-hand thumbnail's drawable as well as the text, because middle() below
        // casts the drawable and would fail on a null one.
        assertTrue(Friends.until(host, () -> "look".equals(Friends.text(Friends.lastRow(host), R.id.message))
                && ((ImageView) Friends.lastRow(host).findViewById(R.id.picture_2_right)).getDrawable() != null));
        View row = Friends.lastRow(host);
        assertEquals(Color.GREEN, middle((ImageView) row.findViewById(R.id.picture_2_left)));
        assertEquals(Color.YELLOW, middle((ImageView) row.findViewById(R.id.picture_2_right)));

        row.findViewById(R.id.picture_2_left).performClick();
        // One second of host time lets the preview activity start before host.top() is checked.
        host.run(Duration.ofSeconds(1));
        assertTrue(host.top() instanceof PreviewAttachmentActivity);
        assertTrue(Friends.until(host, () -> ((ImageView) host.view(R.id.picture)).getDrawable() != null));
        assertEquals(Color.GREEN, middle((ImageView) host.view(R.id.picture)));
        // The preview opened on the first of two images, so Previous is off; after Next the last
        // image shows, and Next is off instead.
        assertFalse(host.view(R.id.btn_previous).isEnabled());
        host.click(R.id.btn_next);
        assertTrue(Friends.until(host, () -> ((ImageView) host.view(R.id.picture)).getDrawable() != null));
        assertEquals(Color.YELLOW, middle((ImageView) host.view(R.id.picture)));
        assertTrue(host.view(R.id.btn_previous).isEnabled());
        assertFalse(host.view(R.id.btn_next).isEnabled());
    }

    /** The device's media scanner: a scanned file's uri is the file's own. */
    public static class Media extends ContentProvider {
        /**
         * Returning true tells the framework the provider loaded; the data methods below do
         * nothing, because only call() is used.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Answers a scan request with a file uri built from arg, the scanned path, under
         * Intent.EXTRA_STREAM; the method name and extras are ignored.
         */
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /** The device: storage mounted, a media scanner, a gallery and a camera app. */
    static void device(Host host) {
        // Reports external storage as mounted through Robolectric's environment shadow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Both filters carry CATEGORY_DEFAULT because Android adds that category to implicit
        // intents passed to startActivity, and a filter without it would not match.
        IntentFilter pick = IntentFilter.create(Intent.ACTION_PICK, "image/*");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName gallery = new ComponentName("gallery", "gallery.Pick");
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Drains any started-for-result intents already queued, so the next one attach() reads is
        // the one its own click starts.
        while (shadowOf(host.top()).getNextStartedActivityForResult() != null) {
        }
    }

    /** Attach, Gallery, and the gallery answers with a picture of one color. */
    static void pickFromGallery(Host host, int color) {
        ShadowActivity.IntentForResult picker = attach(host, 0);
        // nanoTime makes each uri unique, so a later pick does not reuse a stream already consumed
        // by an earlier one.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(host.app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(color)));
        shadowOf(host.top()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        host.run(Duration.ofSeconds(1));
    }

    /** Attach, Camera, and the camera writes a photo of one color where it was asked to. */
    static void takePhoto(Host host, int color) throws IOException {
        ShadowActivity.IntentForResult camera = attach(host, 1);
        // The app chooses where the photo goes; getPath() is opened as a local file, so this
        // expects a file uri.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(jpeg(color));
        }
        // The result carries no data intent: a camera given EXTRA_OUTPUT reports success, and the
        // app reads the file it named.
        shadowOf(host.top()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        host.run(Duration.ofSeconds(1));
    }

    /**
     * item is the position in the attach dialog, 0 for Gallery and 1 for Camera as the callers use
     * it; settle() lets the chosen activity start so that its intent can be returned.
     */
    private static ShadowActivity.IntentForResult attach(Host host, int item) {
        host.click(R.id.btn_attach);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        host.settle();
        return shadowOf(host.top()).getNextStartedActivityForResult();
    }

    /** An image as the peer's device posts it: the attachment map a message carries. */
    private static HashMap<String, Object> posted(int color) {
        byte[] image = jpeg(color);
        // Copies the String map from postImage into an Object map so that an int "size", the
        // JPEG's byte count, can be added the way a message's attachment carries it.
        HashMap<String, Object> attachment = new HashMap<String, Object>(BitTorrentCommunicator.get().postImage(image));
        attachment.put("size", image.length);
        return attachment;
    }

    private static byte[] jpeg(int color) {
        // Makes a 64x48 bitmap of one color, compressed at quality 100, so the middle pixel
        // decodes close to that color.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** The color in the middle of the picture shown, rounded to the nearest pure one. */
    private static int middle(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // For example, a decoded middle pixel of (252, 3, 1) gives 252/255f ≈ 0.99 → 255, 3/255f ≈
        // 0.01 → 0 and 1 → 0, which is Color.RED; a channel at 127 or below rounds to 0, and one
        // at 128 or above rounds to 255.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.rgb(Math.round(Color.red(pixel) / 255f) * 255, Math.round(Color.green(pixel) / 255f) * 255,
                Math.round(Color.blue(pixel) / 255f) * 255);
    }
}
