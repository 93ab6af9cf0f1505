package com.brinodex.chat.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.ChatActivity;

/**
 * The superclass is named in full because this class shares its simple name.
 */
public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

	// ******************************************************************************************
	// definitions
	
	private static final String TAG = GcmListenerService.class.getSimpleName();
	
	// ******************************************************************************************
	// initialization
	
	public GcmListenerService() {
		super();
	}
	
	// ******************************************************************************************
	// overridden methods
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// A message with an empty sender is ignored entirely.
		if (!TextUtils.isEmpty(from)) {
            BitTorrentChatApplication.dbg(TAG, "onMessageReceived from: " + from);

            // if the client is open ignore this message
            ChatActivity activity = ChatActivity.getInstance();
            // A push is acted on only while ChatActivity is not running.
            if (activity == null) {
            	// activity not started, avoid showing GCM messages for test messages
            	boolean bNotify = true;
            	
            	if (data != null) {
            		// The test flag is one of the message's own fields. Only the exact string "1"
            		// suppresses the notification.
            		String testFlag = data.getString("test");
            		if (!TextUtils.isEmpty(testFlag) && testFlag.contentEquals("1")) {
            			bNotify = false;
            			BitTorrentChatApplication.dbg(TAG, "onMessageReceived suppressed - ignoring a test message");
            		}
            	}
            	
            	if (bNotify) {
	                // start the hidden handler activity
	        		Intent intent = new Intent(this, GcmHandlerActivity.class);
	    			// NEW_TASK is required to start an activity from a Service context. The other
	    			// two flags keep the hidden activity out of recents and off the back stack.
	    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    			startActivity(intent);
            	}
            } else {
            	BitTorrentChatApplication.dbg(TAG, "onMessageReceived suppressed - activity already started");
            }
        }
	}
}
