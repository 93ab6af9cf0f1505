/*
 * Warns that no contacts were selected. OK dismisses the dialog and then runs the caller's action.
 * Cancel only dismisses.
 */
package com.brinodex.chat.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brinodex.chat.R;

public class NoContactsSelectionDialog extends CustomDialog {

	private Runnable mOnOkAction;

	public static NoContactsSelectionDialog newInstance(Runnable onOkAction) {
		NoContactsSelectionDialog dlg = new NoContactsSelectionDialog();
		dlg.mOnOkAction = onOkAction;
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so this platform Holo light dialog theme replaces the app
		// theme set by CustomDialog.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		setTitle(R.string.onboarding_warn_empty_selection_title);
		setPositiveButton(R.string.common_ok, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				// A null action is allowed; OK then only closes the dialog.
				if (mOnOkAction != null) {
					mOnOkAction.run();
				}
			}
		});
		setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		loadContentText(inflater, view,
				getString(R.string.onboarding_warn_empty_selection_msg));
	}
}
