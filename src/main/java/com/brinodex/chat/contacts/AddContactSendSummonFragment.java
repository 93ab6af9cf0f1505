/*
 * Lists which passed contacts will be summoned and sends the summons when the button is pressed.
 * Contacts come from saved state or arguments under "contacts.val". onCreateView walks email and
 * then phone identifiers, counting keyed ones as already invited and collecting the rest into a
 * comma-separated recipient text and mContactsToSummon, then picks one of four messages. summon
 * hands the set to the hosting BaseImportContactsActivity with a SummonListener carrying the retry
 * count; on failure it calls retryInvitation, and onRetryCallback sends again with the count it
 * receives.
 */
package com.brinodex.chat.contacts;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brinodex.chat.BaseImportContactsActivity;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.modal.Identifier;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class AddContactSendSummonFragment extends AddContactBaseFragment
{
	private ArrayList<ExternalContact> mContacts;
	/**
	 * Keeps insertion order and stores a contact only once even when several of its identifiers
	 * lack a key.
	 */
	private final LinkedHashSet<ExternalContact> mContactsToSummon = new LinkedHashSet<ExternalContact>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View contentView = inflater.inflate(
				R.layout.fragment_add_contact_summon, container, false);

		final TextView infoTextView = (TextView) contentView.findViewById(R.id.txt_info_friend_invite);

		final Button inviteButton = (Button)contentView.findViewById(R.id.btn_send_invitation);
		inviteButton.setOnClickListener(new View.OnClickListener()
		{
 			public void onClick(View v)
			{
 				// The first attempt starts at zero retries.
 				summon(0);
			}
		});

		// Saved state wins so the list survives recreation.
		Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;

 		mContacts = bundle.getParcelableArrayList("contacts.val");

 		int nInvited = 0;
 		int nToSummon = 0;
 		StringBuffer emailString = new StringBuffer();
 		mContactsToSummon.clear();
 		// Counting is per identifier, while mContactsToSummon holds each contact with a keyless
 		// email or phone once.
 		for (final ExternalContact contact : mContacts)
 		{
 			Set<Identifier> ids = contact.getEmailIdentifiers();
 			if (ids != null)
 			{
 				for (Identifier id : ids)
 				{
 					if (id.hasPublicKey())
 					{
 						++nInvited;
 					}
 					else
 					{
 						// Puts a separator before every recipient except the first.
 						if (nToSummon > 0)
 							emailString.append(", ");
 						String email = id.getData();
 						emailString.append(email);
 						mContactsToSummon.add(contact);
 						++nToSummon;
 					}
 				}
 			}

 			Set<Identifier> phoneIds = contact.getPhoneIdentifiers();
 			if (phoneIds != null)
 			{
 				for (Identifier id : phoneIds)
 				{
 					if (id.hasPublicKey())
 					{
 						++nInvited;
 					}
 					else
 					{
 						if (nToSummon > 0)
 							emailString.append(", ");
 						String data = id.getData();
 						emailString.append(data);
 						mContactsToSummon.add(contact);
 						++nToSummon;
 					}
 				}
 			}
 		}
 		
 		String recipients = emailString.toString().trim();

 		// Examples: 2 keyless and 0 keyed give summon_new_contact_plural; 2 keyless and 1 keyed
 		// give summon_bleep_user_plural; 1 keyless and 1 keyed give summon_bleep_user; 1 keyless
 		// and 0 keyed keep summon_new_contact.
 		int summonResId = R.string.summon_new_contact;
 		if (nToSummon > 1)
 		{
 			if (nInvited == 0)
 	 			summonResId = R.string.summon_new_contact_plural;
 			else
 				summonResId = R.string.summon_bleep_user_plural;
 		}
 		else if (nInvited > 0)
 		{
 			summonResId = R.string.summon_bleep_user;
 		}

		// Message lists the recipients who have no public key yet
		recipients = getString(summonResId, recipients);
		infoTextView.setText(recipients);

		return contentView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getActionBar().setTitle(R.string.common_invite);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    // Copied into a fresh ArrayList for the bundle under the same key read in onCreateView.
	    ArrayList<ExternalContact> names = new ArrayList<ExternalContact>(mContacts);
	    outState.putParcelableArrayList("contacts.val", names);
	}

	private void summon(int nRetries)
	{
		BaseImportContactsActivity act = (BaseImportContactsActivity) getActivity();
		// The listener captures this attempt's retry count for use on failure.
		act.summonContacts(mContactsToSummon, new SummonListener(nRetries));
	}

	public void onRetryCallback(int nRetries, int token, Object tokenData)
	{
		summon(nRetries);
	}

	private class SummonListener implements BaseImportContactsActivity.ISummonListener
	{
		private final int mRetries;

		public SummonListener(int retries)
		{
			mRetries = retries;
		}

		public boolean handleSummonResult(boolean bSuccess)
		{
		    if (bSuccess)
		    {
		    	// Success pops the add-contact entry inclusively, closing the whole flow.
		    	getFragmentManager().popBackStack(ChatActivity.DetailFragment.ADD_CONTACT.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		    }
		    else
		    {
		        // Failure passes the captured retry count on to retryInvitation.
		        retryInvitation(mRetries);
		    }
			// Returns true for success and failure alike.
			return true;
		}
	}
}
