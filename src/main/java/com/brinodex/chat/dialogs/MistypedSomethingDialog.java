/*
 * Asks whether the user mistyped an identity. On Yes it removes that identity from the
 * application's user identifiers and steps back from the current screen. The identity is kept in
 * the fragment's arguments under the "identity" key, and onCreate reads it back into a field.
 */
package com.brinodex.chat.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;

public class MistypedSomethingDialog extends CustomDialog {

	private String mIdentity;
	
	public static MistypedSomethingDialog newInstance(String identity) {
		MistypedSomethingDialog dialog = new MistypedSomethingDialog();
		
		Bundle arguments = new Bundle();
		arguments.putString("identity", identity);
		dialog.setArguments(arguments);
		
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView in the fragment lifecycle, so mIdentity is set before
		// loadContentView formats the message with it.
		mIdentity = getArguments().getString("identity");
	}
	
	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		setTitle(R.string.settings_mistyped_dialog_title);
		setPositiveButton(R.string.common_yes, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
				removeIdentity();
			}
		});
		setNegativeButton(R.string.common_no, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		loadContentText(inflater, view, getString(R.string.settings_mistyped_dialog_msg, mIdentity));
	}

	private void removeIdentity() {
		BitTorrentChatApplication app = BitTorrentChatApplication
				.getInstance();
		app.removeUserIdentifier(mIdentity);
		// After removing the identity, the back press leaves the screen that showed it. The dialog
		// has already been dismissed at this point.
		getActivity().onBackPressed();
	}

}
