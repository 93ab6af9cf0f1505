/*
 * Runs one looper thread that owns the chat back end. On start it sets up the database, registers
 * broadcast receivers and a contacts observer, starts the communicator and the SIP chat core,
 * registers the user, and schedules repeating alarms for invite polling and daily analytics.
 * Broadcasts can arrive on other threads. mBroadcastReceiver filters them through
 * handleBroadcastAction and repacks them into a Bundle posted to this thread's handler, so
 * subscription, messaging, hibernation and shutdown work run in onChatThreadMessage on this
 * thread. State that other threads also read (initialization state, poll mode, hibernation, stop
 * target) sits behind synchronized accessors. init runs from run() before the loop starts;
 * stopThread or onErrorStarting undo its steps and quit the looper.
 */
package com.brinodex.chat.chatserver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentAnalytics;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastManager;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.contacts.import_google.AddressBook;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.gcm.GcmRegistrationService;
import com.brinodex.chat.managers.AlertManager;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.DatabaseRequestCallback;
import com.brinodex.chat.managers.MessageManager;
import com.brinodex.chat.managers.WhisperManager;
import com.brinodex.chat.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the database initialization monitor so that Database.initialize, called from init
 * with this object, can report its start, end and failure here; all three callbacks only log.
 */
public class ChatThread extends Thread
        implements Database.IInitializationMonitor {

    /**
     * Passed to startCommunicator during init; if that call returns false, the start is abandoned.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    // JSON Keys in the object
    private static final String INVITE_KEY_CUSTOM_MESSAGE = "custom_message";
    /**
     * Public key of the inviting peer, handed to ContactManager.handleInvitation together with the
     * other invite fields.
     */
    private static final String INVITE_KEY_PUBLIC_KEY = "public_key";
    /**
     * The map entry under "name" is what handlePendingContactInvites passes as the identifier
     * argument.
     */
    private static final String INVITE_KEY_IDENTIFIER = "name";
    /**
     * Compared case-insensitively with "true"; any other value, or a missing entry, marks the
     * invite unauthenticated.
     */
    private static final String INVITE_KEY_IS_AUTHENTICATED = "is_authenticated";

    /**
     * Log tag used by the static err, info and warn helpers.
     */
    private static final String TAG = ChatThread.class.getSimpleName();

    /**
     * Time units in milliseconds. SECOND turns the elapsed milliseconds in
     * prepareAnalyticsToBeSent into whole seconds.
     */
    private static final long SECOND = 1000;
    private static final long MINUTE = 60000;

    /**
     * One hour is the age cutoff for stale status messages in init and the base unit of
     * ANALYTICS_INTERVAL.
     */
    private static final long HOUR = 3600000;
    /**
     * Poll period while hibernating: 5 * 60000 = 300000 ms. In SLOW mode the service stop target
     * is also set this far ahead.
     */
    private static final long SLOW_POLL_INVITE_INTERVAL = 5 * MINUTE;

    /**
     * Poll period while active: 60000 ms. setInvitePollMode also treats it as the minimum age of
     * the last poll before it polls at once.
     */
    private static final long FAST_POLL_INVITE_INTERVAL = MINUTE;
    /**
     * 24 * 3600000 = 86400000 ms between analytics alarms, and the full delay used when no earlier
     * send is recorded.
     */
    private static final long ANALYTICS_INTERVAL = 24 * HOUR;

    /**
     * Called once from run(), on this thread and with the freshly created handler, before init
     * runs. run() then drops the reference so it can never fire again.
     */
    public interface HandlerReadyListener {
        public void onReady(Handler handler);
    }

    /**
     * Context for receiver and observer registration and for system services; it also receives the
     * completion callbacks.
     */
    private final ChatServerService mService;

    /**
     * Null until run() creates it and again after the looper exits. Any code that posts to it
     * reads it through getHandler and checks for null.
     */
    private ChatThreadHandler mHandler;

    private final ContactManager mContactManager;

    /**
     * The same instance is given to the ChatCoreNotificationReceiver built in init, and
     * sendChatMessage stores message status through it.
     */
    private final MessageManager mMessageManager;

    /**
     * Current invite polling cadence. NONE means no poll alarm is set, so setInvitePollMode
     * cancels only when leaving a mode other than NONE.
     */
    private PollMode mPollMode;

    /**
     * Wall-clock time of the last poll that ran; setInvitePollMode compares it with the interval
     * to decide on an immediate poll.
     */
    private long mLastPollForInvites;

    /**
     * Re-entry guard for pollForInvites, set and cleared through the synchronized helpers below.
     */
    private boolean mPollingForInvites;

    /**
     * Alarm broadcast that mBroadcastReceiver turns into a pollForInvites call on this thread.
     */
    private final PendingIntent mPollIntent;

    /**
     * Daily analytics alarm broadcast, scheduled in init and canceled in stopThread.
     */
    private final PendingIntent mStatsIntent;

    /**
     * Moves READY to BUSY to INITIALIZED in init, or to ERROR on a failed start; stopThread sets
     * BUSY and finally READY.
     */
    private InitializationState mInitializationState;

    /**
     * Whether the communicator is currently paused; changeHibernating reports real transitions
     * only.
     */
    private boolean mHibernating;

    /**
     * Wall-clock time after which a poll that finds no invites asks the service to stop; 0
     * disables that check.
     */
    private long mStopServiceTargetTime;

    /**
     * Set by the first stopThread call and not cleared in this class, so teardown runs at most
     * once per thread object.
     */
    private boolean mStopThreadBusy;

    private HandlerReadyListener mHandlerReadyListener;

    /**
     * Registered both with the service (for the two alarm actions) and with the local ordered
     * broadcast manager. It may run on another thread, so it only copies extras and hands them on.
     */
    private final LocalOrderedBroadcastReceiver mBroadcastReceiver = new LocalOrderedBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bExitApp = false;
            long contactId = -1;
            long messageId = -1;
            ArrayList<String> publicKeys = null;

            // friendDeleted and friendMerged carry a public key list. Other actions carry the exit
            // flag and a message id instead, and publicKeys stays null; -1 marks an id as absent.
            if (action.equals("com.brinodex.chat.broadcast.friendDeleted") ||
                    action.equals("com.brinodex.chat.broadcast.friendMerged")) {
                publicKeys = BroadcastCentral.getPublicKeys(intent);
            } else {
                bExitApp = BroadcastCentral.getExitApp(intent);
                messageId = BroadcastCentral.getMessageId(intent);
            }
            // The contact id is read for every action, whichever branch ran above.
            contactId = BroadcastCentral.getContactId(intent);

            handleBroadcastAction(action, bExitApp, contactId, messageId, publicKeys);
        }
    };

    /**
     * Built without a handler. Any change under the device contacts URI, including descendants as
     * registered below, is forwarded to the address book singleton if one exists.
     */
    private final ContentObserver mContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AddressBook addressBook = AddressBook.getInstance();
            if (addressBook != null) {
                addressBook.onAddressBookChanged();
            }
        }
    };

    /**
     * Registered in init only after a full start, for connectivity and Wi-Fi state actions. Each
     * broadcast re-reads network state and forwards it.
     */
    private final BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyNetworkHasChangedAsync();
        }
    };

    /**
     * Only builds state and starts the alert manager on the calling thread; the real work begins
     * when start() runs run() on the new thread.
     */
    public ChatThread(ChatServerService service, HandlerReadyListener listener) {
        super("BTChatThread");
        mService = service;
        mHandlerReadyListener = listener;
        mContactManager = new ContactManager();
        mMessageManager = new MessageManager();
        mPollMode = PollMode.NONE;
        mLastPollForInvites = 0;
        mPollingForInvites = false;
        // Both PendingIntents use request code 0 but different actions, so they stay distinct. The
        // same objects are later passed to setInexactRepeating and cancel.
        mPollIntent = PendingIntent.getBroadcast(service, 0, new Intent(
                "com.brinodex.chat.broadcast.pollForInvites"), 0);
        mStatsIntent = PendingIntent.getBroadcast(service, 0, new Intent(
                "com.brinodex.chat.broadcast.sendAnalytics"), 0);
        mInitializationState = InitializationState.READY;
        mHibernating = false;
        mStopServiceTargetTime = 0L;
        mStopThreadBusy = false;
        AlertManager.startManager(service);
    }

    /**
     * Synchronized because receivers running on other threads read the handler; the result may be
     * null.
     */
    public synchronized Handler getHandler() {
        return mHandler;
    }

    public boolean isInitialized() {
        return getInitializationState() == InitializationState.INITIALIZED;
    }

    /**
     * Looper.prepare must come before the handler is built, because a Handler binds to the looper
     * of the thread that creates it.
     */
    @Override
    public void run() {
        Looper.prepare();
        ChatThreadHandler handler = new ChatThreadHandler();
        setHandler(handler);

        if (mHandlerReadyListener != null) {
            mHandlerReadyListener.onReady(handler);
            mHandlerReadyListener = null;
        }

        // init runs before the loop starts. If it fails it has already quit this looper, so loop()
        // returns at once and the handler is cleared.
        init();

        Looper.loop();

        // Once the loop has ended, clearing the handler makes later redirects and network posts
        // drop their work.
        setHandler(null);
    }

    /**
     * Database initialization callbacks; they only log timing and failure.
     */
    @Override
    public void onDatabaseInitializationBegin() {
        info("database initialization started");
    }

    @Override
    public void onDatabaseInitializationEnd(long msDuration) {
        info("database initialization ended, took " + msDuration + "ms");
    }

    @Override
    public void onDatabaseInitializationError() {
        err("database initialization error");
    }

    private static void err(String text) {
        BitTorrentChatApplication.err(TAG, text);
    }

    /**
     * Reports a string resource through the application object instead of the log.
     */
    private static void error(int stringResId) {
        BitTorrentChatApplication.getInstance().error(stringResId);
    }

    private static void info(String text) {
        BitTorrentChatApplication.info(TAG, text);
    }

    private static void warn(String text) {
        BitTorrentChatApplication.warn(TAG, text);
    }

    /**
     * Reads connectivity on the caller's thread and posts the result to this thread. When called
     * from init, the post runs after init returns, and by then the state is INITIALIZED if the
     * start succeeded.
     */
    private void notifyNetworkHasChangedAsync() {
        Handler handler = getHandler();
        if (handler != null) {
            ConnectivityManager cm = (ConnectivityManager)mService.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network counts as disconnected; a network that is still connecting counts
            // as connected.
            final boolean bConnected = ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isInitialized()) {
                        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
                        if (communicator != null) {
                            communicator.onNetworkChanged(bConnected);
                        }
                    }
                }
            });
        }
    }

    private synchronized InitializationState getInitializationState() {
        return mInitializationState;
    }

    private synchronized void setInitializationState(InitializationState state) {
        mInitializationState = state;
    }

    private synchronized void setHandler(ChatThreadHandler handler) {
    	mHandler = handler;
    }

    /**
     * Only the listed actions are passed on; any other action is dropped. Several of them, such as
     * read, call and received events, have no case in onChatThreadMessage and take effect only if
     * the alert manager handles them.
     */
    private void handleBroadcastAction(String action, boolean bExitApp,
                                       long contactId, long messageId, ArrayList<String> publicKeys) {
        switch(action) {
            // Intents destined to non-UI thread
            case "com.brinodex.chat.broadcast.friendAccepted":
            case "com.brinodex.chat.broadcast.contactAdded":
            case "com.brinodex.chat.broadcast.friendDeleted":
            case "com.brinodex.chat.broadcast.friendMerged":
            case "com.brinodex.chat.broadcast.registrationComplete":
            case "com.brinodex.chat.broadcast.userNamed":
            case "com.brinodex.chat.broadcast.serviceShuttingDown":
            case "com.brinodex.chat.broadcast.messageSent":
            case "com.brinodex.chat.broadcast.messageRead":
            case "com.brinodex.chat.broadcast.allMessagesRead":
            case "com.brinodex.chat.broadcast.messageReceived":
            case "com.brinodex.chat.broadcast.invitationReceived":
            case "com.brinodex.chat.broadcast.mergeReceived":
            case "com.brinodex.chat.broadcast.callIncoming":
            case "com.brinodex.chat.broadcast.callComplete":
            case "com.brinodex.chat.broadcast.inCall":
            case "com.brinodex.chat.broadcast.missedCall":
            case "com.brinodex.chat.broadcast.startHibernation":
            case "com.brinodex.chat.broadcast.stopHibernation":
            case "com.brinodex.chat.broadcast.pollForInvites":
            case "com.brinodex.chat.broadcast.sendAnalytics":
                redirectBroadcastToHandler(action, bExitApp, contactId, messageId, publicKeys);
                break;
        }
    }

    /**
     * Packs only values that differ from the receiver's defaults (false, -1, null) into the
     * Bundle. If the handler is not yet created or already cleared, the broadcast is lost.
     */
    private void redirectBroadcastToHandler(String action, boolean bExitApp,
                        long contactId, long messageId, ArrayList<String> publicKeys) {
        Handler handler = getHandler();
        if (handler != null) {
            Message handlerMessage = Message.obtain(handler);
            Bundle args = new Bundle();

            BroadcastCentral.setAction(args, action);
            if (bExitApp) {
                BroadcastCentral.setExitApp(args, bExitApp);
            }
            if (contactId != -1) {
                BroadcastCentral.setContactId(args, contactId);
            }
            if (messageId != -1) {
                BroadcastCentral.setMessageId(args, messageId);
            }
            if(publicKeys != null) {
                BroadcastCentral.setPublicKeys(args, publicKeys);
            }
            handlerMessage.setData(args);
            handler.sendMessage(handlerMessage);
        }
    }

    /**
     * Created in run() on this thread, so handleMessage, and everything onChatThreadMessage calls,
     * runs on the chat thread.
     */
    private class ChatThreadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            onChatThreadMessage(msg.getData());
        }

    }

    /**
     * Unpacks the Bundle built in redirectBroadcastToHandler and passes the values to the overload
     * below.
     */
    private void onChatThreadMessage(Bundle args) {
        String action = BroadcastCentral.getAction(args);
        boolean bExitApp = BroadcastCentral.getExitApp(args);
        long contactId = BroadcastCentral.getContactId(args);
        long messageId = BroadcastCentral.getMessageId(args);
        ArrayList<String> publicKeys = BroadcastCentral.getPublicKeys(args);

        onChatThreadMessage(action, bExitApp, contactId, messageId, publicKeys);
    }

    /**
     * The connected alert manager gets the first chance at each action. If it returns true, none
     * of the cases below run.
     */
    private void onChatThreadMessage(String action, boolean bExitApp,
                                     long contactId, long messageId, ArrayList<String> publicKeys) {

        // May be null, in which case the action always falls through to the switch.
        AlertManager manager = AlertManager.getConnectedAlertManager();
        boolean bHandled = (manager != null) && manager.handleChatThreadMessage(mService, action, contactId, messageId);

        if (!bHandled) {
            switch(action) {
                case "com.brinodex.chat.broadcast.friendAccepted":
                case "com.brinodex.chat.broadcast.contactAdded":
                    this.subscribeToContact(contactId);
                    break;

                case "com.brinodex.chat.broadcast.messageSent":
                    this.sendChatMessage(contactId, messageId);
                    break;

                case "com.brinodex.chat.broadcast.friendDeleted":
                    this.unsubscribeFromContact(publicKeys);
                    break;

                case "com.brinodex.chat.broadcast.friendMerged":
                    // A merge needs exactly two keys, old first and new second; a null list or any
                    // other size is ignored.
                    if ((publicKeys != null) && (publicKeys.size() == 2)) {
                        final String oldPublicKey = publicKeys.get(0);
                        final String newPublicKey = publicKeys.get(1);

                        this.replaceContactSubscription(oldPublicKey, newPublicKey);
                    }
                    break;

                case "com.brinodex.chat.broadcast.startHibernation":
                    this.setHibernate(true);
                    break;

                case "com.brinodex.chat.broadcast.stopHibernation":
                    this.setHibernate(false);
                    break;

                case "com.brinodex.chat.broadcast.registrationComplete":
                    this.subscribeToContacts();
                    break;

                case "com.brinodex.chat.broadcast.userNamed":
                    this.reregisterAndResubscribe();
                    break;

                case "com.brinodex.chat.broadcast.pollForInvites":
                    pollForInvites();
                    break;
                // Tears the thread down and quits its looper, so no later messages are handled.
                case "com.brinodex.chat.broadcast.serviceShuttingDown":
                    stopThread(bExitApp);
                    break;
                case "com.brinodex.chat.broadcast.sendAnalytics":
                    onSendAnalytics();
                    break;
            }
        }
    }

    /**
     * Test-and-set under the lock. Example: false then true returns true and stores true; true
     * then true returns false.
     */
    private synchronized boolean changeHibernating(boolean bHibernating) {
        boolean changed = (mHibernating != bHibernating);
        mHibernating = bHibernating;
        return changed;
    }

    private synchronized long getStopServiceTargetTime() {
        return mStopServiceTargetTime;
    }

    /**
     * Logs the new target as a readable date, or notes that the target was cleared when it is 0.
     */
    private synchronized void setStopServiceTargetTime(long target) {
        mStopServiceTargetTime = target;
        if (target == 0) {
            info("setStopServiceTargetTime(0)");
        } else {
            info("setStopServiceTargetTime(" + target + "): " +
                    DateUtils.getDateAsReadableString(mService, target, true));
        }
    }

    /**
     * Without a communicator, polling stops altogether. Otherwise work is done only on a real
     * change. Hibernating pauses the communicator and switches to SLOW without an immediate poll.
     * Waking resumes it and switches to FAST, polling now if the last poll is at least a minute
     * old.
     */
    private void setHibernate(boolean bHibernate) {
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        if (communicator == null) {
            this.setInvitePollMode(PollMode.NONE, false);
        } else if (this.changeHibernating(bHibernate)) {
            info("setHibernate(" + bHibernate + ")");
            communicator.pauseCommunicator(bHibernate);
            if (bHibernate) {
                this.setInvitePollMode(PollMode.SLOW, false);
            } else {
                this.setInvitePollMode(PollMode.FAST, true);
            }
        }
    }

    /**
     * Tracks the start lifecycle. init acts only in READY, so after ERROR, or during stop, further
     * init calls do nothing.
     */
    private static enum InitializationState {
        READY,
        BUSY,
        INITIALIZED,
        ERROR
    }

    /**
     * Each failure path undoes what it had registered, then calls onErrorStarting, which sets
     * ERROR and quits the looper. A database failure returns before any receiver is registered, so
     * it has nothing to undo.
     */
    private void init() {

        InitializationState state = this.getInitializationState();

        info ("init(), InitializationState: " + state);

        if (state == InitializationState.READY) {
            this.setInitializationState(InitializationState.BUSY);

            // The database is set up only once per process. The whisper manager is loaded only
            // together with that first setup.
            if (Database.getInstance() == null) {
                if (!Database.initialize(mService, this)) {
                    this.onErrorStarting("Error initializing database");
                    return;
                }

                // load whisper manager
                WhisperManager.getInstance(mService);
            }

            this.registerReceivers();
            this.registerContentObserver();

            // clean up pending contact requests
            final long sinceWhen = DateUtils.now() - HOUR;
            // Passes a cutoff one hour before now to the contact manager's cleanup of pending
            // request status messages.
            mContactManager.markInvalidStatusMessagesAsFailed(sinceWhen);

            BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();

            // initialize the communicator
            BitTorrentCommunicator communicator = app.initCommunicator();
            if (communicator == null) {
                this.unregisterReceivers();
                this.unregisterContentObserver();
                this.onErrorStarting("Error obtaining communicator");
                return;
            }

            if (!communicator.startCommunicator(API_KEY)) {
                this.unregisterReceivers();
                this.unregisterContentObserver();
                this.onErrorStarting("Error starting communicator");
                return;
            }

            final String userName = app.getUsername();

            final ClientUtil clientUtil = new ClientUtil() {
                @Override
                public long getEpochTime() {
                    return DateUtils.now();
                }
            };

            // Starts the SIP chat core with the notification receiver, a clock callback, the three
            // ports and the user name. Any nonzero status counts as failure.
            int status = ChatCore.initPjSip(
                    new ChatCoreNotificationReceiver(mService, mMessageManager),
                    clientUtil,
                    BitTorrentCommunicator.PJSIP_PORT,
                    BitTorrentCommunicator.COMMUNICATOR_PORT,
                    BitTorrentCommunicator.RTP_PORT,
                    userName,
                    true
            );

            if (status != 0) {
                communicator.stopCommunicator();
                this.unregisterReceivers();
                this.unregisterContentObserver();
                this.onErrorStarting("Error starting sip chat core");
                return;
            }

            // A register message that fails to send ends this start like the step above. The
            // communicator and sip core are released, so the next start can set them up again.
            status = ChatCore.sendRegisterMessage(
                    userName,
                    1
            );
            if (status != 0)
            {
                communicator.stopCommunicator();
                ChatCore.releaseSipClient();
                this.unregisterReceivers();
                this.unregisterContentObserver();
                this.onErrorStarting("Register message failed to send");
                return;
            }

            final String registrationToken = app.getGcmRegistrationToken();
            if (BitTorrentChatApplication.testGcmRegistration(registrationToken)) {
                communicator.setGcmRegistration(registrationToken);
            } else {
                GcmRegistrationService.register(mService);
            }

            // when we first come up we go from hibernating to active
            // want the following to happen if we were to change state
            this.changeHibernating(false);
            // The stop target is cleared and the last poll stamped as now. Because the poll mode
            // is NONE at this point, switching to FAST skips any cancel, and the alarm it sets
            // triggers at the current time.
            this.setStopServiceTargetTime(0L);
            this.setLastPollForInvites(DateUtils.now());
            this.setInvitePollMode(PollMode.FAST, false);

            // This receiver is registered only on a full start, which is why stopThread
            // unregisters it only when the thread was initialized. The call below gives the
            // communicator its first network state.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            mService.registerReceiver(mNetworkChangeReceiver, filter);
            notifyNetworkHasChangedAsync();

            AlarmManager alarmManager = (AlarmManager) mService.
                    getSystemService(Context.ALARM_SERVICE);
            // The first analytics alarm is offset by the time left in the current 24 hour window;
            // later alarms repeat about daily.
            long startAlarmTime = this.calculateNextSendingAnalyticsTime();

            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + startAlarmTime,
                    ANALYTICS_INTERVAL,
                    mStatsIntent);

            // Sends analytics right away as well. Its callback checks isInitialized, which becomes
            // true on the next line.
            this.onSendAnalytics();

            // INITIALIZED is set before the startup broadcast, so listeners that react to it see a
            // started thread.
            this.setInitializationState(InitializationState.INITIALIZED);

            info("init() finished");

            // we're now up and running - let everyone know
            BroadcastCentral.sendStartup(mService);
        }
    }

    private synchronized long getLastPollForInvites() {
        return mLastPollForInvites;
    }

    private synchronized void setLastPollForInvites(long when) {
        mLastPollForInvites = when;
    }

    private synchronized void clearPollingForInvites() {
        mPollingForInvites = false;
    }

    /**
     * Test-and-set: returns true only to the caller that switched the flag from false to true.
     */
    private synchronized boolean setPollingForInvites() {
        boolean wasNotPolling = !mPollingForInvites;
        mPollingForInvites = true;
        return wasNotPolling;
    }

    private static enum PollMode {
        NONE,
        FAST,
        SLOW
    }

    /**
     * Swaps in the new mode under the lock and returns the previous one, so the caller can tell
     * whether anything changed.
     */
    private synchronized PollMode changePollMode(PollMode mode) {
        PollMode oldMode = mPollMode;
        mPollMode = mode;
        return oldMode;
    }

    /**
     * Does nothing if the mode is unchanged. Example, SLOW to FAST: the delay becomes 60000 ms,
     * the old alarm is canceled, the stop target is cleared, a poll runs now if allowed and the
     * last one was at least 60000 ms ago, and a new alarm repeats about every minute. Switching to
     * NONE leaves the delay at 0, so it only cancels.
     */
    private void setInvitePollMode(PollMode mode, boolean bAllowPollNow) {
        PollMode oldMode = this.changePollMode(mode);
        if (mode != oldMode) {
            AlarmManager alarmManager = (AlarmManager) mService.
                    getSystemService(Context.ALARM_SERVICE);
            long delay = 0;
            boolean bSlow = false;

            switch (mode) {
                case FAST:
                    delay = FAST_POLL_INVITE_INTERVAL;
                    break;
                case SLOW:
                    bSlow = true;
                    delay = SLOW_POLL_INVITE_INTERVAL;
                    break;
            }

            if (oldMode != PollMode.NONE) {
                alarmManager.cancel(mPollIntent);
            }

            if (delay > 0) {
                long now = DateUtils.now();

                // Only SLOW sets a stop target, now + 300000 ms. After that time, a poll that
                // finds nothing asks the service to stop.
                setStopServiceTargetTime((bSlow) ? now+delay : 0L);

                if (bAllowPollNow && (now - this.getLastPollForInvites()) >= delay) {
                    pollForInvites();
                }

                // The first trigger is the current elapsed time, so the alarm fires promptly and
                // then about every delay ms. The timing is inexact and does not wake the device.
                alarmManager.setInexactRepeating(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(),
                        delay,
                        mPollIntent);
            }
        }
    }

    /**
     * Marks the start as failed and posts the error report and the service callback at the front
     * of the main thread's queue. It is called on this thread, so myLooper quits the chat thread's
     * looper.
     */
    private void onErrorStarting(String logError) {
        this.setInitializationState(InitializationState.ERROR);
        err(logError);

        Handler handler = new Handler(mService.getMainLooper());
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                error (R.string.error_starting);
                mService.onChatThreadComplete(false);
            }
        });

        Looper.myLooper().quit();
    }

    /**
     * Example: last send 20 h ago gives 86400000 - 72000000 = 14400000 ms. Last send 30 h ago
     * gives a negative result, clamped to 0. No send recorded (0) gives the full 24 h.
     */
    private long calculateNextSendingAnalyticsTime() {
        long startAlarmTime = ANALYTICS_INTERVAL;
        long lastAnalyticsSendTime = BitTorrentAnalytics.
                getLastSendAnalyticsTime(mService);

        if (lastAnalyticsSendTime != 0) {
            Date currentDate = new Date();

            long now = currentDate.getTime();
            startAlarmTime = lastAnalyticsSendTime + ANALYTICS_INTERVAL - now;
            if (startAlarmTime <= 0) startAlarmTime = 0;
        }

        return startAlarmTime;
    }

    /**
     * The busy flag is tested and set under the lock, so only the first call tears down; later
     * calls only log.
     */
    private void stopThread(boolean bExitApp) {
        boolean bBusy;
        boolean ok;

        synchronized (this) {
            bBusy = mStopThreadBusy;
            if (!mStopThreadBusy) {
                mStopThreadBusy = true;
                ok = true;
            } else {
                ok = false;
            }
        }

        info("stopThread(), busy: " + bBusy);

        if (ok) {

            // send analytics once more before shutting down
            if (this.isInitialized()) {
                this.sendAnalytics();
            }

            // The state is captured before it is overwritten with BUSY; it decides which resources
            // init had actually created.
            boolean wasInitialized = false;
            InitializationState state = this.getInitializationState();
            wasInitialized = (state == InitializationState.INITIALIZED);

            info("stopThread(), InitializationState: " + state);

            this.setInitializationState(InitializationState.BUSY);

            // The alert manager is terminated only when the whole app exits, not when only the
            // service shuts down.
            if (bExitApp) {
                AlertManager.terminateManager(mService);
            }

            this.unregisterReceivers();
            this.unregisterContentObserver();

            // The network receiver, alarms, communicator and SIP client exist only after a full
            // start. The service is notified here only in that case; a failed start already
            // notified it from onErrorStarting.
            if(wasInitialized) {
                mService.unregisterReceiver(mNetworkChangeReceiver);

                AlarmManager alarmManager = (AlarmManager) mService.
                        getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(mStatsIntent);

                this.setStopServiceTargetTime(0L);
                this.setInvitePollMode(PollMode.NONE, false);
                BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
                if (communicator != null) {
                    communicator.stopCommunicator();
                }

                ChatCore.releaseSipClient();

                info("stopThread() notifying service");
                mService.onChatThreadComplete(bExitApp);
            }

            // Quitting ends run()'s loop after this message; READY lets a later init call run its
            // start steps again.
            Looper.myLooper().quit();

            this.setInitializationState(InitializationState.READY);
        }

        info("stopThread() finished");
    }

    /**
     * Watches the device contacts URI and its descendants (second argument true).
     */
    private void registerContentObserver() {
        mService.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, mContentObserver);
    }

    private void unregisterContentObserver() {
        mService.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * The two alarm actions are registered with the service because PendingIntent.getBroadcast
     * sends system broadcasts; every other action goes through the local ordered manager.
     */
    private void registerReceivers() {
        mService.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.pollForInvites"));

        mService.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.sendAnalytics"));

        LocalOrderedBroadcastManager mgr = LocalOrderedBroadcastManager.getInstance(mService);

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.serviceShuttingDown"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.registrationComplete"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.userNamed"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.friendAccepted"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.contactAdded"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.friendDeleted"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.friendMerged"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.messageSent"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.messageRead"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.allMessagesRead"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.callIncoming"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.callComplete"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.inCall"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.missedCall"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.startHibernation"));

        mgr.registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.brinodex.chat.broadcast.stopHibernation"));

        IntentFilter filter = new IntentFilter(
                "com.brinodex.chat.broadcast.messageReceived");
        // SYSTEM_LOW_PRIORITY is -1000, so these three receive with priority -750 in the ordered
        // dispatch of incoming messages, invitations and merges.
        filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY+250);
        mgr.registerReceiver(mBroadcastReceiver, filter);

        filter = new IntentFilter("com.brinodex.chat.broadcast.invitationReceived");
        filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY+250);
        mgr.registerReceiver(mBroadcastReceiver, filter);

        filter = new IntentFilter("com.brinodex.chat.broadcast.mergeReceived");
        filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY+250);
        mgr.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Removes the receiver from both the local manager and the service, mirroring the two kinds of
     * registration in registerReceivers.
     */
    private void unregisterReceivers() {

        LocalOrderedBroadcastManager mgr =
                LocalOrderedBroadcastManager.getInstance(mService);

        mgr.unregisterReceiver(mBroadcastReceiver);

        mService.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * A poll that is skipped, because there is no communicator or one is already running, counts
     * as empty, so the stop check still runs. Example: SLOW set at 10:00 gives a 10:05 target, and
     * an empty poll at 10:05 or later calls stopServiceAsync.
     */
    private void pollForInvites() {
        long now = DateUtils.now();
        boolean bEmpty = true;
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();

        if (communicator != null) {
            if (this.setPollingForInvites()) {
                this.setLastPollForInvites(now);

                BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
                String name = app.getUsername();

                HashMap<String, String>[] pendingInvites =
                        communicator.pollInvite(name);

                // A null or zero-length result from pollInvite counts as no invites.
                bEmpty = ((pendingInvites == null) || (pendingInvites.length == 0));
                if (!bEmpty) {
                    this.handlePendingContactInvites(pendingInvites);
                }

                // The guard is cleared only after every invite has been handled, so overlapping
                // polls are skipped rather than queued.
                this.clearPollingForInvites();
            }
        }

        if (bEmpty) {
            long target = this.getStopServiceTargetTime();

            if ((target != 0) && (now >= target)) {
                info("pollForInvites() - requesting service to stop async");
                mService.stopServiceAsync();
            }
        }
    }

    /**
     * Reads the four known keys from each invite map and hands them to the contact manager one
     * invite at a time.
     */
    private void handlePendingContactInvites(HashMap<String, String>[] pendingInvites) {
        for (HashMap<String, String> invite : pendingInvites){
            String nickname = invite.get(INVITE_KEY_CUSTOM_MESSAGE);
            String publicKey = invite.get(INVITE_KEY_PUBLIC_KEY);
            String identifier = invite.get(INVITE_KEY_IDENTIFIER);
            boolean bUnauthenticated = !"true".equalsIgnoreCase(invite.get(INVITE_KEY_IS_AUTHENTICATED));

            mContactManager.handleInvitation(mService, publicKey, nickname, identifier, bUnauthenticated);
        }
    }

    /**
     * Posts the work to the back of this thread's queue. It sends a fresh register message for the
     * current user name, ignoring its status, and restarts push registration.
     */
    private void reregisterAndResubscribe() {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
                final String userName = app.getUsername();
                ChatCore.sendRegisterMessage(userName, 1);
                GcmRegistrationService.register(mService);
            }
        });
    }

    /**
     * Throws if no user name is set. The old key is unsubscribed before the new one is subscribed.
     */
    private void replaceContactSubscription(String oldPublicKey, String newPublicKey) {
        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        String username = app.getUsername();

        if (TextUtils.isEmpty(username)) {
            throw new IllegalArgumentException("Invalid username");
        }

        // 0 unsubscribes, 1 subscribes
        changeContactSubscription(username, oldPublicKey, 0);
        changeContactSubscription(username, newPublicKey, 1);
    }

    /**
     * Loads all contacts asynchronously; the callback is wrapped with this thread's handler. Only
     * contacts whose canSubscribe is true are subscribed. A null or empty list, or an empty user
     * name, does nothing.
     */
    private void subscribeToContacts() {
        mContactManager.getAllContactsAsync(mService,
                new ChatThreadCallback<>(new DatabaseRequestCallback<List<Contact>>() {
                    @Override
                    public void processResults(List<Contact> contactsList) {
                        final String username = BitTorrentChatApplication.getInstance().getUsername();
                        if (contactsList != null && !contactsList.isEmpty() &&
                                !TextUtils.isEmpty(username)) {
                            for (Contact contact : contactsList) {
                                if (contact.canSubscribe()) {
                                    changeContactSubscription(username, contact,
                                            1);
                                }
                            }
                        }
                    }
                }, getHandler()));
    }

    private void subscribeToContact(long contactId) {
        this.changeContactSubscription(contactId, 1);
    }

    /**
     * Throws if no user name is set; otherwise sends an unsubscribe for each given key.
     */
    private void unsubscribeFromContact(Collection<String> publicKeys) {
        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        String to = app.getUsername();

        if (TextUtils.isEmpty(to)) {
            throw new IllegalArgumentException("Invalid username");
        }

        this.changeContactSubscription(to, publicKeys, 0);
    }

    /**
     * Throws if no user name is set; then resolves the contact id and changes the subscription for
     * each of its public keys.
     */
    private void changeContactSubscription(long contactId, int value) {
        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        String to = app.getUsername();

        if (TextUtils.isEmpty(to)) {
            throw new IllegalArgumentException("Invalid username");
        }

        this.changeContactSubscription(to, contactId, value);
    }

    /**
     * A missing contact table only logs a warning. An unknown id yields null, which the next
     * overload ignores.
     */
    private void changeContactSubscription(String to, long contactId, int value) {
        ContactTable contactTable = ContactTable.getInstance();
        if (contactTable == null) {
            warn("changeContactSubscription(): no contact table");
            return;
        }

        Contact contact = contactTable.getContact(contactId);
        this.changeContactSubscription(to, contact, value);
    }

    private void changeContactSubscription(String to, Contact contact, int value) {
        if (contact != null) {
            this.changeContactSubscription(to, contact.getPublicKeys(), value);
        }
    }

    /**
     * Compares the key on file for the user name with the contact key. A match is our own key, so
     * no message is sent. value is 1 to subscribe and 0 to unsubscribe; the result reports whether
     * a message was sent.
     */
    private boolean changeContactSubscription(String to, String from, int value) {
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        String appKey = communicator.getPublicKey(to);
        boolean needsUpdate = !appKey.contentEquals(from);

        if (needsUpdate) {
            // __TODO: Error checking on the return value
            ChatCore.sendSubscribeMessage(to, from, value);
        }
        return needsUpdate;
    }

    /**
     * A null collection does nothing. Each key is handled separately, and the per-key results are
     * ignored.
     */
    private void changeContactSubscription(String to, Collection<String> froms, int value) {
        if (froms != null) {
            for (String from : froms){
                changeContactSubscription(to, from, value);
            }
        }
    }

    /**
     * Throws if no user name is set. A missing table, unknown message, unknown contact, summoned
     * contact or missing key ends the send after a log entry, with the message left unchanged.
     */
    private void sendChatMessage(long contactId, long messageId) {
        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        String to = app.getUsername();

        if (TextUtils.isEmpty(to)) {
            throw new IllegalArgumentException("Invalid username");
        }

        ContactMessageTable messageTable = ContactMessageTable.getInstance();
        if (messageTable == null) {
            warn("sendChatMessage(): no message table");
            return;
        }

        ContactTable contactTable = ContactTable.getInstance();
        if (contactTable == null) {
            warn("sendChatMessage(): no contact table");
            return;
        }

        ContactMessage message = messageTable.getMessage(messageId);
        if (message == null){
            warn("sendChatMessage(): unknown message id");
            return;
        }

        // -1 means the broadcast carried no contact id, so the contact is taken from the stored
        // message.
        if (contactId == -1) {
            contactId = message.getContactId();
        }

        Contact contact = contactTable.getContact(contactId);
        if (contact == null){
            err ("sendChatMessage(): unknown contact for message");
            return;
        }

        if (contact.isSummoned()) {
            warn("sendChatMessage(): ignoring message for summoned contact");
            return;
        }

        // A key stored on the message wins; otherwise the contact picks its primary key, depending
        // on whether the message is a whisper.
        String publicKey = message.getPublicKey();
        if (TextUtils.isEmpty(publicKey)) {
            publicKey = contact.getPrimaryPublicKeyToSend(message.isWhisper());
        }
        if (TextUtils.isEmpty(publicKey)) {
            err ("sendChatMessage(): unknown public key for message");
            return;
        }

        // SENT is stored before the message is handed over, so that the confirmation's status is
        // written last
        message.setStatus(ContactMessage.Status.SENT);
        mMessageManager.updateMessage(message);

        ChatCore.sendMessage(
                to,
                publicKey,
                message);
    }

    /**
     * Fetches the online friend count first. The callback sends only if the thread is still
     * initialized, so it does nothing once stopThread has set BUSY.
     */
    private void onSendAnalytics() {
        mContactManager.getFriendsStatsAsync(new DatabaseRequestCallback<Integer>() {
            @Override
            public void processResults(Integer nOnline) {
                if (isInitialized()) {
                    BitTorrentAnalytics.setNumOnlineFriends(mService, nOnline);

                    sendAnalytics();
                }
            }
        });
    }

    /**
     * Counters are reset and the send time stamped whether or not a communicator was present. That
     * time feeds calculateNextSendingAnalyticsTime.
     */
    private void sendAnalytics() {
        long[] stats = prepareAnalyticsToBeSent();
        BitTorrentCommunicator communicator =
                BitTorrentCommunicator.get();

        if (communicator != null) {
            communicator.sendStatistics(stats);
        }
        BitTorrentAnalytics.resetStats(mService);
        BitTorrentAnalytics.setLastSendAnalyticsTime(mService, DateUtils.now());
    }

    /**
     * Closes the interval of whichever foreground or background start time is later. Example:
     * foreground start 10:00:00, background start 09:00:00, now 10:02:30 adds 150 seconds to
     * foreground time and moves the foreground start to now, so those seconds are not counted
     * again.
     */
    private long[] prepareAnalyticsToBeSent() {
        long startForeground = BitTorrentAnalytics.getStartForegroundTime(mService);
        long startBackground = BitTorrentAnalytics.getStartBackgroundTime(mService);

        Date currentDate = new Date();
        long now = currentDate.getTime();

        if (startForeground > startBackground) {
            BitTorrentAnalytics.incrementNumSecondsForeground((now - startForeground) /
                    SECOND, mService);

            BitTorrentAnalytics.setStartForegroundTime(mService, now);
        } else {
            BitTorrentAnalytics.incrementNumSecondsBackground((now - startBackground) /
                    SECOND, mService);
            BitTorrentAnalytics.setStartBackgroundTime(mService, now);
        }

        // One slot per enum constant (21), filled by position. STARTUP_MODE is always 0.
        long[] stats = new long[AnalyticsStats.values().length];

        stats[AnalyticsStats.USER_TYPE.getPosition()] = BitTorrentAnalytics.
                getUserType(mService);
        stats[AnalyticsStats.STARTUP_MODE.getPosition()] = 0;
        stats[AnalyticsStats.FOREGROUND_TIME.getPosition()] = BitTorrentAnalytics.
                getNumSecondsForeground(mService);
        stats[AnalyticsStats.BACKGROUND_TIME.getPosition()] = BitTorrentAnalytics.
                getNumSecondsBackground(mService);

        stats[AnalyticsStats.ADDED_FRIENDS_EMAIL.getPosition()] =
        BitTorrentAnalytics.getNumFriendsAddedByEmail(mService);
        stats[AnalyticsStats.ADDED_FRIENDS_PHONE.getPosition()] =
        BitTorrentAnalytics.getNumFriendsAddedByPhoneNumber(mService);
        stats[AnalyticsStats.ADDED_FRIENDS_PUBLICKEY.getPosition()] =
        BitTorrentAnalytics.getNumFriendsAddedByPublicKey(mService);

        stats[AnalyticsStats.IMPORT_ADDR_BOOK.getPosition()] =
        BitTorrentAnalytics.getNumClicksImportAddrBook(mService);

        stats[AnalyticsStats.TOTAL_CONTACTS.getPosition()] =
        BitTorrentAnalytics.getNumContacts(mService);
        stats[AnalyticsStats.INVITED_CONTACTS.getPosition()] =
        BitTorrentAnalytics.getNumInvitedContacts(mService);
        stats[AnalyticsStats.CONTACTS_WITH_PHOTO.getPosition()] =
        BitTorrentAnalytics.getNumContactsWithPicture(mService);

        stats[AnalyticsStats.EMAIL_IMPORTED_ONBOARDING.getPosition()] =
        BitTorrentAnalytics.getNumFriendsImportedOnboardEmail(mService);
        stats[AnalyticsStats.PHONE_IMPORTED_ONBOARDING.getPosition()] =
        BitTorrentAnalytics.getNumFriendsImportedOnboardPhone(mService);
        stats[AnalyticsStats.EMAIL_SUMMONED_ONBOARDING.getPosition()] =
        BitTorrentAnalytics.getNumFriendsSummonedOnboardEmail(mService);
        stats[AnalyticsStats.PHONE_SUMMONED_ONBOARDING.getPosition()] =
        BitTorrentAnalytics.getNumFriendsSummonedOnboardPhone(mService);

        stats[AnalyticsStats.TOTAL_SUMMONS_EMAIL.getPosition()] =
        BitTorrentAnalytics.getNumFriendsSummonedTotalEmail(mService);
        stats[AnalyticsStats.TOTAL_SUMMONS_PHONE.getPosition()] =
        BitTorrentAnalytics.getNumFriendsSummonedTotalPhone(mService);

        stats[AnalyticsStats.INVITES_ACCEPTED.getPosition()] =
        BitTorrentAnalytics.getNumInvitesAccepted(mService);
        stats[AnalyticsStats.INVITES_REJECTED.getPosition()] =
        BitTorrentAnalytics.getNumInvitesRejected(mService);
        stats[AnalyticsStats.INVITES_RECEIVED.getPosition()] =
        BitTorrentAnalytics.getNumInvitesReceived(mService);
        stats[AnalyticsStats.INVITES_AUTO_ACCEPTED.getPosition()] =
        BitTorrentAnalytics.getNumInvitesAutoAccepted(mService);

        return stats;
    }

    /**
     * Fixes the slot of each counter in the array passed to sendStatistics. Positions run 0 to 20
     * in declaration order, matching the array size computed from values().
     */
    private enum AnalyticsStats {
        USER_TYPE(0),
        STARTUP_MODE(1),
        FOREGROUND_TIME(2),
        BACKGROUND_TIME(3),
        ADDED_FRIENDS_EMAIL(4),
        ADDED_FRIENDS_PHONE(5),
        ADDED_FRIENDS_PUBLICKEY(6),
        IMPORT_ADDR_BOOK(7),
        TOTAL_CONTACTS(8),
        INVITED_CONTACTS(9),
        CONTACTS_WITH_PHOTO(10),
        EMAIL_IMPORTED_ONBOARDING(11),
        PHONE_IMPORTED_ONBOARDING(12),
        EMAIL_SUMMONED_ONBOARDING(13),
        PHONE_SUMMONED_ONBOARDING(14),
        TOTAL_SUMMONS_EMAIL(15),
        TOTAL_SUMMONS_PHONE(16),
        INVITES_ACCEPTED(17),
        INVITES_REJECTED(18),
        INVITES_RECEIVED(19),
        INVITES_AUTO_ACCEPTED(20);

        private final int mPosition;

        AnalyticsStats(int pos) {
            mPosition = pos;
        }

        public int getPosition() {
            return mPosition;
        }
    };
}
