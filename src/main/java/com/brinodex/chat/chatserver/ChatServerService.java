/*
 * Android service that owns the chat background thread and a CallManager, and runs their startup,
 * restart and shutdown. On the first start onStartCommand creates a main-looper Handler, the
 * CallManager and a ChatThread; the thread reports its own Handler through a listener, and that
 * Handler is passed to the CallManager on the main thread. stopService only marks the service
 * closing and broadcasts a shutdown; teardown happens when the chat thread calls
 * onChatThreadComplete. That either restarts the thread, if a start arrived while closing, or
 * stops the service and, when asked, exits the app. Fields used across threads go through
 * synchronized accessors.
 */
package com.brinodex.chat.chatserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastManager;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.managers.CallManager;
import com.brinodex.chat.managers.WhisperManager;

public class ChatServerService extends Service {

  /**
   * Main-looper handler; it stays null until initService runs, so postToService returns false
   * before the first start.
   */
  private Handler mHandler;
  private ChatThread mChatThread;
  private CallManager mCallManager;
  private boolean mUserRegistered = false;
  /**
   * Set by broadcast and checked by the delayed task in onNotificationShown.
   */
  private boolean mStopAfterNotificationShown = false;
  /**
   * Set when a start arrives while closing, and consumed in handleChatThreadComplete.
   */
  private boolean mRestartOnChatCompletion = false;
  private boolean mInitialized = false;
  private boolean mClosing = false;
  /**
   * Epoch milliseconds before which the delayed shutdown check does nothing.
   */
  private long mShutdownTargetTime = 0;

  // Handle broadcasts...
  private final LocalOrderedBroadcastReceiver mBroadcastReceiver=new LocalOrderedBroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action=intent.getAction();
      switch (action) {

        case "com.brinodex.chat.broadcast.notificationShown":
          onNotificationShown();
          break;

        case "com.brinodex.chat.broadcast.stopAfterNotificationShown":
          boolean bStop = BroadcastCentral.getStopAfterNotificationShown(intent);
          setStopAfterNotificationShown(bStop);
          break;
      }
    }
  };

  private final ChatThread.HandlerReadyListener mChatThreadHandlerIsReadyListener = new ChatThread.HandlerReadyListener() {
    @Override
    public void onReady(final Handler handler) {
      // The chat thread's handler is reported from that thread, so it is handed to the CallManager
      // from the main thread instead.
      postToService(new Runnable() {
        @Override
        public void run() {
          CallManager callManager = getCallManager();

          if (callManager != null) {
            callManager.setHandler(handler);
          }
        }
      });
    }
  };

  private final LocalOrderedBroadcastReceiver mRegistrationCompleteReceiver = new LocalOrderedBroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action=intent.getAction();

      if ("com.brinodex.chat.broadcast.registrationComplete".equals(action)) {
        // The flag is set before unregistering; registerRegistrationCompleteReceiver resets it to
        // false on each start or restart.
        setUserRegistered(true);

        // only get the registration complete event once while we're running
        LocalOrderedBroadcastManager manager = LocalOrderedBroadcastManager.getInstance(ChatServerService.this);
        manager.unregisterReceiver(this);
      }
    }
  };


  public synchronized boolean isClosing() {
    return mClosing;
  }

  public synchronized boolean isUserRegistered() {
    return mUserRegistered;
  }

  public synchronized CallManager getCallManager() {
    return mCallManager;
  }

  public class LocalBinder extends Binder {
    public ChatServerService getService() {
      return ChatServerService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder, and every one returns this same service.
    return new LocalBinder();
  }

  /**
   * Called when the chat thread finishes; the work is posted so the teardown runs on the main
   * thread.
   */
  public void onChatThreadComplete(final boolean bExitApp) {
    postToService(new Runnable() {
      @Override
      public void run() {
        handleChatThreadComplete(bExitApp);
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    registerBroadcastReceiver();
  }

  @Override
  public void onDestroy() {
    unregisterRegistrationCompleteReceiver();
    unregisterBroadcastReceiver();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startid) {
    initService();
    // START_NOT_STICKY: the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  public boolean postToChatThread(Runnable action) {
    Handler handler = getChatThreadHandler();
    // Returns false when no chat thread is set or its handler is null, and then the action does
    // not run.
    return postAction(handler, action, 0);
  }

  /**
   * Marks the service closing and broadcasts a shutdown without stopping anything itself. A second
   * call while closing only broadcasts again. The service stops only once onChatThreadComplete
   * runs.
   */
  public void stopService(final boolean bExitApp) {
    if (isClosing()) {
      BroadcastCentral.sendServiceShuttingDown(this, bExitApp);
    } else {
      setClosing(true);
      info("stopService() stopping");
      BroadcastCentral.sendServiceShuttingDown(this, bExitApp);
      info("stopService() finished");
    }
  }

  public void stopServiceAsync() {
    postToService(new Runnable() {
      @Override
      public void run() {
        stopService(false);
      }
    });
  }


  private void handleChatThreadComplete(boolean bExitApp) {

    CallManager callManager;

    // The CallManager is read and the thread cleared under the lock, but setHandler is called
    // outside it so the lock is not held during that call.
    synchronized (this) {
      callManager = mCallManager;
      mChatThread = null;
    }

    if (callManager != null) {
      // The CallManager's handler belonged to the finished thread, so it is cleared.
      callManager.setHandler(null);
    }

    String prefix = "handleChatThreadComplete(" + bExitApp + "), ";

    // A start arrived while closing: clear the flags and run a new chat thread instead of
    // stopping.
    if (mRestartOnChatCompletion) {
      mRestartOnChatCompletion = false;
      info(prefix + "restarting");

      setClosing(false);
      registerRegistrationCompleteReceiver();
      startChatThread();

    } else {
      unregisterRegistrationCompleteReceiver();

      // When exiting, WhisperManager and the database are shut down before stopSelf, and
      // System.exit(0) comes last.
      if (bExitApp) {
        info(prefix + "quitting WhisperManager");
        WhisperManager.quit(true);

        info(prefix + "terminating DB");
        Database.terminate();
      }

      setClosing(false);
      // Cleared so the next onStartCommand builds the handler, CallManager and thread again.
      mInitialized = false;

      info(prefix + "stopping");
      stopSelf();

      info(prefix + "done");

      if (bExitApp) {
        info(prefix + "exiting app");
        System.exit(0);
      }
    }
  }

  synchronized private ChatThread getChatThread() {
    return mChatThread;
  }

  private void startChatThread() {

    ChatThread chatThread = new ChatThread(this, mChatThreadHandlerIsReadyListener);

    // Published before start() so postToChatThread can find the thread as soon as it runs.
    synchronized (this) {
      mChatThread = chatThread;
    }

    chatThread.start();
  }

  private Handler getChatThreadHandler() {

    ChatThread chatThread = getChatThread();

    return chatThread == null ? null : chatThread.getHandler();
  }

  private void info(String s) {
    BitTorrentChatApplication.info(ChatServerService.class.getSimpleName(), s);
  }

  private void initService() {

    if (isClosing()) {
      // still closing: restart once the chat thread has completed
      mRestartOnChatCompletion = true;
    }

    // Only the first start after creation or a completed shutdown creates the main handler,
    // CallManager and chat thread. Later starts only affect the restart flag.
    if (mInitialized == false) {
      mInitialized = true;

      info("initService() starting");

      // Runnables posted through this handler run on the UI thread.
      Handler handler = new Handler(Looper.getMainLooper());
      CallManager callManager = new CallManager(this);

      synchronized (this) {
        mCallManager = callManager;
        mHandler = handler;
      }

      registerRegistrationCompleteReceiver();

      startChatThread();
      info("initService() finished");
    }
  }

  private void onNotificationShown() {
    // Debounced shutdown: each notification moves the target 1000 ms ahead and posts a check 1050
    // ms later. For example, notifications at t=0 and t=500 leave the target at 1500. The check
    // from t=0 runs at 1050, before the target, and does nothing; the check from t=500 runs at
    // 1550 and stops the service if the flag is still set. The extra 50 ms keeps a check from
    // running just before its own target.
    long msDelay = 1000;
    long currentTime = System.currentTimeMillis();
    long targetTime = currentTime + msDelay;
    setShutdownTargetTime(targetTime);

    postToService(new Runnable() {
      @Override
      public void run() {
        if (getStopAfterNotificationShown()) {
          long currentTime = System.currentTimeMillis();
          long targetTime = getShutdownTargetTime();
          if (currentTime >= targetTime) {
            stopService(false);
          }
        }
      }
    }, msDelay + 50);
  }

  /**
   * Returns false for a null handler or action, or when Handler.post or postDelayed refuses the
   * task, for example because its looper has quit. A delay of zero or less posts at once.
   */
  private boolean postAction(Handler handler, Runnable action, long delay) {
    boolean bSuccess = handler != null && action != null;

    if (bSuccess) {
      if (delay > 0) {
        bSuccess = handler.postDelayed(action, delay);
      } else {
        bSuccess = handler.post(action);
      }
    }

    return bSuccess;
  }

  private boolean postToService(Runnable action) {
    return postToService(action, 0);
  }

  private boolean postToService(Runnable action, long delay) {
    Handler handler;

    // The handler is read under the lock because the chat thread's callbacks post through it too.
    synchronized (this) {
      handler = mHandler;
    }

    return postAction(handler, action, delay);
  }

  private void registerRegistrationCompleteReceiver() {
    LocalOrderedBroadcastManager manager = LocalOrderedBroadcastManager.getInstance(this);

    // The flag is reset before listening again, so isUserRegistered reflects only the current chat
    // thread run.
    setUserRegistered(false);
    manager.registerReceiver(mRegistrationCompleteReceiver, new IntentFilter("com.brinodex.chat.broadcast.registrationComplete"));
  }

  private void unregisterRegistrationCompleteReceiver() {
    LocalOrderedBroadcastManager manager = LocalOrderedBroadcastManager.getInstance(this);

    manager.unregisterReceiver(mRegistrationCompleteReceiver);
  }

  private void registerBroadcastReceiver() {
    LocalOrderedBroadcastManager manager=LocalOrderedBroadcastManager.getInstance(this);
    // One receiver serves both actions, and the switch in onReceive tells them apart.
    manager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.notificationShown"));
    manager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.stopAfterNotificationShown"));
  }

  private void unregisterBroadcastReceiver() {
    LocalOrderedBroadcastManager manager=LocalOrderedBroadcastManager.getInstance(this);
    manager.unregisterReceiver(mBroadcastReceiver);
  }

  /**
   * These accessors share the service's monitor with the synchronized blocks above.
   */
  synchronized private void setClosing(boolean bClosing) {
    mClosing = bClosing;
  }

  synchronized private long getShutdownTargetTime() {
    return mShutdownTargetTime;
  }

  synchronized private void setShutdownTargetTime(long when) {
    mShutdownTargetTime = when;
  }

  synchronized private boolean getStopAfterNotificationShown() {
    return mStopAfterNotificationShown;
  }

  synchronized private void setStopAfterNotificationShown(boolean bStopAfterNotification) {
    mStopAfterNotificationShown = bStopAfterNotification;
  }

  synchronized private void setUserRegistered(boolean bUserRegistered) {
    mUserRegistered = bUserRegistered;
  }

}
