/*
 * Runs the first-run flow: it picks a starting screen from saved progress, swaps screens in one
 * container as the user registers or imports an account, then hands off to the chat screen.
 * Progress (INIT, ADD_FRIENDS, DONE) and the last contact entry live in default shared
 * preferences, so after registration a restart resumes at the address-book step. Screen changes
 * are wrapped in an IVisibleAction given to addVisibleAction, and each one re-runs
 * configureBackgroundAndActionBar. After contacts are chosen, a background request decides between
 * a dialog that opens a web page and going straight to chat.
 */
package com.brinodex.chat.onboarding;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BaseImportContactsActivity;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.IVisibleAction;
import com.brinodex.chat.R;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.dialogs.FinishOnboardingDialog;
import com.brinodex.chat.managers.AddContactInfoListener;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;

public class OnBoardingActivity extends BaseImportContactsActivity implements AddContactInfoListener {

	/**
	 * Screens accepted by switchToFragment; getNextFragment maps each to a new fragment instance,
	 * and ADD_CONTACTS_OFFER is the address-book offer screen.
	 */
	public enum OnBoardingFragments {
		INTRO,
		CONTACT_INFO,
		INCOGNITO_ACCOUNT,
		AUTH_CONFIRMATION,
		SCAN_QR,
		ADD_CONTACTS_OFFER,
		ADD_CONTACTS,
		INVITE_CONTACTS
	}

	/**
	 * Written by completeReceivingAuthCode and read back by getRegIdentifier when the auth
	 * confirmation screen is built.
	 */
	private static final String PREF_REG_ACCOUNT_INFO = "BitTorrentChatApplication.regAccountInfo";
	private static final String PREF_REG_INPUT_MODE = "BitTorrentChatApplication.regInputMode";
	private static final String PREF_COUNTRYCODE = "BitTorrentChatApplication.countryCode";

	private static final String PREF_ONBOARDING_STATE = "com.brinodex.chat.onboarding.state";


	/**
	 * Marks the first screen: onCreate adds a fragment only when no fragment holds this tag, and
	 * showAddressBookStep gives the tag to its replacement.
	 */
	private static final String FIRST_FRAGMENT_TAG = "firstFragment";


	/**
	 * Saved as the ordinal; each value equals its ordinal, so the default INIT.value of 0 reads
	 * back as INIT.
	 */
	private enum OnBoardingState {
		INIT (0),
		ADD_FRIENDS (1),
		DONE (2);

		private int value;

		OnBoardingState(int value) {
			this.value = value;
		}
	}

	/**
	 * Gives the hex form of the name's MD5 digest; completeRegistrationInfo uses it to turn a
	 * random string into an unlisted username.
	 */
	public static String hashUsername(String username) {
    	return Utils.toHexString(Utils.md5(username));
	}

	public static void setOnBoardingState(Context context, OnBoardingState state) {
		// commit() writes synchronously, so the new state is stored before the caller's next step.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_ONBOARDING_STATE, state.ordinal()).commit();
	}

	public static OnBoardingState getOnBoardingState(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int ord = prefs.getInt(PREF_ONBOARDING_STATE, OnBoardingState.INIT.value);

		OnBoardingState[] states = OnBoardingState.values();
		// An out-of-range ordinal, such as 5 from a bad preference, falls back to INIT instead of
		// throwing.
		return (ord >= 0 && ord < states.length) ? states[ord] : OnBoardingState.INIT;
	}

	public static boolean isDone(Context context) {
		return getOnBoardingState(context) == OnBoardingState.DONE;
	}

	public OnBoardingActivity() {
		super(true);
	}

	/**
	 * The phone number or email address last entered on the contact info screen, or null.
	 */
	public String getRegAccountInfo() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_REG_ACCOUNT_INFO, null);
	}

	/**
	 * The Identifier.Type ordinal of the last entry on the contact info screen, or -1 for none.
	 */
	public int getRegInputMode() {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_REG_INPUT_MODE, -1);
	}

	public String getSelectedCountryCode() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_COUNTRYCODE, null);
	}

	public void setSelectedCountryCode(String countryCode) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_COUNTRYCODE, countryCode).commit();
	}

	/**
	 * Called once the registration server has sent the auth code. The entry is kept so the contact
	 * info screen shows it again, and the auth code screen opens for it.
	 */
	public void completeReceivingAuthCode(String registrationAccountInfo, int regInputMode) {
		// Committed before the screen switch because getRegIdentifier reads these values when the
		// AUTH_CONFIRMATION fragment is built.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(PREF_REG_ACCOUNT_INFO, registrationAccountInfo)
				.putInt(PREF_REG_INPUT_MODE, regInputMode).commit();
		// Any input mode other than PHONE is reported as an email signup.
		OnBoardingStatus.setStatus((regInputMode == Identifier.Type.PHONE.ordinal()
				? BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_SIGNUP_PHONE
				: BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_SIGNUP_EMAIL).ordinal());
		switchToFragment(OnBoardingFragments.AUTH_CONFIRMATION);
	}

	/**
	 * The identifier the auth code was sent to, as the contact info screen signed it up: a phone
	 * number is the selected area code followed by the number stripped of its formatting characters.
	 */
	private Identifier getRegIdentifier() {
		String data = getRegAccountInfo();
		boolean bPhone = getRegInputMode() == Identifier.Type.PHONE.ordinal();
		if (bPhone) {
			String areaCode = BitTorrentChatApplication.getInstance().getSelectedAreaCode();
			// With area code "+1" and stripped digits "5551234" the result is "+15551234"; with no
			// area code saved, only "+" is put in front.
			data = (TextUtils.isEmpty(areaCode) ? "+" : areaCode) + Utils.stripNonNumericPhoneCharacters(data);
		}
		return Identifier.unverified(data, bPhone);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_onboarding);

		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ic_bleep_logo_reversed);

		// Only on first creation; on recreation the fragment manager restores the screens itself,
		// so none is added here.
		if (savedInstanceState == null) {

			Fragment _fragment = null;

			switch (getOnBoardingState(this)) {
				case INIT:
					OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_START.ordinal());
					_fragment = new OnBoardingIntroFragment();
					break;

				case ADD_FRIENDS:
					_fragment = new OnBoardingConnectAddrBookFragment();
					break;

				case DONE:
					// Returns without adding a fragment or configuring the action bar.
					err("OnBoarding is done, should not be adding fragments");
					return;

				default:
					err("Invalid onboarding state, cannot start first activity");
					return;
			}

			final Fragment fragment = _fragment;

			addVisibleAction(new IVisibleAction() {
				@Override
				public void run(boolean bInStart) {

					FragmentManager fm = getFragmentManager();
					FragmentTransaction fragmentTransaction = fm.beginTransaction();

					// Stops a second first screen from stacking up if a fragment with the tag
					// already exists when the action runs.
					if (fm.findFragmentByTag(FIRST_FRAGMENT_TAG) == null) {
						fragmentTransaction.add(R.id.fragment, fragment, FIRST_FRAGMENT_TAG);
					}

					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

					fragmentTransaction.commit();

					configureBackgroundAndActionBar();
				}
			});
		}

		// Also runs now, so a recreated activity shows or hides the action bar at once.
		configureBackgroundAndActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Verifying the sign-up code needs the communicator that the chat service starts.
		bindToChatService();
	}

	/**
	 * Replaces the current screen and pushes the change onto the back stack, so Back returns to
	 * the previous screen and the action bar stays visible.
	 */
	public void switchToFragment(final OnBoardingFragments fragmentId) {

		addVisibleAction(new IVisibleAction() {
			@Override
			public void run(boolean bInStart) {

				Fragment newFragment = getNextFragment(fragmentId);

				FragmentManager fm = getFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.replace(R.id.fragment, newFragment);

				// Add this transaction to the back stack
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();

				configureBackgroundAndActionBar();
			}
		});
	}

	private void configureBackgroundAndActionBar() {

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// The bar is hidden only when nothing is on the back stack and the ping status equals
			// INIT's value of 0; on the intro screen at first launch it is hidden, and after any
			// pushed screen it is shown.
			if ((getFragmentManager().getBackStackEntryCount() == 0) &&
				(OnBoardingStatus.getStatus() == OnBoardingState.INIT.value)) {
				actionBar.hide();
			} else {
				actionBar.show();
			}
		}

	}

	/**
	 * Builds a fresh fragment on each call; only AUTH_CONFIRMATION is given arguments.
	 */
	private Fragment getNextFragment(OnBoardingFragments fragmentId) {

		AbstractBaseFragment fragment = null;

		switch (fragmentId) {
			case INTRO: {
				fragment = new OnBoardingIntroFragment();
			}
			break;
			case CONTACT_INFO: {
				fragment = new OnBoardingContactInfoFragment();
			}
			break;
			case INCOGNITO_ACCOUNT: {
				fragment = new OnBoardingIncognitoAccountFragment();
			}
			break;
			case AUTH_CONFIRMATION: {
				fragment = new OnBoardingAuthConfirmationFragment();
				Bundle args = new Bundle();
				// The confirmation screen gets the identifier rebuilt from the saved entry, with
				// the area code applied to phone numbers.
				args.putParcelable(OnBoardingConfirmationFragment.KEY_IDENTIFIER, getRegIdentifier());
				fragment.setArguments(args);
			}
			break;
			case SCAN_QR: {
				fragment = new OnBoardingScanQRFragment();
			}
			break;
			case ADD_CONTACTS_OFFER: {
				fragment = new OnBoardingConnectAddrBookFragment();
			}
			break;
			case ADD_CONTACTS: {
				fragment = new OnBoardingAddFriendsFragment();
			}
			break;
			case INVITE_CONTACTS: {
				fragment = new OnBoardingInviteFriendsFragment();
			}
			break;
		}

		return fragment;
	}

	@Override
	public void completeRegistrationInfo(final String identifier, final String name, final Identifier.Type identifierType, boolean bFromSettingsVerifyAuthcodeFragment) {
		addVisibleAction(new IVisibleAction() {
			@Override
			public void run(boolean bInStart) {

				String username = name;
				boolean isUnlisted = false;

				if (TextUtils.isEmpty(username)) {
					// BigInteger(130, SecureRandom) is uniform in [0, 2^130), so base 32 gives at
					// most 26 digits before hashing.
					username = hashUsername(new BigInteger(130, new SecureRandom()).toString(32));
					isUnlisted = true;
				}
				BitTorrentChatApplication.getInstance().setUsername(username, isUnlisted);
				BroadcastCentral.sendUserNamed(OnBoardingActivity.this);

				// Saved before the step is shown, so a restart opens the address-book offer and
				// not the intro.
				setOnBoardingState(OnBoardingActivity.this, OnBoardingState.ADD_FRIENDS);

				onCompleteRegistrationInfo(identifier, identifierType);

				showAddressBookStep();
			}
		});
	}

	/**
	 * Pops the whole back stack so Back can't return to the registration screens, then puts the
	 * address-book offer in place under the first-screen tag, outside the back stack.
	 */
	private void showAddressBookStep() {
		FragmentManager fm = getFragmentManager();

		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment, new OnBoardingConnectAddrBookFragment(), FIRST_FRAGMENT_TAG);
		transaction.commit();

		configureBackgroundAndActionBar();
	}

	/**
	 * Called once an account scanned from another device is imported: it becomes this device's user,
	 * with its identifiers, nickname and dialing code, and onboarding goes on at the address-book
	 * step, as after registration.
	 */
	public void completeImportAccount(final ArrayList<Identifier> identifiers, final String username, final String nickname, final String country) {
		addVisibleAction(new IVisibleAction() {
			@Override
			public void run(boolean bInStart) {

				BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
				// Looked up once and set on every imported identifier.
				String userPubKey = BitTorrentCommunicator.get().getPublicKey(username);

				// An account without identifiers was an unlisted one.
				app.setUsername(username, identifiers.isEmpty());
				BroadcastCentral.sendUserNamed(OnBoardingActivity.this);
				app.setUserNickname(nickname);
				// The scanned country is the dialing code, e.g. "44", kept like the typed "+44".
				app.setSelectedAreaCode("+" + country);
				// parseInt throws on a non-numeric country; "44" maps to region "GB" through
				// libphonenumber.
				app.setSelectedCountryCode(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(country)));
				for (Identifier identifier : identifiers) {
					identifier.setPublicKey(userPubKey);
					app.addUserIdentifier(identifier);
				}

				setOnBoardingState(OnBoardingActivity.this, OnBoardingState.ADD_FRIENDS);

				showAddressBookStep();
			}
		});
	}

	@Override
	public void onMistypedSomething(String identity) {
		// Returns to the previous screen so the entry can be typed again.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Refreshed after the pop, since the back-stack count decides whether the bar is shown.
		configureBackgroundAndActionBar();
	}


	@Override
	public void customizeActionBar() {
	}


	@Override
	public void finishImportingContacts(final SuccessFailListener<BitTorrentCommunicator.ResponseCode> listener) {

		// Marked done before the network check, so isDone is true whatever the check returns.
		setOnBoardingState(this, OnBoardingState.DONE);
		OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_COMPLETE.ordinal());

		Utils.setOnboardingContactsToRequest(getExternalContactsToRequest());

		new AsyncTask<Void, Void, Boolean>() {
			private String getinfo = "http://www.messenger.example/getinfo.html";

			@Override
			protected Boolean doInBackground(Void... params) {
				// The network request runs here, off the main thread.
				boolean bContinueInstallation = checkInstallation();
				return bContinueInstallation;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// A null result counts as false.
				boolean bContinueInstallation = ((result != null) && result);
				Intent intent = null;
				if (bContinueInstallation) {
					Uri uri = Uri.parse(getinfo);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					PackageManager packageManager = getPackageManager();
					// When no installed app can open the page, the flow falls back to the chat
					// screen.
					if (intent.resolveActivity(packageManager) == null) {
						bContinueInstallation = false;
					}
				}
				if (bContinueInstallation) {
						// The dialog gets the page intent; on the other branch the chat screen is
						// started directly.
						FinishOnboardingDialog dialog = FinishOnboardingDialog.newInstance(intent);
						dialog.showDialog(OnBoardingActivity.this, null);
				} else {
					Intent chatIntent = new Intent(OnBoardingActivity.this, ChatActivity.class);
					finishOnboardingActivity(chatIntent);
				}
			}
		}.execute();
	}

        /**
         * Starts the next screen, then finishes this one, so Back from it does not return to
         * onboarding.
         */
        public void finishOnboardingActivity(Intent intent) {
                startActivity(intent);
                finish();
        } /* finishOnboardingActivity() */

	// The server answers '1' when installation may continue
	private boolean checkInstallation() {
		// Only the first byte counts: a body "1\n" continues, while "0", an empty body or a failed
		// download give false.
		boolean bContinueInstallation = false;
		byte valid = (byte) '1';
		byte[] buf = download("http://www.messenger.example/is_ready");
		if ((buf != null) && (buf.length > 0)) {
			byte value = buf[0];
			if (value == valid) {
				bContinueInstallation = true;
				info("checkInstallation(): is_ready returned '1', will continue installation");
			} else {
				info("checkInstallation(): is_ready returned " + (int) value + " (" + buf + "), we need " + (int) valid);
			}
		} else {
			info("checkInstallation(): is_ready returned no result");
		}
		return bContinueInstallation;
	}

	/**
	 * Reads the whole body into memory in 8 KB chunks until read returns -1. An exception stops
	 * the read, and whatever bytes came before it are still returned; null means nothing came at
	 * all, never an empty array.
	 */
	private byte[] download(String uri) {
		final String version = Build.VERSION.RELEASE;
		// The user agent carries the device's Android release string.
		final String agent = "Mozilla/5.0 (Linux; Android " + version + ")";

		byte[] buf = new byte[8192];
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();

		try {
			URL url = new URL(uri);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("USER-AGENT", agent);
			try {
				InputStream istr = new BufferedInputStream(conn.getInputStream());
				int n;
				do {
					n = istr.read(buf);
					// A read may return 0 bytes; the loop goes on until -1 marks the end of the
					// stream.
					if (n > 0) {
						ostr.write(buf, 0, n);
					}
				} while (n >= 0);
				ostr.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Disconnects whether or not the read succeeded.
				conn.disconnect();
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		byte[] result = null;
		if (ostr.size() > 0) {
			result = ostr.toByteArray();
		}
		return result;
	}


	@Override
	public void switchToImportContactFragment(final ImportContactsFragments fragmentId, Bundle args) {

		addVisibleAction(new IVisibleAction() {
			@Override
			public void run(boolean bInStart) {

				String fragmentTag;
				Fragment newFragment;

				switch (fragmentId) {
					case ADD_CONTACTS: {
						fragmentTag = "importContactsAddFragment";
						newFragment = new OnBoardingAddFriendsFragment();
					}
					break;
					case INVITE_CONTACTS: {
						fragmentTag = "importContactsInviteFragment";
						newFragment = new OnBoardingInviteFriendsFragment();
					}
					break;
					default: {
						return;
					}
				}

				FragmentManager fm = getFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.replace(R.id.fragment, newFragment, fragmentTag);
				fragmentTransaction.addToBackStack(fragmentTag);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();

				configureBackgroundAndActionBar();
			}
		});

	}
}
