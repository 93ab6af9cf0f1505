/*
 * Shows the user's public key in an edit field taken from the dialog_show_publickey layout, with
 * only an OK button, which dismisses the dialog. The key is fetched from BitTorrentCommunicator
 * for the application's current username.
 */
package com.brinodex.chat.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;

public class PublicKeyDialog extends CustomDialog {
	
	public static PublicKeyDialog newInstance() {
		PublicKeyDialog dialog = new PublicKeyDialog();
		return dialog;
	}

	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();

		setTitle(R.string.dialog_your_key);
		
		setPositiveButton(R.string.common_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		ViewGroup contentView = (ViewGroup)view.findViewById(R.id.contentView);
		View messageView = inflater.inflate(R.layout.dialog_show_publickey, null);
		EditText editPublicKey = (EditText) messageView.findViewById(R.id.edit_public_key);
		// The key is looked up synchronously while the view is built, so it reflects the username
		// at the moment the dialog opens.
		editPublicKey.setText(communicator.getPublicKey(BitTorrentChatApplication.getInstance().getUsername()));
		contentView.addView(messageView);
	}
}
