package com.brinodex.chat.managers;

/**
 * Callbacks are empty by default, so subclasses override only what they need.
 */
public class SuccessFailListener<T> {

	public void onSuccess() {
		// No implementation.
	}

	public void onSuccessMessage(T message) {
		// No implementation.
	}

	public void onFailure(T reply) {
		// No implementation.
	}
}
