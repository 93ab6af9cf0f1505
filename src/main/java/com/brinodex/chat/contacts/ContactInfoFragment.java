/*
 * Shows one contact's name, editable notes and identifier keys, and saves the notes to the
 * database. The contact arrives as a parcelable argument in onCreate and is read by onCreateView,
 * so onCreate must run first. The key section is filled once in onCreateView: exactly one key is
 * shown inline in a fixed group, and any other count goes to a ListView backed by the inner
 * ContactKeyAdapter. Notes are saved when the keyboard reports Save, Done or Next, through
 * onSaveNotes(), which trims the text and writes it inside a database transaction. In single-pane
 * mode the fragment also sets the action bar title and an Up handler that pops its own back-stack
 * entry.
 */
package com.brinodex.chat.contacts;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.util.DateUtils;
import com.brinodex.chat.util.Utils;

import java.util.ArrayList;
import java.util.Collection;

public class ContactInfoFragment extends BaseChatFragmentWithoutRetry
{
	/**
	 * Argument key under which callers store the Contact parcelable that onCreate reads.
	 */
	public static final String KEY_CONTACT = "contact";
	
	private Contact mContact;
	private TextView mNotesView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    	    
	    setHasOptionsMenu(true);
	    
	    Bundle extras = getArguments();
	    mContact = extras.getParcelable(KEY_CONTACT);
	}
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    super.onCreateView(inflater, container, savedInstanceState);

		View contentView = inflater.inflate(R.layout.fragment_contact_info, container, false);
		
		TextView tv = (TextView)contentView.findViewById(R.id.contact_name);
		tv.setText(mContact.getDisplayName());
		
		mNotesView = (TextView)contentView.findViewById(R.id.contact_notes);
		mNotesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the cursor once the notes field is tapped
				mNotesView.setCursorVisible(true);
				
			}
		});
		// On "Done", "Next" or "Save" soft key, close the keyboard and save the notes
		mNotesView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bHandled = false;
				// The Save action is a custom IME id read from resources, so it is compared
				// alongside the two standard actions.
				int imeActionIdSave = getResources().getInteger(R.integer.customImeActionIdSave);
				if ((actionId == imeActionIdSave) 
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_NEXT))
				{
					Utils.hideKeyboard(getActivity(), mNotesView);
					mNotesView.clearFocus();
					mNotesView.setCursorVisible(false);
					
					// Focus and cursor are cleared before saving so the field returns to its
					// read-only look; the boolean save result is not used here.
					onSaveNotes();
	
					bHandled = true;
				}
				// Returning false for other actions leaves them to the default editor handling.
				return bHandled;
			}
		});

		
		String text = mContact.getNotes();
		if(!TextUtils.isEmpty(text)){
			mNotesView.setText(text);
		}	
		
		// Contact keys section
        View keyGroupView = contentView.findViewById(R.id.contact_key_group);
        ListView keyListView = (ListView)contentView.findViewById(R.id.contact_key_list);
        ContactKeyTable keyTable = ContactKeyTable.getInstance();
        // A missing ContactKeyTable gives null, which skips the whole key section and leaves it
        // hidden.
        Collection <Long> keyIds = (keyTable == null) ? null : keyTable.getKeysForContact(mContact.getDatabaseKey());
        
        // Hide the group/list until we know how much is there
        keyGroupView.setVisibility(View.GONE);
        keyListView.setVisibility(View.GONE);
        
        if (null != keyIds)
        {
        	int nKeys = keyIds.size();
            // A count of 1 uses the inline group; any other count, including 0, takes the list
            // branch, so zero keys yields a visible but empty list.
            boolean bSingleKey = (nKeys == 1);
            if (bSingleKey)
            {
            	ContactKey key = null;

            	// A Collection has no index access, so the loop takes the first id and breaks at
            	// once.
            	for (long rowid : keyIds)
            	{
            		key = keyTable.getKey(rowid);
            		break;
            	}

            	TextView fieldView;
            	String text2;
            	
            	fieldView = (TextView) keyGroupView.findViewById(R.id.nickname);
                text2 = key.getName();
                if (TextUtils.isEmpty(text2))
                	fieldView.setVisibility(View.GONE);
                else
                {
                	fieldView.setText(text2);
                	fieldView.setVisibility(View.VISIBLE);
                }
                
            	fieldView = (TextView) keyGroupView.findViewById(R.id.identifier_data);
                text2 = key.mData;
                if (TextUtils.isEmpty(text2))
                	fieldView.setVisibility(View.GONE);
                else
                {
                	fieldView.setText(text2);
                	fieldView.setVisibility(View.VISIBLE);
                }
                
        		ImageView image = (ImageView)keyGroupView.findViewById(R.id.image);
        		// Key types other than EMAIL and PHONE keep the incognito icon.
        		int imageResID = R.drawable.ic_incognito;
        		switch (key.mType)
        		{
        			case EMAIL :
        				imageResID = R.drawable.ic_email;
        				break;

        			case PHONE :
        				imageResID = R.drawable.ic_phone;
        				break;

        			default:
        				break;
        		}
        		image.setImageResource(imageResID);

        		keyGroupView.setVisibility(View.VISIBLE);
            }
            else
            {
            	// Pre-sizing to nKeys avoids regrowth while the keys are loaded in id order.
            	ArrayList<ContactKey> keys = new ArrayList<ContactKey>(nKeys);
        		for (long i : keyIds)
            	{
            		ContactKey key = keyTable.getKey(i);
            		keys.add(key);
            	}
        		
            	ContactKeyAdapter adapter = new ContactKeyAdapter();
        		adapter.setKeys(keys);
        		keyListView.setAdapter(adapter);
        		keyListView.setVisibility(View.VISIBLE);

            }
        }
        
		return contentView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (!isDualPane()) {
	        ActionBar actionBar = getActionBar();
	        actionBar.setTitle(R.string.settings_contact_info);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);
	    
	    if (!isDualPane()) 
	    {
	    	setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
				
				@Override
				public boolean onUpPressed(boolean isDualPane) {
					// Flag value 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry
					// tagged for contact info is popped along with anything above it; returning
					// true marks Up as handled.
					getFragmentManager().popBackStack(ChatActivity.DetailFragment.CONTACT_INFO.tag(), 1);
					return true;
				}
			});
	    }

	}
	
	protected void onSaveNotes()
	{
		CharSequence cs = mNotesView.getText();
		String notes = cs.toString();
		// Leading and trailing whitespace is dropped, so notes of only spaces are saved as an
		// empty string.
		notes = notes.trim();		
		
		onSaveNotes(notes);
	}

	/**
	 * Returns false when the database or table is unavailable, the transaction cannot start, the
	 * update fails, or finishing the transaction fails.
	 */
	protected boolean onSaveNotes(String notes)
	{
		boolean bStatus = true;
		Database db = Database.getInstance();
		ContactTable contactTable = ContactTable.getInstance();

		// Short-circuit order means beginTransaction is only called once both singletons exist.
		if ((db == null) || (contactTable == null) || !db.beginTransaction())
		{
			bStatus = false;
		}

		if (bStatus)
		{
			// The in-memory contact takes the new notes before the write, so it keeps them even
			// when the update reports failure.
			mContact.setNotes(notes);
			bStatus = contactTable.updateRecord(mContact);
			// The update outcome is passed to finishTransaction, and a failure there also turns
			// the result false.
			if (!db.finishTransaction(bStatus))
				bStatus = false;
		}

		return bStatus;
	}

	//=========================================================================
	// Contact Key adapter
	//=========================================================================

	private static class KeyViewHolder
	{
		/**
		 * Cached row views, stored as the row's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		public ImageView mImage;
		public TextView mNickname;
		public TextView mIdentifierData;
		public TextView mLastUpdate;
	}

	/**
	 * List adapter over the contact's keys; setKeys must be called before the list asks for the
	 * count, because getCount reads mKeys directly.
	 */
	public class ContactKeyAdapter extends BaseAdapter 
	{
		private ArrayList<ContactKey> mKeys;

		public void setKeys(ArrayList<ContactKey> keys)
		{
			mKeys = keys;
			notifyDataSetChanged();
		}

		//
		// Private helpers
		//

		private ContactKey getContactKey(int i)
		{
			ContactKey key = null;

			// Positions outside 0..count-1 give null instead of throwing.
			if ((i >= 0) && (i < getCount()))
				key = mKeys.get(i);

			return key;
		}

		//
		// implementations belonging to the BaseAdapter interface
		//

		@Override
		public int getCount() 
		{
			return mKeys.size();
		}

		@Override
		public Object getItem(int i) 
		{
			return getContactKey(i);
		}

		@Override
		public long getItemId(int i) 
		{
			// The row position doubles as the item id, so ids are not stable across calls to
			// setKeys.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			final Context context = parent.getContext();
			ContactKey key = getContactKey(position);
			
			KeyViewHolder holder = null;
	
			// A null convertView means no row to recycle, so a new row is inflated and its holder
			// built; otherwise the holder saved in the tag is reused.
			if (view == null) 
			{	// Vanilla view, make a holder for it
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.item_row_contact_key, parent, false);
				holder = new KeyViewHolder();
				holder.mImage = (ImageView)view.findViewById(R.id.image);
				holder.mNickname = (TextView)view.findViewById(R.id.nickname);
				holder.mIdentifierData = (TextView)view.findViewById(R.id.identifier_data);
				holder.mLastUpdate = (TextView)view.findViewById(R.id.last_update);
				view.setTag(holder);
			}
			else
			{
				holder = (KeyViewHolder)view.getTag();
			}

			String text = key.getName();
			if(TextUtils.isEmpty(text))
				holder.mNickname.setVisibility(View.GONE);
			else
			{
				holder.mNickname.setText(text);
				holder.mNickname.setVisibility(View.VISIBLE);
			}
				
			text = key.mData;
			if (TextUtils.isEmpty(text))
				holder.mIdentifierData.setVisibility(View.GONE);
			else
			{
				holder.mIdentifierData.setText(text);
				holder.mIdentifierData.setVisibility(View.VISIBLE);
			}

    		// Same icon choice as the single-key group: email, phone, otherwise incognito.
    		int imageResID = R.drawable.ic_incognito;
    		switch (key.mType)
    		{
    			case EMAIL :
    				imageResID = R.drawable.ic_email;
    				break;

    			case PHONE :
    				imageResID = R.drawable.ic_phone;
    				break;

    			default:
    				break;
    		}
    		holder.mImage.setImageResource(imageResID);
			
			// The final true argument is passed through to DateUtils when formatting the key's
			// update time.
			text = DateUtils.getDateAsReadableString(context, key.mUpdateTime, true);
			holder.mLastUpdate.setText(text);

			return view;
		}
	}
}
