/*
 * Keeps an in-process registry of receivers by action and delivers matching intents later on the
 * main thread. Delivery goes from the highest filter priority down, and a receiver can stop an
 * intent from reaching the receivers after it. registerReceiver and unregisterReceiver maintain a
 * receiver-to-filters map and an action-to-records map. broadcast matches an intent against its
 * action's records, appends a BroadcastRecord to a pending list and posts one handler message.
 * handlePendingBroadcasts drains that list, groups deliveries by priority and sends them. The maps
 * and the pending list are guarded by locking on mReceivers, while mQueue and mPriorityTree are
 * used only on the handler.
 */
package com.brinodex.chat.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.brinodex.chat.BitTorrentChatApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A scalable version of the LocalBroadcastManager, which supports Ordered broadcasts.
 * Note: that this class only supports Android's notion of priority (e.g - 0 = default).
 * Broadcasts with equal priorities are sent in the order in which the receivers were registered.
 */
public class LocalOrderedBroadcastManager {

    private static final int MSG_EXEC_PENDING_BROADCASTS = 0x01;

    private static final Object gLock = new Object();
    private static LocalOrderedBroadcastManager gInstance;

    private final Context mAppContext;

    /**
     * One ReceiverRecord is shared by every action its filter lists.
     */
    private final HashMap<String, ArrayList<ReceiverRecord>> mActions;
    /**
     * Lets unregisterReceiver find the actions to clean up, and also serves as the lock for shared
     * state.
     */
    private final HashMap<LocalOrderedBroadcastReceiver, ArrayList<IntentFilter>> mReceivers;
    private final Handler mHandler;
    private final TreeSet<Integer> mPriorityTree;
    private final HashMap<Integer, ArrayList<QueueRecord>> mQueue;

    /**
     * Null when nothing is pending; the handler takes the whole list at once.
     */
    private ArrayList<BroadcastRecord> mPendingBroadcasts;

    /**
     * Uses the given context's application context, or else the application singleton. If neither
     * gives a context, it logs and returns null, and a later call tries again.
     */
    public static LocalOrderedBroadcastManager getInstance(Context context) {
        synchronized(gLock) {
            if(gInstance == null) {
                Context appContext = context == null ? null : context.getApplicationContext();
                if(appContext == null) {
                    BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
                    if(app != null) {
                        appContext = app.getApplicationContext();
                    }
                }
                if(appContext == null) {
                    err("unable to determine application context");
                } else {
                    gInstance = new LocalOrderedBroadcastManager(appContext);
                }
            }
            return gInstance;
        }
    }

    /**
     * Returns true only if some receiver matched and a drain is queued. Delivery never happens
     * inside this call, and an intent nobody matches is dropped with false.
     */
    public boolean broadcast(Intent intent) {
        boolean bPosted = false;
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
                Uri data = intent.getData();
                String scheme = intent.getScheme();
                Set<String> categories = intent.getCategories();

                synchronized(mReceivers) {
                    ArrayList<ReceiverRecord> actionRecords = mActions.get(action);
                    ArrayList<ReceiverRecord> receivers = null;
                    if(actionRecords != null) {
                        for(ReceiverRecord record: actionRecords) {
                            // A filter that lists the same action twice appears twice in this
                            // list, and the flag keeps it from being added twice.
                            if(!record.broadcasting) {
                                final int match = record.filter
                                        .match(action, type, scheme, data, categories, "LocalBroadcastManager");
                                // IntentFilter.match returns a negative value for no match.
                                if(match >= 0) {
                                    if(receivers == null) {
                                        receivers = new ArrayList<>();
                                    }
                                    receivers.add(record);
                                    record.broadcasting = true;
                                }
                            }
                        }
                    }
                    if(receivers != null) {
                        // Flags are reset inside the lock, so the next broadcast finds every
                        // record unmarked.
                        for(ReceiverRecord record: receivers) {
                            record.broadcasting = false;
                        }
                        // Collections.sort is stable, so records of equal priority keep their
                        // registration order.
                        Collections.sort(receivers);

                        BroadcastRecord br = new BroadcastRecord(intent, receivers);

                        if(mPendingBroadcasts == null) {
                            mPendingBroadcasts = new ArrayList<>();
                        }
                        mPendingBroadcasts.add(br);

                        bPosted = true;
                        // One queued message is enough, because the handler keeps draining until
                        // no broadcasts are pending.
                        if(!mHandler.hasMessages(MSG_EXEC_PENDING_BROADCASTS)) {
                            bPosted = mHandler.sendEmptyMessage(MSG_EXEC_PENDING_BROADCASTS);
                            if(!bPosted) {
                                // If posting fails, the record just added is taken back and false
                                // is returned.
                                mPendingBroadcasts.remove(mPendingBroadcasts.size() - 1);
                                err("sendBroadcast() failed to queue a message");
                            }
                        }
                    }
                }
            }
        }
        return bPosted;
    }

    /**
     * Needs a non-null receiver and a filter with at least one action; otherwise it logs and
     * returns false. Registering a receiver again adds a filter rather than replacing the old one.
     */
    public boolean registerReceiver(LocalOrderedBroadcastReceiver receiver,
                                    final IntentFilter filter) {
        boolean bRegistered = false;
        if(receiver != null
                && filter != null) {
            bRegistered = true;
        }
        if(bRegistered) {
            final int n = filter.countActions();
            if(n > 0) {
                bRegistered = true;
            } else {
                bRegistered = false;
            }
            if(bRegistered) {

                ReceiverRecord receiverRecord = new ReceiverRecord(filter, receiver);

                synchronized(mReceivers) {
                    ArrayList<IntentFilter> filters = mReceivers.get(receiver);
                    if(filters == null) {
                        filters = new ArrayList<>(1);
                        mReceivers.put(receiver, filters);
                    }

                    filters.add(filter);

                    for(int ix = 0; ix < n; ++ix) {
                        String action = filter.getAction(ix);
                        ArrayList<ReceiverRecord> receiverRecords = mActions.get(action);
                        if(receiverRecords == null) {
                            receiverRecords = new ArrayList<>(1);
                            mActions.put(action, receiverRecords);
                        }
                        receiverRecords.add(receiverRecord);
                    }
                }
            } else {
                err("registerReceiver() called for filter with no actions");
            }
        } else {
            err("registerReceiver() called with null receiver or filter");
        }
        return bRegistered;
    }

    public void unregisterReceiver(LocalOrderedBroadcastReceiver receiver) {
        if(receiver != null) {
            synchronized(mReceivers) {
                final ArrayList<IntentFilter> filters = mReceivers.remove(receiver);
                if(filters != null) {
                    for(IntentFilter filter: filters) {
                        final int n = filter.countActions();
                        for(int ix = 0; ix < n; ++ix) {
                            String action = filter.getAction(ix);
                            ArrayList<ReceiverRecord> oldReceivers = mActions.get(action);
                            if(oldReceivers != null) {
                                // Each action's list is rebuilt without this receiver's records.
                                // When no records remain, the action key is removed.
                                ArrayList<ReceiverRecord> newReceivers = null;
                                for(ReceiverRecord receiverRecord: oldReceivers) {
                                    if(receiverRecord.receiver != receiver) {
                                        if(newReceivers == null) {
                                            newReceivers = new ArrayList<>();
                                        }
                                        newReceivers.add(receiverRecord);
                                    }
                                }
                                if(newReceivers == null) {
                                    mActions.remove(action);
                                } else {
                                    mActions.put(action, newReceivers);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private LocalOrderedBroadcastManager(Context context) {
        mAppContext = context;
        mReceivers = new HashMap<>();
        mActions = new HashMap<>();
        // The handler uses the main looper, so onReceive always runs on the main thread, whichever
        // thread called broadcast.
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_EXEC_PENDING_BROADCASTS:
                        handlePendingBroadcasts();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        // higher priorities first
        mPriorityTree = new TreeSet<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.intValue() < o2.intValue() ? 1 : o1 == o2 ? 0 : -1;
            }
        });

        mQueue = new HashMap<>();
    }

    private static void err(String text) {
        BitTorrentChatApplication.err(LocalOrderedBroadcastManager.class.getSimpleName(), text);
    }

    /**
     * Each pass takes the pending list under the lock and delivers without holding the lock, so
     * receivers may broadcast or register during delivery. Broadcasts queued meanwhile are handled
     * by the next pass, and the loop ends when the list is null.
     */
    private void handlePendingBroadcasts() {
        for(;;) {
            ArrayList<BroadcastRecord> brs;

            synchronized(mReceivers) {
                brs = mPendingBroadcasts;
                mPendingBroadcasts = null;
            }

            if(brs == null) {
                return;
            }

            // Buckets span all broadcasts of a pass. If broadcast A matches receivers at
            // priorities 10 and 0 and broadcast B matches one at 10, bucket 10 holds A's and B's
            // receivers and bucket 0 holds A's. Both priority-10 receivers therefore run before
            // A's priority-0 receiver.
            mQueue.clear();
            for(BroadcastRecord br: brs) {
                ArrayList<ReceiverRecord> receiverRecords = br.mReceivers;
                for(ReceiverRecord receiverRecord: receiverRecords) {
                    int priority = receiverRecord.filter.getPriority();
                    ArrayList<QueueRecord> queueRecords = mQueue.get(priority);
                    if(queueRecords == null) {
                        queueRecords = new ArrayList<>(1);
                        mQueue.put(priority, queueRecords);
                    }
                    queueRecords.add(new QueueRecord(br.mIntent, receiverRecord));
                }
            }

            // Only the priorities that have deliveries are visited, highest first.
            mPriorityTree.clear();
            mPriorityTree.addAll(mQueue.keySet());

            // A broadcast that a receiver consumed reaches no receiver after it.
            HashSet<Intent> consumed = new HashSet<>();
            for(int key: mPriorityTree) {
                ArrayList<QueueRecord> queueRecords = mQueue.get(key);
                for(QueueRecord q: queueRecords) {
                    // Skipping also covers later entries at the same priority within this bucket.
                    if(!consumed.contains(q.mIntent) && q.send(mAppContext)) {
                        consumed.add(q.mIntent);
                    }
                }
            }
        }
    }

    private static class BroadcastRecord {
        public final Intent mIntent;
        public final ArrayList<ReceiverRecord> mReceivers;

        public BroadcastRecord(Intent intent, ArrayList<ReceiverRecord> receivers) {
            mIntent = intent;
            mReceivers = receivers;
        }
    }

    /**
     * compareTo orders records by ascending filter priority.
     */
    private static class ReceiverRecord implements Comparable<ReceiverRecord> {
        public final IntentFilter filter;
        public final LocalOrderedBroadcastReceiver receiver;

        public boolean broadcasting;

        public ReceiverRecord(IntentFilter filter, LocalOrderedBroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }

        /**
         * The consumed flag is cleared right after it is read, so the receiver's next delivery
         * starts unconsumed. A null receiver is logged and counts as not consumed.
         */
        public boolean send(Context context, Intent intent) {
            boolean bConsumed = false;
            if(receiver != null) {
                receiver.onReceive(context, intent);
                if(receiver.isBroadcastConsumed()) {
                    bConsumed = true;
                    receiver.clearConsumeBroadcast();
                }
            } else {
                err("null receiver: " + this);
            }
            return bConsumed;
        }

        @Override
        public int compareTo(ReceiverRecord another) {
            final int p1 = filter.getPriority();
            final int p2 = another.filter.getPriority();
            return p1 < p2 ? -1 : p1 == p2 ? 0 : 1;
        }
    }

    private static class QueueRecord {
        public final Intent mIntent;
        public final ReceiverRecord mReceiver;

        public QueueRecord(Intent intent, ReceiverRecord receiver) {
            mIntent = intent;
            mReceiver = receiver;
        }

        public boolean send(Context context) {
            return mReceiver.send(context, mIntent);
        }
    }
}
