/*
 * Sends an invitation from the current user to another identity or public key as a background
 * task. The constructor stores the inviter's username, identifier and nickname and the invitee
 * key, and passes a listener typed for ResponseCode to the superclass. doInBackground calls
 * regServerInvite on the shared communicator and maps its reply to a ResponseCode.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;

/**
 * Class for async tasks for sending an invite to an identity/user. 
 */
public class CommunicatorInviteContactTask extends
        CommunicatorAsyncTask<BitTorrentCommunicator.ResponseCode> {

    private String invitorUsername; // user's username
    private String invitorIdentifier; // one of user's identities
    private String invitorNickname; // user's nickname
    private String inviteePublicKey; // invitee's identity or public key

    public CommunicatorInviteContactTask(String invitorUsername,
            String invitorIdentifier, String invitorNickname,
            String inviteePublicKey, 
            CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode> listener) {
        super(listener);
        this.invitorUsername = invitorUsername;
        this.invitorIdentifier = invitorIdentifier;
        this.invitorNickname = invitorNickname;
        this.inviteePublicKey = inviteePublicKey;
    }

    @Override
    protected BitTorrentCommunicator.ResponseCode doInBackground(Void... params) {
        final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        // Argument order differs from the constructor: the invitee key comes third, an empty
        // string fourth, and the nickname last.
        return BitTorrentCommunicator.getResponseCode(communicator
                .regServerInvite(invitorUsername, invitorIdentifier, 
                        inviteePublicKey, "", invitorNickname));
    }
}
