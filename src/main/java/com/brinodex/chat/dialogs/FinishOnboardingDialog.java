/*
 * Shown at the end of onboarding. Both OK and a back-press cancel end onboarding by passing the
 * stored intent to the host OnBoardingActivity.
 */
package com.brinodex.chat.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.brinodex.chat.R;
import com.brinodex.chat.onboarding.OnBoardingActivity;

public class FinishOnboardingDialog extends CustomDialog {
	
	private Intent mIntent;
	/**
	 * Makes sure the activity's finish method runs at most once for this dialog, whichever path
	 * reaches it first.
	 */
	private boolean mFinishing = false;
	
	public static FinishOnboardingDialog newInstance(Intent intent) {
		FinishOnboardingDialog dialog = new FinishOnboardingDialog();
		dialog.mIntent = intent;
		return dialog;
	}
	
	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		setTitle(R.string.finish_onboarding_dialog_title);
		setPositiveButton(R.string.common_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
				finishOnboardingActivity();
			}
		});
		
		
		loadContentText(inflater, view, getString(R.string.finish_onboarding_dialog_msg));
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		finishOnboardingActivity();
	}

	private void finishOnboardingActivity() {
		if (!mFinishing) {
			mFinishing = true;
			// The host must be an OnBoardingActivity. Any other host makes this cast throw a
			// ClassCastException.
			OnBoardingActivity activity = (OnBoardingActivity)getActivity();
			activity.finishOnboardingActivity(mIntent);
		}
	}
}
