/*
 * AsyncTask base whose run method executes on a shared pool rather than the default executor. The
 * SynchronousQueue holds no tasks, so each submission takes a free or new thread, and idle threads
 * beyond ten end after 80 seconds.
 */
package com.brinodex.chat.util;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ConcurrentAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private static final BlockingQueue<Runnable> queue = new SynchronousQueue<Runnable>();

    private static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(10, Integer.MAX_VALUE, 80, TimeUnit.SECONDS, queue);

    @SafeVarargs
    public final void run(Params... params)
    {
        executeOnExecutor(executor, params);
    }
}
