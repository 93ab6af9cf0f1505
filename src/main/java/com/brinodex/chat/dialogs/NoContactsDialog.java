/*
 * Tells the user there are no contacts to import. OK ends the import step with no contacts
 * requested.
 */
package com.brinodex.chat.dialogs;

import android.view.LayoutInflater;
import android.view.View;

import com.brinodex.chat.BaseImportContactsActivity;
import com.brinodex.chat.R;

public class NoContactsDialog extends CustomDialog {
	
	public static NoContactsDialog newInstance() {
		NoContactsDialog dialog = new NoContactsDialog();
		return dialog;
	}

	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		setTitle(R.string.no_contacts_dialog_title);
		setPositiveButton(R.string.common_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The host must be a BaseImportContactsActivity. It is read into a local before
				// dismiss and is then told to clear its request list and finish with null.
				final BaseImportContactsActivity activity =
					(BaseImportContactsActivity)getActivity();
				dismiss();
				activity.setExternalContactsToRequest(null);
				activity.finishImportingContacts(null);
			}
		});
		
		
		loadContentText(inflater, view, getString(R.string.no_contacts_dialog_msg));
	}
}
