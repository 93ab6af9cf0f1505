/*
 * Runs GCM setup as an IntentService, started through init or register, which both go through
 * launch with a different action. The init action only checks that an instance ID exists with a
 * nonzero creation time. The register action chains user name, public key, a fresh token, a topic
 * subscription, the stored token and a report to the communicator, stopping at the first missing
 * or failed step. The outcome of each action is only logged.
 */
package com.brinodex.chat.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegistrationService extends IntentService {

	// ******************************************************************************************
	// definitions
	
	private static final String TAG = GcmRegistrationService.class.getSimpleName();
	/**
	 * Both actions are built from TAG and matched by exact string in onHandleIntent; any other
	 * action runs neither handler and logs false.
	 */
	private static final String ACTION_INIT = TAG + ".init";
	private static final String ACTION_REGISTER = TAG + ".register";

	// ******************************************************************************************
	// static methods

	public static boolean init(Context context) {
		return launch(context, true);
	}

	public static boolean register(Context context) {
		return launch(context, false);
	}
	
	// ******************************************************************************************
	// initialization
	
	public GcmRegistrationService() {
		super(TAG);
	}

	// ******************************************************************************************
	// overridden methods 
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    String action = intent.getAction();

	    if (action != null) {
	        BitTorrentChatApplication.dbg(TAG, "onHandleIntent() entered, action: " + action);

	        boolean ok = false;

	        if (action.contentEquals(ACTION_INIT)) {
	        	ok = onInit();
	        } else if (action.contentEquals(ACTION_REGISTER)) {
	        	ok = onRegister();
	        }

	        BitTorrentChatApplication.dbg(TAG, "onHandleIntent() ended: " + ok);
	    }
	}

	// ******************************************************************************************
	// helper methods

    private String getNewToken() {
    	String token = null;
    	
        InstanceID instanceID = InstanceID.getInstance(this);
        String senderId = GcmUtil.getGcmSenderId(this);

        try {
        	// On IOException the token stays null, which subscribeToTopics then treats as a
        	// failure.
        	token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException ex) {
            BitTorrentChatApplication.err(TAG, "failed to complete token refresh", ex);        	
        }
        
        return token;
    }
    
	private boolean onInit() {
		InstanceID instanceID = InstanceID.getInstance(this);
		String id = instanceID.getId();
		// True only when the instance ID reports a nonzero creation time and a non-empty id.
		return ((instanceID.getCreationTime() != 0l) && !TextUtils.isEmpty(id));
	}

	private boolean onRegister() {
		boolean ok = false;
		
		// get the user name
		BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
		// With no application instance the name is null, no public key is looked up, and the
		// method returns false.
		String name = (app == null ? null : app.getUsername());
  	    
        // use the user name to pull out the corresponding public key
  	    String publicKey = null; 
		if (!TextUtils.isEmpty(name)) {
			BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
			publicKey = (communicator == null ? null : communicator.getPublicKey(name));
		}
		
		// register subscription from the public key
		if (!TextUtils.isEmpty(publicKey)) {
			// Locking on the static TAG object keeps token fetch, subscription and save from
			// interleaving between register passes in this process. app is non-null inside this
			// block, since a non-empty public key requires a non-empty name, which requires app.
			synchronized (TAG) {
				// get a new registration token
				String token = getNewToken();

				// subscribe for the public key topic
				ok = subscribeToTopics(publicKey, token);
				
				// save the updated token in its usual place
				app.setGcmRegistrationToken(ok ? token : null);
				
				// A failed subscription has just stored null, so no earlier token survives; only a
				// subscribed token is reported.
				if (ok) {
					// register the token on the server
					ok = sendRegistrationToServer(publicKey, token);
				}
			}
		}
		
		return ok;
	}

	private static boolean launch(Context context, boolean bInit) {
		// False for a null context, with no service started; true means only that startService was
		// called, not that the action succeeded.
		boolean ok = (context != null);
		
		BitTorrentChatApplication.dbg(TAG, "launch(" + bInit + "): " + ok);

		if (ok) {
			Intent intent = new Intent(context, GcmRegistrationService.class);
			intent.setAction(bInit ? ACTION_INIT : ACTION_REGISTER);
			context.startService(intent);
		}
		
		return ok;
	}

    private boolean sendRegistrationToServer(String publicKey, String token) {
    	// send network registration to server
		BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
		// The result says only whether a communicator existed to receive the token, not whether
		// the server accepted it.
		boolean hasCommunicator = (communicator != null);
		if (hasCommunicator) {
			communicator.setGcmRegistration(token);
		}

		return hasCommunicator;
	}

    private boolean subscribeToTopics(String publicKey, String token) {
    	boolean ok = false;
    	
    	if (!TextUtils.isEmpty(token)) {
	        // subscribe a topic based on the public key as suffix
	        String topic = GcmUtil.getGcmTopicForPublicKey(publicKey); 
	        // Example: public key abc gives topic /topics/bleep-abc; an empty key gives a null
	        // topic and no subscription.
	        GcmPubSub pubSub = (topic == null ? null : GcmPubSub.getInstance(this));

	        if (pubSub != null) {
	            try {
	                pubSub.subscribe(token, topic, null);
	                ok = true;
	            } catch (IOException ex) {
	                BitTorrentChatApplication.err(TAG, "failed to complete token refresh", ex);
	            }
	        }
	    }
	    
	    return ok;
	}
}
