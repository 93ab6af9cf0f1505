package com.brinodex.chat.chatserver;

import java.util.Date;

/**
 * Utility object which can be passed to messaging module Create with your
 * own implementation.
 */
public class ChatCoreClientUtil implements ClientUtil {

    /*
     * (non-Javadoc)
     * 
     * @see com.brinodex.chat.chatserver.ClientUtil#getEpochTime()
     */
    @Override
    public long getEpochTime() {
        // Current time in msecs since the epoch
        return (new Date().getTime());
    }
}
