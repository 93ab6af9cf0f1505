/*
 * Robolectric shadow that replaces BitTorrentCommunicator's native methods with plain Java:
 * account state lives in an account.properties file under the path given to setDataPaths, which
 * must be called before any account method because every call loads and saves that file.
 * Registration-server calls (signup, verify, invite, find, poll) and posted images are kept in
 * StubDirectory rather than on a server. start only hands out increasing handles, and stop,
 * networkHasChanged, hibernate, sendStats and setGcmRegId do nothing. userKey makes a random key
 * and adds the user to "users" the first time a name is seen, so getPublicKey, regServerInvite,
 * pollInvite and exportUser can create a user as a side effect.
 */
package com.brinodex.chat.stubs;

import android.text.TextUtils;

import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.BitTorrentCommunicator.ResponseCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A plain stand-in for the native library libChatServer behind BitTorrentCommunicator's native
 * methods, not the real P2P and crypto engine: a Robolectric shadow joined through
 * robolectric.properties. Local account work is done for real in account.properties under the
 * path given to setDataPaths: users, each with a random 64-hex-digit key made the first time the
 * user is named (createUser, getPublicKey, regServerVerify...), identities, settings, onboarding
 * state, export and import. The registration server's calls and posted images act on
 * StubDirectory, which other runs may share.
 */
@Implements(BitTorrentCommunicator.class)
public class ShadowBitTorrentCommunicator {

    private static final int SUCCESS = ResponseCode.SUCCESS.getCode();

    private static File gAccountFile;
    private static long gLastHandle = 0;
    private static String gLastCallRating;

    @Implementation
    protected static int setDataPaths(String filePath, String tempPath) {
        synchronized (ShadowBitTorrentCommunicator.class) {
            gAccountFile = new File(filePath, "account.properties");
        }
        return BitTorrentCommunicator.MigrationResultCode.SUCCESS.getCode();
    }

    @Implementation
    protected long start(int port, boolean autoAccept, String gcmRegistrationKey) {
        synchronized (ShadowBitTorrentCommunicator.class) {
            return ++gLastHandle;
        }
    }

    @Implementation
    protected void stop(long handle) {
    }

    @Implementation
    protected void networkHasChanged(long handle, boolean connected) {
    }

    @Implementation
    protected void hibernate(long handle, boolean listen) {
    }

    @Implementation
    protected void sendStats(long handle, long[] stats) {
    }

    @Implementation
    protected void setGcmRegId(long handle, String gcmRegId) {
    }

    @Implementation
    protected static String testGcmRegId(String gcmRegId) {
        return "{\"result\":0}";
    }

    // a code issued by regServerSignup (or StubDirectory.issueCode) for the id
    @Implementation
    protected int regServerVerify(long handle, String userName, String userVerification,
            Vector<HashMap<String, String>> alertkeys, String uuid, boolean isSummon) {
        if (!StubDirectory.checkCode(userName, userVerification)) {
            return ResponseCode.VERIFICATION_ERROR.getCode();
        }
        StubDirectory.bind(userName, userKey(uuid));
        addIdentity(uuid, userName);
        alertkeys.addAll(StubDirectory.take(StubDirectory.list("summons", userName)));
        return SUCCESS;
    }

    @Implementation
    protected int regServerSignup(String myID) {
        StubDirectory.issueCode(myID);
        return SUCCESS;
    }

    @Implementation
    protected String[] regServerMultiFind(String[] contacts) {
        String[] keys = new String[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            String key = StubDirectory.keyOf(contacts[i]);
            keys[i] = (key == null) ? "" : key;
        }
        return keys;
    }

    // callers pass: own user name, own id, the invitee's key (or id), "", own nickname
    @Implementation
    protected int regServerInvite(String myID, String destination, String text, String pubkey,
            String definition) {
        String key = userKey(myID);
        String inviteeKey = StubDirectory.isKey(text) ? text : StubDirectory.keyOf(text);
        if (inviteeKey == null) {
            return ResponseCode.NOT_FOUND.getCode();
        }
        boolean bAuthenticated = !TextUtils.isEmpty(destination) && key.equals(StubDirectory.keyOf(destination));
        StubDirectory.put(StubDirectory.list("invite", inviteeKey), StubDirectory.entry("custom_message", definition,
                "public_key", key, "name", destination, "is_authenticated", String.valueOf(bAuthenticated)));
        return SUCCESS;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected HashMap<String, String>[] pollInvite(String recv) {
        String key = userKey(recv);
        if (key == null) {
            return new HashMap[0];
        }
        List<HashMap<String, String>> invites = StubDirectory.take(StubDirectory.list("invite", key));
        return invites.toArray(new HashMap[invites.size()]);
    }

    // the certificate is taken as an id that the directory knows
    @Implementation
    protected boolean verifyIdentity(String identity, HashMap<String, String> fields) {
        String key = StubDirectory.keyOf(identity);
        if (key != null) {
            fields.put("public_key", key);
            fields.put("identity", identity.substring(identity.indexOf(':') + 1));
        }
        return key != null;
    }

    // the argument is the user's name; the bytes hold the name, the key and the identities
    @Implementation
    protected byte[] exportUser(String pin) {
        String text = pin + "\n" + userKey(pin) + "\n" + TextUtils.join(" ", getIdentities(pin));
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // the imported user comes first in getAllUsers
    @Implementation
    protected int importAccount(byte[] bytes) {
        String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
        if (lines.length != 3 || lines[0].isEmpty() || !StubDirectory.isKey(lines[1])) {
            return ResponseCode.PARSE_ERROR.getCode();
        }
        synchronized (ShadowBitTorrentCommunicator.class) {
            Properties account = load();
            String users = (" " + account.getProperty("users", "") + " ").replace(" " + lines[0] + " ", " ");
            account.setProperty("users", (lines[0] + users).trim());
            account.setProperty("key." + lines[0], lines[1]);
            account.setProperty("ids." + lines[0], lines[2]);
            save(account);
        }
        return SUCCESS;
    }

    @Implementation
    protected int createUser(String userName) {
        synchronized (ShadowBitTorrentCommunicator.class) {
            if (load().getProperty("key." + userName) != null) {
                return ResponseCode.ALREADY_EXISTS.getCode();
            }
            userKey(userName);
            return SUCCESS;
        }
    }

    @Implementation
    protected String[] getAllUsers() {
        String users = load().getProperty("users", "");
        return users.isEmpty() ? new String[0] : users.split(" ");
    }

    @Implementation
    protected int getOnboardingState() {
        return Integer.parseInt(load().getProperty("onboarding", "0"));
    }

    @Implementation
    protected int setOnboardingState(int state) {
        return setSetting("onboarding", String.valueOf(state));
    }

    @Implementation
    protected String[] getIdentities(String userName) {
        String ids = load().getProperty("ids." + userName, "");
        return ids.isEmpty() ? new String[0] : ids.split(" ");
    }

    @Implementation
    protected String getPublicKey(String myID) {
        return userKey(myID);
    }

    @Implementation
    protected int getIntSetting(int name) {
        return Integer.parseInt(load().getProperty("int." + name, "0"));
    }

    @Implementation
    protected int setIntSetting(int name, int value) {
        return setSetting("int." + name, String.valueOf(value));
    }

    @Implementation
    protected int setStringSetting(int name, String value) {
        return setSetting("str." + name, value);
    }

    @Implementation
    protected HashMap<String, String> postImage(byte[] blob) {
        return StubDirectory.postImage(blob);
    }

    // callers pass the secret key first, then the uuid
    @Implementation
    protected byte[] fetchImage(String url, String key, int length) {
        return StubDirectory.fetchImage(key, url);
    }

    @Implementation
    protected int reportCallRating(String report) {
        gLastCallRating = report;
        return SUCCESS;
    }

    /**
     * For tests: the last call rating reported, null when none was.
     */
    public static String lastCallRating() {
        return gLastCallRating;
    }

    /**
     * The user's public key, made with the user the first time the user is named; null for no
     * name.
     */
    static synchronized String userKey(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        Properties account = load();
        String key = account.getProperty("key." + userName);
        if (key == null) {
            key = StubDirectory.randomHex(32);
            account.setProperty("key." + userName, key);
            account.setProperty("users", (account.getProperty("users", "") + " " + userName).trim());
            save(account);
        }
        return key;
    }

    private static synchronized void addIdentity(String userName, String id) {
        Properties account = load();
        String ids = account.getProperty("ids." + userName, "");
        if (!(" " + ids + " ").contains(" " + id + " ")) {
            account.setProperty("ids." + userName, (ids + " " + id).trim());
            save(account);
        }
    }

    private static synchronized int setSetting(String name, String value) {
        Properties account = load();
        account.setProperty(name, value);
        save(account);
        return SUCCESS;
    }

    private static synchronized Properties load() {
        return StubDirectory.load(gAccountFile);
    }

    private static synchronized void save(Properties account) {
        StubDirectory.save(gAccountFile, account);
    }
}
