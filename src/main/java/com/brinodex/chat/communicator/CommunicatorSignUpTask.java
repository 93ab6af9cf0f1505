/*
 * Signs up with a registration ID through the shared BitTorrentCommunicator on a background
 * thread. The raw server reply is converted into a ResponseCode in doInBackground, and only that
 * code reaches the listener.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;

public class CommunicatorSignUpTask extends CommunicatorAsyncTask<BitTorrentCommunicator.ResponseCode>{

    private String registrationId;

    public CommunicatorSignUpTask(String id, CommunicatorTaskListener listener){
        super(listener);
        registrationId = id;
    }

    protected BitTorrentCommunicator.ResponseCode doInBackground(Void... voids) {
        final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        return BitTorrentCommunicator.getResponseCode(communicator.regServerSignup(registrationId));
    }
}
