/*
 * Sends an authorization code to the registration server for checking as a background task. The
 * constructor keeps the identity, code, username and identifier type, and hands the listener to
 * the superclass. doInBackground then calls regServerVerify on the shared communicator and turns
 * its reply into a ResponseCode.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.modal.Identifier;

import java.util.HashMap;
import java.util.Vector;

/**
 * Class for async tasks for confirming authorization.
 */
public class CommunicatorAuthConfirmationTask extends
        CommunicatorAsyncTask<BitTorrentCommunicator.ResponseCode> {

    private String identity;
    private String authCode;
    private String username;
    private Identifier.Type identifierType;

    public CommunicatorAuthConfirmationTask(String identity, String authCode,
            String username, Identifier.Type identifierType,
            CommunicatorTaskListener listener) {
        super(listener);
        this.identity = identity;
        this.authCode = authCode;
        this.username = username;
        this.identifierType = identifierType;
    }

    @Override
    protected BitTorrentCommunicator.ResponseCode doInBackground(Void... params) {
        final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        // An empty vector goes in as the list-of-maps argument, so no extra key-value entries are
        // sent with the verification.
        return BitTorrentCommunicator.getResponseCode(communicator
                .regServerVerify(identity, authCode, new Vector<HashMap<String, String>>(), username));
    }
}
