/*
 * Lets the user rename a stored contact. newInstance looks up the contact and fills in its current
 * display name, and the text watcher keeps the trimmed text and enables Save only while that text
 * is not empty. Save writes the name into the contact and starts an async update through
 * ContactManager. On success the keyboard is hidden and the dialog is dismissed. On failure an
 * error is set on the text field and the dialog stays open so the user can retry.
 */
package com.brinodex.chat.dialogs;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinodex.chat.R;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.util.Utils;

public class ContactNameDialog extends CustomDialog {
	
	private Contact mContact;
	private String mName;
	private EditText mNameView;
	
	/**
	 * Returns null when id is -1, when the contact table or the contact is missing, or when the
	 * contact has no display name, so callers must check the result before showing it. A non-null
	 * dialog always starts with a non-empty name, so Save starts enabled.
	 */
	public static ContactNameDialog newInstance(long id) {
		ContactNameDialog dialog = null;
		if (id != -1) {
			ContactTable contactTable = ContactTable.getInstance();
			Contact contact = contactTable == null ? null : contactTable.getContact(id);
			String name = contact == null ? null : contact.getDisplayName();
			if (!TextUtils.isEmpty(name)) {
				dialog = new ContactNameDialog();
				dialog.mContact = contact;
				dialog.mName = name;
			}
		}
		return dialog;
	}

	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		setTitle(R.string.title_contact_name);
		setNegativeButton(R.string.common_cancel,
			new View.OnClickListener() {					
				@Override
				public void onClick(View view) {
					endDialog();
				}
			});
		setPositiveButton(R.string.common_save,
				new View.OnClickListener() {					
					@Override
					public void onClick(View view) {
						onSave();
					}
				});
		ViewGroup contentView = (ViewGroup)view.findViewById(R.id.contentView);
		mNameView = (EditText)inflater.inflate(R.layout.dialog_edit_contact_name, null);
		mNameView.setText(mName);
		mNameView.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(final Editable editable) {
				// The kept name is trimmed, so "  Ann " is saved as "Ann". Text made only of
				// spaces trims to empty, and Save is disabled.
				mName = editable.toString();
				mName = mName.trim();
				boolean bEmpty = TextUtils.isEmpty(mName);
				enableOkButton(!bEmpty);
			}
		});
		
		contentView.addView(mNameView);
	}

	private void endDialog() {
		Utils.hideKeyboard(getActivity());
		dismiss();
	}
	
	private void onSave() {
		// The name is set on the in-memory contact before the async update, so the update sends
		// the edited name.
		mContact.mName = mName;
		ContactManager.updateContactAsync(getActivity(),
			mContact,
			new SuccessFailListener<String>() {
			
			@Override
			public void onFailure(String reply) {
				super.onFailure(reply);
				String error = getString(R.string.error_updating_contact_name);
				mNameView.setError(error);
			}
		
			@Override
			public void onSuccess() {
				super.onSuccess();
				endDialog();
			}
		});
	}
}
