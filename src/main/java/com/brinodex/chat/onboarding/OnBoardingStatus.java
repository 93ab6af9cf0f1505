/*
 * Keeps the current onboarding state in one process-wide instance and passes each change to the
 * communicator on a background thread. setStatus records the new state at once and queues it;
 * after the first update it drops a repeat of the current value. getStatus returns the locally
 * recorded state, not what the communicator has accepted. One worker thread drains the queue in
 * order, sending one state per pass. It waits a short gap after each send, waits longer while the
 * communicator is missing or not started, and exits once it finds the queue empty.
 */
package com.brinodex.chat.onboarding;

import com.brinodex.chat.BitTorrentCommunicator;

import java.util.ArrayDeque;

public class OnBoardingStatus {
    /**
     * Millisecond delays returned by processNextUpdate: 0 ends the worker, 100 is the gap after a
     * send, and 1000 is the wait when nothing could be sent.
     */
    private static final int NO_IDLE = 0;
    private static final int FAST_IDLE = 100;
    private static final int SLOW_IDLE = 1000;

    private static final String TAG = OnBoardingStatus.class.getSimpleName();

    private static OnBoardingStatus gOnboardingStateStatus;
    private static final Object gLock = new Object();

    public static int getStatus() {
        return getInstance().getCurrentState();
    }

    public static void setStatus(int state) {
        getInstance().update(state);
    }

    private final ArrayDeque<Integer> mStateQueue;

    private int mCurrentState;
    private boolean mUpdatedOnce;
    private UpdateTask mUpdateTask;

    private OnBoardingStatus() {
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        // The state is seeded from the communicator when one exists, otherwise it starts at 0.
        mCurrentState = communicator == null ? 0 : communicator.getOnboardingState();
        mStateQueue = new ArrayDeque<>();
        mUpdatedOnce = false;
    }

    private synchronized int getCurrentState() {
        return mCurrentState;
    }

    private static OnBoardingStatus getInstance() {
        synchronized(gLock)
        {
            if (gOnboardingStateStatus == null)
            {
                gOnboardingStateStatus = new OnBoardingStatus();
            }

            return gOnboardingStateStatus;
        }
    }

    private int processNextUpdate(UpdateTask task) {
        int msDelay = SLOW_IDLE;
        boolean bHasState = false;
        int nextState = 0;
        boolean bFinished = false;

        synchronized (this) {
            if (mStateQueue.isEmpty()) {
                // Only the thread recorded as the current worker may clear that record and stop.
                if(mUpdateTask == task) {
                    mUpdateTask = null;
                    bFinished = true;
                    msDelay = NO_IDLE;
                }
            } else {
                bHasState = true;
                // The state is peeked rather than popped, so it stays queued until the
                // communicator accepts it, and a send that cannot happen is tried again after
                // SLOW_IDLE.
                nextState = mStateQueue.peek();
            }
        }

        if(bHasState) {
            BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
            if(communicator != null && communicator.isStarted()) {
                communicator.setOnboardingState(nextState);
                msDelay = FAST_IDLE;
                synchronized (this) {
                    mStateQueue.pop();
                }
            }
        } else if(bFinished) {
            msDelay = NO_IDLE;
        }

        return msDelay;
    }

    private void update(final int newState) {
        boolean bUpdate;

        synchronized(this) {
            // The first call always queues, even if it equals the seeded state; later calls with
            // an unchanged value are dropped, so setting 3 twice in a row queues 3 only once.
            bUpdate = !mUpdatedOnce || mCurrentState != newState;

            if (bUpdate) {
                mCurrentState = newState;
                mUpdatedOnce = true;
            }
        }

        if(bUpdate) {
            UpdateTask newTask = null;
            UpdateTask useExisting = null;

            synchronized (this) {
                mStateQueue.add(newState);
                // A worker is started only when none is registered; otherwise the existing worker
                // is woken from its wait so the new state goes out without waiting out the full
                // delay.
                if (mUpdateTask == null) {
                    mUpdateTask = newTask = new UpdateTask();
                } else {
                    useExisting = mUpdateTask;
                }
            }

            if (useExisting == null) {
                newTask.start();
            } else {
                synchronized (useExisting) {
                    useExisting.notify();
                }
            }
        }
    }

    private class UpdateTask extends Thread {
        @Override
        public void run() {
            boolean bShouldRun;

            // Keeps processing until processNextUpdate returns 0.
            do {
                int msWait = processNextUpdate(this);

                bShouldRun = msWait > 0;

                if(bShouldRun) {
                    idle(msWait);
                }

            } while(bShouldRun);
        }

        private synchronized void idle(int msWait) {
            try {
                // Waits on this thread's own monitor, which update notifies to cut the wait short.
                wait(msWait);
            } catch (InterruptedException e) {
            }
        }
    }

}
