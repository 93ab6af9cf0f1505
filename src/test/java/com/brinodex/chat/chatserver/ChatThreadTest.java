package com.brinodex.chat.chatserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * With the chat in the background the service hibernates, its invite-poll alarm polls, the
 * daily statistics alarm reaches sendStats and a network change reaches the communicator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingCommunicator.class)
public class ChatThreadTest {
    private static final String BOB = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";

    @Test
    public void inTheBackgroundTheChatHibernatesPollsSendsStatisticsAndFollowsTheNetwork() throws Exception {
        Host host = new Host();
        host.onboard("Ann");
        host.home();
        assertTrue(host.until(() -> RecordingCommunicator.calls("hibernate").equals(Arrays.asList("hibernate listen=false"))));
        assertEquals(5 * 60 * 1000, host.alarm("pollForInvites").interval);

        String ann = BitTorrentCommunicator.get().getPublicKey(BitTorrentChatApplication.getInstance().getUsername());
        StubDirectory.invite(ann, BOB, "", "Bob");
        host.alarm("pollForInvites").operation.send();
        assertTrue(host.until(() -> ContactTable.getInstance().getContactByPublicKey(BOB) != null));

        int sent = RecordingCommunicator.calls("sendStats").size();
        host.alarm("sendAnalytics").operation.send();
        assertTrue(host.until(() -> RecordingCommunicator.calls("sendStats").size() == sent + 1));

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.until(() -> RecordingCommunicator.calls("networkHasChanged").contains("networkHasChanged connected=false")));
    }
}
