/*
 * Checks the in-person screen: it shows the user's own QR code, copies the same identity as text
 * on a long press, and adds the friend whose code the camera sees. The shown code is read back
 * with ZXing, and the camera is fed one generated frame through Contacts.showCamera. Adding by
 * scan sends the friend an invite carrying the user's own key and display name.
 */
package com.brinodex.chat.contacts;

import static com.brinodex.chat.contacts.Contacts.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.stubs.StubDirectory;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Adding a friend in person, each showing their QR code to the other's camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddContactScanQRFragmentTest {
    @Test
    public void showsOwnCodeAndAddsAScannedFriend() throws Exception {
        Host host = new Host();
        host.onboard("Alice");
        Contacts.menu(host, R.id.action_add_contact);
        Contacts.tap(host, R.id.scan_qr_button);
        assertTrue(host.texts().contains("Alice's QR code"));

        ImageView code = (ImageView) host.view(R.id.ownpublickey_qrcode);
        // The code must hold the same bytes qrText builds: the key bytes, the nickname's length,
        // then the nickname.
        assertEquals(Contacts.qrText(Contacts.myKey(), "Alice"), decode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        // A long press copies the "key,nickname" form, the same text the add screen accepts when
        // typed.
        code.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Contacts.myKey() + ",Alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Contacts.showCamera(host, Contacts.qrText(BOB, "Bob"));
        assertTrue(host.until(() -> host.view(R.id.contact_list) != null));
        // The new friend's row takes its name from the nickname carried in the scanned code.
        Contacts.awaitRows(host, "Bob|Offline||");
        List<HashMap<String, String>> invites = StubDirectory.takeInvites(BOB);
        assertEquals(1, invites.size());
        assertEquals(Contacts.myKey(), invites.get(0).get("public_key"));
        // The user's display name travels in the invite's custom_message field.
        assertEquals("Alice", invites.get(0).get("custom_message"));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // A stride equal to the width packs the rows one after another, so the array is the whole
        // image in row-major order.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // qrText maps each byte to one char through ISO-8859-1, so decoding with that same charset
        // returns a string equal byte for byte; key bytes of 0x80 or more would not survive a
        // multi-byte charset.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // the bitmap holds the code alone; read as a camera image, about one random key in fifty
        // was misread
        return new QRCodeReader().decode(binary, Map.of(DecodeHintType.CHARACTER_SET, "ISO-8859-1",
                DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
