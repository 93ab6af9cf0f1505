package com.brinodex.chat.dialogs;

import android.os.Bundle;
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
		RetryDialog dialog = new RetryDialog();

		// The numbers travel in the fragment arguments, so they are still there when the system
		// recreates the fragment. The callback and token data are objects kept in fields only;
		// after a recreation they are null and the button only dismisses the dialog.
		Bundle arguments = new Bundle();
		arguments.putInt("infoResId", infoResId);
		arguments.putInt("retries", nRetries);
		arguments.putInt("titleResId", titleResId);
		arguments.putInt("token", token);
		dialog.setArguments(arguments);

		dialog.mCallback = cb;
		dialog.mTokenData = tokenData;

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys must match the ones used in newInstance.
		Bundle arguments = getArguments();
		mInfoResId = arguments.getInt("infoResId");
		mRetries = arguments.getInt("retries");
		mTitleResId = arguments.getInt("titleResId");
		mToken = arguments.getInt("token");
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
