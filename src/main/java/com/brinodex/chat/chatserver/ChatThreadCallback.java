/*
 * Wraps a DatabaseRequestCallback so its results are delivered on the given Handler's thread
 * instead of the thread that finished the request.
 */
package com.brinodex.chat.chatserver;

import android.os.Handler;

import com.brinodex.chat.managers.DatabaseRequestCallback;

public class ChatThreadCallback<T> implements DatabaseRequestCallback<T> {

  private DatabaseRequestCallback<T> callback;
  private Handler handler;

  public ChatThreadCallback(DatabaseRequestCallback<T> callback, Handler handler) {
    this.callback = callback;
    this.handler = handler;
  }

  @Override
  public void processResults(final T results) {
    // Returns at once; the result is delivered later on the handler's thread.
    handler.post(new Runnable() {

      @Override
      public void run() {
        callback.processResults(results);
      }
    });
  }

}
