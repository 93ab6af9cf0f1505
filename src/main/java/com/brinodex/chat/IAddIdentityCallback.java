/*
 * Single-method callback receiving a success flag and an untyped data object.
 */
package com.brinodex.chat;

public interface IAddIdentityCallback
{
	public void onAddIdentityCallback(final boolean success, final Object data);
}
