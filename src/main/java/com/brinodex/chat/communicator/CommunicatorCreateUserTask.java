/*
 * Runs a user creation for one username as the task's background step, turning the communicator's
 * raw reply into a ResponseCode result.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;

public class CommunicatorCreateUserTask extends CommunicatorAsyncTask<BitTorrentCommunicator.ResponseCode> {

    private String username;

    public CommunicatorCreateUserTask(
            String username, CommunicatorTaskListener listener) {
        super(listener);
        this.username = username;
    }

    @Override
    protected BitTorrentCommunicator.ResponseCode doInBackground(Void... arg0) {
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        // The value from createUser is not returned as is; getResponseCode maps it to the task's
        // declared result type.
        return BitTorrentCommunicator
                .getResponseCode(communicator.createUser(username));
    }
}
