/*
 * Holds GCM helpers: a Play Services check that starts the init pass of the registration service
 * on success, the sender ID read from a string resource, and the topic name built from a public
 * key.
 */
package com.brinodex.chat.gcm;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GcmUtil {

	// ******************************************************************************************
	// definitions
	
	private static final String TAG = GcmUtil.class.getSimpleName();
	private static final String TOPIC_PREFIX = "bleep";
	/**
	 * Request code given to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// ******************************************************************************************
	// static methods

	public static boolean checkGooglePlayServices(Activity activity) {
		boolean available = false;

		if (activity != null) {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

			// Returns true only on SUCCESS; a user-recoverable error shows a resolution dialog and
			// still returns false, and a null activity returns false without any check.
			if (resultCode == ConnectionResult.SUCCESS) {
				// start the service.. this will just complete and stop once it's done
				GcmRegistrationService.init(activity);
				
				available = true;
			} else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				BitTorrentChatApplication.warn(TAG, "this device is not supported.");
			}
		}
		
		return available;
	}

	public static String getGcmSenderId(Context context) {
		return context.getString(R.string.gcm_defaultSenderId);
	}
	
	public static String getGcmTopicForPublicKey(String publicKey) {
        // Example: key abc yields /topics/bleep-abc; a null or empty key yields null.
        return (TextUtils.isEmpty(publicKey) ? null : "/topics/" + TOPIC_PREFIX + "-" + publicKey);		
	}
}
