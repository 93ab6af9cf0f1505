package com.brinodex.chat.broadcast;

import android.content.BroadcastReceiver;

/**
 * An extension of BroadcastReceiver for use with the LocalOrderedBroadcastManager.
 * Adds a new concept - Broadcast consumption, which a receiver can flag while
 * handling a broadcast.
 */
public abstract class LocalOrderedBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set by a receiver during onReceive. The manager reads and clears it after each delivery.
     */
    protected boolean mConsumeBroadcast;

    public final boolean isBroadcastConsumed() {
        return mConsumeBroadcast;
    }

    public final void consumeBroadcast() {
        mConsumeBroadcast = true;
    }

    public final void clearConsumeBroadcast() {
        mConsumeBroadcast = false;
    }
}
