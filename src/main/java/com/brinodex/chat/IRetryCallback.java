package com.brinodex.chat;

/**
 * Called for each retry with the retry count so far, the caller's token and untyped token data.
 */
public interface IRetryCallback
{
	public void onRetryCallback(final int nRetries, final int token, final Object tokenData);
}
