/*
 * Sends summons invitations to imported contacts who have no account yet, then records each
 * summoned contact locally and reports the outcome. The public summonContacts turns each contact
 * into at most one kind of id string, preferring email over phone and skipping ids that carry a
 * public key, then hands the list to a private overload. That overload posts one
 * SummonContactsRequest on a lazily created Volley queue. A network success stores the contacts
 * through ContactManager, and any result reaches an ISummonListener, whose return value decides
 * whether the subclass's default handling still runs.
 */
package com.brinodex.chat;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.net.SummonContactsRequest;
import com.brinodex.chat.onboarding.OnBoardingStatus;
import com.brinodex.chat.util.ConcurrentAsyncTask;
import com.brinodex.chat.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class BaseImportContactsActivity extends BaseActivity {

	public static final String IMPORT_CONTACTS_ADD_FRAGMENT_TAG = "importContactsAddFragment";
	public static final String IMPORT_CONTACTS_INVITE_FRAGMENT_TAG = "importContactsInviteFragment";
	
	public enum ImportContactsFragments {
		ADD_CONTACTS,
		INVITE_CONTACTS
	}
	
	/**
	 * Fixed at construction; gates the onboarding status update, the analytics counters and the
	 * creation of a missing user key before summoning.
	 */
	private final boolean mIsOnboarding;
	private Collection<ExternalContact> mExternalContactsToRequest;
	private Collection<ExternalContact> mExternalContactsToSummon;
	/**
	 * Created on the first summon request and reused after that; onDestroy stops it and clears it.
	 */
	private RequestQueue mRequestQueue;
	
	protected BaseImportContactsActivity(boolean isOnboarding) {
		mIsOnboarding = isOnboarding;
	}
	
	/**
	 * An empty or null identifier is ignored; otherwise the identifier is stored on the
	 * application as verified, bound to the current user's public key.
	 */
	protected void onCompleteRegistrationInfo(String identifier, Identifier.Type identifier_type) {
		if (!TextUtils.isEmpty(identifier)) {
			BitTorrentChatApplication application = BitTorrentChatApplication
					.getInstance();
			BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
			String userPubKey = communicator.getPublicKey(application
					.getUsername());
			Identifier customUserIdentifier = Identifier.verified(
					identifier, userPubKey, identifier_type);
			application.addUserIdentifier(customUserIdentifier);
		} 
	}
	
	public static interface ISummonListener {

		/**
		 * Return true when the listener has handled the result itself, which suppresses the
		 * default error message or finishImportingContacts call.
		 */
		public boolean handleSummonResult(boolean is_success);
		
	}
	
	/**
	 * A null or empty collection, or one where every id has a public key, sends no request and is
	 * reported as a success.
	 */
	public void summonContacts(Collection<ExternalContact> contacts, final ISummonListener listener) {
		if (mIsOnboarding) {
			OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_INVITE_FRIENDS.ordinal());
		}
		
		if (contacts == null || contacts.isEmpty()) {
			onSummonFinished(listener);
		} else {
			final ArrayList<String> summonedExternalContacts = new ArrayList<String>();
			final LinkedHashSet<ExternalContact> addedContacts = new LinkedHashSet<ExternalContact>();
			for (ExternalContact contact : contacts) {
				// Email identifiers are preferred; phone numbers are only used when there is no email
				boolean isContactSummoned = false;
				Set<Identifier> identifiers;
				identifiers = contact.getEmailIdentifiers();
				if (identifiers != null) {
					for (Identifier id : identifiers) {
						// An id with an account gets a friend request, not a summons.
						if (id.hasPublicKey()) {
							continue;
						}
						// For example, a contact with two emails of which one has a public key
						// yields a single "email:" entry, and that contact is not tried by phone.
						summonedExternalContacts.add("email:" + id.getData());
						isContactSummoned = true;
						if (mIsOnboarding) {
							BitTorrentAnalytics.incrementNumFriendsSummonedOnboardEmail(this);
							BitTorrentAnalytics.incrementNumFriendsSummonedTotalEmail(this);
						}
					}
					
				}
				// Phone ids are tried whenever no email entry was added, which includes a contact
				// whose email ids all have public keys.
				if (!isContactSummoned) {
					identifiers = contact.getPhoneIdentifiers();
					if (identifiers != null) {
						for (Identifier id : identifiers) {
							if (id.hasPublicKey()) {
								continue;
							}
							String localInternationalDialingCode = Utils.getLocalInternationalCode(this);
							// Numbers are normalized against the device's local international
							// dialing code before being prefixed with "phone:".
							String normalizedPhoneNumber = Utils.normalizePhoneNumber(this, id.getData(), localInternationalDialingCode, true);
							summonedExternalContacts.add("phone:" + normalizedPhoneNumber);
							isContactSummoned = true;
							if (mIsOnboarding) {
								BitTorrentAnalytics.incrementNumFriendsSummonedOnboardPhone(this);
								BitTorrentAnalytics.incrementNumFriendsSummonedTotalPhone(this);
							}
						}
					}
				}
				// The set keeps each summoned contact once, in input order, for storing after the
				// request succeeds.
				if (isContactSummoned) {
					addedContacts.add(contact);
				}
			}
			if (summonedExternalContacts.isEmpty()) {
				onSummonFinished(listener);
			} else {
				summonContacts(summonedExternalContacts, addedContacts, listener);
			}
		}
		
	}

	/**
	 * Builds and queues the request; the response body is ignored, so any non-error response
	 * counts as success.
	 */
	private void summonContacts(ArrayList<String> external_contacts, final LinkedHashSet<ExternalContact> summonedContacts, 
			final ISummonListener listener) {
		
		BitTorrentChatApplication application = BitTorrentChatApplication
				.getInstance();
		final String user = application.getUsername();
		BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
		String user_pub_key = communicator.getPublicKey(user);
		// Only during onboarding is a missing key created; otherwise an empty key is passed into
		// the request as is.
		if (TextUtils.isEmpty(user_pub_key) && mIsOnboarding) {
			// Make sure we have a user public key for the summon request
			communicator.createUser(user);
			user_pub_key = communicator.getPublicKey(user);
		}
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				onSummonError(listener);
			}
		};
		
		Response.Listener<String> responseListener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				onSummonSuccess(summonedContacts, listener);
			}
		};
		SummonContactsRequest summon_contacts_request = 
				new SummonContactsRequest(getString(R.string.url_bittorrent_summon), external_contacts, application.getUserNickname(), application.getUserIdentifier(), user_pub_key, responseListener, errorListener, this);
		// The loading indicator shown here is hidden by onSummonError or onSummonFinished.
		showLoading(getString(R.string.onboarding_sending_invites));
		BitTorrentAnalytics.setUserType(this, BitTorrentAnalytics.UserTypes.PIONEER.value());
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this);
		}
		mRequestQueue.add(summon_contacts_request);
	}

	@Override
	protected void onDestroy() {
		// Stopping the queue halts its dispatchers so pending requests are not processed after the
		// activity is gone.
		if (mRequestQueue != null) {
			mRequestQueue.stop();
			mRequestQueue = null;
		}
		super.onDestroy();
	}

	private void onSummonError(ISummonListener listener) {
		hideLoading();
		
		// Without a listener, or when it declines the failure, a generic communicator error is
		// shown.
		if (listener == null || !listener.handleSummonResult(false)) {
			error(R.string.error_communicator_generic);
		}
	}

	private void onSummonFinished(ISummonListener listener) {
		hideLoading();
		
		// Without a listener, or when it declines the result, the subclass finishes importing with
		// no listener.
		if (listener == null || !listener.handleSummonResult(true)) {
			finishImportingContacts(null);
		}
	}

	private void onSummonSuccess(final Collection<ExternalContact> summonedContacts, final ISummonListener listener) {
		// Let's add all summoned contacts as contacts
		if (summonedContacts == null) {
			onSummonFinished(listener);
		} else {
			// Every contact is attempted even after a failure; a single failed add turns the whole
			// result into an error.
			new ConcurrentAsyncTask<Void, Void, Boolean>() {					
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean is_success = true;
					ContactManager contact_manager = new ContactManager();
					for (ExternalContact contact : summonedContacts) {
						if (!contact_manager.addSummonedContact(contact)) {
							is_success = false;
						}
					}
					return is_success;
				}
				
				@Override
				protected void onPostExecute(Boolean is_success) {
					super.onPostExecute(is_success);
					if (is_success) {
						onSummonFinished(listener);
					} else {
						onSummonError(listener);
					}
				}
			}.run();
		}
				
	}

	public Collection<ExternalContact> getExternalContactsToRequest() {
		return mExternalContactsToRequest;
	}

	public void setExternalContactsToRequest(Collection<ExternalContact> externalContactsToRequest) {
		mExternalContactsToRequest = externalContactsToRequest;
	}

	public Collection<ExternalContact> getExternalContactsToSummon() {
		return mExternalContactsToSummon;
	}

	public void setExternalContactsToSummon(Collection<ExternalContact> externalContactsToSummon) {
		mExternalContactsToSummon = externalContactsToSummon;
	}
	
	/**
	 *  Called when importing contacts is finished 
	 */
	public abstract void finishImportingContacts(final SuccessFailListener<BitTorrentCommunicator.ResponseCode> listener);


	public abstract void switchToImportContactFragment(ImportContactsFragments importContactsInviteFragment, Bundle arguments);
	
	/**
	 * Hook for sub classes to customize their action bar.
	 */
	public abstract void customizeActionBar();

}
