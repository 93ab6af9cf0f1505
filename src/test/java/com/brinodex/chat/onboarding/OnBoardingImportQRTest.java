/*
 * Drives the import branch of onboarding under Robolectric. A registration stub signs up and
 * verifies a phone identifier, and the communicator exports that account as bytes. The test packs
 * those bytes behind a country code and a nickname, and the payload reaches the scan-QR fragment
 * either as camera preview frames or as a direct scan result. The first test checks that the app
 * ends up holding the exported user, the packed nickname, the country taken from the code, and the
 * verified phone with the communicator's key. The second test feeds malformed payloads and expects
 * a refusal toast each time, with the scan screen kept and no username set.
 */
package com.brinodex.chat.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.stubs.StubDirectory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.client.android.CameraPreviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** A new user imports the account another device shows as a QR code. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingImportQRTest {
    private final Host host = new Host();
    /**
     * Screens wraps this same host, so both act on one running app per test.
     */
    private final Screens screens = new Screens(host);

    @Test
    public void importsAccountFromQRCode() throws Exception {
        host.launch();
        // The intro screen is awaited rather than checked because the app's own threads need real
        // time before the first screen appears.
        screens.awaitView("intro screen", R.id.btn_create_account);
        // the account the other device exports: a user with a verified phone number
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        String id = "phone:+447911123458";
        communicator.regServerSignup(id);
        // The code passed in is the one the stub directory last issued for this identifier, so
        // verification succeeds without any user input.
        communicator.regServerVerify(id, StubDirectory.lastCode(id), new Vector<>(), "dan");
        // These exported bytes become the account tail of the payload that is scanned below.
        byte[] account = communicator.exportUser("dan");

        // The import link opens the scan fragment, whose first child is the preview surface that
        // scan() drives.
        screens.tap(R.id.txt_import_account);
        // Country 358 is written as bytes 1 and 102 (1 × 256 + 102). The nickname's length byte is
        // 4, not 3, because its accented letter takes two UTF-8 bytes.
        scan(payload(358, "Zoë", account));

        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        assertEquals("dan", app.getUsername());
        assertEquals("Zoë", app.getUserNickname());
        // The app turns dialing code 358 into both an area code with a plus and a country code,
        // and both are asserted.
        assertEquals("+358", app.getSelectedAreaCode());
        assertEquals("FI", app.getSelectedCountryCode());
        assertFalse(app.isUnlisted());
        List<Identifier> ids = app.getUserIdentifiers();
        assertEquals(1, ids.size());
        assertEquals(Identifier.Type.PHONE, ids.get(0).getType());
        assertEquals("+447911123458", ids.get(0).getData());
        assertTrue(ids.get(0).isVerified());
        // The stored identifier must carry the same key the communicator reports for the exported
        // user.
        assertEquals(communicator.getPublicKey("dan"), ids.get(0).getPublicKey());
    }

    /** A code too short for its parts, or whose account part is no account, is refused. */
    @Test
    public void refusesCodeWithoutAccount() {
        host.launch();
        screens.awaitView("intro screen", R.id.btn_create_account);
        screens.tap(R.id.txt_import_account);
        // The test reaches the fragment through the top activity's fragment manager so it can call
        // onScanResult directly, skipping the camera.
        OnBoardingScanQRFragment fragment = (OnBoardingScanQRFragment) host.top().getFragmentManager().findFragmentById(R.id.fragment);
        // Traced sizes: the first code is only the 3 header bytes. The second is 7 bytes (2 + 1 +
        // 3 + 1) cut to 6, so only the account byte is lost. The third has a full header with
        // bytes that are no exported account.
        byte[][] codes = {
            payload(44, "", new byte[0]),
            Arrays.copyOf(payload(44, "Eve", "x".getBytes(StandardCharsets.UTF_8)), 6),
            payload(44, "Eve", "not an account".getBytes(StandardCharsets.UTF_8)),
        };
        for (byte[] code : codes) {
            // Resetting per round lets the await below see only the toast that this code raised.
            ShadowToast.reset();
            // ISO-8859-1 maps each byte to one character, so the result's text and raw bytes
            // describe the same payload.
            fragment.onScanResult(new Result(new String(code, StandardCharsets.ISO_8859_1), code, null, BarcodeFormat.QR_CODE));
            screens.await("refused", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(host.app.getString(R.string.onboarding_qr_scan_error), ShadowToast.getTextOfLatestToast());
            assertNotNull("scan screen", host.view(R.id.scan_qr_fragment));
        }
        // Even after three refusals no account was taken.
        assertNull(BitTorrentChatApplication.getInstance().getUsername());
    }

    /** [country: 2 bytes][nickname length: 1 byte][nickname, UTF-8][exported account] */
    static byte[] payload(int country, String nickname, byte[] account) {
        byte[] nick = nickname.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(country >> 8);
        out.write(country & 0xff);
        out.write(nick.length);
        out.write(nick, 0, nick.length);
        out.write(account, 0, account.length);
        return out.toByteArray();
    }

    /**
     * The camera sees the payload as a QR code: the preview surface appears, then the camera hands
     * over frames until the import leads to the connect-address-book screen.
     */
    private void scan(byte[] payload) throws Exception {
        // The preview SurfaceView is the first child of the scan fragment's root view.
        SurfaceView surface = (SurfaceView) ((ViewGroup) host.view(R.id.scan_qr_fragment)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric's fake holder does not fire surfaceCreated by itself. The callback list is
        // copied so that callbacks which register or unregister during the call cannot disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // A surface-changed event with a size is what lets the preview manager go on to open the
        // camera.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
        screens.await("camera open", () -> CameraPreviewManager.getOpenCamera() != null);
        Camera camera = CameraPreviewManager.getOpenCamera();
        // The frame is sized from the camera's own preview size, not from the 640x480 surface
        // size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = new String(payload, StandardCharsets.ISO_8859_1);
        // The character-set hint keeps zxing encoding one byte per character. The code is a square
        // whose side is the preview height.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height,
                Map.of(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
        // each frame sees the code a quarter-turn further round, as a hand-held camera may: zxing
        // misreads a few codes (about one random key in two hundred) in one position
        screens.await("connect-address-book screen", () -> {
            // NV21: the luminance plane, then chroma at its neutral value
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // Filling everything with 128 leaves chroma neutral. The luminance plane is
            // overwritten below.
            Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    // Only columns inside the square take the code, with dark modules as 0 and
                    // light ones as 255. Columns to its right stay white.
                    frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
                }
            }
            // The rotation applies to the frame drawn on the next poll, since this frame is
            // already filled.
            code.rotate90();
            // The frame is handed to the preview callback that the app registered on the camera.
            shadowOf(camera).invokePreviewCallback(frame);
            // Polling stops once the import has moved on to the connect-address-book button,
            // within Screens.await's 100 tries.
            return host.view(R.id.btn_connect_addr_book) != null;
        });
    }
}
