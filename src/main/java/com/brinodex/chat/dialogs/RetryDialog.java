package com.brinodex.chat.dialogs;

import android.view.LayoutInflater;
import android.view.View;

import com.brinodex.chat.IRetryCallback;
import com.brinodex.chat.R;

/**
 * Shows a single "try again" button. mRetries, mToken and mTokenData are returned to the callback
 * unchanged, so the caller decides whether another attempt follows.
 */
public class RetryDialog extends CustomDialog {

	// ******************************************************************************************
	// fields

	private int mInfoResId;
	private int mRetries;
	private int mTitleResId;
	private int mToken;
	private Object mTokenData;

	private IRetryCallback mCallback;

	// ******************************************************************************************
	// initialization

	public static RetryDialog newInstance(int titleResId, int infoResId, int token, Object tokenData, int nRetries, IRetryCallback cb) {
		// These values are kept in fields only, not in the argument Bundle.
		RetryDialog dialog = new RetryDialog();

		dialog.mCallback = cb;
		dialog.mInfoResId = infoResId;
		dialog.mRetries = nRetries;
		dialog.mTitleResId = titleResId;
		dialog.mToken = token;
		dialog.mTokenData = tokenData;

		return dialog;
	}

	// ******************************************************************************************
	// overridden methods
	
	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		// set the title
		setTitle(mTitleResId);

		setPositiveButton(R.string.common_try_again, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();

				// With no callback, the button only dismisses the dialog.
				if (mCallback != null) {
					mCallback.onRetryCallback(mRetries, mToken, mTokenData);
				}
			}
		});

		// set the content
		loadContentText(inflater, view, getString(mInfoResId));
	}
		
}
