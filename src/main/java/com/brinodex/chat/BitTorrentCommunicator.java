/*
 * Wraps a native chat library behind a process-wide singleton. init creates a data directory and a
 * temp directory under the app's files dir, loads the native library once, builds the single
 * instance and hands both paths to native code, then reports a migration result. get() returns
 * that instance. startCommunicator stores a native handle, and every lifecycle, statistics and
 * verification wrapper checks that handle first, logging through the ILogger and doing nothing
 * when it is 0. The enums mirror native integer codes, and static helpers turn a native return
 * value into a ResponseCode and a localized error string.
 */
package com.brinodex.chat;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class BitTorrentCommunicator
{
	/**
	 * Guards gCommunicator and gCommunicatorLibraryLoaded; init reads and writes both only inside
	 * this lock, and get() reads under it.
	 */
	private static final Object gLock = new Object();
	private static BitTorrentCommunicator gCommunicator;
	/**
	 * Set true only after loadLibrary succeeds, so a failed load leaves it false and a later init
	 * tries loading again.
	 */
	private static boolean gCommunicatorLibraryLoaded = false;

	/**
	 * Receives the error and warning reports from init and from the instance; every call site
	 * checks for a null logger first, so passing null silences them.
	 */
	public interface ILogger
	{
		void onError(final String tag, final String message, final Throwable ex);
		void onWarning(final String tag, final String message);
	}

	private static final String TAG = BitTorrentCommunicator.class.getSimpleName();
	/**
	 * Passed to the native start by startCommunicator.
	 */
	public static final int COMMUNICATOR_PORT = 5061;
	public static final int PJSIP_PORT = 5065;
	public static final int RTP_PORT = 4001;

	// :XXX: results from a native query enum must be updated in both places
	public enum MigrationResultCode {
		/**
		 * init maps the native setDataPaths result by indexing values(), so each constant's
		 * ordinal must equal its code; inserting a constant out of order would break that mapping.
		 */
		FAILED(0),
		SUCCESS(1),
		MIGRATED(2),
		;

		private int code;

		MigrationResultCode(final int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	// :XXX: results from a native query enum must be updated in both places
	public enum IntSetting {
		TURN_SERVER_PORT(0),
		RELAY_SERVER_PORT(1),
		PING_RELAY_PERIOD(2),
		ONBOARDING_STATE(3),
		LAST_CHECKIN(4),
		INSTALL_TIME(5),
		TIMES_LAUNCHED(6),
		USER_TYPE(7),
		;

		private int setting;

		IntSetting(final int setting) {
			this.setting = setting;
		}

		public int getSetting() {
			return setting;
		}
	}

	// :XXX: results from a native query enum must be updated in both places
	public enum StrSetting {
		TURN_SERVER_ADDRESS(0),
		RELAY_SERVER_ADDRESS(1),
		REG_SERVER_PUBKEY(2),
		PRODUCT_VERSION(3),
		UUID(4),
		;

		private int setting;

		StrSetting(final int setting) {
			this.setting = setting;
		}

		public int getSetting() {
			return setting;
		}
	}

	// :XXX: results from a native query enum must be updated in both places
	public enum ResponseCode {
		/**
		 * getResponseCode matches on these codes, not on ordinals.
		 */
		SUCCESS(0),
		UNKNOWN(1),
		NOT_FOUND(2),
		ALREADY_EXISTS(3),
		FILE_ERROR(4),
		CREATION_FAILED(5),
		INVALID_ARGUMENT(6),
		PARSE_ERROR(7),
		VERIFICATION_ERROR(8),
		;

		private int code;

		ResponseCode(final int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public enum OnboardingPingStatus
	{
		ONBOARDING_START(0),

		ONBOARDING_CREATE_ACCOUNT(1),

		ONBOARDING_SIGNUP_PHONE(2),

		ONBOARDING_SIGNUP_EMAIL(3),

		ONBOARDING_SIGNUP_UNLISTED(4),

		ONBOARDING_AUTHENTICATED(5),

		ONBOARDING_MISTYPED(6),

		ONBOARDING_RESEND(7),

		ONBOARDING_UNDO_UNLISTED(8),

		ONBOARDING_CONFIRM_UNLISTED(9),

		ONBOARDING_OK_NICKNAME(10),

		ONBOARDING_BACK_NICKNAME(11),

		ONBOARDING_CONNECT_ADDRESS_BOOK(12),

		ONBOARDING_SKIP_CONNECT_ADDRESS_BOOK(13),

		ONBOARDING_ADD_FRIENDS(14),

		ONBOARDING_INVITE_FRIENDS(15),

		ONBOARDING_PREPARE_TO_IMPORT(16),

		ONBOARDING_QR_CODE_IMPORT(17),

		ONBOARDING_COMPLETE(18),

		/**
		 * The failure codes break the sequence: each equals 100 plus the code of the step with the
		 * matching name, e.g. SIGNUP_PHONE 2 gives 102, so code and ordinal differ from here on.
		 */
		ONBOARDING_SIGNUP_PHONE_FAILED(102),

		ONBOARDING_SIGNUP_EMAIL_FAILED(103),

		ONBOARDING_AUTH_FAILED(105),

		ONBOARDING_RESEND_AUTH_FAILED(107),

		;

		private int code;

		OnboardingPingStatus(final int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Linear search over the constants; a value with no match, such as 42 or -1, yields null, and
	 * getErrorMessage turns that into a null message.
	 */
	public static ResponseCode getResponseCode(final int returnValue) {
		for (final ResponseCode code : ResponseCode.values()) {
			if (code.getCode() == returnValue) {
				return code;
			}
		}
		return null;
	}

	/**
	 * Returns null for SUCCESS, for a null code or for a null context; every failure except
	 * VERIFICATION_ERROR shares the generic communicator string.
	 */
	public static String getErrorMessage(final Context context, final ResponseCode responseCode) {
		String result = null;
		if (responseCode != null && context != null) {
			switch (responseCode) {
			case SUCCESS:
				// nothing to report
				break;

			case UNKNOWN:
			case NOT_FOUND:
			case ALREADY_EXISTS:
			case FILE_ERROR:
			case CREATION_FAILED:
			case INVALID_ARGUMENT:
			case PARSE_ERROR:
				result = context.getString(R.string.error_communicator_generic);
				break;

			case VERIFICATION_ERROR:
				result = context.getString(R.string.error_verification);
				break;

			// Reached only by a constant added to ResponseCode without its own case.
			default:
				result = context.getString(R.string.error_unknown);
				break;
			}
		}
		return result;
	}

	/**
	 * Null until an init call has loaded the library and created the instance.
	 */
	public static BitTorrentCommunicator get() {
		synchronized (gLock) {
			return gCommunicator;
		}
	}

	/**
	 * Returns SUCCESS or MIGRATED only for the call that created the instance; later calls log a
	 * warning and return FAILED, as do a null context, missing directories or a failed library
	 * load.
	 */
	public static MigrationResultCode init(final Context context, final ILogger logger)
	{
		MigrationResultCode result = MigrationResultCode.FAILED;
		if (context != null)
		{
			String dataPath   = null;   // where we'll keep static file data that should be retained across app updates
			String tempPath   = null;   // we'll keep temporary data here (image cache, chat logs, etc)
			boolean bLoaded   = false;
			boolean bInitd    = false;
			MigrationResultCode[] results = MigrationResultCode.values();

			// The mkdirs results are ignored; the exists() check below decides whether both
			// directories are usable.
			File configDir    = context.getFilesDir();
			if (configDir != null)
			{
				File communicatorDir = new File(configDir, "communicator");
				if (!communicatorDir.exists())
					communicatorDir.mkdirs();
				File filesDir     = new File(communicatorDir, "files");
				File tempDir      = new File(communicatorDir, "temp");
				if (!filesDir.exists())
					filesDir.mkdirs();
				if (!tempDir.exists())
					tempDir.mkdirs();
				if (filesDir.exists() && tempDir.exists())
				{
					dataPath = filesDir.getAbsolutePath();
					tempPath = tempDir.getAbsolutePath();
					if (!TextUtils.isEmpty(dataPath) && !TextUtils.isEmpty(tempPath))
					{
						synchronized (gLock)
						{
							// The flag is copied under the lock and the library is loaded outside
							// it, so the lock is not held during loadLibrary.
							bLoaded = gCommunicatorLibraryLoaded;
						}
						try
						{
							if (!bLoaded)
							{
								System.loadLibrary("ChatServer");
								bLoaded = true;     // if we made it here, it's loaded
							}
						}
						catch(final UnsatisfiedLinkError ex)
						{
							if (logger != null)
								logger.onError(TAG, "failed to load JNI library libchatserver.so", ex);
						}

						if (bLoaded)
						{
							synchronized (gLock)
							{
								gCommunicatorLibraryLoaded = true;
								// Only the first successful call creates the instance; bInitd
								// tells the code below that this call owns the data-path setup.
								if (gCommunicator == null)
								{
									gCommunicator = new BitTorrentCommunicator(logger);
									bInitd = true;
								}
							}
							if (bInitd)
							{
								// Runs only after the library has loaded, since setDataPaths is
								// itself native.
								int nCode = BitTorrentCommunicator.setDataPaths(dataPath, tempPath);
								if (nCode > 0)
								{
									// Positive codes index the enum, clamped to the last constant:
									// 1 gives SUCCESS, 2 gives MIGRATED, and 5 is clamped to 2 and
									// also gives MIGRATED; 0 or a negative code leaves FAILED.
									if (nCode >= results.length)
										nCode = results.length - 1;
									result = results[nCode];
								}
								if (result == MigrationResultCode.FAILED && logger != null)
									logger.onError(TAG, "failed to migrate communicator data", null);
							}
							else
							{
								// we already initialized
								if (logger != null)
									logger.onWarning(TAG, "already initialized");
							}
						}
					}
					else
					{
						if (logger != null)
							logger.onError(TAG, "failed to obtain configuration directory", null);
					}
				}
				else
				{
					if (logger != null)
						logger.onError(TAG, "failed to create configuration directory", null);
				}
			}
		}

		return result;
	}

	// native handle of the running communicator, 0 when not started
	private long mInstanceHandle = 0;

	/**
	 * The getter and setter synchronize on the instance, so each single read or write of the
	 * handle is atomic and visible across threads.
	 */
	private synchronized long getInstanceHandle()
		{ return mInstanceHandle; }

	private synchronized void setInstanceHandle(final long handle)
		{ mInstanceHandle = handle; }

	private final ILogger mLogger;

	/**
	 * Private: instances come only from init, which creates at most one while holding gLock.
	 */
	private BitTorrentCommunicator(final ILogger logger)
	{
		mLogger = logger;
	}

	private void err(final String text)
	{
		if (mLogger != null)
			mLogger.onError(TAG, text, null);
	}


//--------------------------------------------
// Lifecycle Functions
//--------------------------------------------

	// start communicator, return true for success
	public boolean startCommunicator(final String apikey)
	{
		boolean bStatus = false;
		long handle = getInstanceHandle();
		// Starting twice is refused: a nonzero stored handle logs "already started" and returns
		// false without calling native start.
		if (handle == 0)
		{
			// The apikey goes to the native gcmRegistrationKey argument, with autoAccept true; a
			// returned handle of 0 means the start failed, and nothing is stored.
			handle = this.start(COMMUNICATOR_PORT, true, apikey);
			if (handle == 0)
			{
				err("failed to start");
			}
			else
			{
				setInstanceHandle(handle);
				bStatus = true;
			}
		}
		else
		{
			err("already started");
		}

		return bStatus;
	}

	public boolean isStarted()
		{ return getInstanceHandle() != 0; }

	// stop communicator
	public void stopCommunicator()
	{
		long handle = getInstanceHandle();
		if (handle == 0)
		{
			err("already stopped");
		}
		else
		{
			this.stop(handle);
			// Clearing the handle makes isStarted false, and every handle-based wrapper then logs
			// "not started" until the next start.
			setInstanceHandle(0);
		}
	}

	// notify the communicator of connectivity changes
	public void onNetworkChanged(final boolean bConnected)
	{
		final long handle = getInstanceHandle();
		if (handle == 0)
		{
			err("onNetworkChanged(): not started");
		}
		else
		{
			this.networkHasChanged(handle, bConnected);
		}
	}

	public void pauseCommunicator(final boolean bPaused)
	{
		final long handle = getInstanceHandle();
		if (handle == 0)
		{
			err("pauseCommunicator(): not started");
		}
		else
		{
			// The native flag is inverted: pausing (true) calls hibernate with listen false, and
			// resuming calls it with listen true.
			this.hibernate(handle, !bPaused);
		}
	}


//--------------------------------------------
// Statistics Functions
//--------------------------------------------

	public void sendStatistics(final long[] stats)
	{
		final long handle = getInstanceHandle();
		if (handle == 0)
		{
			err("sendStatistics(): not started");
		}
		else
		{
			this.sendStats(handle, stats);
		}
	}


//--------------------------------------------
// User Verification Functions
//--------------------------------------------

	/**
	 * Checks verification with the registration server
	 * @param name
	 * @param verification
	 * @param summon
	 * @param uuid
	 */
	public int regServerVerify(final String name,
						       final String verification,
						       final Vector<HashMap<String, String>> summon,
						       final String uuid)
	{
		// When not started, the caller gets UNKNOWN's code, 1, rather than a native result.
		int nResponse = ResponseCode.UNKNOWN.getCode();
		long handle = getInstanceHandle();
		if (handle == 0)
		{
			err("regServerVerify(): not started");
		}
		else
		{
			// Always passes isSummon false; the summon vector goes to the native alertkeys
			// parameter.
			nResponse = regServerVerify(handle, name, verification, summon, uuid, false);
		}

		return nResponse;
	}

	/**
	 * Notify communicator of GCM registration updates
	 * @param regid the gcm registration, null or empty ids are rejected
	 */
	public void setGcmRegistration(final String regid)
	{
		// The started check comes first, so when there is no handle an empty id logs only "not
		// started".
		final long handle = getInstanceHandle();
		if (handle == 0)
		{
			err("setGcmRegistration(): not started");
		}
		else if (TextUtils.isEmpty(regid))
		{
			err("setGcmRegistration(): empty id");
		}
		else
		{
			setGcmRegId(handle, regid);
		}
	}

	/**
	 * Called only by init, after the library has loaded; a native method invoked before its
	 * library is loaded fails with UnsatisfiedLinkError.
	 */
	private static native int setDataPaths(final String filePath, final String tempPath);
	private native long start(final int port, final boolean autoAccept, final String gcmRegistrationKey);
	private native void stop(final long handle);
	private native void networkHasChanged(final long handle, final boolean connected);
	private native void hibernate(final long handle, final boolean listen);
	private native String getSyncRequestInfo(final long handle);
	private native int regServerVerify(final long handle,
									   final String userName,
									   final String userVerification,
									   final Vector<HashMap<String, String>> alertkeys,
									   final String uuid,
									   boolean isSummon);
	// sending statistics
	private native void sendStats(final long handle, final long[] stats);
	// notify the communicator of updates to the Google Cloud Messaging registration token
	private native void setGcmRegId(final long handle, final String gcmRegId);

	// static, so it can be called without an active instance
	public static native String testGcmRegId(final String gcmRegId);


//--------------------------------------------
// Identity Functions
//--------------------------------------------

	public native boolean verifyIdentity(String identity, HashMap<String, String> fields);

	public native byte[] exportUser(String pin);
	public native int importAccount(byte[] bytes);


//--------------------------------------------
// User Functions
//--------------------------------------------

	public native int createUser(final String userName);
	public native String[] getAllUsers();


//--------------------------------------------
// Alter Ego Functions
//--------------------------------------------

	public native int getOnboardingState();
	public native int setOnboardingState(int state);
	public native String[] getIdentities(final String userName);
	public native String getPublicKey(String myID);
	public native int regServerUpdateId(final String newIdentity, final String oldIdentity);


//--------------------------------------------
// Contact Discovery
//--------------------------------------------

	// register server user invite:
	public native int regServerInvite(String myID,
									  String destination,
									  String text,
									  String pubkey,
									  String definition);

	// register server user invite parameter pass through:
	public native int regServerInviteWithParameters(String myID,
													String destination,
													String text,
													String pubkey,
													HashMap parameters);

	// register server signup:
	public native int regServerSignup(String myID);


//--------------------------------------------
// Find Your Friends
//--------------------------------------------

	public native String[] regServerMultiFind(final String[] contacts);


//--------------------------------------------
// Self-Service
//--------------------------------------------

	public native HashMap<String, String>[] pollInvite(String recv);


//--------------------------------------------
// Properties
//--------------------------------------------

	public native int    getIntSetting(final int name);
	public native int    setIntSetting(final int name, final int value);
	public native int    setStringSetting(final int name, final String value);

	public native HashMap<String, String> postImage(byte[] blob);
	public native byte[] fetchImage(String url, String key, int length);
	public native int reportCallRating(String report);

}
