/*
 * Base for startup activities that can set a content view from a layout resource; zero, used by
 * the no-argument constructor, skips it.
 */
package com.brinodex.chat;

/**
 * Base class for the startup activities.
 * 
 */
public abstract class BaseStartupActivity extends BaseActivity {

	private final int mLayoutResId;

	protected BaseStartupActivity() {
		this(0);
	}

	protected BaseStartupActivity(int layoutResId) {
		mLayoutResId = layoutResId;
	}

	@Override
	protected boolean onContinueCreate() {
		if (mLayoutResId != 0) {
			setContentView(mLayoutResId);
		}

		return super.onContinueCreate();
	}
	
}
