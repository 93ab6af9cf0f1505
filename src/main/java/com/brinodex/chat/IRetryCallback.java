package com.brinodex.chat;

/**
 * Called for each retry with its index, the total count and untyped data.
 */
public interface IRetryCallback
{
	public void onRetryCallback(final int index, final int total, final Object data);
}
