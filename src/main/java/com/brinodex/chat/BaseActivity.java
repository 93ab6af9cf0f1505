/*
 * Provides a base screen that, on creation, locks orientation, listens for the chat service
 * shutting down, and initializes the shared database on a background task before continuing
 * startup. bindToChatService queues an optional callback, arms a retry budget and a registration
 * receiver, then starts and binds the service. The connection reads the service, unbinds at once,
 * and either reports registration or spends one retry. On registration, queued callbacks run on
 * the UI thread with the held service. While resumed, an incoming-call broadcast binds if needed
 * and hands the call to a subclass hook, and volume keys adjust call volume on the chat thread
 * during an active call.
 */
package com.brinodex.chat;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastManager;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.chatserver.ChatCore;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.chatserver.IChatServerServiceBinder;
import com.brinodex.chat.contacts.import_google.AddressBook;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.gcm.GcmUtil;
import com.brinodex.chat.managers.CallManager;
import com.brinodex.chat.managers.WhisperManager;
import com.brinodex.chat.modal.Call;
import com.brinodex.chat.util.Utils;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * isHiddenActivity changes several behaviours below. A hidden screen keeps its orientation, skips
 * the Play Services check, leaves volume keys to the default handling and never asks to hibernate.
 */
@SuppressWarnings("Convert2Anonymous")
public abstract class BaseActivity
    extends AbstractBaseActivity
    implements Database.IInitializationMonitor
{
    /**
     * Each failed connection or registrationFailed broadcast consumes one retry. With 2,
     * connection failures alone allow up to three bind attempts per request.
     */
    private static final int MAX_BIND_RETRIES = 2;
    /**
     * Delay in milliseconds before a retry bind runs on the UI thread.
     */
    private static final long BIND_RETRY_INTERVAL = 1000L;

    /**
     * Set once registration is confirmed and not cleared anywhere here. Once true, the
     * registration receiver is no longer installed and later connections count as registered at
     * once.
     */
    private boolean mChatServiceRegistered;
    /**
     * Guarded by this object's lock. It is kept after the binding is released, until a shutdown
     * broadcast sets it to null.
     */
    private ChatServerService mChatService;
    /**
     * Created lazily and set to null when popped. As a LinkedHashSet it keeps insertion order and
     * queues the same binder object only once.
     */
    private LinkedHashSet<IChatServerServiceBinder> mChatServiceBinders;
    /**
     * Non-null only while the registration broadcasts are being listened for.
     */
    private LocalOrderedBroadcastReceiver mChatServiceRegistrationReceiver;
    /**
     * Reset to MAX_BIND_RETRIES on each bind request and set to zero on registration.
     */
    private int mChatServiceBindRetries = 0;

    /**
     * Current progress dialog, or null. Replaced in showLoading and cleared in hideLoading, both
     * through visible actions.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Last value computed by updateHibernation. The same value is re-sent each time a service
     * connection arrives.
     */
    private boolean mShouldHibernate = false;
    /**
     * True between onPause and onResume; read by updateHibernation.
     */
    private boolean mPaused = false;
    /**
     * Written after a successful database start and read under the object lock.
     */
    private boolean mDatabaseInitialized = false;

    /**
     * Stays registered from onCreate to onDestroy, unlike the incoming-call receiver.
     */
    private final LocalOrderedBroadcastReceiver mServiceShuttingDownReceiver = new LocalOrderedBroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //noinspection StringEquality
            if (intent.getAction() == "com.brinodex.chat.broadcast.serviceShuttingDown")
            {
                // The exit flag decides whether this screen also finishes after the service
                // reference is dropped.
                final boolean bExitApp = BroadcastCentral.getExitApp(intent);
                onChatServiceShuttingDown(bExitApp);
            }
        }
    };

    /**
     * Registered only between onResume and onPause, so only a foreground screen reacts to incoming
     * calls.
     */
    private final LocalOrderedBroadcastReceiver mBroadcastReceiver = new LocalOrderedBroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction() == "com.brinodex.chat.broadcast.callIncoming")
            {
                onIncomingCall();
            }
        }
    };

    protected BaseActivity()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isHiddenActivity())
        {
            // Landscape when the dual-pane layout applies, portrait otherwise.
            setRequestedOrientation(isDualPane() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Registered before the continuation check, and onDestroy unregisters it even when
        // creation ends early.
        registerLocalReceiver(mServiceShuttingDownReceiver, new IntentFilter("com.brinodex.chat.broadcast.serviceShuttingDown"));

        // Database work starts only if the check passes; otherwise the screen closes without
        // touching the database.
        if (onContinueCreate())
        {
            startDatabaseAsync();
        }
        else
        {
            err("onContinueCreate() failed; finishing");
            finish();
        }
    }

    protected boolean onContinueCreate()
    {
        // Hidden screens skip the Google Play Services check; a visible screen continues only if
        // the check succeeds.
        return isHiddenActivity() || GcmUtil.checkGooglePlayServices(this);
    }

    /**
     * Hook called after the database is ready and the address-book scan has started.
     */
    protected boolean onContinueStartup()
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate.
        unregisterLocalReceiver(mServiceShuttingDownReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Hidden screens pass volume keys straight to the default handling.
        if (!isHiddenActivity())
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // The result is returned without calling super. Outside an active call, or if
                    // posting fails, the key-down is reported as not handled.
                    return handleVolumeChange(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (!isHiddenActivity())
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // On visible screens, volume key-ups are consumed even when the key-down was
                    // not handled.
                    return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mPaused = true;
        // Incoming calls are ignored while this screen is in the background.
        unregisterLocalReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mPaused = false;
        // Pairs with the unregister in onPause.
        registerLocalReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.callIncoming"));
    }

    @Override
    protected void onStop()
    {
        // Only the registration wait is dropped when the screen stops; queued binders stay queued
        // for a later registration.
        unregisterChatServiceRegistrationReceiver();

        super.onStop();
    }

    private void handleIncomingCall()
    {
        final CallManager callManager = getCallManager();
        // Either the call manager or the current call may be missing, and then nothing is
        // dispatched.
        final Call call = (callManager == null) ? null : callManager.getCallInfo();
        if (call != null)
        {
            onHandleIncomingCall(call.getContactId(), call.getPublicKey());
        }
    }

    /**
     * Hook receiving the caller's contact id and public key; it does nothing here.
     */
    @SuppressWarnings({"MethodMayBeStatic", "UnusedParameters"})
    protected void onHandleIncomingCall(long nContactId, String userPublicKey)
    {
    }

    /**
     * Becomes true only through a successful start in onDatabaseStart.
     */
    protected synchronized boolean isDatabaseInitialized()
    {
        return mDatabaseInitialized;
    }

    private synchronized void setDatabaseInitialized()
    {
        mDatabaseInitialized = true;
    }

    public boolean isDualPane()
    {
        return Utils.isDualPane(this);
    }

    public boolean isPaused()
    {
        return mPaused;
    }

    /**
     * Dismissal goes through addVisibleAction rather than running directly.
     */
    public void hideLoading()
    {
        addVisibleAction(
            new IVisibleAction()
            {
                @Override
                public void run(boolean bInStart)
                {
                    // Only a showing dialog is dismissed, but the reference is dropped either way.
                    if (isLoadingDialogShowing())
                    {
                        mLoadingDialog.dismiss();
                    }
                    mLoadingDialog = null;
                }
            }
        );
    }

    public void showLoading()
    {
        // With no message the dialog is a cancelable bare spinner with no cancel listener.
        showLoading(null);
    }

    public void showLoading(final String sMessage)
    {
        showLoading(sMessage, true, null);
    }

    public void showLoading(final String sMessage, final boolean cancelable, final DialogInterface.OnCancelListener listener)
    {
        // The hide action is queued before the action that creates the new dialog.
        hideLoading();

        addVisibleAction(new
             IVisibleAction()
             {
                 @Override
                 public void run(boolean bInStart)
                 {
                     mLoadingDialog = new ProgressDialog(BaseActivity.this);
                     mLoadingDialog.setCanceledOnTouchOutside(false);
                     mLoadingDialog.setCancelable(cancelable);
                     if (listener != null)
                     {
                         mLoadingDialog.setOnCancelListener(listener);
                     }
                     mLoadingDialog.show();

                     // A null or empty message gives an indeterminate spinner that replaces the
                     // dialog body after show; otherwise the text is set.
                     if (TextUtils.isEmpty(sMessage))
                     {
                         mLoadingDialog.setIndeterminate(true);
                         mLoadingDialog.setContentView(new ProgressBar(BaseActivity.this));
                     }
                     else
                     {
                         mLoadingDialog.setMessage(sMessage);
                     }
                 }
             }
        );
    }

    /**
     * Uses the app-local ordered broadcast manager, not system-wide broadcasts.
     */
    protected void registerLocalReceiver(LocalOrderedBroadcastReceiver broadcastReceiver, IntentFilter intentFilter)
    {
        LocalOrderedBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    protected void unregisterLocalReceiver(LocalOrderedBroadcastReceiver broadcastReceiver)
    {
        LocalOrderedBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    public synchronized ChatServerService getChatService()
    {
        return mChatService;
    }

    /**
     * The reference is swapped under the lock, but onChatServiceBound runs outside it. The hook
     * fires only when a non-null service replaces a different reference, so setting the same
     * instance or null fires nothing.
     */
    private void setChatService(final ChatServerService chatService)
    {
        final boolean bChanged;
        //noinspection SynchronizeOnNonFinalField
        synchronized (this)
        {
            bChanged = (mChatService != chatService);
            mChatService = chatService;
        }

        if (bChanged && chatService != null)
        {
            onChatServiceBound();
        }
    }

    protected synchronized boolean isChatServiceRegistered()
    {
        return mChatServiceRegistered;
    }

    /**
     * Hook run from the connection callback each time a new non-null service is stored.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onChatServiceBound()
    {
    }

    /**
     * Runs on the UI thread. Queued binders are popped, so each one is called at most once. If no
     * service is held at this point, the binders stay queued until a later call.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onChatServiceRegistered()
    {
        // Registration is complete, so its broadcasts no longer need listening to.
        unregisterChatServiceRegistrationReceiver();

        final ChatServerService chatService = getChatService();
        final Collection<IChatServerServiceBinder> binders = (chatService == null) ? null : popChatServiceBinders();
        if (chatService != null && binders != null)
        {
            for (IChatServerServiceBinder serviceBinder : binders)
            {
                serviceBinder.onBindToChatServerService(chatService);
            }
        }
    }

    protected void onChatServiceShuttingDown(boolean bExitApp)
    {
        // Only the reference is cleared; the registered flag keeps its value.
        setChatService(null);

        if (bExitApp)
        {
            finish();
        }
    }

    protected void bindToChatService()
    {
        // Binds with no callback queued for after registration.
        bindToChatService(null);
    }

    public void bindToChatService(IChatServerServiceBinder binder)
    {
        // Queued before binding so that a registration arriving quickly still finds it.
        pushChatServiceBinder(binder);

        //noinspection SynchronizeOnNonFinalField
        synchronized (this)
        {
            // Every request restores the full retry budget, even if an earlier sequence is still
            // retrying.
            mChatServiceBindRetries = MAX_BIND_RETRIES;
        }

        // Installed only if registration is not yet confirmed.
        registerChatServiceRegistrationReceiver();

        // If starting or binding fails here, it is only logged and no retry is spent.
        _bindToChatService();
    }

    @SuppressWarnings("unused")
    public void setCallOutputDevice(final ChatCore.OutputDevice outputDevice)
    {
        // The device choice is saved and applied only while a call is in progress.
        if (isInCall())
        {
            BitTorrentChatApplication.getInstance().saveOutputDevice(outputDevice);

            final ChatServerService chatService = getChatService();
            if (chatService != null)
            {
                // Audio routing is changed on the chat thread, not the calling thread.
                chatService.postToChatThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ChatCore.setOutputDevice(outputDevice);
                    }
                });
            }
        }
    }

    /**
     * Monitor callback handed to Database.initialize; it only logs here.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDatabaseInitializationBegin()
    {
        info("database initialization started");
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDatabaseInitializationEnd(long msDuration)
    {
        info("database initialization ended, took "+msDuration+"ms");
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDatabaseInitializationError()
    {
        err("database initialization error");
    }

    private CallManager getCallManager()
    {
        final ChatServerService chatService = getChatService();
        // Null when no service is held.
        return (chatService == null) ? null : chatService.getCallManager();
    }

    private boolean handleVolumeChange(final boolean bVolumeUp)
    {
        boolean bResult = false;

        // The service is looked up only during an active call; otherwise the result stays false.
        final ChatServerService chatService = (isInActiveCall()) ? getChatService() : null;
        if (chatService != null)
        {
            // Reports whether the volume task was posted, not whether the volume actually changed.
            bResult = chatService.postToChatThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (bVolumeUp)
                    {
                        ChatCore.increaseVolume();
                    }
                    else
                    {
                        ChatCore.decreaseVolume();
                    }
                }
            });
        }

        return bResult;
    }

    private boolean isInActiveCall()
    {
        boolean bResult;

        final CallManager callManager = getCallManager();
        bResult = callManager != null && callManager.isInCall();

        if (bResult)
        {
            final Call call = callManager.getCallInfo();
            // The call counts as active only when the manager reports a call and its info has
            // status ACTIVE; any other status, or missing info, gives false.
            bResult = call != null && call.getStatus() == Call.CallStatus.ACTIVE;
        }

        return bResult;
    }

    /**
     * Unlike isInActiveCall, any call status counts here.
     */
    private boolean isInCall()
    {
        final CallManager callManager = getCallManager();
        return callManager != null && callManager.isInCall();
    }

    private boolean isLoadingDialogShowing()
    {
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }

    private void onIncomingCall()
    {
        // Without a held service, the call is handled from the binder callback after registration;
        // with one, it is handled at once.
        if (getChatService() == null)
        {
            bindToChatService(new IChatServerServiceBinder()
            {
                @Override
                public void onBindToChatServerService(ChatServerService chatService)
                {
                    handleIncomingCall();
                }
            });
        }
        else
        {
            handleIncomingCall();
        }
    }

    private void onDatabaseStart(boolean bStarted)
    {
        if (bStarted)
        {
            // Marked first so the scan and the startup hook already see the database as ready.
            setDatabaseInitialized();
            final AddressBook addressBook = AddressBook.getInstance();
            // The scan starts on every successful start, including when the database already
            // existed.
            addressBook.startAsyncScanning(this);
            onContinueStartup();
        }
        else
        {
            err("database failed to initialize");
            // Failure shows an error and closes the screen.
            error(R.string.error_database_init);
            finish();
        }
    }

    private void startDatabaseAsync()
    {
        // Initializes only when no database instance exists yet; otherwise it continues at once
        // with success.
        if (Database.getInstance() == null)
        {
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                public Boolean doInBackground(Void... args)
                {
                    // Runs off the UI thread; this activity serves as both the context and the
                    // progress monitor.
                    final boolean bResult = Database.initialize(BaseActivity.this, BaseActivity.this);
                    if (bResult)
                    {
                        // Obtained only after a successful initialization.
                        WhisperManager.getInstance(BaseActivity.this);
                    }
                    return bResult;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    super.onPostExecute(result);

                    // A null result counts as failure.
                    boolean bResult = (result != null && result);
                    onDatabaseStart(bResult);
                }
            }.execute();
        }
        else
        {
            onDatabaseStart(true);
        }
    }

    private synchronized boolean changeShouldHibernate(boolean bShouldHibernate)
    {
        // Returns true only when the stored value flips, so callers broadcast only transitions.
        boolean bChange = (mShouldHibernate != bShouldHibernate);
        if (bChange)
        {
            mShouldHibernate = bShouldHibernate;
        }

        return bChange;
    }

    private synchronized boolean shouldHibernate()
    {
        return mShouldHibernate;
    }

    private void setHibernate()
    {
        // Broadcasts the stored flag, not a freshly computed one.
        BroadcastCentral.sendHibernate(this, shouldHibernate());
    }

    protected void updateHibernation()
    {
        // Example: a visible screen that was not hibernating, now paused, computes true, flips the
        // flag and sends one broadcast. Calling again while still paused sends nothing.
        if (changeShouldHibernate(isPaused() && !isHiddenActivity()))
        {
            setHibernate();
        }
    }

    private void registerChatServiceRegistrationReceiver()
    {
        // Skipped once registered. An existing receiver is reused rather than added again.
        if (!isChatServiceRegistered())
        {
            if (mChatServiceRegistrationReceiver == null)
            {
                mChatServiceRegistrationReceiver = new LocalOrderedBroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        switch (intent.getAction())
                        {
                            case "com.brinodex.chat.broadcast.registrationComplete":
                                onChatServiceBoundAndRegistered();
                                break;

                            case "com.brinodex.chat.broadcast.registrationFailed":
                                // A failure broadcast spends one retry; the error is shown only
                                // once the budget is used up.
                                if (!retryBindToChatService())
                                {
                                    error("Failed to connect to chat service");
                                }
                                break;
                        }
                    }
                };

                // The same receiver is registered under two single-action filters.
                registerLocalReceiver(mChatServiceRegistrationReceiver, new IntentFilter("com.brinodex.chat.broadcast.registrationComplete"));
                registerLocalReceiver(mChatServiceRegistrationReceiver, new IntentFilter("com.brinodex.chat.broadcast.registrationFailed"));
            }
        }
    }

    private void unregisterChatServiceRegistrationReceiver()
    {
        if (mChatServiceRegistrationReceiver != null)
        {
            unregisterLocalReceiver(mChatServiceRegistrationReceiver);
            // Setting it to null lets a later bind request install a fresh receiver.
            mChatServiceRegistrationReceiver = null;
        }
    }

    /**
     * Reached from a broadcast or from the connection callback. The flag and retry reset happen
     * under the lock, then the hook runs on the UI thread.
     */
    private void onChatServiceBoundAndRegistered()
    {
        //noinspection SynchronizeOnNonFinalField
        synchronized (this)
        {
            mChatServiceRegistered = true;
            // With zero retries, a later failure broadcast no longer triggers a rebind.
            mChatServiceBindRetries = 0;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onChatServiceRegistered();
            }
        });
    }

    /**
     * Hands over the whole set and leaves null behind, so each queued binder is delivered once.
     */
    private synchronized Collection<IChatServerServiceBinder> popChatServiceBinders()
    {
        Collection<IChatServerServiceBinder> result = mChatServiceBinders;
        mChatServiceBinders = null;
        return result;
    }

    private synchronized void pushChatServiceBinder(IChatServerServiceBinder binder)
    {
        // Null binders are ignored, so the no-argument bind queues nothing.
        if (binder != null)
        {
            if (mChatServiceBinders == null)
            {
                mChatServiceBinders = new LinkedHashSet<>();
            }
            mChatServiceBinders.add(binder);
        }
    }

    /**
     * Decrements the budget under the lock and schedules a bind after BIND_RETRY_INTERVAL. It
     * returns false once the budget is spent. Example: from 2, failures leave 1, then 0, and the
     * third failure returns false.
     */
    private boolean retryBindToChatService()
    {
        boolean bRetry = false;

        //noinspection SynchronizeOnNonFinalField
        synchronized(this)
        {
            if (mChatServiceBindRetries > 0)
            {
                --mChatServiceBindRetries;
                bRetry = true;
            }
        }

        if (bRetry)
        {
            Utils.postToUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _bindToChatService();
                }
            }, BIND_RETRY_INTERVAL);
        }

        return bRetry;
    }

    /**
     * One start-and-bind attempt that returns true only when bindService accepted the request. The
     * connection only reads the service reference and its registration state.
     */
    private boolean _bindToChatService()
    {
        boolean bOk = false;
        info("_bindToChatService(): binding");
        final ServiceConnection chatServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                boolean bRegistered = false;

                // The binder is cast to the service's local binder to reach the service object
                // directly.
                final ChatServerService chatService = ((ChatServerService.LocalBinder)iBinder).getService();
                setChatService(chatService);

                if (chatService == null)
                {
                    err("_bindToChatService(): no service!");
                }
                else if (chatService.isClosing())
                {
                    err("_bindToChatService(): service is closing!");
                }
                else if (isChatServiceRegistered())
                {
                    info("_bindToChatService(): already registered");
                    bRegistered = true;
                }
                else if (chatService.isUserRegistered())
                {
                    info("_bindToChatService(): registered");
                    bRegistered = true;
                }
                else
                {
                    err("_bindToChatService(): failed to register");
                }
                // The stored hibernation flag is re-sent on every connection, whatever the
                // registration result.
                setHibernate();
                // Unbinds immediately. The reference stored by setChatService outlives the
                // binding, and the earlier startService keeps the service running.
                unbindService(this);

                if (bRegistered)
                {
                    onChatServiceBoundAndRegistered();
                }
                else
                {
                    // An unregistered or closing service spends a retry. Once none remain, nothing
                    // further happens here.
                    retryBindToChatService();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                err("_bindToChatService(): unexpected call to onServiceDisconnected()");
            }
        };

        final Intent chatServiceIntent = new Intent(this, ChatServerService.class);
        // Started before binding because the bind flags are 0, which do not create the service. A
        // null name means the service could not be found.
        final ComponentName serviceName = startService(chatServiceIntent);
        if (serviceName == null)
        {
            err("_bindToChatService(): no service found");
        }
        else if (!bindService(chatServiceIntent, chatServiceConnection, 0))
        {
            err("_bindToChatService(): waiting to bind to chat service");
        }
        else
        {
            info("_bindToChatService(): bound to chat service");
            bOk = true;
        }

        return bOk;
    }
}
