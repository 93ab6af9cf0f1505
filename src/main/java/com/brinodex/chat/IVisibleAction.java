package com.brinodex.chat;

/**
 * Action run from the current view once an operation finishes.
 */
public interface IVisibleAction
{
	/**
	 * Callback for running an action from the current view
	 * @param bSuccess true if successful
	 */
	void run(boolean bSuccess);
}
