/*
 * Forwards user-facing messages and log output from managers to the application singleton. The
 * static error and inform methods reach it through getInstance(). The logging methods call the
 * application's static methods directly. Instance logging variants tag each entry with the runtime
 * subclass's simple name; static variants take an explicit tag.
 */
package com.brinodex.chat.managers;

import com.brinodex.chat.BitTorrentChatApplication;

public class AbstractManager {

    public static void error(int stringResource) {
        BitTorrentChatApplication.getInstance().error(stringResource);
    }

    public static void error(String errorMessage) {
        BitTorrentChatApplication.getInstance().error(errorMessage);
    }

    public static void inform(int stringResource) {
        BitTorrentChatApplication.getInstance().inform(stringResource);
    }

    public static void inform(String message) {
        BitTorrentChatApplication.getInstance().inform(message);
    }

    /**
     * Uses the runtime class, so a subclass named ContactManager logs under "ContactManager"
     * rather than "AbstractManager".
     */
    private String getLogTag() {
        return getClass().getSimpleName();
    }

    public void dbg(String message) {
        dbg(getLogTag(), message);
    }

    public static void dbg(String tag, String message) {
        BitTorrentChatApplication.dbg(tag, message);
    }

    public void err(String message) {
        BitTorrentChatApplication.err(getLogTag(), message);
    }

    public void err(Throwable t) {
        BitTorrentChatApplication.err(getLogTag(), t);
    }

    /**
     * Routes through the static overload so tagged and untagged calls share one path.
     */
    public void err(String msg, Throwable t) {
        err(getLogTag(), msg, t);
    }

    public static void err(String tag, String msg, Throwable t) {
        BitTorrentChatApplication.err(tag, msg, t);
    }

    public void info(String message) {
        info(getLogTag(), message);
    }

    public static void info(String tag, String message) {
        BitTorrentChatApplication.info(tag, message);
    }
}
