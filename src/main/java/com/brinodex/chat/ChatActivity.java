/*
 * Runs the app's main master/detail screen. A master pane holds the contact list or the settings
 * list, and a detail pane holds a fragment chosen from the DetailFragment enum. Every fragment
 * switch is wrapped in an IVisibleAction handed to addVisibleAction, and it records the chosen
 * enum in masterFrag or mDetailFragment. onBackStackChanged later re-derives those fields from
 * what the containers actually hold. On a single-pane layout, detail fragments replace the master
 * in the same container and go on the back stack. Deep-link extras, contact-deletion broadcasts
 * and incoming calls all route into the same switch methods, and the selection, enum choices and
 * unsent drafts survive recreation through the saved-state bundle.
 */
package com.brinodex.chat;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.contacts.AddContactFragment;
import com.brinodex.chat.contacts.AddContactScanQRFragment;
import com.brinodex.chat.contacts.AddContactSendSummonFragment;
import com.brinodex.chat.contacts.ContactListFragment;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.contacts.import_google.GoogleAddFriendsFragment;
import com.brinodex.chat.contacts.import_google.GoogleContactInviteFragment;
import com.brinodex.chat.conversation.AbstractConversationDetailFragment;
import com.brinodex.chat.conversation.ConversationDetailFragment;
import com.brinodex.chat.conversation.PhoneCallFragment;
import com.brinodex.chat.conversation.WhisperDetailFragment;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.dialogs.MistypedSomethingDialog;
import com.brinodex.chat.managers.AddContactInfoListener;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.modal.UnsentMessage;
import com.brinodex.chat.onboarding.OnBoardingActivity;
import com.brinodex.chat.settings.AboutSettingsFragment;
import com.brinodex.chat.settings.AuthConfirmationSettingsFragment;
import com.brinodex.chat.settings.ContactInfoSettingsFragment;
import com.brinodex.chat.settings.IdentifierApprovedFragment;
import com.brinodex.chat.settings.InvitationListFragment;
import com.brinodex.chat.settings.NicknameSettingsFragment;
import com.brinodex.chat.settings.NotificationSettingsFragment;
import com.brinodex.chat.settings.SettingsAddFriendsFragment;
import com.brinodex.chat.settings.SettingsInviteFriendsFragment;
import com.brinodex.chat.settings.SettingsListFragment;
import com.brinodex.chat.settings.SettingsVerifyAuthcodeFragment;
import com.brinodex.chat.settings.SettingsVerifyIdentifierFragment;
import com.brinodex.chat.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The back-stack listener is added in onStart and removed in onStop, so back-stack changes are
 * only tracked while the activity is started.
 */
public class ChatActivity extends BaseImportContactsActivity
                          implements AddContactInfoListener,
                                     FragmentManager.OnBackStackChangedListener {

    /**
     * Besides prefixing the intent extra keys below, this string object is the lock guarding the
     * static instance handle.
     */
    private static final String TAG = ChatActivity.class.getCanonicalName();

    /**
     * The int stored under this key must be a DeepLink ordinal. DeepLink has five constants, so
     * only 0 to 4 are accepted, and checkDeepLinks throws for anything else. For example,
     * DeepLink.CALL.ordinal() gives 3, which opens the call screen.
     */
    public static final String EXTRA_DEEPLINK = TAG + ".extra.deeplink";
    /**
     * Long contact id read by the conversation, whisper and call deep links. When it is absent, -1
     * is used, and then no detail screen is opened.
     */
    public static final String EXTRA_DEEPLINK_CONTACT_ID = EXTRA_DEEPLINK + ".contactId";
    /**
     * Optional string for the call deep link. It is forwarded to the call fragment as "public_key"
     * only when non-empty.
     */
    public static final String EXTRA_DEEPLINK_PUBLIC_KEY = EXTRA_DEEPLINK + ".publicKey";
    /**
     * When this boolean extra is true, checkForWakeLock turns the screen on and shows the window
     * over the lock screen for SCREEN_ON_WAKELOCK_TIME.
     */
    public static final String EXTRA_WAKEUP_SCREEN = TAG + ".extra.wakeup";

    public enum InformationType{
        EMAIL, PHONE, PUBLIC_KEY
    }

    /**
     * Used both as a saved-state key and as an argument key for ContactListFragment, so the same
     * selected id travels through both paths.
     */
    public static final String KEY_SELECTED_CONTACT_ID = "selected_contact_id";
    public static final String KEY_CONTACTS_VALUES = "contacts.val";

    /**
     * Process-wide handle to the live activity. It is read through getInstance and written only
     * through changeInstance, both under the TAG lock.
     */
    private static ChatActivity gChatActivity;
    /**
     * Milliseconds (15 seconds). It is both the wake-lock timeout and the delay before the
     * lock-screen window flags are cleared.
     */
    private static final int SCREEN_ON_WAKELOCK_TIME = 15000;

    /**
     * Returns null when no activity holds the handle, for example when onboarding was not finished
     * (onCreate never claims it) or after onDestroy or exitApplication released it.
     */
    public static ChatActivity getInstance() {
        synchronized (TAG) {
            return gChatActivity;
        }
    }
    /**
     * Compare-and-set on the static handle. Storing a non-null value succeeds only if the slot is
     * empty, and clearing succeeds only if this instance owns it. If instance A owns the slot and
     * instance B is created, B's claim fails and A keeps it. A's onDestroy then empties the slot,
     * and B's later clear does nothing because B never owned it. The return value tells whether
     * the swap happened.
     */
    private boolean changeInstance(ChatActivity val) {
        boolean bOk = false;
        synchronized (TAG) {
            if (val == null) {
                bOk = (gChatActivity == this);
            } else {
                bOk = (gChatActivity == null);
            }
            if (bOk) {
                gChatActivity = val;
            }
        }
        return bOk;
    }

    public ChatActivity() {
        super(false);
    }

    /**
     * The master and detail choices are saved as enum ordinals and mapped back through values().
     * Reordering either enum's constants therefore changes what an existing saved state restores
     * to.
     */
    private static final String KEY_MASTER_FRAG = "masterFrag";
    private static final String KEY_DETAIL_FRAG = "detailFrag";
    /**
     * Drafts are saved under this key as a parcelable list of UnsentMessage, rebuilt into the map
     * by onRestoreInstanceState.
     */
    private static final String KEY_UNSET_MESSAGES = "unsetMessages";

    /**
     * These tags serve both as fragment tags and as back-stack entry names. findFragmentByTag,
     * popBackStack by name and the tag matching in the updateFragReferences methods all depend on
     * them being distinct.
     */
    private static final String CONTACT_LIST_FRAGMENT_TAG = "contactsListFragment";
    private static final String SETTINGS_LIST_FRAGMENT_TAG = "settingsListFragment";

    private static final String WHISPER_FRAGMENT_TAG = "whisperFragment";
    private static final String CONVERSATION_FRAGMENT_TAG = "conversationFragment";
    private static final String ADD_CONTACT_FRAGMENT_TAG = "addContactFragment";
    private static final String ADD_CONTACT_SUMMON_FRAGMENT_TAG = "addContactSummonFragment";
    private static final String ADD_CONTACT_SCANQR_FRAGMENT_TAG = "addContactScanQRFragment";
    private static final String IDENTIFIER_APPROVED_FRAGMENT_TAG = "identifierApprovedFragment";
    private static final String NOTIFICATION_FRAGMENT_TAG = "notificationSettingsFragment";
    private static final String INVITATION_LIST_FRAGMENT_TAG = "invitationListFragment";
    private static final String ABOUT_FRAGMENT_TAG = "aboutSettingsFragment";
    private static final String NICKNAME_FRAGMENT_TAG = "nicknameSettingsFragment";
    private static final String CONTACT_INFO_SETTINGS_FRAGMENT_TAG = "contactInfoSettingsFragment";
    private static final String SETTINGS_VERIFY_AUTHCODE_TAG = "settingsVerifyAuthcodeFragment";
    private static final String SETTINGS_VERIFY_IDENTIFIER_TAG = "settingsVerifyIdentifierFragment";
    private static final String PHONE_CALL_FRAGMENT_TAG = "phoneCallFragment";

    /**
     * Choices for the list container. Each tag names both the fragment and its back-stack entry.
     */
    public enum MasterFragment {
        CONTACT_LIST(CONTACT_LIST_FRAGMENT_TAG),
        SETTINGS(SETTINGS_LIST_FRAGMENT_TAG);

        private String tag;

        MasterFragment(String tag) {
            this.tag = tag;
        }

        public String tag() {
            return tag;
        }
    }

    /**
     * Choices for the detail pane. The ordinal is what gets saved, so constants should only be
     * appended. Each tag is how onBackStackChanged recognises which detail is showing.
     */
    public enum DetailFragment {

        CALL(PHONE_CALL_FRAGMENT_TAG),
        CONVERSATION(CONVERSATION_FRAGMENT_TAG),
        WHISPER(WHISPER_FRAGMENT_TAG),
        ADD_CONTACT(ADD_CONTACT_FRAGMENT_TAG),
        ADD_CONTACT_EMAIL(ADD_CONTACT_SUMMON_FRAGMENT_TAG),
        ADD_CONTACT_IN_PERSON(ADD_CONTACT_SCANQR_FRAGMENT_TAG),
        SETTINGS_VERIFY_AUTHCODE(SETTINGS_VERIFY_AUTHCODE_TAG),
        SETTINGS_VERIFY_IDENTIFIER(SETTINGS_VERIFY_IDENTIFIER_TAG),
        SETTINGS_NICKNAME(NICKNAME_FRAGMENT_TAG),
        SETTINGS_CONTACT_INFO(CONTACT_INFO_SETTINGS_FRAGMENT_TAG),
        SETTINGS_CONTACT_INFO_AUTH("authFragmentTag"),
        SETTINGS_CONTACT_INFO_APPROVED(IDENTIFIER_APPROVED_FRAGMENT_TAG),
        SETTINGS_IMPORT_ADD("importContactsAddFragment"),
        SETTINGS_IMPORT_INVITE("importContactsInviteFragment"),
        SETTINGS_NOTIFICATIONS(NOTIFICATION_FRAGMENT_TAG),
        SETTINGS_ABOUT(ABOUT_FRAGMENT_TAG),
        SETTINGS_MOVE_ACCOUNT("moveAccountFragment"),
        INVITATION_LIST(INVITATION_LIST_FRAGMENT_TAG);

        private String tag;

        DetailFragment(String tag) {
            this.tag = tag;
        }

        public String tag() {
            return tag;
        }
    }
    /**
     * The last master put in the list container, or recovered from it by onBackStackChanged. It is
     * null after the master was removed or found hidden.
     */
    private MasterFragment masterFrag;
    /**
     * The detail currently believed to be shown. It decides which fragment
     * removeAllDetailFragments removes and whether a single-pane replace must pop the old entry
     * first.
     */
    private DetailFragment mDetailFragment;
    private ContactManager contactManager;

    /**
     * Draft text keyed by contact id. updateUnsentMessage removes an entry instead of storing
     * empty text, so every stored value is non-empty.
     */
    private final HashMap<Long,String> unsentMessages = new HashMap<>();
    /**
     * -1 means no contact is selected. Otherwise this is the contact whose row the dual-pane
     * contact list highlights.
     */
    private long mSelectedContactId = -1;
    /**
     * The settings row that was highlighted before the detail pane closed, kept so it can be
     * re-highlighted when a detail reopens. -1 means none.
     */
    private int previousSettingsListSelection = -1;

    /**
     * Pairs an external contact with only those of its identifiers that have a public key.
     * addFriendRequests builds these, and contacts with no such identifier never get one.
     */
    private class Invitation
    {
        public final ExternalContact mContact;
        public final ArrayList<Identifier> mIdentifiers;

        public Invitation(ExternalContact contact, ArrayList<Identifier> ids) {
            mContact = contact;
            mIdentifiers = ids;
        }
    }

    /**
     * With addToBackStack and forceClearAllFirst both true, the back stack is not popped and the
     * current master is not removed explicitly. The open detail is still removed, and settings is
     * pushed, so Back returns to the previous master.
     */
    public void gotoSettingsPage() {
        switchMasterFragment(MasterFragment.SETTINGS,        // fragmentInfo
                             null,                           // params
                             true,                           // addToBackStack
                             true);                          // forceClearAllFirst
    }

    /**
     * Does nothing when contactId is -1, as for a deep link without a contact id. Otherwise the id
     * is passed as the "contact_id" argument.
     */
    public void replaceDetailFragment(DetailFragment detailFragment,
                                      long contactId) {
        if (contactId != -1) {
            Bundle args = new Bundle();
            args.putLong("contact_id", contactId);
            replaceDetailFragment(detailFragment, args);
        }
    }

    /**
     * Replace variant. In dual pane the new detail is not back-stacked. In single pane the current
     * detail's entry is popped first, so the new detail takes its place on the stack instead of
     * stacking above it.
     */
    public void replaceDetailFragment(DetailFragment detailFragment,
                                      Bundle args) {
        _switchDetailFragment(detailFragment, args, false);
    }

    /**
     * Push variant with no arguments.
     */
    public void switchDetailFragment(DetailFragment detailFragment) {
        switchDetailFragment(detailFragment, null);
    }

    /**
     * Push variant: Back returns to whatever was shown before this detail.
     */
    public void switchDetailFragment(final DetailFragment detailFragment,
                                     final Bundle args) {
        _switchDetailFragment(detailFragment, args, true);
    }
    /**
     * A new fragment is created when the action runs, from the enum, with the optional arguments.
     * In dual pane it goes into the detail container and is back-stacked only when pushing. In
     * single pane it replaces the master in the list container and is always back-stacked. The
     * transition distinguishes a push (open) from a replace (fade).
     */
    public void _switchDetailFragment(final DetailFragment detailFragment,
                                      final Bundle args,
                                      final boolean addToBackStack) {
        addVisibleAction(new IVisibleAction() {
            @Override
            public void run(boolean bInStart) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment fragment = determineDetailFragment(detailFragment);
                if (args != null) {
                    fragment.setArguments(args);
                }
                if (isDualPane()) {
                    if (addToBackStack) {
                        fragmentTransaction.addToBackStack(detailFragment.tag);
                    }
                    fragmentTransaction.replace(R.id.contact_detail_container,
                            fragment,
                            detailFragment.tag);
                } else {
                    // A single-pane replace removes the previous detail's back-stack entry so Back
                    // lands on the master, not the detail being replaced. The pop is queued before
                    // this transaction's commit.
                    if (mDetailFragment != null && !addToBackStack) {
                        fm.popBackStack();
                    }
                    // The detail covers the master in the same container here, so it must always
                    // be back-stacked for Back to bring the master back.
                    fragmentTransaction.addToBackStack(detailFragment.tag);
                    fragmentTransaction.replace(R.id.contact_list_container,
                            fragment,
                            detailFragment.tag);
                }
                fragmentTransaction.setTransition(addToBackStack
                        ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN
                        : FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                // Set right after commit, although the commit itself is carried out later.
                // onBackStackChanged may overwrite this from the container's real contents.
                mDetailFragment = detailFragment;
            }
        });
    }

    /**
     * Each call creates a new fragment instance, so nothing carries over from an earlier detail
     * except what the arguments bundle holds.
     */
    private Fragment determineDetailFragment(DetailFragment fragmentInfo) {
        Fragment fragment = null;
        switch(fragmentInfo) {
            case CONVERSATION:
                fragment = new ConversationDetailFragment();
                break;
            case WHISPER:
                fragment = new WhisperDetailFragment();
                break;
            case ADD_CONTACT_IN_PERSON:
                fragment = new AddContactScanQRFragment();
                break;
            case SETTINGS_VERIFY_AUTHCODE:
                fragment = new SettingsVerifyAuthcodeFragment();
                break;
            case SETTINGS_VERIFY_IDENTIFIER:
                fragment = new SettingsVerifyIdentifierFragment();
                break;
            case SETTINGS_NICKNAME:
                fragment = new NicknameSettingsFragment();
                break;
            case SETTINGS_CONTACT_INFO:
                fragment = new ContactInfoSettingsFragment();
                break;
            case SETTINGS_CONTACT_INFO_AUTH:
                fragment = new AuthConfirmationSettingsFragment();
                break;
            case SETTINGS_CONTACT_INFO_APPROVED:
                fragment = new IdentifierApprovedFragment();
                break;
            case SETTINGS_IMPORT_ADD:
                fragment = new SettingsAddFriendsFragment();
                break;
            case SETTINGS_IMPORT_INVITE:
                fragment = new SettingsInviteFriendsFragment();
                break;
            case SETTINGS_NOTIFICATIONS:
                fragment = new NotificationSettingsFragment();
                break;
            case SETTINGS_ABOUT:
                fragment = new AboutSettingsFragment();
                break;
            case CALL:
                fragment = new PhoneCallFragment();
                break;
            case ADD_CONTACT:
                fragment = new AddContactFragment();
                break;
            case ADD_CONTACT_EMAIL:
                fragment = new AddContactSendSummonFragment();
                break;
            case INVITATION_LIST:
                fragment = new InvitationListFragment();
                break;
        }
        return fragment;
    }

    /**
     * Only queues the removal on the caller's transaction, and the caller must commit it.
     * mDetailFragment is cleared even when no fragment with that tag is found.
     */
    private void removeAllDetailFragments(FragmentManager fm,
                                          FragmentTransaction transaction) {
        if (mDetailFragment != null) {
            Fragment detailFragment = fm.findFragmentByTag(mDetailFragment.tag);
            if (detailFragment != null) {
                transaction.remove(detailFragment);
            }
            mDetailFragment = null;
        }
    }

    /**
     * Convenience form that never forces the clear-but-keep-stack path.
     */
    public void switchMasterFragment(MasterFragment fragmentInfo,
                                     Bundle params,
                                     boolean addToBackStack) {
        switchMasterFragment(fragmentInfo,
                             params,
                             addToBackStack,
                             false);
    }

    /**
     * Flag combinations: when not back-stacking, the whole back stack is popped, the detail is
     * removed (unless kept, see below) and the old master is removed before the new one is put in
     * without a back-stack entry. With both flags true, only the detail is removed and the new
     * master is pushed. With only addToBackStack, nothing is cleared and the new master is pushed
     * on top.
     */
    public void switchMasterFragment(final MasterFragment fragmentInfo,
                                     final Bundle params,
                                     final boolean addToBackStack,
                                     final boolean forceClearAllFirst) {
        addVisibleAction(new IVisibleAction() {
            @Override
            public void run(boolean bInStart) {
                Bundle args = params;
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                boolean bRemoveAllDetailFragments = true;
                // In dual pane, switching from the contact list to the contact list keeps an open
                // conversation or whisper beside it, so the chat is not lost when the list is
                // rebuilt.
                if (fragmentInfo == MasterFragment.CONTACT_LIST) {
                    if (masterFrag == MasterFragment.CONTACT_LIST &&
                        mDetailFragment != null &&
                        (mDetailFragment == DetailFragment.CONVERSATION ||
                         mDetailFragment == DetailFragment.WHISPER) &&
                        isDualPane()) {
                        bRemoveAllDetailFragments = false;
                    }
                }
                if (!addToBackStack || forceClearAllFirst) {
                    if (!addToBackStack) {
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back
                        // stack.
                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    if (bRemoveAllDetailFragments) {
                        removeAllDetailFragments(fm, fragmentTransaction);
                    }
                    if (!forceClearAllFirst || !addToBackStack) {
                        if (masterFrag != null) {
                            Fragment masterFragment = fm.findFragmentByTag(masterFrag.tag);
                            if (masterFragment != null) {
                                // The old master is removed in its own transaction, committed
                                // before the replacing transaction below.
                                fm.beginTransaction().remove(masterFragment).commit();
                            }
                            masterFrag = null;
                        }
                    }
                }
                Fragment fragment = null;
                switch(fragmentInfo) {
                    case CONTACT_LIST:
                        fragment = new ContactListFragment();
                        // Only dual pane shows the list and chat side by side, so only there is
                        // the selected id passed in for highlighting.
                        if (mSelectedContactId != -1 &&  isDualPane()) {
                            args = createBundleIfNull(args);
                            args.putLong(KEY_SELECTED_CONTACT_ID, mSelectedContactId);
                        }
                        break;
                    case SETTINGS:
                        fragment = new SettingsListFragment();
                        break;
                }
                if (args != null) {
                    fragment.setArguments(args);
                }
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(fragmentInfo.tag);
                }
                fragmentTransaction.replace(R.id.contact_list_container, fragment, fragmentInfo.tag);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                // Recorded before the action returns, so the menu rebuild and later switches see
                // the new master.
                masterFrag = fragmentInfo;
                invalidateOptionsMenu();
                Utils.hideKeyboard(ChatActivity.this);
            }
        });
    }

    private Bundle createBundleIfNull(Bundle args) {
        return args != null ? args : new Bundle();
    }

    /**
     * Steps: report the app version to the communicator, send unfinished onboarding away, then
     * claim the instance handle and pick the first screen. The first screen comes from saved
     * state, a deep link or the default contact list, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PackageManager pkgm = getPackageManager();
            PackageInfo pkgInfo = pkgm.getPackageInfo(getPackageName(), 0);
            // The value is versionName, a dot, then versionCode.
            String version = pkgInfo.versionName + "." + pkgInfo.versionCode;
            BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
            communicator.setStringSetting(BitTorrentCommunicator.StrSetting.PRODUCT_VERSION.getSetting(), version);
        } catch (Exception e) {
            // eat it
        }

        // Until onboarding is done, the activity only launches onboarding and finishes. It never
        // claims the static handle or sets its layout.
        if (!OnBoardingActivity.isDone(this)) {
            Intent intent = new Intent(this, OnBoardingActivity.class);
            startActivity(intent);
            finish();
        } else {
            // The result is ignored. If another instance already holds the handle, that instance
            // keeps it.
            changeInstance(this);

            setContentView(R.layout.activity_contact_list);
            setTitle("");
            Intent intent = getIntent();
            // Only a fresh start applies the wake extra, so recreation after rotation does not
            // wake the screen again.
            if (savedInstanceState == null) {
                checkForWakeLock(intent);
            }

            // On recreation, only the enum and selection fields are restored here, while the
            // fragment manager restores the fragments. Otherwise a deep link wins, and the contact
            // list is loaded only when none was handled and no list fragment exists.
            if (savedInstanceState != null) {
                restoreSavedValues(savedInstanceState);
            } else if (!checkDeepLinks(intent)
                       && !isContactsListFragmentLoaded()) {
                switchMasterFragment(MasterFragment.CONTACT_LIST, null, false);
            }

            if (contactManager == null) {
                contactManager = new ContactManager();
            }
            // The loading indicator stays until onChatServiceRegistered hides it.
            if (!isChatServiceRegistered()) {
                showLoading(getString(R.string.registering_to_network), false, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the static handle only if this instance owns it, so a newer instance's claim is
        // never wiped.
        changeInstance(null);
        super.onDestroy();
    }

    /**
     * With the wake extra set: a full wake lock that forces the screen on is acquired for 15000
     * ms, and the window is allowed over the keyguard. A delayed task clears those window flags
     * after the same 15000 ms. Without the extra, or with no window or power service, nothing
     * happens.
     */
    private void checkForWakeLock(Intent intent) {
        boolean bWake = false;

        if (intent != null) {
           bWake = intent.getBooleanExtra(EXTRA_WAKEUP_SCREEN, false);
        }

        if (bWake) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            Window window = getWindow();
            if (window != null && pm != null) {
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                                                   | PowerManager.ACQUIRE_CAUSES_WAKEUP, "callWakeLock");
                if (wakeLock != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    wakeLock.acquire(SCREEN_ON_WAKELOCK_TIME);
                    // The flag clearing is delayed by the lock's own timeout, so showing over the
                    // lock screen ends at about the time the wake lock expires. The window is
                    // fetched again because it may differ by then.
                    Utils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Window window = getWindow();
                            if (window != null) {
                                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                                  | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                            }
                        }
                    }, SCREEN_ON_WAKELOCK_TIME);
                }
            }
        }
    }

    /**
     * -1 means the key was absent (onSaveInstanceState skips null enums). Any other value indexes
     * values() directly. Drafts are not restored here but in onRestoreInstanceState.
     */
    private void restoreSavedValues(Bundle savedInstanceState) {
        mSelectedContactId = savedInstanceState.getLong(KEY_SELECTED_CONTACT_ID, -1);
        int masterOrdinal = savedInstanceState.getInt(KEY_MASTER_FRAG, -1);
        int detailOrdinal = savedInstanceState.getInt(KEY_DETAIL_FRAG, -1);
        if (masterOrdinal != -1) {
            masterFrag = MasterFragment.values()[masterOrdinal];
        }
        if (detailOrdinal != -1) {
            mDetailFragment = DetailFragment.values()[detailOrdinal];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null enums are not written, so restoreSavedValues reads its -1 default and leaves the
        // field null.
        if (masterFrag != null) {
            outState.putInt(KEY_MASTER_FRAG, masterFrag.ordinal());
        }
        if (mDetailFragment != null) {
            outState.putInt(KEY_DETAIL_FRAG, mDetailFragment.ordinal());
        }
        outState.putLong(KEY_SELECTED_CONTACT_ID, mSelectedContactId);

        // The map is flattened into UnsentMessage objects because a Bundle cannot hold the map
        // directly. Each entry keeps its contact id and text.
        ArrayList<UnsentMessage> unsentMessageList = new ArrayList<>(unsentMessages.size());
        for (Map.Entry<Long,String> entry : unsentMessages.entrySet()) {
            long contactId = entry.getKey();
            String message = entry.getValue();

            unsentMessageList.add(new UnsentMessage(message, contactId));
        }
        outState.putParcelableArrayList(KEY_UNSET_MESSAGES, unsentMessageList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the draft map from the list written by onSaveInstanceState.
        ArrayList<UnsentMessage> unsentMessageList = savedInstanceState.getParcelableArrayList(KEY_UNSET_MESSAGES);
        for (UnsentMessage unsentMessage : unsentMessageList) {
            unsentMessages.put(unsentMessage.getContactId(), unsentMessage.getMessage());
        }
    }

    /**
     * Null or empty text deletes the draft, so getUnsentMessage then returns null rather than an
     * empty string.
     */
    public void updateUnsentMessage(long idContact, String message) {
        if (TextUtils.isEmpty(message)) {
            unsentMessages.remove(idContact);
        } else {
            unsentMessages.put(idContact, message);
        }
    }

    public String getUnsentMessage(long idContact) {
        return unsentMessages.get(idContact);
    }

    /**
     * The wake check runs at once, while deep-link routing is wrapped in a visible action like
     * every other fragment switch.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            checkForWakeLock(intent);
            addVisibleAction(new IVisibleAction() {
                @Override
                public void run(boolean bInStart) {
                    checkDeepLinks(intent);
                }
            });
        }
        super.onNewIntent(intent);
    }

    /**
     * Returns false when the intent has no EXTRA_DEEPLINK key. When the key exists but its int is
     * missing, of another type or outside 0 to 4, getInt's -1 default or the bounds check leads to
     * an IllegalArgumentException. Otherwise it routes the link and returns true.
     */
    private boolean checkDeepLinks(Intent intent) {
        boolean bIsDeepLink = false;
        Bundle extras = intent.getExtras();
        bIsDeepLink = (extras != null && extras.containsKey(EXTRA_DEEPLINK));
        if (bIsDeepLink) {
            DeepLink[] deepLinks = DeepLink.values();
            DeepLink deepLink = null;
            int deepLinkIndex = extras.getInt(EXTRA_DEEPLINK, -1);
            bIsDeepLink = (deepLinkIndex >= 0 && deepLinkIndex < deepLinks.length);
            if (!bIsDeepLink) {
                throw new IllegalArgumentException("EXTRA_DEEPLINK must be the ordinal of the DeepLink value you want");
            }
            deepLink = deepLinks[deepLinkIndex];
            switch (deepLink) {
                case CONTACT_LIST:
                    // Master links pass addToBackStack false, which pops the whole back stack and
                    // removes the open detail before showing the list.
                    switchMasterFragment(MasterFragment.CONTACT_LIST, null, false);
                    break;
                case SETTINGS:
                    switchMasterFragment(MasterFragment.SETTINGS, null, false);
                    break;
                case WHISPER:
                case CONVERSATION:
                    // Conversation and whisper share the handler, and the flag picks the fragment.
                    // Ordinal 2, for example, is WHISPER, so the flag is true.
                    boolean bWhisper = (deepLink == DeepLink.WHISPER);
                    handleConversationDeepLink(extras.getLong(EXTRA_DEEPLINK_CONTACT_ID, -1), bWhisper);
                    break;
                case CALL:
                    handleCallDeepLink(extras.getLong(EXTRA_DEEPLINK_CONTACT_ID, -1),
                                       extras.getString(EXTRA_DEEPLINK_PUBLIC_KEY));
                    break;
            }
        }
        return bIsDeepLink;

    }

    /**
     * The detail is opened with replace, so a link without a contact id (-1) leaves only the
     * contact list showing.
     */
    private void handleConversationDeepLink(long contactId, boolean bWhisper) {
        ensureContactListIsMaster();
        replaceDetailFragment((bWhisper ? DetailFragment.WHISPER : DetailFragment.CONVERSATION),
                              contactId);
    }

    /**
     * The call screen is pushed rather than replaced, so Back from the call returns to the screen
     * beneath it.
     */
    private void handleCallDeepLink(long contactId, String publicKey) {
        ensureContactListIsMaster();

        // If a contact_id wasn't provided, we stay on the contact list screen.
        if (contactId != -1) {

            Bundle args = new Bundle();
            args.putLong("contact_id", contactId);

            // Add a public key if it exists.
            if (!TextUtils.isEmpty(publicKey)) {
                args.putString("public_key", publicKey);
            }

            switchDetailFragment(DetailFragment.CALL, args);
        }
    }

    /**
     * The list is rebuilt only when it is missing or hidden, and the rebuild clears the back
     * stack. The selected id is set to -1 only around the switchMasterFragment call and then
     * restored.
     */
    private void ensureContactListIsMaster() {
        Bundle args = new Bundle();
        Fragment contactList = getFragmentManager().findFragmentByTag(CONTACT_LIST_FRAGMENT_TAG);
        long contactId = mSelectedContactId;
        mSelectedContactId = -1;
        if (contactList == null || !contactList.isVisible()) {
            switchMasterFragment(MasterFragment.CONTACT_LIST, args, false);
        }
        mSelectedContactId = contactId;
    }

    /**
     * Fired after every back-stack change. It rebuilds the menu, re-derives masterFrag and
     * mDetailFragment from the containers, keeps the settings list highlight in step with whether
     * a detail is showing, and updates the contact list highlight.
     */
    @Override
    public void onBackStackChanged() {
        invalidateOptionsMenu();
        FragmentManager fm = getFragmentManager();
        Fragment master = fm.findFragmentById(R.id.contact_list_container);
        Fragment detail = fm.findFragmentById(R.id.contact_detail_container);
        updateMasterDetailReferences(master, detail);
        if (master != null) {
            boolean isMasterSettings = master.getTag().equals(MasterFragment.SETTINGS.tag());
            // Settings with no visible detail, for example after Back closed one: the highlighted
            // row is remembered and cleared. If row 3 was highlighted,
            // previousSettingsListSelection becomes 3, and when a detail later opens with nothing
            // highlighted, row 3 is highlighted again.
            if (isMasterSettings && (detail == null || !detail.isVisible())) {
                SettingsListFragment settings = (SettingsListFragment)master;
                //Saving activated position to a member to set it later.
                previousSettingsListSelection = settings.getActivatedPosition();
                settings.clearActivatedPosition();
                settings.updateUp();
            }
            else if (isMasterSettings) {
                SettingsListFragment settings = (SettingsListFragment)master;
                if (settings.getActivatedPosition() == -1 &&
                    previousSettingsListSelection != -1) {
                    settings.setActivatedPosition(previousSettingsListSelection);
                }
            }
            else {
                // Any other master discards the remembered settings row.
                previousSettingsListSelection = -1;
            }
            if (detail != null) {
                boolean isMasterContactList = master.getTag().equals(MasterFragment.CONTACT_LIST.tag());
                boolean isDetailConvo = detail.getTag().equals(DetailFragment.CONVERSATION.tag());
                boolean isDetailWhisper = detail.getTag().equals(DetailFragment.WHISPER.tag());
                long selectedContactId;
                // With the contact list as master, a conversation or whisper detail highlights
                // mSelectedContactId, and any other detail clears the highlight with -1. Any other
                // master returns here without touching a highlight.
                if (isMasterContactList) {
                    if (!isDetailConvo && !isDetailWhisper) {
                        selectedContactId = -1;
                    } else {
                        selectedContactId = mSelectedContactId;
                    }
                } else {
                    return;
                }
                if (isMasterContactList && master.isVisible()) {
                    ((ContactListFragment) master).setSelectedContact(selectedContactId);
                }
            }
        }
    }

    /**
     * Dual pane reads both containers. Single pane has only the list container, whose fragment may
     * be either a master or a detail.
     */
    private void updateMasterDetailReferences(Fragment masterFragment,
                                              Fragment detailFragment) {
        if (isDualPane()) {
            updateFragReferencesDualPane(masterFragment, detailFragment);
        } else {
            updateFragReferencesSinglePane(masterFragment);
        }
    }

    /**
     * A missing master clears masterFrag, and a found one is matched to the MasterFragment with
     * the same tag. A missing or hidden detail clears mDetailFragment. Otherwise the first
     * DetailFragment whose tag matches is used.
     */
    private void updateFragReferencesDualPane(Fragment masterFragment,
                                              Fragment detailFragment) {
        if (masterFragment == null) {
            masterFrag = null;
        } else {
            if (!masterFragment.isVisible()) {
                masterFrag = null;
            }
            for (MasterFragment master : MasterFragment.values()) {
                if (master.tag().equals(masterFragment.getTag())) {
                    masterFrag = master;
                }
            }
        }
        if (detailFragment == null || !detailFragment.isVisible()) {
            mDetailFragment = null;
        } else {
            for (DetailFragment detail : DetailFragment.values()) {
                if (detail.tag().equals(detailFragment.getTag())) {
                    mDetailFragment = detail;
                    break;
                }
            }
        }
    }

    /**
     * The one container holds either a master or a detail, so the fragment's tag is tried against
     * the master tags first. Only if none match is it tried against the detail tags. A matching
     * but hidden fragment sets the corresponding field to null, and a null fragment changes
     * nothing.
     */
    private void updateFragReferencesSinglePane(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        boolean found = false;
        MasterFragment[] masters = MasterFragment.values();
        int count = masters.length;
        for (int index = 0; index < count; index++) {
            MasterFragment master = masters[index];
            if (master.tag().equals(fragment.getTag())) {
                if (!fragment.isVisible()) {
                    masterFrag = null;
                } else {
                    masterFrag = master;
                }
                found = true;
                break;
            }
        }
        if (!found) {
            DetailFragment[] details = DetailFragment.values();
            count = details.length;
            for (int index = 0; index < count; index++) {
                DetailFragment detail = details[index];
                if (detail.tag().equals(fragment.getTag())) {
                    if (fragment.isVisible()) {
                        mDetailFragment = detail;
                    } else {
                        mDetailFragment = null;
                    }
                    break;
                }
            }
            return;
        }
    }

    /**
     * The deletion receiver is unregistered before the base pause runs, and updateHibernation runs
     * after it.
     */
    @Override
    protected void onPause() {
        unregisterContactDeletionReceiver();
        super.onPause();
        updateHibernation();
    }

    /**
     * Mirror of onPause: the receiver is registered again after the base resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerContactDeletionReceiver();
        updateHibernation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindToChatService();
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onStop() {
        getFragmentManager().removeOnBackStackChangedListener(this);
        unregisterContactDeletionReceiver();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        hideAllMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void hideAllMenuItems(Menu menu) {
        int[] resIds = new int[]{R.id.action_call, R.id.action_search};
        for (int resId : resIds) {
            MenuItem menuItem = menu.findItem(resId);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * Settings opens the settings master and exit starts shutdown. Any other item goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                gotoSettingsPage();
                break;
            case R.id.action_exit:
                exitApplication();
                break;
            default:
                bHandled = false;
                break;
        }
        return bHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the fragment manager knows a fragment under the contact list tag, whether or
     * not it is visible.
     */
    private boolean isContactsListFragmentLoaded() {
        return(getContactsListFragment() != null);
    }

    private ContactListFragment getContactsListFragment() {
        return (ContactListFragment)getFragmentManager().findFragmentByTag(MasterFragment.CONTACT_LIST.tag);
    }

    /**
     * Same tag-based test for the settings list.
     */
    private boolean isSettingsListFragmentLoaded() {
        return(getSettingsListFragment() != null);
    }

    private SettingsListFragment getSettingsListFragment() {
        return (SettingsListFragment)getFragmentManager().findFragmentByTag(MasterFragment.SETTINGS.tag);
    }

    /**
     * The static handle is released first. Every contact is then marked offline asynchronously,
     * and the chat service is stopped with true only after that completes. The activity itself is
     * not finished here.
     */
    private void exitApplication() {
        Runnable finalAction = new Runnable() {
            @Override
            public void run() {
                ChatServerService service = getChatService();
                if (service != null) {
                    service.stopService(true);
                }
            }
        };
        changeInstance(null);
        contactManager.setAllContactsOfflineAsync(finalAction);
    }

    /**
     * Hides the loading indicator shown in onCreate, then sends the stop-after-notification
     * broadcast with false.
     */
    @Override
    protected void onChatServiceRegistered() {
        super.onChatServiceRegistered();
        hideLoading();
        BroadcastCentral.sendStopAfterNotificationShown(this,
                                                        false);
    }

    /**
     * Each contact's email identifiers and then its phone identifiers are filtered to those with a
     * public key. Contacts left with none are skipped. If nothing remains, including a null
     * collection, success is reported at once. Otherwise one request is sent per contact, and a
     * shared monitor counts one callback per request. With three requests and two errors, the
     * result is success. If all three fail, the listener gets CREATION_FAILED, or a generic error
     * is shown when there is no listener.
     */
    public void addFriendRequests(Collection<ExternalContact> externalContacts,
                                  final SuccessFailListener<BitTorrentCommunicator.ResponseCode> listener) {
        final ArrayList<Invitation> invitations = new ArrayList<>();
        if (externalContacts != null) {
            // Collect the identifiers of each external contact that have a public key
            for (ExternalContact externalContact: externalContacts) {
                Set<Identifier> ids = externalContact.getEmailIdentifiers();
                final ArrayList<Identifier> idsToinvite = new ArrayList<>();
                if (ids != null) {
                    for (Identifier id: ids) {
                        if (id.hasPublicKey()) {
                            idsToinvite.add(id);
                        }
                    }
                }
                ids = externalContact.getPhoneIdentifiers();
                if (ids != null) {
                    for (Identifier id: ids) {
                        if (id.hasPublicKey()) {
                            idsToinvite.add(id);
                        }
                    }
                }
                if (!idsToinvite.isEmpty()) {
                    invitations.add(new Invitation(externalContact, idsToinvite));
                }
            }
        }
        if (invitations.isEmpty()) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            // First call addFriendRequest on each person
            // Then call the success/failure callback once they have all completed
            ContactManager.IInviteListener monitor = new ContactManager.IInviteListener() {
                // One callback is expected per addFriendRequestAsync call, so the target is the
                // number of contacts, not identifiers.
                public final int mTargetCount = invitations.size();
                public int mResultCount = 0;
                private int mErrorCount = 0;

                @Override
                public void onInviteError(ContactManager.IInviteListener.Error error,
                                          BitTorrentCommunicator.ResponseCode response) {
                    err(error.toString() + ", response: " + response);
                    boolean complete = false;
                    // The counters are updated under the monitor's lock in case callbacks arrive
                    // on different threads. The completion check is read inside the lock, but
                    // onTaskComplete is called outside it.
                    synchronized (this) {
                        ++mErrorCount;
                        ++mResultCount;
                        complete = (mResultCount >= mTargetCount);
                    }
                    if (complete) {
                        onTaskComplete();
                    }
                }

                @Override
                public void onInvitedFriend() {
                    boolean complete = false;
                    synchronized (this) {
                        ++mResultCount;
                        complete = (mResultCount >= mTargetCount);
                    }
                    if (complete) {
                        onTaskComplete();
                    }
                }

                private void onTaskComplete() {
                    boolean ok = false;
                    synchronized (this) {
                        // Overall success needs at least one request without an error. Failure
                        // means every request errored.
                        ok = (mErrorCount < mTargetCount);
                    }
                    if (listener == null) {
                        if (!ok) {
                            error(R.string.error_communicator_generic);
                        }
                    } else {
                        if (ok) {
                            listener.onSuccess();
                        } else {
                            listener.onFailure(BitTorrentCommunicator.ResponseCode.CREATION_FAILED);
                        }
                    }
                }
            };
            for (Invitation invitation : invitations) {
                addFriendRequestAsync(invitation.mContact, invitation.mIdentifiers, monitor);
            }
        }
    }

    /**
     * Delegates to the contact manager, passing this activity as the context.
     */
    public void addFriendRequestAsync(ExternalContact externalContact,
                                      Collection<Identifier> identifiers,
                                      ContactManager.IInviteListener listener) {
        contactManager.addFriendRequestAsync(this, externalContact, identifiers, listener);
    }

    /**
     * Pops the add-contact flow down to and including its first screen. Which entry is popped
     * depends on the loaded master, and the contact list is checked first.
     */
    public void onFinishAddingFriend()
    {
        FragmentManager fm = getFragmentManager();
        if (isContactsListFragmentLoaded()) {
            fm.popBackStack(DetailFragment.ADD_CONTACT.tag,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (isSettingsListFragmentLoaded()) {
            fm.popBackStack(DetailFragment.ADD_CONTACT_IN_PERSON.tag,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The action is checked again before reading the contact id from the broadcast. It is
     * registered in onResume and unregistered in onPause and onStop.
     */
    private final LocalOrderedBroadcastReceiver broadcastContactDeletionReceiver = new LocalOrderedBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brinodex.chat.broadcast.friendDeleted".equals(intent.getAction())) {
                onContactDeleted(BroadcastCentral.getContactId(intent));
            }
        }
    };

    private void registerContactDeletionReceiver() {
        registerLocalReceiver(broadcastContactDeletionReceiver,
                              new IntentFilter("com.brinodex.chat.broadcast.friendDeleted"));
    }

    private void unregisterContactDeletionReceiver() {
        unregisterLocalReceiver(broadcastContactDeletionReceiver);
    }

    /**
     * May be null when no detail is shown or it was cleared by a master switch.
     */
    public DetailFragment getDetailFrag()
    {
        return mDetailFragment;
    }

    /**
     * Looks for an open conversation, then a whisper. If it belongs to the deleted contact, its
     * back-stack entry is popped immediately (inclusive). The current detail is then removed in a
     * new transaction, which covers a dual-pane detail opened by replace, which has no back-stack
     * entry to pop.
     */
    private void onContactDeleted(final long contactId) {
        addVisibleAction(new IVisibleAction() {
            @Override
            public void run(boolean bInStart) {
                FragmentManager fm = getFragmentManager();
                AbstractConversationDetailFragment detailFragment =
                                 (AbstractConversationDetailFragment)
                                   fm.findFragmentByTag(DetailFragment.CONVERSATION.tag);
                if (detailFragment == null) {
                    detailFragment =
                        (AbstractConversationDetailFragment)fm.findFragmentByTag(DetailFragment.WHISPER.tag);
                }
                if (detailFragment != null) {
                    if (detailFragment.getContactId() == contactId) {
                        fm.popBackStackImmediate(detailFragment.getTag(),
                                                 FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        removeAllDetailFragments(fm, fragmentTransaction);
                        fragmentTransaction.commit();
                    }
                }
            }
        });
    }

    /**
     * Ignores unknown contacts and contacts that cannot take messages. In single pane a
     * conversation is always pushed. In dual pane, a visible chat already showing this contact is
     * left alone. Otherwise it is replaced, and the whisper type is kept if the open chat was a
     * whisper. For example, with a whisper for contact 7 open, tapping contact 9 opens a whisper
     * for 9, and tapping 7 again changes nothing.
     */
    public void onContactSelected(long contactId, int indexMessage) {
        Contact contact = ContactTable.getInstance().getContact(contactId);
        if (contact != null && contact.canAddMessages()) {
            DetailFragment detailFragment = DetailFragment.CONVERSATION;
            boolean bDualPane = isDualPane();
            boolean bProceed = false;

            // Stored before any switch, so the list highlight and later master rebuilds see the
            // new selection even when no fragment changes.
            mSelectedContactId = contactId;
            if (bDualPane) {
                boolean bWhisper = false;
                FragmentManager fm = getFragmentManager();
                AbstractConversationDetailFragment fragment =
                                 (AbstractConversationDetailFragment)
                                    fm.findFragmentByTag(DetailFragment.CONVERSATION.tag());
                if (fragment == null) {
                    fragment =
                    (AbstractConversationDetailFragment)fm.findFragmentByTag(DetailFragment.WHISPER.tag());
                    bWhisper = (fragment != null);
                }
                if (fragment == null ||
                    !fragment.isVisible() ||
                    fragment.getContactId() != contactId) {
                    bProceed = true;
                    if (bWhisper) {
                        detailFragment = DetailFragment.WHISPER;
                    }
                }
            } else {
                bProceed = true;
            }
            if (bProceed) {
                Bundle args = new Bundle();
                args.putLong("contact_id", contactId);
                // The message index travels with the contact id so the chat can position itself on
                // a given message.
                args.putInt("message_index", indexMessage);
                if (bDualPane) {
                    replaceDetailFragment(detailFragment, args);
                } else {
                    switchDetailFragment(detailFragment, args);
                }
            }
        }
    }

    /**
     * Only single pane sets a title, the import-contacts title. Dual pane leaves the action bar as
     * it is.
     */
    @Override
    public void customizeActionBar() {
        if (isDualPane()) {
            return;
        } else {
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(getString(R.string.settings_import_contacts_title));
            return;
        }
    }

    @Override
    public void finishImportingContacts(SuccessFailListener<BitTorrentCommunicator.ResponseCode> listener) {
        // The adding-friends notice is shown only for a non-null collection, though
        // addFriendRequests is called either way and reports success for nothing to add.
        Collection<ExternalContact> externalContacts = this.getExternalContactsToRequest();
        if (externalContacts != null) {
            inform(R.string.adding_friends);
        }
        addFriendRequests(externalContacts, listener);
        FragmentManager fragmentManager = getFragmentManager();
        // Dual pane pops the invite screen if present and returns the add-friends screen from its
        // unselect mode. Single pane pops the add-friends entry inclusive, which also drops any
        // invite screen pushed above it.
        if (isDualPane()) {
            Fragment inviteFriendsFragment = fragmentManager.findFragmentByTag(DetailFragment.SETTINGS_IMPORT_INVITE.tag());
            if (inviteFriendsFragment != null) {
                fragmentManager.popBackStack(DetailFragment.SETTINGS_IMPORT_INVITE.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            GoogleAddFriendsFragment fragment = (GoogleAddFriendsFragment)fragmentManager.findFragmentByTag(DetailFragment.SETTINGS_IMPORT_ADD.tag());
            if (fragment.getSelectionMode() == GoogleContactInviteFragment.SelectionMode.UNSELECT) {
                fragment.applySelectionMode();
            }
        } else {
            fragmentManager.popBackStack(DetailFragment.SETTINGS_IMPORT_ADD.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Both import screens are pushed, so Back walks back through them.
     */
    @Override
    public void switchToImportContactFragment(ImportContactsFragments fragmentId, Bundle args) {
        switch (fragmentId) {
            case ADD_CONTACTS: {
                switchDetailFragment(DetailFragment.SETTINGS_IMPORT_ADD, args);
                break;
            }
            case INVITE_CONTACTS: {
                switchDetailFragment(DetailFragment.SETTINGS_IMPORT_INVITE, args);
                break;
            }
        }
    }

    /**
     * The base handling runs first. When coming from the authcode screen, that screen's entry is
     * popped and a phone or email verified message is shown. Otherwise the auth confirmation entry
     * is popped, any contact info screen is refreshed, and the approved screen is pushed for this
     * identifier.
     */
    @Override
    public void completeRegistrationInfo(String identifier,
                                         String username,
                                         Identifier.Type identifierType,
                                         boolean bFromSettingsVerifyAuthcodeFragment) {
        onCompleteRegistrationInfo(identifier, identifierType);
        FragmentManager fm = getFragmentManager();
        if (bFromSettingsVerifyAuthcodeFragment) {
            fm.popBackStack(DetailFragment.SETTINGS_VERIFY_AUTHCODE.tag,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
            inform((identifierType == Identifier.Type.PHONE) ? R.string.settings_phone_verified : R.string.settings_email_verified);
        } else {
            fm.popBackStack(DetailFragment.SETTINGS_CONTACT_INFO_AUTH.tag,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ContactInfoSettingsFragment fragment = (ContactInfoSettingsFragment)
                                                   fm.findFragmentByTag(DetailFragment.SETTINGS_CONTACT_INFO.tag);
            if (fragment != null) {
                fragment.refreshUI();
            }
            Bundle args = new Bundle();
            args.putString("identity", identifier);
            // The type is passed as its ordinal, so the receiving fragment must map it back
            // through Identifier.Type values.
            args.putInt("identity_type",
                        identifierType.ordinal());
            switchDetailFragment(DetailFragment.SETTINGS_CONTACT_INFO_APPROVED, args);
        }
    }

    /**
     * Shows the mistyped-identity dialog for the given identity.
     */
    @Override
    public void onMistypedSomething(String identity) {
        MistypedSomethingDialog dialog = MistypedSomethingDialog.newInstance(identity);
        dialog.showDialog(this, null);
    }

    /**
     * Acts only in single pane and only while a conversation or whisper is visible. It pushes the
     * call screen with start_call and isSourceContactConvo set, so Back returns to the chat. In
     * dual pane or with no visible chat, this override does nothing.
     */
    @Override
    protected void onHandleIncomingCall(long contactId, String publicKey) {
        if (!isDualPane()) {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(DetailFragment.CONVERSATION.tag());
            if (fragment == null) {
                fragment = fm.findFragmentByTag(DetailFragment.WHISPER.tag());
            }
            if (fragment != null && fragment.isVisible()) {
                Bundle args = new Bundle();
                args.putLong("contact_id", contactId);
                // Add a public key if it exists.
                if (!TextUtils.isEmpty(publicKey)) {
                    args.putString("public_key", publicKey);
                }
                args.putBoolean("start_call", true);
                args.putBoolean("isSourceContactConvo", true);
                switchDetailFragment(DetailFragment.CALL, args);
            }
        }
    }

    /**
     * The ordinals are the values sent in EXTRA_DEEPLINK, so reordering these five constants
     * changes what existing intents open.
     */
    public enum DeepLink {
        CONTACT_LIST,
        CONVERSATION,
        WHISPER,
        CALL,
        SETTINGS
    }
}
