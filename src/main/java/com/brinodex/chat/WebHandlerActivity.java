/*
 * Handles invitation links delivered as intents. Once onboarding is done and the chat service is
 * bound, the link's query is read, through Uri for hierarchical URIs or by hand for opaque ones,
 * then validated and turned into a SummonsJob holding one SummonsTask per inviter public key.
 * Tasks come either straight from the link's keys and names, or from a cert the communicator
 * checks on a background thread. When the link also names an email or phone identity with a token,
 * submitting the job first shows AddIdentityDialog, then verifies that identity with the
 * registration server, which can return more users to invite. invite() writes each task to the
 * contact tables, and finishTasks() opens a chat when exactly one invite succeeded before
 * finishing the activity.
 */
package com.brinodex.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.chatserver.IChatServerServiceBinder;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactMerge;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.dialogs.AddIdentityDialog;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.onboarding.OnBoardingActivity;
import com.brinodex.chat.util.DateUtils;
import com.brinodex.chat.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

/**
 * A link that fails to parse finishes the activity at once. A parsed link finishes it later,
 * either from finishTasks() or, when the cert check fails, from inviteByCert().
 */
public class WebHandlerActivity extends BaseStartupActivity {

    /**
     * Exclusive upper bound on the raw data string accepted by the fallback parser: 2 * 1024 gives
     * 2048 characters. Hierarchical URIs read through Uri are not checked against it.
     */
    private static final int MAX_SANE_URI_LENGTH;
    static {
        MAX_SANE_URI_LENGTH = (2 * 1024);
    }

    /**
     * Only links with exactly this scheme are handled. HOST may be absent from the URI but must
     * match when present.
     */
    private static final String SCHEME  = "bleep";
    private static final String HOST    = "invite";

    /**
     * Prefix the opaque-URI fallback requires: SCHEME and HOST joined by a colon and followed by
     * the query mark, so the query string starts right after it.
     */
    private static final String RELATIVE_PREFIX	= (SCHEME + ":" + HOST + "?");

    /**
     * Query parameter names read from the link. The u and k values are comma-separated lists
     * paired by position, and id is expected to start with email: or phone:.
     */
    private static final String QKEY_TOKEN			= "token";     // invitation token
    private static final String QKEY_CERT			= "c";
    private static final String QKEY_PUBLIC_KEYS    = "k";
    private static final String QKEY_USER_NAMES     = "u";
    private static final String QKEY_ID         	= "id";

    /**
     * Keys into the map that verifyIdentity() fills for cert invitations. VKEY_IDENTITY is also
     * the key used to deduplicate server summons.
     */
    private static final String VKEY_IDENTITY	= "identity";
    private static final String VKEY_PUBLIC_KEY	= "public_key";

    /**
     * Collects invitations keyed by the inviter's public key and runs them once, optionally after
     * verifying the link's target identity with the server. mTasks is filled both on the main
     * thread and inside the background task, so every access holds its lock.
     */
    private class SummonsJob implements IAddIdentityCallback {

        /**
         * Keys into each summons map returned by regServerVerify. KEY_IDENTITY has the same value
         * as VKEY_IDENTITY, which the dedup step relies on.
         */
        private static final String KEY_IDENTITY    = "identity";
        private static final String KEY_NICKNAME    = "nickname";
        private static final String KEY_PUBLIC_KEY  = "public_key";

        /**
         * Insertion-ordered, so tasks are invited in the order they were added. Adding a second
         * task with the same public key replaces the first but keeps its place.
         */
        private final LinkedHashMap<String,SummonsTask> mTasks;
        /**
         * Identity the link asks to add for this user; null when the link had no id, which skips
         * both the dialog and the server verification. mToIdToken is the link's token, passed to
         * regServerVerify.
         */
        private final Identifier mToId;
        private final String mToIdToken;

        public SummonsJob(final Identifier toId, final String token) {
            mTasks = new LinkedHashMap<String,SummonsTask>();
            mToId = toId;
            mToIdToken = token;
        }

        /**
         * Keyed by fromPublicKey, so the key also acts as the dedup rule against later server
         * summons in processTasks(). fromId may be null.
         */
        public void addTask(final Identifier fromId, final String fromPublicKey, final String fromUserName) {
            SummonsTask task;
            task = new SummonsTask(fromId, fromPublicKey, fromUserName);
            synchronized(mTasks) {
                mTasks.put(fromPublicKey, task);
            }
        }

        /**
         * Entry point once all direct tasks are added. An empty job ends the activity through
         * finishTasks(false, null). Otherwise the tasks run at once when there is no target
         * identity, or after the dialog reports back through onAddIdentityCallback().
         */
        public void submit() {
            boolean bEmpty;
            // Only the emptiness check is taken under the lock; the branching itself runs outside
            // it.
            synchronized(mTasks) {
                bEmpty = mTasks.isEmpty();
            }
            if(bEmpty) {
                finishTasks(false, null);
            } else {
                //
                // To-identity is optional...
                //
                if(mToId == null) {
                    // no to-identity was given
                    processTasks(false);
                } else {
                    AddIdentityDialog d;
                    // The job is both the callback and its token data, which is how
                    // onAddIdentityCallback() tells its own dialog result apart from others.
                    d = AddIdentityDialog.newInstance(mToId.getData(), this, this);
                    d.showDialog(WebHandlerActivity.this, null);
                }
            }
        }

        @Override
        public void onAddIdentityCallback(final boolean bOkToAdd, final Object tokenData) {
            //
            // This code is only concerned with the AddIdentityDialog invocation
            // within the submit() method above.
            //
            boolean bRelevant = (tokenData == this);
            // A refusal still proceeds: processTasks(false) skips server verification but still
            // invites the tasks already collected.
            if(bRelevant) {
                processTasks(bOkToAdd);
            }
        }

        /**
         * Runs all database and network work off the main thread and reports back on it. The
         * result is the first contact id any invite() returned, and mCanChat records whether
         * exactly one invite succeeded; both go to finishTasks().
         */
        private void processTasks(final boolean bOkToAdd) {
            new AsyncTask<Void,Void,Long>() {
                // Written in doInBackground() and read in onPostExecute(), which AsyncTask runs
                // after it on the main thread.
                private boolean mCanChat = false;
                @Override
                protected Long doInBackground(Void... params) {
                    Long result;
                    result = null;
                    int n = 0;
                    ContactTable contactTable;
                    ContactKeyTable keyTable;
                    ContactMergeTable mergeTable;
                    ContactMessageTable messageTable;
                    contactTable = ContactTable.getInstance();
                    keyTable = ContactKeyTable.getInstance();
                    mergeTable = ContactMergeTable.getInstance();
                    messageTable = ContactMessageTable.getInstance();
                    boolean ok = ((contactTable != null) &&
                                  (keyTable != null) &&
                                  (messageTable != null));
                    // With a required table missing, nothing is invited: result stays null and n
                    // stays 0, so finishTasks() just ends the activity.
                    if(ok) {
                        if(bOkToAdd) {
                            //
                            // verify identity server-side
                            //
                            Vector<HashMap<String,String>> summons;
                            summons = new Vector<HashMap<String,String>>();
                            String toIdData;
                            String toIdText;
                            toIdData = mToId.getData();
                            toIdText = ((mToId.getType() == Identifier.Type.EMAIL) ? "email:" : "phone:") + toIdData;
                            String fromName;
                            // the identity is bound to this account's user, as the settings' verification does
                            fromName = BitTorrentChatApplication.getInstance().getUsername();
                            BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
                            // Fills summons with one map per user to invite. A response that does
                            // not map to SUCCESS leaves the identity unadded, and only the
                            // explicit tasks are invited below.
                            int response = communicator.regServerVerify(toIdText, mToIdToken, summons, fromName);
                            BitTorrentCommunicator.ResponseCode responseCode;
                            responseCode = BitTorrentCommunicator.getResponseCode(response);
                            if(responseCode == BitTorrentCommunicator.ResponseCode.SUCCESS) {
                                //
                                // user identifier has now been added
                                //
                                BitTorrentChatApplication app;
                                app = BitTorrentChatApplication.getInstance();
                                // Registered only after the server accepted the token.
                                app.addUserIdentifier(mToId);
                                //
                                // invite the users returned as summons
                                //
                                if(!summons.isEmpty()) {
                                    //
                                    // pack summons into a map by identifier, in case there were duplicates
                                    //
                                    HashMap<String,HashMap<String,String>> uniqueSummons;
                                    String fromIdData;
                                    uniqueSummons = new HashMap<String,HashMap<String,String>>();
                                    // Null entries are skipped. A later summons with the same
                                    // identity replaces an earlier one, and all entries without an
                                    // identity share the single null key.
                                    for(HashMap<String,String> summon : summons) {
                                        if(summon != null) {
                                            fromIdData = summon.get(VKEY_IDENTITY);
                                            uniqueSummons.put(fromIdData, summon);
                                        }
                                    }
                                    //
                                    // process the summons
                                    //
                                    for(HashMap<String,String> summon : uniqueSummons.values()) {
                                        //
                                        // check against the public key first
                                        //
                                        String fromPublicKey;
                                        fromPublicKey = summon.get(KEY_PUBLIC_KEY);
                                        fromPublicKey = Utils.urlDecode(fromPublicKey);
                                        // A summons whose key is empty after URL-decoding is
                                        // dropped.
                                        boolean bOkayKey = (!TextUtils.isEmpty(fromPublicKey));
                                        if(bOkayKey) {
                                            //
                                            // check against explicit invitations, if any
                                            //
                                            synchronized(mTasks) {
                                                // A key already present as an explicit task from the
                                                // link is not added again, so the link's own name
                                                // for that key wins over the server's nickname.
                                                bOkayKey = (!mTasks.containsKey(fromPublicKey));
                                            }
                                        }
                                        if(bOkayKey) {
                                            //
                                            // user will be invited
                                            //
                                            Identifier fromId;
                                            String fromId_s;
                                            String fromNickname;
                                            fromId = null;
                                            fromNickname = summon.get(KEY_NICKNAME);
                                            fromNickname = Utils.urlDecode(fromNickname);
                                            fromId_s = summon.get(KEY_IDENTITY);
                                            fromId_s = Utils.urlDecode(fromId_s);
                                            // An empty identity leaves fromId null and the task is
                                            // still added. Only a non-empty identity with neither
                                            // prefix rejects the summons; for example, phone:123
                                            // becomes a phone Identifier with data 123.
                                            if(!TextUtils.isEmpty(fromId_s)) {
                                                if(fromId_s.startsWith("email:")) {
                                                    int n1 = "email:".length();
                                                    fromId_s = fromId_s.substring(n1);
                                                    fromId = Identifier.unverified(fromId_s, false);
                                                } else if(fromId_s.startsWith("phone:")) {
                                                    int n1 = "phone:".length();
                                                    fromId_s = fromId_s.substring(n1);
                                                    fromId = Identifier.unverified(fromId_s, true);
                                                } else {
                                                    err("SummonsJob: unsupported id '" + fromId_s + "'");
                                                    bOkayKey = false;
                                                }
                                            }
                                            if(bOkayKey) {
                                                // Adding from this background thread is why mTasks
                                                // is locked everywhere.
                                                addTask(fromId, fromPublicKey, fromNickname);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        //
                        // make a local copy; prevent contention over the task list
                        //
                        ArrayList<SummonsTask> tasks;
                        // The snapshot is taken under the lock so that the slow invite() calls run
                        // without holding it.
                        synchronized(mTasks) {
                            tasks = new ArrayList<SummonsTask>(mTasks.values());
                        }
                        // Each invite() runs on its own; a failed one does not stop the rest.
                        for(SummonsTask task : tasks) {
                            Long contactId;
                            contactId = invite(contactTable, keyTable, mergeTable, messageTable,
                                               task.mFromPublicKey, task.mFromId, task.mFromUserName, mToId);
                            // Only the first successful id is kept. For example, with three tasks
                            // where the second and third succeed, result is the second's id and n
                            // is 2, so mCanChat is false and no chat opens.
                            if(contactId != null) {
                                n++;
                                if(result == null) {
                                    result = contactId;
                                }
                            }
                        }
                    }
                    // A contact id of -1 still counts as a success here; finishTasks() turns it
                    // into the settings deep link.
                    mCanChat = (n == 1);
                    return result;
                }
                @Override
                protected void onPostExecute(Long result) {
                    super.onPostExecute(result);
                    finishTasks(mCanChat, result);
                }
            }.execute();
        }
    }

    /**
     * Pairs an inviter's public key with the name to show and an optional identity; invite() reads
     * these fields directly.
     */
    private class SummonsTask {

        public final Identifier mFromId;
        public final String mFromPublicKey;
        public final String mFromUserName;

        public SummonsTask(final Identifier fromId, final String fromPublicKey, final String fromUserName) {
            // fromId optional
            mFromId = fromId;
            mFromPublicKey = fromPublicKey;
            mFromUserName = fromUserName;
        }
    }

    /**
     * Startup stops here until onboarding has finished; only then does the base class continue.
     */
    @Override
    protected boolean onContinueCreate() {
        boolean ok;
        ok = OnBoardingActivity.isDone(this);
        return (ok && super.onContinueCreate());
    }

    @Override
    protected boolean onContinueStartup() {
        boolean ok = super.onContinueStartup();
        if(ok) {
            // the link is handled once the chat service runs: regServerVerify needs its started communicator
            bindToChatService(new IChatServerServiceBinder() {
                @Override
                public void onBindToChatServerService(ChatServerService chatService) {
                    // Runs for the intent that started the activity. A false return means no job
                    // was started, so nothing else would finish the activity.
                    if(!handleWebIntent(getIntent())) {
                        finish();
                    }
                }
            });
        }
        // A failed base startup finishes at once, and the service is never bound.
        if(!ok) {
            finish();
        }
        return ok;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links arriving while the activity is already alive are handled right away, without
        // waiting on the service binding.
        boolean ok = handleWebIntent(intent);
        if(!ok) {
            finish();
        }
    }

    //
    // Operations
    //
    private String[] getStringList(final String data) {
        // Splits a comma-separated list, trimming each item and turning empty items into null
        // placeholders so positions still line up with the other list. Returns null when data is
        // empty or no item is non-empty: " a, ,b" gives {"a", null, "b"}, while ", ," gives null.
        // String.split drops trailing empty items, so "a,," yields just {"a"}.
        String[] array;
        array = null;
        ArrayList<String> strings;
        strings = new ArrayList<String>();
        int n = 0;
        boolean bValid;
        bValid = false;
        if(!TextUtils.isEmpty(data)) {
            String[] items;
            items = data.split(",");
            if(items != null) {
                String item;
                for(String v : items) {
                    item = v.trim();
                    if(TextUtils.isEmpty(item)) {
                        item = null;
                    } else {
                        bValid = true;
                    }
                    strings.add(item);
                }
            }
            if(bValid) {
                n = strings.size();
            }
        }
        // n stays 0 unless some item was non-empty, which is what makes an all-empty list come
        // back as null rather than as an array of nulls.
        if(n > 0) {
            array = new String[n];
            array = strings.toArray(array);
        }
        return array;
    }

    /**
     * Returns true only when an invitation was started, in which case the asynchronous path
     * finishes the activity later; false means the caller must finish it. Checks the scheme, then
     * the absence of path segments, then the host, before reading the query.
     */
    private boolean handleWebIntent(final Intent intent) {
        boolean bHandled = false;
        if(intent == null) {
            err("handleWebIntent(): unknown intent");
        } else {
            Uri data;
            String scheme;
            data = intent.getData();
            // The scheme is compared case-sensitively through contentEquals.
            scheme = (data == null) ? null : data.getScheme();
            if(scheme == null) {
                err("handleWebIntent(): unknown scheme");
            } else if(scheme.contentEquals(SCHEME)) {
                String host;
                host = data.getHost();
                List<String> paths;
                // Path segments are read only when a host is present. Opaque URIs have no host and
                // are treated as having no path.
                paths = (host == null) ? null : data.getPathSegments();
                int n;
                n = (paths == null) ? 0 : paths.size();
                if(n != 0) {
                    err("handleWebIntent(): unexpected URI path");
                } else {
                    // A null host is allowed so that opaque links of the form SCHEME:HOST?query
                    // reach the fallback parser below.
                    if((host == null) || host.contentEquals(HOST)) {
                        boolean ok = false;
                        String cert = null;
                        String publicKeys = null;
                        String userNames = null;
                        String toId = null;
                        String token = null;
                        if(data.isHierarchical()) {
                            try {
                                cert = data.getQueryParameter(QKEY_CERT);
                                publicKeys = data.getQueryParameter(QKEY_PUBLIC_KEYS);
                                userNames = data.getQueryParameter(QKEY_USER_NAMES);
                                toId = data.getQueryParameter(QKEY_ID);
                                token = data.getQueryParameter(QKEY_TOKEN);
                                ok = true;
                            } catch(UnsupportedOperationException e) {
                                //
                                // fall through
                                //
                            }
                        }
                        if(!ok) {
                            //
                            // Uri.getQueryParameter() is not usable for opaque URIs;
                            // fall back to brute-force parsing of the data string
                            //
                            String url;
                            url = intent.getDataString();
                            // The fallback accepts only a raw string shorter than
                            // MAX_SANE_URI_LENGTH that starts exactly with RELATIVE_PREFIX.
                            // Anything else is logged and all fields stay null, which
                            // handleWebInvocation() then rejects because names are missing.
                            if((url != null) && (url.length() < MAX_SANE_URI_LENGTH) && (url.startsWith(RELATIVE_PREFIX))) {
                                String qkey;
                                String qval;
                                qval = url.substring(RELATIVE_PREFIX.length());
                                String[] params;
                                String[] param;
                                params = qval.split("&");
                                if(params != null) {
                                    for(String keypair : params) {
                                        // A pair with no '=' or with more than one, such as a
                                        // value containing '=', does not split into exactly two
                                        // parts and is skipped silently. Values are kept as
                                        // written, without decoding, and a repeated key keeps its
                                        // last value.
                                        param = keypair.split("=");
                                        if((param != null) && (param.length == 2)) {
                                            qkey = param[0];
                                            qval = param[1];
                                            if(qkey.contentEquals(QKEY_CERT)) {
                                                cert = qval;
                                            } else if(qkey.contentEquals(QKEY_PUBLIC_KEYS)) {
                                                publicKeys = qval;
                                            } else if(qkey.contentEquals(QKEY_USER_NAMES)) {
                                                userNames = qval;
                                            } else if(qkey.contentEquals(QKEY_ID)) {
                                                toId = qval;
                                            } else if(qkey.contentEquals(QKEY_TOKEN)) {
                                                token = qval;
                                            } else {
                                                //
                                                // ignore unknown fields!  Yes, we're
                                                // actively being a bit forgiving here...
                                                //
                                                err("handleWebIntent(): unsupported query parameter \"" + qkey + "\"");
                                            }
                                        }
                                    }
                                }
                            } else {
                                err("handleWebIntent(): unsupported URI");
                            }
                        }
                        // Runs even when the fallback found nothing; the validation there decides
                        // the return value.
                        bHandled = handleWebInvocation(cert, publicKeys, userNames, toId, token);
                    } else {
                        err("handleWebIntent(): unexpected host");
                    }
                }
            } else {
                err("handleWebIntent(): unexpected scheme \"" + scheme + "\"");
            }
        }
        return bHandled;
    }

    /**
     * Validates the parsed fields and starts the job. Names are required, and a present key list
     * takes precedence: the cert is used only when no key list was given. An id is optional, but
     * when given it must come with a token passing Utils.isToken() and an email: or phone: prefix
     * with valid data; otherwise nothing is started.
     */
    private boolean handleWebInvocation(final String cert, String publicKeys, String userNames, String toId, String token) {
        boolean bHandled = false;
        boolean bInvite = false;
        boolean bInviteByCert = false;
        String[] names;
        String[] keys;
        names = getStringList(userNames);
        keys = getStringList(publicKeys);
        Identifier id;
        id = null;
        if(names == null) {
            err("handleWebInvocation(): user name expected in URI query parameters");
        } else {
            if(keys == null) {
                if(TextUtils.isEmpty(cert)) {
                    err("handleWebInvocation(): cert or public key expected in URI query parameters");
                } else {
                    bInviteByCert = true;
                    bInvite = true;
                }
            } else {
                bInvite = true;
            }
        }
        if(bInvite) {
            if(!TextUtils.isEmpty(toId)) {
                if(Utils.isToken(token)) {
                    String data;
                    if(toId.startsWith("email:")) {
                        int n1;
                        n1 = "email:".length();
                        data = toId.substring(n1);
                        if(Utils.isEmail(data)) {
                            id = Identifier.unverified(data, false);
                        } else {
                            err("handleWebInvocation(): expected a valid email address in URI query parameters");
                            bInvite = false;
                        }
                    } else if(toId.startsWith("phone:")) {
                        int n1;
                        n1 = "phone:".length();
                        data = toId.substring(n1);
                        String strippedData;
                        // Validity is checked on the digits-only form, but the Identifier keeps
                        // the number as it appeared in the link.
                        strippedData = Utils.stripNonNumericPhoneCharacters(data);
                        if(Utils.isPhone(strippedData)) {
                            id = Identifier.unverified(data, true);
                        } else {
                            err("handleWebInvocation(): expected a valid phone number in URI query parameters");
                            bInvite = false;
                        }
                    } else {
                        err("handleWebInvocation(): expected a phone number or email address in URI query parameters");
                        bInvite = false;
                    }
                } else {
                    err("handleWebInvocation(): expected a valid token in URI query parameters");
                    bInvite = false;
                }
            }
        }
        if(bInvite) {
            // The target identity is rebuilt as a verified Identifier bound to this user's own
            // public key, which is looked up by the account's username.
            if(id != null) {
                BitTorrentChatApplication app;
                Identifier verifiedId;
                app = BitTorrentChatApplication.getInstance();
                BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
                String publicKey = communicator.getPublicKey(app.getUsername());
                verifiedId = Identifier.verified(id.getData(), publicKey, id.getType());
                id = verifiedId;
            }
            //
            // allocate job against an identity, if any,
            // one or more directly specified public keys
            // and optionally a cert
            //
            SummonsJob job;
            // The job keeps the token for the later server verification. Returning true hands
            // responsibility for finishing the activity to the asynchronous invitation path.
            job = new SummonsJob(id, token);
            bHandled = true;
            if(bInviteByCert) {
                inviteByCert(job, names, cert);
            } else {
                inviteByPublicKey(job, names, keys);
            }
        }
        return bHandled;
    }

    /**
     * Asks the communicator, off the main thread, to verify the cert and fill a map with its
     * identity and public key; a failed check hands null to onPostExecute(). Only the first
     * non-null user name is paired with the cert. The job is submitted only when that produced a
     * task; otherwise the activity finishes.
     */
    private void inviteByCert(final SummonsJob job, final String[] fromUserNames, final String fromCert) {
        new AsyncTask<Void,Void,HashMap<String,String>>() {
            @Override
            protected HashMap<String,String> doInBackground(Void... params) {
                HashMap<String,String> idMap;
                boolean ok;
                idMap = new HashMap<String,String>();
                BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
                ok = communicator.verifyIdentity(fromCert, idMap);
                if(!ok) {
                    idMap = null;
                }
                return idMap;
            }
            @Override
            protected void onPostExecute(HashMap<String,String> result) {
                super.onPostExecute(result);
                boolean bHandled;
                bHandled = false;
                // The loop breaks after the first non-null name, so later names are ignored.
                // getStringList() guarantees at least one exists.
                for(String fromUserName : fromUserNames) {
                    if(fromUserName != null) {
                        bHandled = handleVerification(fromUserName, result);
                        break;
                    }
                }
                if(bHandled) {
                    job.submit();
                } else {
                    finish();
                }
            }
            // Requires both a public key and an identity in the verification map. Unlike server
            // summons, the identity here carries no prefix: it is tried as a phone number first,
            // then as an email address.
            private boolean handleVerification(final String fromUserName, final HashMap<String,String> verification) {
                //
                // verify public key
                //
                boolean bHandled;
                bHandled = false;
                String data;
                data = (verification == null) ? null : verification.get(VKEY_PUBLIC_KEY);
                data = Utils.urlDecode(data);
                if(Utils.isPublicKey(data)) {
                    String fromPublicKey = data;
                    //
                    // verify identity, which is required
                    //
                    Identifier fromId;
                    fromId = null;
                    data = verification.get(VKEY_IDENTITY);
                    data = Utils.urlDecode(data);
                    if(Utils.isPhone(data)) {
                        fromId = Identifier.unverified(data, true);
                    } else if(Utils.isEmail(data)) {
                        fromId = Identifier.unverified(data, false);
                    }
                    if(fromId == null) {
                        err("inviteByCert(\"" + fromUserName + "\", ...) did not yield a valid identifier");
                    } else {
                        job.addTask(fromId, fromPublicKey, fromUserName);
                        bHandled = true;
                    }
                } else {
                    err("inviteByCert(\"" + fromUserName + "\", ...) did not yield a valid public key");
                }
                return bHandled;
            }
        }.execute();
    }

    /**
     * Pairs keys with names by position, decoding both, and adds an identity-less task for each
     * key passing Utils.isPublicKey(). Invalid keys are logged and skipped but still consume their
     * name. Example: names {ann, bob, cy} with keys {k1, bad, k3, k4} adds k1 as ann, k3 as cy and
     * k4 as cy. The job is submitted even when no key was valid, and submit() then finishes the
     * activity.
     */
    private void inviteByPublicKey(final SummonsJob job, final String[] fromUserNames, final String[] fromPublicKeys) {
        // once the names run out, the last name is reused for the remaining keys
        int iUserName = 0;
        int nUserNames = fromUserNames.length;
        String fromUserName = null;
        for(String v : fromPublicKeys) {
            String publicKey;
            publicKey = Utils.urlDecode(v);
            //
            // treat fromUserName and fromPublicKey as a pair
            //
            if(iUserName < nUserNames) {
                fromUserName = Utils.urlDecode(fromUserNames[iUserName++]);
            }
            if(Utils.isPublicKey(publicKey)) {
                //
                // don't validate the name
                //
                job.addTask(null, publicKey, fromUserName);
            } else {
                err("inviteByPublicKey(): invalid public key '" + v + "'");
            }
        }
        job.submit();
    }

    /**
     * Records one invitation and returns the contact id to open, -1 when there is no single
     * contact to open, or null on failure. When the key is new but the inviter's email or phone
     * matches stored keys, those key rows are updated or given pending merges. Otherwise, or when
     * nothing matched, ContactManager adds a summoning contact.
     */
    private Long invite(final ContactTable contactTable, final ContactKeyTable keyTable, final ContactMergeTable mergeTable,
                        final ContactMessageTable messageTable, final String fromPublicKey, final Identifier fromId, final String fromUserName, final Identifier toId) {
        long id = -1;
        boolean bResult = false;
        boolean bHasFromId;
        bHasFromId = (fromId != null);
        String fromIdData;
        fromIdData = bHasFromId ? fromId.getData() : null;
        boolean ok;
        ok = true;
        //
        // first additional possibility
        //
        if((keyTable.getContactId(fromPublicKey, ContactKey.Type.PUBLIC_KEY) == -1) && bHasFromId) {
            long contactId;
            Contact contact;
            boolean bAmbiguous = false;
            boolean bPhone = (bHasFromId && (fromId.getType() == Identifier.Type.PHONE));
            Collection<Long> keysForData;
            // Every stored key row for the same email or phone; each may belong to a different
            // contact.
            keysForData = keyTable.getKeysForData(fromIdData, bPhone);
            if(keysForData != null) {
                ContactKey key;
                LinkedHashSet<ContactKey> keysToDelete;
                LinkedHashSet<ContactKey> keysToMerge;
                LinkedHashSet<ContactKey> keysToUpdate;
                keysToDelete = new LinkedHashSet<ContactKey>();
                keysToMerge = new LinkedHashSet<ContactKey>();
                keysToUpdate = new LinkedHashSet<ContactKey>();
                for(Long keyRowId : keysForData) {
                    long rowid = keyRowId;
                    key = keyTable.getKey(rowid);
                    if(key != null) {
                        boolean bPublicKeyChanged;
                        // An empty stored key also counts as a change.
                        bPublicKeyChanged = (TextUtils.isEmpty(key.mPublicKey) || !key.mPublicKey.contentEquals(fromPublicKey));
                        contactId = key.mContactId;
                        contact = contactTable.getContact(contactId);
                        if(contact == null) {
                            keysToDelete.add(key);
                        } else {
                            // id ends up as the first matching contact, and any second distinct
                            // contact marks the match as ambiguous.
                            if(id == -1) {
                                id = contactId;
                            } else if(id != contactId) {
                                bAmbiguous = true;
                            }
                            boolean merge = false;
                            boolean update = false;
                            // Three cases get their key row overwritten: a contact still awaiting
                            // accept or reject, a contact with no messages, and a contact whose
                            // key is unchanged. Only a contact with message history and a
                            // different key gets a merge record instead, leaving its existing row
                            // untouched.
                            if(contact.needsAcceptOrReject()) {
                                update = true;
                            } else {
                                if(messageTable.hasMessageForContact(contactId)) {
                                    if(bPublicKeyChanged) {
                                        merge = true;
                                    } else {
                                        update = true;
                                    }
                                } else {
                                    update = true;
                                }
                            }
                            if(merge) {
                                keysToMerge.add(key);
                            } else if(update) {
                                keysToUpdate.add(key);
                            }
                        }
                    }
                }
                // Key rows whose contact no longer exists are removed, whether or not the later
                // writes succeed.
                for(ContactKey v : keysToDelete) {
                    if(!keysToMerge.contains(v) && !keysToUpdate.contains(v)) {
                        // delete key with no contact
                        keyTable.deleteTransaction(v);
                    }
                }
                for(ContactKey v : keysToUpdate) {
                    info("invite() updating key #" + v.getDatabaseKey());
                    //
                    // just update database record with new name and public key
                    //
                    v.mPublicKey = fromPublicKey;
                    v.mUpdateTime = DateUtils.now();
                    v.mNameReceived = fromUserName;
                    // The first failed update stops the loop and, through ok, skips all merges and
                    // the fallback, so invite() returns null.
                    ok = keyTable.updateTransaction(v);
                    if(!ok) {
                        break;
                    }
                }
                if(ok) {
                    for(ContactKey v : keysToMerge) {
                        long contactKeyId;
                        contactKeyId = v.getDatabaseKey();
                        info("invite() adding merge for key #" + contactKeyId + ", contact #" + v.mContactId);
                        ContactMerge merge;
                        merge = new ContactMerge();
                        merge.mContactId = v.mContactId;
                        merge.mContactKeyId = contactKeyId;
                        merge.mPublicKey = fromPublicKey;
                        merge.mName = fromUserName;
                        ok = mergeTable.addTransaction(merge);
                        if(!ok) {
                            break;
                        }
                    }
                }
                // True only when some key was updated or merged and every write succeeded. For
                // example, keys that point only at deleted contacts leave it false, and the call
                // falls through to the fallback.
                bResult = (ok && (!keysToMerge.isEmpty() || !keysToUpdate.isEmpty()));
                if(bResult && bAmbiguous) {
                    // Matches across several contacts leave no single conversation, so -1 is
                    // returned, which finishTasks() maps to the settings deep link.
                    id = -1; // beware of ambiguity
                }
            }
        }
        //
        // was there an error?
        //
        if(ok) {
            if(!bResult) {
                //
                // second additional possibility
                //
                ContactManager mgr;
                mgr = new ContactManager();
                // A newly added summoning contact is reported as -1 rather than as a specific id.
                id = -1;
                bResult = mgr.addSummoningContact(fromPublicKey, fromUserName, fromId, toId);
            }
        }
        return (bResult ? id : null);
    }

    /**
     * Final step of every job run. Opens ChatActivity only when exactly one invite succeeded with
     * a non-null result, deep-linking to that contact's conversation, or to settings when the id
     * is -1, and then always finishes this activity.
     */
    private void finishTasks(final boolean bCanChat, final Long result) {
        if(bCanChat) {
            //
            // we found a unique conversation to enter
            //
            if(result == null) {
                err("invite() failed, will not enter chat activity");
            } else {
                boolean ok = true;
                long contactId = result;
                Intent intent = new Intent(WebHandlerActivity.this, ChatActivity.class);
                ChatActivity.DeepLink deeplink;
                deeplink = ChatActivity.DeepLink.SETTINGS;
                if(contactId != -1) {
                    deeplink = ChatActivity.DeepLink.CONVERSATION;
                    intent.putExtra(ChatActivity.EXTRA_DEEPLINK_CONTACT_ID, contactId);
                }
                if(ok) {
                    // The deep link travels as the enum's ordinal, so ChatActivity reads it back
                    // against the same DeepLink ordering.
                    intent.putExtra(ChatActivity.EXTRA_DEEPLINK, deeplink.ordinal());
                    startActivity(intent);
                }
            }
        }
        //
        // finish the activity
        //
        finish();
    }
}
