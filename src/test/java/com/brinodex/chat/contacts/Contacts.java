package com.brinodex.chat.contacts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.CameraPreviewManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * What a user does on the contact screens, and the device's part they need: the address book, the
 * poll alarm going off, the camera seeing a QR code.
 */
public class Contacts {
    static final String BOB = "b0b0000000000000000000000000000000000000000000000000000000000001";
    static final String CAROL = "ca20000000000000000000000000000000000000000000000000000000000001";
    static final String DAVE = "da7e000000000000000000000000000000000000000000000000000000000001";
    static final String EVE = "e7e0000000000000000000000000000000000000000000000000000000000001";

    /** The user's own public key. */
    static String myKey() {
        return BitTorrentCommunicator.get().getPublicKey(BitTorrentChatApplication.getInstance().getUsername());
    }

    /** Picks an item of the top activity's options menu. */
    public static void menu(Host host, int id) {
        shadowOf(host.top()).clickMenuItem(id);
        host.settle();
    }

    /** Taps a view, which a user can only do while it is enabled. */
    public static void tap(Host host, int id) {
        assertTrue("enabled", host.view(id).isEnabled());
        host.click(id);
    }

    /** Types the text into the field, replacing what it held, and waits out the field's delay. */
    public static void type(Host host, int id, String text) {
        ((EditText) host.view(id)).setText(text);
        host.run(Duration.ofMillis(1500));
    }

    /** Adds a friend on the add-friend screen by id, or by "key,nickname". */
    public static void addFriend(Host host, String id) {
        menu(host, R.id.action_add_contact);
        type(host, R.id.edit_id, id);
        tap(host, R.id.add_friend_button);
        assertTrue(host.until(() -> host.view(R.id.contact_list) != null));
    }

    /** The contact list's rows: name, status, last message and unread count, as shown. */
    static List<String> rows(Host host) {
        ListView list = (ListView) host.view(R.id.contact_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertTrue("row laid out", row.getWidth() > 0 && row.getHeight() > 0);
            rows.add(text(row, R.id.contact_name) + "|" + text(row, R.id.contact_status) + "|"
                    + text(row, R.id.contact_last_message) + "|" + text(row, R.id.contact_unread));
        }
        return rows;
    }

    /** Waits until the contact list shows these rows. */
    static void awaitRows(Host host, String... rows) {
        host.until(() -> rows(host).equals(Arrays.asList(rows)));
        org.junit.Assert.assertEquals(Arrays.asList(rows), rows(host));
    }

    /** The row of the contact list whose name shows this text. */
    static View row(Host host, String name) {
        ListView list = (ListView) host.view(R.id.contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.contact_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + rows(host));
    }

    /** A view's text when it is visible, else "". */
    static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** The QR code text another user's in-person screen shows: key bytes, nickname length, nickname. */
    static String qrText(String key, String nickname) {
        byte[] name = nickname.getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[33 + name.length];
        for (int i = 0; i < 32; i++) {
            buf[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        }
        buf[32] = (byte) name.length;
        System.arraycopy(name, 0, buf, 33, name.length);
        return new String(buf, StandardCharsets.ISO_8859_1);
    }

    /**
     * The camera of the top screen sees a QR code of this text: the scanner's surface is made, as
     * the display does, and the open camera hands one preview frame (NV21) to its callback.
     */
    static void showCamera(Host host, String text) throws Exception {
        SurfaceView surface = (SurfaceView) ((ViewGroup) host.view(R.id.scan_qr_fragment)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
        assertTrue(host.until(() -> CameraPreviewManager.getOpenCamera() != null));
        Camera camera = CameraPreviewManager.getOpenCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Map.of(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        int x0 = (size.width - side) / 2;
        int y0 = (size.height - side) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean black = x >= x0 && y >= y0 && x < x0 + side && y < y0 + side && code.get(x - x0, y - y0);
                nv21[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        host.settle();
    }
}
