/*
 * Responds to instance ID token refreshes by starting a register pass of the GCM registration
 * service.
 */
package com.brinodex.chat.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {

	public GcmInstanceIDListenerService() {
		super();
	}
	
	@Override
	public void onTokenRefresh() {
		GcmRegistrationService.register(this);
	}
}
