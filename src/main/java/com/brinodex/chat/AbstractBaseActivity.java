/*
 * Gives activities a queue of deferred UI work ("visible actions") and forwards logging and user
 * messages to the application singleton. While the activity is stopped, addVisibleAction stores
 * actions in mVisibleActionQueue. onStart flushes them once the started flag flips to true.
 * mIsStarted is guarded by the instance lock, and the queue by its own monitor.
 */
package com.brinodex.chat;

import android.app.Activity;
import android.app.DialogFragment;

import java.util.ArrayList;

public class AbstractBaseActivity extends Activity
{
	protected AbstractBaseActivity()
	{}

	/**
	 * Subclasses return true to make addVisibleAction discard every action, neither queuing nor
	 * running it.
	 */
	protected boolean isHiddenActivity()
	{
		return false;
	}

	protected synchronized boolean isStarted()
	{
		return mIsStarted;
	}

    @Override
    protected void onDestroy()
    {
        changeIsStarted(false);
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
		super.onStart();
		// changeIsStarted is true only on a stopped-to-started transition, so queued actions are
		// flushed once per start, with bInStart true.
		if (changeIsStarted(true))
			runVisibleActions(true);
	}

    @Override
    protected void onStop()
    {
        changeIsStarted(false);
		super.onStop();
    }

	public void showDialog(final DialogFragment dialogFragment)
	{
		if (null != dialogFragment)
		{
			addVisibleAction(new IVisibleAction()
			{
				public void run(boolean bInStart)
				{
					dialogFragment.show(getFragmentManager(), null);
				}
			});
		}
	}

    public void error(int stringResId)
    {
        BitTorrentChatApplication.getInstance().error(stringResId);
    }

    public void error(String text)
    {
        BitTorrentChatApplication.getInstance().error(text);
    }

    public void inform(int stringResId)
    {
        BitTorrentChatApplication.getInstance().inform(stringResId);
    }

    public void inform(String text)
    {
        BitTorrentChatApplication.getInstance().inform(text);
    }

	public void dbg(String text)
	{
		dbg(getLogTag(), text);
	}

	public static void dbg(String tag, String text)
	{
		BitTorrentChatApplication.dbg(tag, text);
	}

	public void err(String text)
	{
		err(getLogTag(), text);
	}

	public void err(Throwable ex)
	{
		err(getLogTag(), ex);
	}

	protected static void err(String tag, String text)
	{
		BitTorrentChatApplication.err(tag, text);
	}

	public void err(String tag, Throwable ex)
	{
		// The exception's toString() becomes the log message text.
		err(tag, ex.toString(), ex);
	}

	public static void err(String tag, String text, Throwable ex)
	{
		BitTorrentChatApplication.err(tag, text, ex);
	}

	public void info(String text)
	{
		info(getLogTag(), text);
	}

	public static void info(String tag, String text)
	{
		BitTorrentChatApplication.info(tag, text);
	}

	public void addVisibleAction(IVisibleAction action)
	{
		// A null action is ignored.
		if ((null != action) && !isHiddenActivity())
		{
			boolean bReady;
			synchronized (mVisibleActionQueue)
			{
				bReady = isStarted();
				// When not started, the action waits for the next onStart instead of running now.
				if (!bReady)
					mVisibleActionQueue.add(action);
			}
			if (bReady)
			{
				// Anything still queued runs before this action, so actions keep the order they
				// were added in; both run with bInStart false.
				runVisibleActions(false);
				action.run(false);
			}
		}
	}

	private String getLogTag()
	{
		// The tag is the runtime subclass's simple name, so each subclass logs under its own tag.
		return getClass().getSimpleName();
	}

	private synchronized boolean changeIsStarted(boolean bStarted)
	{
		// Reports whether the flag changed: onStop then onDestroy sets false twice, and the second
		// call returns false.
		boolean changed = (mIsStarted != bStarted);
		mIsStarted = bStarted;
		return changed;
	}

	private void runVisibleActions(boolean bInStart)
	{
		IVisibleAction[] actions = null;
		// The queue is copied and cleared under its lock, and the actions then run outside it, so
		// a slow action does not hold up threads adding to the queue.
		synchronized (mVisibleActionQueue)
		{
			int nActions = mVisibleActionQueue.size();
			if (nActions > 0)
			{
				actions = new IVisibleAction[nActions];
				actions = mVisibleActionQueue.toArray(actions);
				mVisibleActionQueue.clear();
			}
		}
		if (null != actions)
		{
			for (IVisibleAction action : actions)
				action.run(bInStart);
		}
	}

	private boolean mIsStarted;
	private final ArrayList<IVisibleAction> mVisibleActionQueue = new ArrayList<>();
}
