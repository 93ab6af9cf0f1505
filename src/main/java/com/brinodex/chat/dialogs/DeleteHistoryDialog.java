/*
 * Asks for confirmation and then deletes every stored contact message. OK dismisses first and then
 * deletes synchronously inside the click handler. The application's inform or error message tells
 * the user the result.
 */
package com.brinodex.chat.dialogs;

import android.view.LayoutInflater;
import android.view.View;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactMessageTable;

public class DeleteHistoryDialog extends CustomDialog {
	
	public static DeleteHistoryDialog newInstance() {
		DeleteHistoryDialog dialog = new DeleteHistoryDialog();
		return dialog;
	}

	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		setTitle(R.string.delete_history_dialog_title);
		setPositiveButton(R.string.common_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
				deleteAllContactMessages();
			}
		});
		setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		loadContentText(inflater, view, getString(R.string.delete_history_dialog_msg));		
	}

	private void deleteAllContactMessages() {
		ContactMessageTable table = ContactMessageTable.getInstance();
		if (table != null) {
			// The done message follows whenever a table instance exists. The error message covers
			// only the case where ContactMessageTable has no instance.
			table.deleteAllTransaction();
			BitTorrentChatApplication.getInstance().inform(R.string.settings_delete_history_done);
		} else {
			BitTorrentChatApplication.getInstance().error(R.string.settings_delete_history_error);
		}
	}
}
