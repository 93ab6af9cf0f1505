/*
 * Fetches the list of all users from the communicator in the task's background step and returns it
 * unchanged as a String array.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;

public class CommunicatorGetAllUsersTask extends CommunicatorAsyncTask<String[]> {

    public CommunicatorGetAllUsersTask(CommunicatorTaskListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(Void... arg0) {
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        return communicator.getAllUsers();
    }
}
