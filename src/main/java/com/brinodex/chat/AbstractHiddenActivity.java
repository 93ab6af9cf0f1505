/*
 * Base for activities that take no deferred visible actions and finish at once if onboarding is
 * not done. Binds to the chat service on every start, and finishes when that service shuts down.
 */
package com.brinodex.chat;

import android.os.Bundle;

import com.brinodex.chat.onboarding.OnBoardingActivity;

public abstract class AbstractHiddenActivity extends BaseActivity
{
	protected AbstractHiddenActivity()
	{}

	@Override
	protected boolean isHiddenActivity()
	{
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		info("onCreate()");

		if (!OnBoardingActivity.isDone(this))
		{
			info("finishing - onboarding must complete first");
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		info("onDestroy()");
        super.onDestroy();
	}

    @Override
    protected void onStart()
    {
        super.onStart();
		bindToChatService();
    }

	@Override
	protected void onChatServiceShuttingDown(boolean bExitApp)
	{
		super.onChatServiceShuttingDown(bExitApp);
		finish();
	}
}
