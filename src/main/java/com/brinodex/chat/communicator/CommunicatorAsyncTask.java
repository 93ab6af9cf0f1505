/*
 * Base for background tasks that run doInBackground off the UI thread. The result is then passed,
 * on the UI thread, to an optional listener; with a null listener the result is discarded.
 */
package com.brinodex.chat.communicator;

import android.os.AsyncTask;

public abstract class CommunicatorAsyncTask<T> extends AsyncTask<Void, Void, T>{
    private final CommunicatorTaskListener<T> mListener;

    public CommunicatorAsyncTask( final CommunicatorTaskListener<T> listener ){
        mListener = listener;
    }

    protected final void onPostExecute( final T response ){
        if( mListener != null ){
            mListener.onTaskComplete(response);
        }
    }
}
