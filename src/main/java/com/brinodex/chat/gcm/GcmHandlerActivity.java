package com.brinodex.chat.gcm;

import com.brinodex.chat.AbstractHiddenActivity;
import com.brinodex.chat.broadcast.BroadcastCentral;

/**
 * Hidden activity that GcmListenerService starts for an incoming push.
 */
public class GcmHandlerActivity extends AbstractHiddenActivity {

	@Override
	protected void onChatServiceRegistered() {
		super.onChatServiceRegistered();
		
		// request a stop once the notification has been shown
		BroadcastCentral.sendStopAfterNotificationShown(this, true);
	}
}
