/*
 * Asks the user to confirm adding an identity, with the identity text placed in the message, and
 * sends the answer to the caller's callback together with the caller's token object. Cancel, OK
 * and a back-press all go through this class's own onAddIdentityCallback, which forwards the
 * answer if a callback was given and then dismisses the dialog.
 */
package com.brinodex.chat.dialogs;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.brinodex.chat.IAddIdentityCallback;
import com.brinodex.chat.R;

public class AddIdentityDialog extends CustomDialog implements IAddIdentityCallback {

	private String mIdData;
	private IAddIdentityCallback mCallback;
	private Object mTokenData;
	
	/**
	 * Either callback or tokenData may be null. A null callback only means the answer is dropped;
	 * the dialog still closes. The token is passed back unchanged so the caller can tell which
	 * request was answered.
	 */
	public static AddIdentityDialog newInstance(String idData,
			IAddIdentityCallback callback,
			Object tokenData) {
		AddIdentityDialog dialog = new AddIdentityDialog();
		dialog.mCallback = callback;
		dialog.mIdData = idData;
		dialog.mTokenData = tokenData;
		return dialog;
	}

	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		setTitle(R.string.add_identity_title);
		setNegativeButton(R.string.add_identity_cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onAddIdentityCallback(false, mTokenData);
			}
		});
		setPositiveButton(R.string.common_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onAddIdentityCallback(true, mTokenData);
			}
		});
		
		loadContentText(inflater, view, getString(R.string.add_identity_message,mIdData));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back answers as the cancel button does, so the caller is not left waiting.
		onAddIdentityCallback(false, mTokenData);
	}

	@Override
	public void onAddIdentityCallback(boolean bOkToAdd, Object tokenData) {
		if (mCallback != null) {
			mCallback.onAddIdentityCallback(bOkToAdd, tokenData);
		}
		dismiss();
	}

}
