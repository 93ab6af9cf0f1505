/*
 * Fetches pending invites for the username given at construction by calling the shared
 * communicator's pollInvite in doInBackground, returning them as an array of string maps; the
 * listener goes to the base task.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;

import java.util.HashMap;

public class CommunicatorPollInvitesTask extends CommunicatorAsyncTask<HashMap<String, String>[]> {

    private String username;

	public CommunicatorPollInvitesTask(String username, CommunicatorTaskListener<HashMap<String, String>[]> listener) {
		super(listener);
        this.username = username;
	}

	@Override
	protected HashMap<String, String>[] doInBackground(Void... params) {
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        return communicator.pollInvite(username);
	}
}
