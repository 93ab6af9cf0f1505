package com.brinodex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brinodex.chat.gcm.GcmUtil;
import com.brinodex.chat.net.SummonContactsRequest;
import com.brinodex.chat.qrcode.QRCodeScannerView;
import com.brinodex.chat.stubs.SummonServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.CameraPreviewManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class StbThrowawayTest {

    @Test
    public void gcm() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(GcmUtil.checkGooglePlayServices(a));
        Intent started = shadowOf(a).getNextStartedService();
        System.out.println("STB started service: " + started);
        InstanceID iid = InstanceID.getInstance(a);
        String t1 = iid.getToken(GcmUtil.getGcmSenderId(a), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        String t2 = InstanceID.getInstance(a).getToken(GcmUtil.getGcmSenderId(a), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        String t3 = iid.getToken("other", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        System.out.println("STB id " + iid.getId() + " created " + iid.getCreationTime() + " token " + t1 + " other " + t3);
        assertEquals(t1, t2);
        assertNotEquals(t1, t3);
        assertTrue(iid.getCreationTime() != 0);

        // a push delivered by a test
        Bundle data = new Bundle();
        data.putString("k", "v");
        Intent push = new Intent(a, com.brinodex.chat.gcm.GcmListenerService.class);
        push.putExtra("from", "sender");
        push.putExtra("data", data);
        Robolectric.buildService(com.brinodex.chat.gcm.GcmListenerService.class, push).create().startCommand(0, 1);
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        System.out.println("STB push started: " + next);
        assertEquals("com.brinodex.chat.gcm.GcmHandlerActivity", next.getComponent().getClassName());
    }

    static byte[] nv21(String text, int w, int h) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, 0, w * h, (byte) 235);
        Arrays.fill(f, w * h, f.length, (byte) 128);
        int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    f[(oy + y) * w + ox + x] = (byte) 16;
                }
            }
        }
        return f;
    }

    @Test
    public void qr() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        QRCodeScannerView v = new QRCodeScannerView(a, null);
        a.setContentView(v);
        List<Result> got = new CopyOnWriteArrayList<>();
        v.setActivityAndScanMonitor(a, got::add);
        SurfaceHolder h = ((SurfaceView) v.getChildAt(0)).getHolder();
        v.surfaceCreated(h);
        v.surfaceChanged(h, 0, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && v.getHandler() == null; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(CameraPreviewManager.getOpenCamera());
        assertTrue(shadowOf(CameraPreviewManager.getOpenCamera()).isPreviewing());
        android.hardware.Camera.Size size = CameraPreviewManager.getOpenCamera().getParameters().getPreviewSize();
        System.out.println("STB preview " + size.width + "x" + size.height);

        byte[] blank = new byte[size.width * size.height * 3 / 2];
        shadowOf(CameraPreviewManager.getOpenCamera()).invokePreviewCallback(blank);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());

        shadowOf(CameraPreviewManager.getOpenCamera()).invokePreviewCallback(nv21("hello qr", size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals("hello qr", got.get(0).getText());

        // no more results until restarted
        shadowOf(CameraPreviewManager.getOpenCamera()).invokePreviewCallback(nv21("second", size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        v.restartPreview();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(CameraPreviewManager.getOpenCamera()).invokePreviewCallback(nv21("second", size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
        assertEquals("second", got.get(1).getText());

        v.setActivityAndScanMonitor(null, null);
        for (int i = 0; i < 200 && CameraPreviewManager.getOpenCamera() != null; i++) {
            Thread.sleep(10);
        }
        assertNull(CameraPreviewManager.getOpenCamera());
    }

    public static class ScanFragment extends com.brinodex.chat.qrcode.GenericQRCodeFragment {
        static final List<Result> RESULTS = new CopyOnWriteArrayList<>();

        @Override
        public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle b) {
            android.view.View v = inflater.inflate(R.layout.fragment_onboarding_scan_qr, container, false);
            attachScannerView(v);
            return v;
        }

        @Override
        protected void processScanResult(Result result) {
            RESULTS.add(result);
        }
    }

    @Test
    public void fragment() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ScanFragment f = new ScanFragment();
        a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        QRCodeScannerView v = (QRCodeScannerView) f.getView().findViewById(R.id.scan_qr_fragment);
        SurfaceHolder h = ((SurfaceView) v.getChildAt(0)).getHolder();
        v.surfaceCreated(h);
        v.surfaceChanged(h, 0, 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && v.getHandler() == null; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        android.hardware.Camera.Size size = CameraPreviewManager.getOpenCamera().getParameters().getPreviewSize();
        shadowOf(CameraPreviewManager.getOpenCamera()).invokePreviewCallback(nv21("frag", size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ScanFragment.RESULTS.size());
        assertEquals("frag", ScanFragment.RESULTS.get(0).getText());
        System.out.println("STB fragment got " + ScanFragment.RESULTS.get(0).getText());
    }

    @Test
    public void summon() throws Exception {
        SummonServer.start();
        SummonServer.start();
        SummonServer.clearSummons();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("STB url string: " + a.getString(R.string.url_bittorrent_summon));
        List<String> answers = new CopyOnWriteArrayList<>();
        SummonContactsRequest req = new SummonContactsRequest("http://127.0.0.1:8765/summon", Arrays.asList("a@b.c", "+15551234"),
                "Nick Name", "id+1", "abcd", answers::add, e -> answers.add("ERR " + e), a);
        if (System.getProperty("stb.volley") != null) {
            RequestQueue rq = Volley.newRequestQueue(a);
            rq.add(req);
            for (int i = 0; i < 500 && answers.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } else {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/summon").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", req.getBodyContentType());
            c.getOutputStream().write(req.getBody());
            answers.add(new String(c.getInputStream().readAllBytes()));
            assertEquals(200, c.getResponseCode());
        }
        System.out.println("STB answers " + answers + " summons " + SummonServer.getSummons());
        assertEquals(Arrays.asList("OK"), answers);
        Map<String, String> s = SummonServer.getSummons().get(0);
        assertEquals("a@b.c +15551234", s.get("to"));
        assertEquals("android", s.get("os"));
        assertEquals("Nick Name", s.get("from_name"));
        assertEquals("id+1", s.get("from_id"));
        assertEquals("abcd", s.get("key"));
        SummonServer.stop();
        SummonServer.stop();
        SummonServer.start();
        SummonServer.stop();
    }
}
