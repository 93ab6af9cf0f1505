/*
 * Schedules retry prompts through the host activity's visible-action queue. A prompt that runs
 * during onStart's flush calls onRetryCallback directly instead of showing a RetryDialog.
 */
package com.brinodex.chat;

import com.brinodex.chat.dialogs.RetryDialog;

public abstract class AbstractRetryFragment
		extends AbstractBaseFragment
		implements IRetryCallback
{
	protected void retry(
			int nRetries,
			int titleResId,
			int infoResId)
	{
		// Plain retries carry token 0 and no token data.
		retry(nRetries, titleResId, infoResId, 0, null);
	}

	private void retry(
			int nRetries,
			int titleResId,
			int infoResId,
			int token,
			Object tokenData)
	{
		AbstractBaseActivity activity = getAbstractBaseActivity();
		// Without an attached activity, no retry is scheduled.
		if (null != activity)
		{
			activity.addVisibleAction(new RetryAction(
					nRetries,
					titleResId,
					infoResId,
					token,
					tokenData));
		}
	}

	protected void retryCommunicator(
			int nRetries,
			int token,
			Object tokenData)
	{
		retry(nRetries,
				R.string.generic_retry_title,
				R.string.generic_retry_info,
				token,
				tokenData);

	}

	protected void retryInvitation(int nRetries)
	{
		retryInvitation(nRetries, 0, null);
	}

	protected void retryInvitation(
			int nRetries,
			int token,
			Object tokenData)
	{
		retry(nRetries,
				R.string.invite_retry_title,
				R.string.invite_retry_info,
				token,
				tokenData);
	}

	private class RetryAction implements IVisibleAction
	{
		public RetryAction(
				int nRetries,
				int titleResId,
				int infoResId,
				int token,
				Object tokenData)
		{
			mRetries = nRetries;
			mTitleResId = titleResId;
			mInfoResId = infoResId;
			mToken = token;
			mTokenData = tokenData;
		}

		@Override
        public void run(boolean bInStart)
		{
			// The count passed on is one past the given value: nRetries 2 yields 3 for the
			// callback or dialog.
			int nRetries = mRetries + 1;
			// Queued actions flushed in onStart arrive with bInStart true and retry at once;
			// otherwise a dialog asks, with this fragment as its callback.
			if (bInStart)
				onRetryCallback(nRetries, mToken, mTokenData);
			else
			{
				RetryDialog d = RetryDialog.newInstance(
						mTitleResId,
						mInfoResId,
						mToken,
						mTokenData,
						nRetries,
						AbstractRetryFragment.this);
				d.showDialogFragment(getAbstractBaseActivity(), null);
			}
        }

		private final int mRetries;
		private final int mTitleResId;
		private final int mInfoResId;
		private final int mToken;
		private final Object mTokenData;
	}
}
