/*
 * Keeps analytics counters and timestamps as long values in the app's default SharedPreferences,
 * each under its own key. Most metrics come as a pair: a getter that reads the long with a default
 * of 0, and an increment or add method that reads that value, adds to it and writes it back with a
 * synchronous commit. Set methods overwrite a value outright, for counts and times that are
 * supplied whole rather than counted. The user type is the exception: it lives in an int setting
 * of the communicator and can be written only while it still reads as NOT_SET. resetStats zeroes
 * the counters in one batched edit.
 */
package com.brinodex.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated, so every
 * call goes through a Context passed in.
 */
public class BitTorrentAnalytics {
    private BitTorrentAnalytics() {}

    /**
     * Only resetStats writes this key; getUserType and setUserType read and write the communicator
     * setting instead, so the value stored here is not what getUserType returns.
     */
    private static final String PREF_NUM_USER_TYPE = "BitTorrentChatApplication.analytics.userType";
    private static final String PREF_NUM_FRIENDS_ADDED_BY_EMAIL    = "BitTorrentChatApplication.analytics.numFriendsAddedByEmail";
    private static final String PREF_NUM_FRIENDS_ADDED_BY_PUBLIC_KEY    = "BitTorrentChatApplication.analytics.numFriendsAddedByPublicKey";
    private static final String PREF_NUM_FRIENDS_ADDED_BY_PHONE_NUMBER    = "BitTorrentChatApplication.analytics.numFriendsAddedByPhone";

    /**
     * The stored key string differs from the constant's name, and the string is what is persisted;
     * changing it would make the getter fall back to 0 for previously stored counts.
     */
    private static final String PREF_NUM_CLICKS_IMPORT_ADDR_BOOK     = "BitTorrentChatApplication.analytics.numClicksLaunchesApp";
    private static final String PREF_NUM_CONTACTS_WITH_PICTURE       = "BitTorrentChatApplication.analytics.numContactsWithPicture";

    private static final String PREF_NUM_CONTACTS       = "BitTorrentChatApplication.analytics.numContacts";
    private static final String PREF_NUM_INVITED_CONTACTS       = "BitTorrentChatApplication.analytics.numInvitedContacts";

    /**
     * These three times are only ever set and read directly; resetStats does not clear them, so
     * they survive a reset.
     */
    private static final String PREF_LAST_SEND_ANALYTICS_TIME = "BitTorrentChatApplication.analytics.lastSendAnalyticsTime";
    private static final String PREF_START_FOREGROUND_TIME = "BitTorrentChatApplication.analytics.startForegroundTime";
    private static final String PREF_START_BACKGROUND_TIME = "BitTorrentChatApplication.analytics.startBackgroundTime";

    /**
     * Running totals in seconds, grown by the incrementNumSeconds methods rather than set
     * outright.
     */
    private static final String PREF_FOREGROUND_SECONDS = "BitTorrentChatApplication.analytics.foregroundTimeSec";
    private static final String PREF_BACKGROUND_SECONDS = "BitTorrentChatApplication.analytics.backgroundTimeSec";

    private static final String PREF_NUM_ONLINE_FRIENDS = "BitTorrentChatApplication.analytics.numOnlineFriends";

    private static final String PREF_NUM_FRIENDS_IMPORTED_ONBOARD_EMAIL = "BitTorrentChatApplication.analytics.numFriendsImportedOnboardEmail";
    private static final String PREF_NUM_FRIENDS_IMPORTED_ONBOARD_PHONE = "BitTorrentChatApplication.analytics.numFriendsImportedOnboardPhone";
    private static final String PREF_NUM_FRIENDS_SUMMONED_ONBOARD_EMAIL = "BitTorrentChatApplication.analytics.numFriendsSummonedOnboardEmail";
    private static final String PREF_NUM_FRIENDS_SUMMONED_ONBOARD_PHONE = "BitTorrentChatApplication.analytics.numFriendsSummonedOnboardPhone";
    private static final String PREF_NUM_FRIENDS_SUMMONED_TOTAL_EMAIL = "BitTorrentChatApplication.analytics.numFriendsSummonedTotalEmail";
    private static final String PREF_NUM_FRIENDS_SUMMONED_TOTAL_PHONE = "BitTorrentChatApplication.analytics.numFriendsSummonedTotalPhone";

    private static final String PREF_NUM_INVITES_ACCEPTED = "BitTorrentChatApplication.analytics.numInvitesAccepted";
    private static final String PREF_NUM_INVITES_REJECTED = "BitTorrentChatApplication.analytics.numInvitesRejected";
    private static final String PREF_NUM_INVITES_AUTO_ACCEPTED = "BitTorrentChatApplication.analytics.numInvitesAutoAccepted";
    private static final String PREF_NUM_INVITES_RECEIVED = "BitTorrentChatApplication.analytics.numInvitesReceived";

    private static final String PREFIX = "BitTorrentChatApplication.analytics.";

    /**
     * Numeric codes passed to setUserType; NOT_SET is 0, which is what setUserType compares the
     * current value against to decide whether a write is still allowed.
     */
    public enum UserTypes {
        NOT_SET(0), PIONEER(1), FOLLOWER(2), IMPORTED(3);
        private long value;

        private UserTypes(long inValue) {
            value = inValue;
        }

        public long value() {
            return value;
        }
    }

    /**
     * Writes 0 to every counter and seconds total in one editor, 21 keys in all, and saves with
     * apply, which returns before the write is on disk, unlike the commit used by every other
     * writer here. The start-foreground, start-background and last-send times are left as they
     * are.
     */
    public static void resetStats(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(PREF_NUM_USER_TYPE, 0);
        editor.putLong(PREF_NUM_FRIENDS_ADDED_BY_EMAIL, 0);
        editor.putLong(PREF_NUM_FRIENDS_ADDED_BY_PUBLIC_KEY, 0);
        editor.putLong(PREF_NUM_FRIENDS_ADDED_BY_PHONE_NUMBER, 0);
        editor.putLong(PREF_NUM_CLICKS_IMPORT_ADDR_BOOK, 0);
        editor.putLong(PREF_NUM_CONTACTS_WITH_PICTURE, 0);
        editor.putLong(PREF_NUM_CONTACTS, 0);
        editor.putLong(PREF_NUM_INVITED_CONTACTS, 0);
        editor.putLong(PREF_FOREGROUND_SECONDS, 0);
        editor.putLong(PREF_BACKGROUND_SECONDS, 0);
        editor.putLong(PREF_NUM_ONLINE_FRIENDS, 0);
        editor.putLong(PREF_NUM_FRIENDS_IMPORTED_ONBOARD_EMAIL, 0);
        editor.putLong(PREF_NUM_FRIENDS_IMPORTED_ONBOARD_PHONE, 0);
        editor.putLong(PREF_NUM_FRIENDS_SUMMONED_ONBOARD_EMAIL, 0);
        editor.putLong(PREF_NUM_FRIENDS_SUMMONED_ONBOARD_PHONE, 0);
        editor.putLong(PREF_NUM_FRIENDS_SUMMONED_TOTAL_EMAIL, 0);
        editor.putLong(PREF_NUM_FRIENDS_SUMMONED_TOTAL_PHONE, 0);
        editor.putLong(PREF_NUM_INVITES_ACCEPTED, 0);
        editor.putLong(PREF_NUM_INVITES_REJECTED, 0);
        editor.putLong(PREF_NUM_INVITES_RECEIVED, 0);
        editor.putLong(PREF_NUM_INVITES_AUTO_ACCEPTED, 0);
        editor.apply();
    }

    /**
     * Returns the stored count, or 0 when the key has never been written.
     */
    public static long getNumFriendsImportedOnboardEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_IMPORTED_ONBOARD_EMAIL, 0);
    }

    public static long getNumFriendsImportedOnboardPhone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_IMPORTED_ONBOARD_PHONE, 0);
    }

    /**
     * Adds a batch in one write: with 5 stored and nAdd 3, the stored value becomes 8.
     */
    public static void addNumFriendsImportedOnboardEmail(Context context, int nAdd) {
        // Zero or negative nAdd writes nothing, so this method can only raise the count.
        if (nAdd > 0) {
            long val = getNumFriendsImportedOnboardEmail(context);
            val += (long)nAdd;
            // commit returns only after the value is saved, on the calling thread, so the next
            // getter call sees the new count.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_IMPORTED_ONBOARD_EMAIL, val)
                .commit();
        }
    }

    /**
     * Same guard and read-add-write as the email variant, on the phone key; the two counts are
     * independent.
     */
    public static void addNumFriendsImportedOnboardPhone(Context context, int nAdd) {
        if (nAdd > 0) {
            long val = getNumFriendsImportedOnboardPhone(context);
            val += (long)nAdd;
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_IMPORTED_ONBOARD_PHONE, val)
                .commit();
        }
    }

    /**
     * Onboard summon counts by channel; these keys are separate from the total summon counts
     * further down, and incrementing one does not touch the other.
     */
    public static long getNumFriendsSummonedOnboardEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_SUMMONED_ONBOARD_EMAIL, 0);
    }

    public static long getNumFriendsSummonedOnboardPhone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_SUMMONED_ONBOARD_PHONE, 0);
    }

    /**
     * Adds exactly one per call: with 4 stored, the new value is 5. The same read, add one, commit
     * pattern is repeated by every increment method below.
     */
    public static void incrementNumFriendsSummonedOnboardEmail(Context context) {
        long val = getNumFriendsSummonedOnboardEmail(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_SUMMONED_ONBOARD_EMAIL, val)
                .commit();
    }

    public static void incrementNumFriendsSummonedOnboardPhone(Context context) {
        long val = getNumFriendsSummonedOnboardPhone(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_SUMMONED_ONBOARD_PHONE, val)
                .commit();
    }

    /**
     * Total summon counts, kept apart from the onboard ones; a caller that wants both to grow must
     * call both increment methods.
     */
    public static long getNumFriendsSummonedTotalEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_SUMMONED_TOTAL_EMAIL, 0);
    }

    public static void incrementNumFriendsSummonedTotalEmail(Context context) {
        long val = getNumFriendsSummonedTotalEmail(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_SUMMONED_TOTAL_EMAIL, val)
                .commit();
    }

    public static long getNumFriendsSummonedTotalPhone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_SUMMONED_TOTAL_PHONE, 0);
    }

    public static void incrementNumFriendsSummonedTotalPhone(Context context) {
        long val = getNumFriendsSummonedTotalPhone(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_SUMMONED_TOTAL_PHONE, val)
                .commit();
    }

    /**
     * Accepted, rejected, received and auto-accepted invites are four independent keys; no method
     * here updates more than one, so received is not raised by the accept or reject increments.
     */
    public static long getNumInvitesAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_INVITES_ACCEPTED, 0);
    }

    /**
     * Reads the accepted count through its getter, so an absent key starts the count at 0 and the
     * first call stores 1.
     */
    public static void incrementNumInvitesAccepted(Context context) {
        long val = getNumInvitesAccepted(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_INVITES_ACCEPTED, val)
                .commit();
    }

    public static long getNumInvitesRejected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_INVITES_REJECTED, 0);
    }

    public static void incrementNumInvitesRejected(Context context) {
        long val = getNumInvitesRejected(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_INVITES_REJECTED, val)
                .commit();
    }

    public static long getNumInvitesReceived(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_INVITES_RECEIVED, 0);
    }

    public static void incrementNumInvitesReceived(Context context) {
        long val = getNumInvitesReceived(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_INVITES_RECEIVED, val)
                .commit();
    }

    /**
     * Auto-accepted invites have their own key, separate from the accepted count above.
     */
    public static long getNumInvitesAutoAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_INVITES_AUTO_ACCEPTED, 0);
    }

    public static void incrementNumInvitesAutoAccepted(Context context) {
        long val = getNumInvitesAutoAccepted(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_INVITES_AUTO_ACCEPTED, val)
                .commit();
    }

    /**
     * Counts friends added by email, one per call; unrelated to the onboard import and summon
     * counters.
     */
    public static void incrementNumFriendsAddedByEmail(Context context) {
        long val = getNumFriendsAddedByEmail(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_ADDED_BY_EMAIL, val)
                .commit();
    }

    public static long getNumFriendsAddedByEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_ADDED_BY_EMAIL, 0);
    }

    /**
     * Counts friends added by public key, one per call.
     */
    public static void incrementNumFriendsAddedByPublicKey(Context context) {
        long val = getNumFriendsAddedByPublicKey(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_ADDED_BY_PUBLIC_KEY, val)
                .commit();
    }

    public static long getNumFriendsAddedByPublicKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_ADDED_BY_PUBLIC_KEY, 0);
    }

    /**
     * Counts friends added by phone number, one per call.
     */
    public static void incrementNumFriendsAddedByPhoneNumber(Context context) {
        long val = getNumFriendsAddedByPhoneNumber(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_FRIENDS_ADDED_BY_PHONE_NUMBER, val)
                .commit();
    }

    public static long getNumFriendsAddedByPhoneNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_FRIENDS_ADDED_BY_PHONE_NUMBER, 0);
    }

    /**
     * Reads the current type through getUserType and writes only when it equals NOT_SET's value 0.
     * For example, calling with PIONEER's value 1 on a fresh setting stores 1; a later call with
     * FOLLOWER's 2 sees 1 and writes nothing.
     */
    public static void setUserType(Context context, long usertype) { // can set only once!
        long current_type = getUserType(context);
        if (current_type == UserTypes.NOT_SET.value()) {
            BitTorrentCommunicator btc = BitTorrentCommunicator.get();
            // The long is narrowed to int for the communicator's setting; the UserTypes codes 0 to
            // 3 fit unchanged.
            btc.setIntSetting(BitTorrentCommunicator.IntSetting.USER_TYPE.getSetting(), (int)usertype);
        }
    }

    /**
     * Returns the communicator's int setting widened to long, not a SharedPreferences value, so
     * resetStats has no effect on it.
     */
    public static long getUserType(Context context) {
        BitTorrentCommunicator btc = BitTorrentCommunicator.get();
        return btc.getIntSetting(BitTorrentCommunicator.IntSetting.USER_TYPE.getSetting());
    }

    /**
     * Counts one click per call under the key string noted on its constant.
     */
    public static void incrementNumClicksImportAddrBook(Context context) {
        long val = getNumClicksImportAddrBook(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_CLICKS_IMPORT_ADDR_BOOK, val)
                .commit();
    }

    public static long getNumClicksImportAddrBook(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_CLICKS_IMPORT_ADDR_BOOK, 0);
    }

    /**
     * Counts contacts with a picture, one per call; setNumContacts does not read or change this
     * value.
     */
    public static void incrementNumContactsWithPicture(Context context) {
        long val = getNumContactsWithPicture(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_CONTACTS_WITH_PICTURE, val)
                .commit();
    }

    public static long getNumContactsWithPicture(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_CONTACTS_WITH_PICTURE, 0);
    }

    /**
     * Overwrites the contact count with the given value rather than adding to it, so the last call
     * wins.
     */
    public static void setNumContacts(Context context, long numContacts) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_CONTACTS, numContacts)
                .commit();
    }

    public static long getNumContacts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_CONTACTS, 0);
    }

    /**
     * Counts invited contacts, one per call, separate from the invite acceptance counters.
     */
    public static void incrementNumInvitedContacts(Context context) {
        long val = getNumInvitedContacts(context);
        val++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_INVITED_CONTACTS, val)
                .commit();
    }

    public static long getNumInvitedContacts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_INVITED_CONTACTS, 0);
    }

    /**
     * Seconds come first and the context second here, the reverse of most methods in this class.
     */
    public static void incrementNumSecondsBackground(long numSecondsBackgroundToAdd, Context context) {
        long val = getNumSecondsBackground(context);
        // The delta is added as given with no sign or range check: 120 stored plus 30 gives 150.
        val += numSecondsBackgroundToAdd;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_BACKGROUND_SECONDS, val)
                .commit();
    }

    public static long getNumSecondsBackground(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_BACKGROUND_SECONDS, 0);
    }

    /**
     * Foreground total, same pattern as the background one: 60 stored plus 45 gives 105.
     */
    public static void incrementNumSecondsForeground(long numSecondsForegroundToAdd, Context context) {
        long val = getNumSecondsForeground(context);
        val += numSecondsForegroundToAdd;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_FOREGROUND_SECONDS, val)
                .commit();
    }

    public static long getNumSecondsForeground(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_FOREGROUND_SECONDS, 0);
    }

    /**
     * Stores the start time exactly as given, with no unit conversion; the getter returns 0 until
     * this is first called.
     */
    public static void setStartForegroundTime(Context context, long startForegroundTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_START_FOREGROUND_TIME, startForegroundTime)
                .commit();
    }

    public static long getStartForegroundTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_START_FOREGROUND_TIME, 0);
    }

    /**
     * Background start time, overwritten on each call like the foreground one.
     */
    public static void setStartBackgroundTime(Context context, long startBackgroundTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_START_BACKGROUND_TIME, startBackgroundTime)
                .commit();
    }

    public static long getStartBackgroundTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_START_BACKGROUND_TIME, 0);
    }

    /**
     * Overwrites the online friend count; resetStats sets it back to 0.
     */
    public static void setNumOnlineFriends(Context context, long numOnlineFriends) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_NUM_ONLINE_FRIENDS, numOnlineFriends)
                .commit();
    }

    public static long getNumOnlineFriends(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NUM_ONLINE_FRIENDS, 0);
    }

    /**
     * Overwrites the time of the last analytics send; resetStats leaves it untouched.
     */
    public static void setLastSendAnalyticsTime(Context context, long lastSendAnalyticsTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_LAST_SEND_ANALYTICS_TIME, lastSendAnalyticsTime)
                .commit();
    }

    /**
     * Returns 0 when no send time has been stored yet.
     */
    public static long getLastSendAnalyticsTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_LAST_SEND_ANALYTICS_TIME, 0);
    }
}
