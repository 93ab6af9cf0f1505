package com.brinodex.chat.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.Host;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.chatserver.RecordingCommunicator;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A push reaches GcmListenerService while the chat is closed; GcmHandlerActivity wakes the
 * chat service, whose start registers a push token and hands it to the communicator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingCommunicator.class)
public class GcmTest {

    @Test
    public void aPushWhileTheChatIsClosedWakesTheServiceWhichHandsOverItsPushToken() throws Exception {
        Host host = new Host();
        host.onboard("Ann");
        // the session that onboarded the user hands its push token over
        String token = InstanceID.getInstance(host.app).getToken(GcmUtil.getGcmSenderId(host.app), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertTrue(host.until(() -> RecordingCommunicator.calls("setGcmRegId").contains("setGcmRegId " + token)));
        host.closeApp();
        RecordingCommunicator.CALLS.clear();

        push(host, "0");
        assertTrue(host.top() instanceof GcmHandlerActivity);
        assertTrue(host.until(() -> host.service(ChatServerService.class).isUserRegistered()));
        assertTrue(host.until(() -> RecordingCommunicator.calls("setGcmRegId").contains("setGcmRegId " + token)));
        assertEquals(token, BitTorrentChatApplication.getInstance().getGcmRegistrationToken());
    }

    /** The user leaves the chat with Back, then Home. */
    static void closeChat(Host host) {
        host.back();
        host.home();
    }

    /** Play services delivers a push, whose field "test" is given, to the app's receiving service. */
    static void push(Host host, String test) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName());
        ServiceInfo info = host.app.getPackageManager().resolveService(push, 0).serviceInfo;
        host.app.startService(push.setComponent(new ComponentName(info.packageName, info.name))
                .putExtra("from", GcmUtil.getGcmSenderId(host.app)).putExtra("test", test));
        host.settle();
    }
}
