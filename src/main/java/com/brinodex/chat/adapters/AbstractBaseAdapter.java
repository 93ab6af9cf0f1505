/*
 * Gives each adapter subclass logging shortcuts that forward to the application singleton. Each
 * message is tagged with the concrete subclass's simple class name unless a tag is passed in
 * explicitly.
 */
package com.brinodex.chat.adapters;

import android.widget.BaseAdapter;

import com.brinodex.chat.BitTorrentChatApplication;

public abstract class AbstractBaseAdapter extends BaseAdapter {

    private String getLogTag() {
        return getClass().getSimpleName();
    }

    public void dbg(String msg) {
        dbg(getLogTag(), msg);
    }

    public void dbg(String tag, String msg) {
        BitTorrentChatApplication.getInstance().dbg(tag, msg);
    }

    public void err(String msg) {
        BitTorrentChatApplication.getInstance().err(getLogTag(), msg);
    }

    public void err(Throwable tr) {
        BitTorrentChatApplication.getInstance().err(getLogTag(), tr);
    }

    /**
     * The throwable's toString becomes the message text, so the three-argument overload receives
     * both a readable summary and the throwable itself.
     */
    public void err(String tag, Throwable tr) {
        err(tag, tr.toString(), tr);
    }

    public void err(String tag, String msg, Throwable tr) {
        BitTorrentChatApplication.getInstance().err(tag, msg, tr);
    }

    public void info(String msg) {
        info(getLogTag(), msg);
    }

    public void info(String tag, String msg) {
        BitTorrentChatApplication.getInstance().info(tag, msg);
    }
}
