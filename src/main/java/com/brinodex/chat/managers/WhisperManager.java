/*
 * Records when messages are read, expires them after their set number of seconds, deletes them
 * from the contact message table one fade-duration later, and drives the fade and rotation
 * animations on their views. Read times enter a shared cache guarded by its own monitor. A
 * looper-based worker thread runs inspection passes that move entries from unmarked, to expiring,
 * to deletable. Each pass hands its lists to a background task that deletes rows and then updates
 * animators and sends broadcasts. The animator maps are only changed inside runnables posted
 * through Utils.postToUiThread or in that task's post-execute step. The singleton lives until quit
 * clears it and stops the worker.
 */
package com.brinodex.chat.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.util.AbstractAnimator;
import com.brinodex.chat.util.ConcurrentAsyncTask;
import com.brinodex.chat.util.DateUtils;
import com.brinodex.chat.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class WhisperManager extends AbstractManager {

    /**
     * The expiration fade takes alpha from 1 to 0 over 1000 ms, and that same duration is added to
     * each whisper's delete time so the row outlives the fade.
     */
    private static final float EXPIRATION_ANIMATION_INITIAL_VALUE = 1.0f;
    private static final float EXPIRATION_ANIMATION_FINAL_VALUE = 0;
    private static final long EXPIRATION_ANIMATION_DURATION = 1000;
    /**
     * The notification animation rotates the view around the X axis from 90 degrees back to 0 in
     * 500 ms.
     */
    private static final float NOTIFICATION_ANIMATION_INITIAL_VALUE = 90.0f;
    private static final float NOTIFICATION_ANIMATION_FINAL_VALUE = 0;
    private static final long NOTIFICATION_ANIMATION_DURATION = 500;
    /**
     * gLock guards only the singleton reference; instance state uses other locks.
     */
    private static final Object gLock = new Object();
    private static WhisperManager gWhisperManager;
    /**
     * Keyed by message id (expiration) and contact id (notification); there is no lock, so these
     * maps are only touched in UI-thread runnables and the task's post-execute step.
     */
    private final HashMap<Long,ExpirationAnimator> mExpirationAnimationMap;
    private final HashMap<Long,NotificationAnimator> mNotificationAnimationMap;
    /**
     * Read whispers by message id, always accessed under synchronized(mCache); an entry leaves
     * only after its row is deleted.
     */
    private final LinkedHashMap<Long,ReadWhisper> mCache;
    /**
     * Null until the worker's looper is ready and again after its loop ends, so every caller
     * checks for null.
     */
    private WorkerThreadHandler mWorkerThreadHandler;
    private final Context mAppContext;
    private boolean mDeleteWhispersOnQuit;

    /**
     * Uses the application context, so the singleton holds no shorter-lived context; the argument
     * is ignored once an instance exists, and after quit the next call builds a new manager and
     * worker.
     */
    public static WhisperManager getInstance(final Context context) {
        synchronized (gLock) {
            if (null == gWhisperManager) {
                Context appContext = context.getApplicationContext();
                gWhisperManager = new WhisperManager(appContext);
            }
            return gWhisperManager;
        }
    }

    /**
     * A view may belong to only one expiration animator. It is first unhooked from any animator
     * holding it, then bound to this message's animator, or reset to opaque when the message has
     * none, so a reused view keeps no faded alpha.
     */
    public void attachExpirationAnimation(final long messageId, final View targetView) {
        if (messageId != -1L && targetView != null) {
            Utils.postToUiThread(new Runnable() {
                public void run() {
                    Collection<ExpirationAnimator> animators = (mExpirationAnimationMap.isEmpty() ? null : mExpirationAnimationMap.values());
                    if (animators != null) {
                        for (ExpirationAnimator animator : animators) {
                            if (animator.getTargetView() == targetView) {
                                animator.setTargetView(null);
                            }
                        }
                    }
                    ExpirationAnimator animator = mExpirationAnimationMap.get(messageId);
                    if (animator == null) {
                        targetView.setAlpha(EXPIRATION_ANIMATION_INITIAL_VALUE);
                    } else {
                        animator.setTargetView(targetView);
                    }
                }
            });
        }
    }

    /**
     * Only the views are released; the animators stay in the map, so a later attach for the same
     * message binds to them again.
     */
    public void detachExpirationAnimations() {
        Utils.postToUiThread(new Runnable() {
            public void run() {
                Collection<ExpirationAnimator> animators = (mExpirationAnimationMap.isEmpty() ? null : mExpirationAnimationMap.values());
                if (animators != null) {
                    for (ExpirationAnimator animator : animators) {
                        animator.setTargetView(null);
                    }
                }
            }
        });
    }

    /**
     * The first attach for a contact creates its animator with this view; later attaches only
     * rebind the existing one.
     */
    public void attachNotificationAnimation(final long contactId, final View targetView) {
        if (contactId != -1L && targetView != null) {
            Utils.postToUiThread(new Runnable() {
                public void run() {
                    NotificationAnimator animator = mNotificationAnimationMap.get(contactId);
                    if (animator == null) {
                        animator = new NotificationAnimator(targetView);
                        mNotificationAnimationMap.put(contactId, animator);
                    } else {
                        animator.setTargetView(targetView);
                    }
                }
            });
        }
    }

    public void detachNotificationAnimations() {
        Utils.postToUiThread(new Runnable() {
            public void run() {
                Collection<NotificationAnimator> animators = (mNotificationAnimationMap.isEmpty() ? null : mNotificationAnimationMap.values());
                if (animators != null) {
                    for (NotificationAnimator animator : animators) {
                        animator.setTargetView(null);
                    }
                }
            }
        });
    }

    /**
     * Removing before aborting means no later attach can find the aborted animator.
     */
    public void removeNotificationAnimation(final long contactId) {
        if (contactId != -1L) {
            Utils.postToUiThread(new Runnable() {
                public void run() {
                    NotificationAnimator animator = mNotificationAnimationMap.remove(contactId);
                    if (animator != null) {
                        animator.abort();
                    }
                }
            });
        }
    }

    /**
     * The read time is taken now, and repeat calls for the same message are ignored by
     * addReadWhisper, so the first read time wins.
     */
    public static void onWhisperRead(Context context, long messageId, int expiration) {
        WhisperManager mgr = getInstance(context);
        long readWhen = DateUtils.now();
        mgr.addReadWhisper(messageId, expiration, readWhen);
    }

    /**
     * The singleton is cleared under the lock first, so concurrent getInstance calls get a fresh
     * manager; the worker shutdown and animation aborts run outside the lock.
     */
    public static void quit(boolean bWait) {
        WhisperManager wpm = null;
        synchronized (gLock) {
            if (gWhisperManager != null) {
                wpm = gWhisperManager;
                gWhisperManager = null;
            }
        }
        if (wpm != null) {
            wpm.postQuit(bWait);
            wpm.abortAnimations();
        }
    }

    /**
     * The worker starts at once, but its handler appears only after the thread runs; whispers
     * added before then are scheduled by the worker's startup loop over the cache.
     */
    private WhisperManager(Context appContext) {
        mAppContext = appContext;
        mCache = new LinkedHashMap<Long,ReadWhisper>();
        mDeleteWhispersOnQuit = false;
        mExpirationAnimationMap = new HashMap<Long,ExpirationAnimator>();
        mNotificationAnimationMap = new HashMap<Long,NotificationAnimator>();
        WorkerThread wpmThread = new WorkerThread();
        wpmThread.start();
    }

    /**
     * Each animator is aborted before its map is cleared; empty maps are skipped.
     */
    private void abortAnimations() {
        Utils.postToUiThread(new Runnable() {
            public void run() {
                Collection<ExpirationAnimator> expirationList = (mExpirationAnimationMap.isEmpty() ? null : mExpirationAnimationMap.values());
                if (expirationList != null) {
                    for (AbstractAnimator animator : expirationList) {
                        animator.abort();
                    }
                    mExpirationAnimationMap.clear();
                }
                Collection<NotificationAnimator> notificationList = (mNotificationAnimationMap.isEmpty() ? null : mNotificationAnimationMap.values());
                if (notificationList != null) {
                    for (AbstractAnimator animator : notificationList) {
                        animator.abort();
                    }
                    mNotificationAnimationMap.clear();
                }
            }
        });
    }

    /**
     * The entry is inserted under the lock, but the inspect is posted outside it. Example:
     * expiration 10 read at time t gives a delay of about 10000 ms; a delay of zero or less posts
     * immediately.
     */
    private void addReadWhisper(long messageId, int expiration, long readWhen) {
        ReadWhisper rwp = null;
        synchronized (mCache) {
            if (!mCache.containsKey(messageId)) {
                rwp = new ReadWhisper(messageId, expiration, readWhen);
                mCache.put(messageId, rwp);
            }
        }
        if (rwp != null) {
            WorkerThreadHandler handler = getWorkerThreadHandler();
            if (handler != null) {
                long now = DateUtils.now();
                long msDelay = rwp.mExpiresWhen - now;
                handler.postInspect(msDelay);
            }
        }
    }

    /**
     * Nothing is deleted when the table has no instance.
     */
    private void deleteWhispers() {
        ContactMessageTable table = ContactMessageTable.getInstance();
        if (table != null) {
            table.deleteWhispers();
        }
    }

    private synchronized boolean getDeleteWhispersOnQuit() {
        return mDeleteWhispersOnQuit;
    }

    /**
     * Returns the previous value so postQuit can restore it after waiting.
     */
    private synchronized boolean setDeleteWhispersOnQuit(boolean bDelete) {
        boolean bOld = mDeleteWhispersOnQuit;
        mDeleteWhispersOnQuit = bDelete;
        return bOld;
    }

    /**
     * Expiry takes two passes. Example: read at t with expiration 5 expires at t+5000 and becomes
     * deletable at t+6000. A pass at or after t+5000 marks the entry expiring and lists it for
     * expiry. A pass at or after t+6000 lists it for deletion.
     */
    private void inspectWhispers() {
        ArrayList<Long> deleteList = new ArrayList<Long>();
        ArrayList<Long> expireList = new ArrayList<Long>();
        synchronized (mCache) {
            long now = DateUtils.now();
            for (ReadWhisper rwp : mCache.values()) {
                if (rwp.isExpired(now)) {
                    if (rwp.mExpiring) {
                        if (rwp.isDeletable(now)) {
                            deleteList.add(rwp.mWhisperId);
                        }
                    } else {
                        rwp.mExpiring = true;
                        expireList.add(rwp.mWhisperId);
                    }
                }
            }
        }
        // When neither list has entries, no task starts and this pass schedules no further
        // inspect.
        if (!deleteList.isEmpty() || !expireList.isEmpty()) {
            Utils.postToUiThread(new Runnable() {
                public void run() {
                    new DeleteOrExpireTask(deleteList, expireList).execute();
                }
            });
        }
    }

    private void notifyMessageDeleted(long messageId) {
        info("notifyMessageDeleted("+messageId+")");
        BroadcastCentral.sendMessageDeleted(mAppContext, messageId);
    }

    private void notifyMessageExpired(long messageId) {
        info("notifyMessageExpired("+messageId+")");
        BroadcastCentral.sendMessageExpired(mAppContext, messageId);
    }

    /**
     * When waiting, the flag is set so the worker deletes whispers as its loop exits, then
     * restored after a join of up to 5 seconds; an interrupt just ends the wait. Returns false
     * when no handler exists or, when waiting, no thread came back to join.
     */
    private boolean postQuit(boolean bWait) {
        WorkerThreadHandler handler = getWorkerThreadHandler();
        boolean ok = (handler != null);
        if (ok) {
            boolean bDelete = (bWait && setDeleteWhispersOnQuit(true));
            Thread thread = handler.postQuit(bWait);
            if (bWait) {
                ok = (thread != null);
                if (ok) {
                    try {
                        thread.join(5000);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                }
                setDeleteWhispersOnQuit(bDelete);
            }
        }
        return ok;
    }

    /**
     * Compare-and-set: the worker installs its handler only when none is set, and clears it only
     * if it is still the current one.
     */
    private synchronized boolean changeWorkerThreadHandler(WorkerThreadHandler oldHandler, WorkerThreadHandler newHandler) {
        boolean ok = (mWorkerThreadHandler == null || mWorkerThreadHandler == oldHandler);
        if (ok) {
            mWorkerThreadHandler = newHandler;
        }
        return ok;
    }

    public synchronized WorkerThreadHandler getWorkerThreadHandler() {
        return mWorkerThreadHandler;
    }

    /**
     * All times are epoch milliseconds; expiration arrives in seconds.
     */
    private static class ReadWhisper {
        public final long mWhisperId;
        public final long mReadWhen;
        public final long mExpiresWhen;
        public final long mDeleteWhen;
        /**
         * Set once, under the mCache lock, by the pass that first finds the entry expired.
         */
        public boolean mExpiring;
        public ReadWhisper(long messageId, int expiration, long readWhen) {
            mWhisperId = messageId;
            mReadWhen = readWhen;
            mExpiring = false;
            // never let the expiration time fall before the read time (e.g. on overflow)
            long expirationMs = expiration * 1000L;
            long expiresWhen = readWhen + expirationMs;
            mExpiresWhen = (expiresWhen < readWhen) ? readWhen : expiresWhen;
            // For example, read at 0 with expiration 30 gives expiry at 30000 and deletion at
            // 31000.
            mDeleteWhen = mExpiresWhen + EXPIRATION_ANIMATION_DURATION;
        }
        public boolean isDeletable(long now) {
            return (mDeleteWhen <= now);
        }
        public boolean isExpired(long now) {
            return (mExpiresWhen <= now);
        }
    }

    /**
     * Deletes rows in the background, then updates animators and sends broadcasts in
     * onPostExecute, possibly scheduling another inspection pass.
     */
    private class DeleteOrExpireTask extends ConcurrentAsyncTask<Void,Void,Void> {
        private final Collection<Long> mDeleteList;
        private final ArrayList<Long> mDeletedList;
        private final Collection<Long> mExpireList;
        private boolean mPostInspect;

        public DeleteOrExpireTask(Collection<Long> deleteList, Collection<Long> expireList) {
            mDeleteList = deleteList;
            mDeletedList = new ArrayList<Long>();
            mExpireList = expireList;
            // Expired entries still need a later deletion pass, so any expiry forces another
            // inspect.
            mPostInspect = (expireList != null && !expireList.isEmpty());
        }

        protected Void doInBackground(Void... params) {
            ContactMessageTable table = (mDeleteList == null) ? null : ContactMessageTable.getInstance();
            if (table != null) {
                for (long messageId : mDeleteList) {
                    boolean bDeleted = table.deleteMessage(messageId);
                    if (bDeleted) {
                        mDeletedList.add(messageId);
                        // a deleted whisper leaves the cache, so no later pass tries it again
                        synchronized (mCache) {
                            mCache.remove(messageId);
                        }
                    } else {
                        // A failed delete keeps the entry cached and forces another inspect to
                        // retry it.
                        mPostInspect = true;
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            if (mDeletedList != null) {
                for (long messageId : mDeletedList) {
                    // A deleted message's animator is removed and aborted before the deleted
                    // broadcast.
                    ExpirationAnimator animator = mExpirationAnimationMap.remove(messageId);
                    if (animator != null) {
                        animator.abort();
                    }
                    notifyMessageDeleted(messageId);
                }
            }
            if (mExpireList != null) {
                for (long messageId : mExpireList) {
                    // Messages deleted in this same run get no expiration animator; otherwise put
                    // replaces any animator already under that id.
                    if (!mDeletedList.contains(messageId)) {
                        // The animator starts without a view; attachExpirationAnimation binds one
                        // later.
                        ExpirationAnimator animator = new ExpirationAnimator();
                        mExpirationAnimationMap.put(messageId, animator);
                        notifyMessageExpired(messageId);
                    }
                }
            }
            if (mPostInspect) {
                WorkerThreadHandler handler = getWorkerThreadHandler();
                if (handler != null) {
                    // The no-argument post retries after 1000 ms.
                    handler.postInspect();
                }
            }
        }
    }

    private static class NotificationAnimator extends AbstractAnimator {
        public NotificationAnimator(View targetView) {
            super(targetView, NOTIFICATION_ANIMATION_INITIAL_VALUE, NOTIFICATION_ANIMATION_FINAL_VALUE, NOTIFICATION_ANIMATION_DURATION);
        }
        protected void onUpdateTargetView(View view, float value) {
            view.setRotationX(value);
        }
    }

    /**
     * Fades alpha; created with no target view.
     */
    private static class ExpirationAnimator extends AbstractAnimator {
        public ExpirationAnimator() {
            super(null, EXPIRATION_ANIMATION_INITIAL_VALUE, EXPIRATION_ANIMATION_FINAL_VALUE, EXPIRATION_ANIMATION_DURATION);
        }
        protected void onUpdateTargetView(View view, float value) {
            view.setAlpha(value);
        }
    }

    /**
     * Looper.prepare must come before the Handler is constructed, since an Android Handler binds
     * to the current thread's looper.
     */
    private class WorkerThread extends Thread {
        public void run() {
            Looper.prepare();
            // Rows for whispers are deleted at startup, before the handler is installed or any
            // pass is scheduled.
            deleteWhispers();
            WorkerThreadHandler wtHandler = new WorkerThreadHandler();
            changeWorkerThreadHandler(null, wtHandler);
            // Besides a pass after 1000 ms, each whisper cached before the handler existed gets a
            // pass at its expiry time; entries added afterwards are posted by addReadWhisper.
            wtHandler.postInspect();
            synchronized (mCache) {
                long now = DateUtils.now();
                for (ReadWhisper rwp : mCache.values()) {
                    wtHandler.postInspect(rwp.mExpiresWhen - now);
                }
            }
            // Blocks until a quit message stops the looper; then the handler is cleared and
            // whispers are deleted only if the flag is set.
            Looper.loop();
            changeWorkerThreadHandler(wtHandler, null);
            if (getDeleteWhispersOnQuit()) {
                deleteWhispers();
            }
        }
    }

    private class WorkerThreadHandler extends Handler {
        private static final int CMD_INSPECT = 1;
        private static final int CMD_QUIT = 2;
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_INSPECT:
                    inspectWhispers();
                    break;
                case CMD_QUIT:
                    // Looper.quit drops pending inspect messages, so no pass runs after quit.
                    Looper.myLooper().quit();
                    break;
            }
        }
        public boolean postInspect() {
            return postInspect(1000);
        }
        public boolean postInspect(long msDelay) {
            return (msDelay > 0 ) ? sendEmptyMessageDelayed(CMD_INSPECT, msDelay) : sendEmptyMessage(CMD_INSPECT);
        }
        /**
         * The thread is returned only when asked for and when the quit message was queued, so the
         * caller joins only a thread that is stopping.
         */
        public Thread postQuit(boolean bReturnThread) {
            Looper looper = bReturnThread ? getLooper() : null;
            Thread thread = (looper == null) ? null : looper.getThread();
            boolean ok = sendEmptyMessage(CMD_QUIT);
            return ok ? thread : null;
        }
    }
}
