/*
 * Fragment base for screens that schedule no retries; any retry callback is logged as an error.
 */
package com.brinodex.chat;

public abstract class BaseChatFragmentWithoutRetry extends BaseChatFragmentWithRetry
{
    @SuppressWarnings("EmptyMethod")
    @Override
    public void onRetryCallback(int nRetries, int token, Object tokenData)
    {
        err("unexpected call to onRetryCallback(" + token + ")");
    }
}
