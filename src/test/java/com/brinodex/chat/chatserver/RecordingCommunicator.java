package com.brinodex.chat.chatserver;

import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.stubs.ShadowBitTorrentCommunicator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * For tests (join with @Config(shadows = RecordingCommunicator.class)): the communicator stand-in,
 * keeping in order what the background calls hand it: "hibernate listen=…",
 * "networkHasChanged connected=…", "sendStats […]", "setGcmRegId …".
 */
@Implements(BitTorrentCommunicator.class)
public class RecordingCommunicator extends ShadowBitTorrentCommunicator {

    public static final List<String> CALLS = new ArrayList<>();

    @Implementation
    protected void hibernate(long handle, boolean listen) {
        record("hibernate listen=" + listen);
    }

    @Implementation
    protected void networkHasChanged(long handle, boolean connected) {
        record("networkHasChanged connected=" + connected);
    }

    @Implementation
    protected void sendStats(long handle, long[] stats) {
        record("sendStats " + Arrays.toString(stats));
    }

    @Implementation
    protected void setGcmRegId(long handle, String gcmRegId) {
        record("setGcmRegId " + gcmRegId);
    }

    private static void record(String call) {
        synchronized (CALLS) {
            CALLS.add(call);
        }
    }

    /** The calls recorded so far that start with this text. */
    public static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (CALLS) {
            for (String call : CALLS) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
        }
        return found;
    }
}
