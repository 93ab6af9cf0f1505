package com.brinodex.chat;

/**
 * Action run from the current view once an operation finishes.
 */
public interface IVisibleAction
{
	/**
	 * Callback for running an action from the current view
	 * @param bInStart true when the action runs from onStart, after waiting in the queue
	 */
	void run(boolean bInStart);
}
