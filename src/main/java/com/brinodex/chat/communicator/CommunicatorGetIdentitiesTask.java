/*
 * Fetches the identities of one username in the task's background step; the username is fixed when
 * the task is built, so each instance queries one user.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;

public class CommunicatorGetIdentitiesTask extends
        CommunicatorAsyncTask<String[]> {

    /** The username to get the list of identities. */
    private String username;

    public CommunicatorGetIdentitiesTask(String username,
            CommunicatorTaskListener<String[]> listener) {
        super(listener);
        this.username = username;
    }

    @Override
    protected String[] doInBackground(Void... arg0) {
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        return communicator.getIdentities(username);
    }
}
