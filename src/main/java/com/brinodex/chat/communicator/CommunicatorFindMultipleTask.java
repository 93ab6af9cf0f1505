/*
 * Looks up several ID strings at once through the shared BitTorrentCommunicator on a background
 * thread. The resulting string array goes to the listener.
 */
package com.brinodex.chat.communicator;

import com.brinodex.chat.BitTorrentCommunicator;

public class CommunicatorFindMultipleTask extends CommunicatorAsyncTask<String []>{

    private final String [] mIdStrings;

    public CommunicatorFindMultipleTask( String [] idStrings, CommunicatorTaskListener listener ){
        super(listener);
        mIdStrings = idStrings;
    }


    protected String [] doInBackground(Void... voids) {
        final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        // A null ID array skips the lookup entirely, so the listener receives null.
        return ( mIdStrings == null )? null : communicator.regServerMultiFind(mIdStrings);
    }
}
