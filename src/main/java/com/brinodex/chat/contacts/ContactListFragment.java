/*
 * Shows the contact list as a fragment: it loads contacts through ContactManager into a
 * ContactAdapter and switches between the list and an empty-list image. Data arrives
 * asynchronously: refreshDisplay asks for all contacts or a filtered set, processContactResults
 * rebuilds the adapter and the invitation count, and with a search filter it also chains a
 * conversation search before the loading spinner is hidden. Local broadcasts, registered in
 * onResume and dropped in onPause, feed contact, message and service events into those same
 * refresh paths. The action bar icon is redrawn as a bitmap whose badge counts pending invitations
 * plus a nag flag, and the adapter's edit mode decides which action items and up behaviour apply.
 * Once the chat service starts, stored onboarding friend requests and re-invitations are taken,
 * cleared and processed, ending in a reinvitationComplete broadcast that triggers another refresh.
 */
package com.brinodex.chat.contacts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.IVisibleAction;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.ContactAdapter;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastManager;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.chatserver.IChatServerServiceBinder;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.conversation.AbstractConversationDetailFragment;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.dialogs.ContactNameDialog;
import com.brinodex.chat.managers.AlertManager;
import com.brinodex.chat.managers.CallManager;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.DatabaseRequestCallback;
import com.brinodex.chat.managers.MessageManager;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.managers.WhisperManager;
import com.brinodex.chat.modal.Call;
import com.brinodex.chat.util.ConcurrentAsyncTask;
import com.brinodex.chat.util.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Listens to CallManager so the adapter can mark the contact in an active call. The selection is
 * kept twice: as a list position and as a contact id. The id survives re-sorting and filtering,
 * and the position is re-derived from it.
 */
@SuppressWarnings("ConstantConditions")
public class ContactListFragment extends BaseChatFragmentWithoutRetry
                                 implements CallManager.CallListener
{
    /**
     * Bundle keys used by onSaveInstanceState and read back in onActivityCreated; each is written
     * only when its value is not -1.
     */
    private static final String ACTIVATED_POSITION = "activated_position";
    private static final String ACTIVATED_CONTACT_ID = "activated_contact_id";

    // Badge icon state.
    private final Paint mPaint = new Paint();
    /**
     * Reused scratch rectangle that receives the measured bounds of the badge text, so redrawing
     * the icon does not allocate a new Rect each time.
     */
    private final Rect mTextRect;

    // List fragment state.
    private ContactAdapter mContactAdapter;
    private ImageView mEmptyContacts;
    private ProgressBar loadingList;
    private ListView mListView;
    private EditText searchEdit;

    /**
     * These listeners are built once in the constructor, so the same receiver instance that was
     * registered is the one unregistered in onPause, and each async query reports back through a
     * stable callback.
     */
    private final ContactBroadcastReceiver mContactBroadcastReceiver;
    private final ContactDatabaseListener mContactDatabaseListener;
    private final ContactInvitationsListener mContactInvitationsListener;
    private final ConversationDatabaseListener mConversationDatabaseListener;

    private ContactManager contactManager;
    private MessageManager messageManager;
    private CallManager callManager;

    /**
     * Number of contacts that wait for accept/reject or have a pending merge, as counted by
     * processContactResults or returned by getInvitationsAsync. It feeds the action bar badge, and
     * a change in it is what triggers a redraw of the icon.
     */
    private int mPendingInvitationsCount;

    /**
     * Null means no filter. An empty search box is stored as null and never as an empty string, so
     * a null check alone picks between loading all contacts and searching.
     */
    private String mCurrentSearchFilter;
    private final SearchTextWatcher mSearchTextWatcher;
    /**
     * Created in onCreateView and set to null in onDestroyView; scheduleSearch checks for null, so
     * edits made while there is no view schedule nothing.
     */
    private Handler mSearchTextHandler;
    /**
     * A single Runnable instance is kept because Handler.removeCallbacks matches on the same
     * object; a new Runnable per keystroke could not cancel the earlier pending search.
     */
    private final Runnable mSearchTextAction;

    /**
     * Contact id of the selected row, or -1 for none. It may come from saved state, from the
     * "selected_contact_id" argument or from setSelectedContact.
     */
    private long mSelectedContactId;

    /**
     * Checked list position, or -1 for none; only setActivatedPosition changes it.
     */
    private int selectedPosition;

    /**
     * Builds the badge paint and the listeners up front so they exist before any lifecycle
     * callback can use them, and starts with no selection and zero pending invitations.
     */
    public ContactListFragment() {
        // Badge icon state.
        mPaint.setAntiAlias(true);
        mTextRect = new Rect();

        mContactBroadcastReceiver = new ContactBroadcastReceiver();
        mContactDatabaseListener = new ContactDatabaseListener();
        mContactInvitationsListener = new ContactInvitationsListener();
        mConversationDatabaseListener = new ConversationDatabaseListener();

        mPendingInvitationsCount = 0;

        mSearchTextWatcher = new SearchTextWatcher();
        mSearchTextAction = new Runnable() {
            @Override
            public void run() {
                onSearchTextChanged();
            }
        };

        mSelectedContactId = -1;
        selectedPosition = -1;
    }

    private boolean inEditMode() {
        return mContactAdapter != null && mContactAdapter.inEditMode();
    }

    /**
     * Reports whether edit mode was on when called, then clears edit mode either way. The
     * up-button listener uses a false result to fall through to the settings page.
     */
    public boolean handleBackPressed() {
        boolean bHandled = inEditMode();

        mContactAdapter.clearEditMode();

        return bHandled;
    }

    /**
     * Builds the action items from the adapter's state. In edit mode each delete or rename item
     * needs its own condition: deletions pending, messages on the active contact, or an active
     * contact id other than -1. Otherwise add and settings always appear, and edit appears only
     * for a non-empty list. EXIT is added in both modes.
     */
    @Override
    protected void onCreateActions(Set<BaseChatFragmentWithRetry.ActionItems> actions) {
        if (inEditMode()) {
            if (mContactAdapter.areDeletionsPending()) {
                actions.add(BaseChatFragmentWithRetry.ActionItems.DELETE_CONTACTS);
            }

            if (mContactAdapter.doesActiveContactHaveMessages()) {
                actions.add(BaseChatFragmentWithRetry.ActionItems.DELETE_MESSAGES);
            }

            if (mContactAdapter.getActiveContactId() != -1) {
                actions.add(BaseChatFragmentWithRetry.ActionItems.EDIT_NAME);
            }
        } else {
            actions.add(BaseChatFragmentWithRetry.ActionItems.ADD_CONTACT);

            if (mContactAdapter != null && !mContactAdapter.isEmpty()) {
                actions.add(BaseChatFragmentWithRetry.ActionItems.EDIT);
            }

            actions.add(BaseChatFragmentWithRetry.ActionItems.SETTINGS);
        }

        actions.add(BaseChatFragmentWithRetry.ActionItems.EXIT);
    }

    /**
     * Undoes what onResume set up: invitation suppression, the badge icon, broadcast receivers and
     * the call listener. Events that arrive while paused are therefore missed here and picked up
     * by the refreshDisplay in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        AlertManager.clearInvitationSuppression(this);
        resetActionBar();
        mContactBroadcastReceiver.unregisterContactEventReceivers();

        if (callManager != null) {
            callManager.removeListener(this);
        }
    }

    /**
     * Registers the broadcast receivers before calling refreshDisplay, so events fired during the
     * query still reach the fragment. The call listener is added only when the service is already
     * bound; otherwise the bind callback in onActivityCreated adds it.
     */
    @Override
    public void onResume() {
        super.onResume();

        AlertManager.setInvitationSuppression(this, true);
        refreshActionBar();
        mContactBroadcastReceiver.registerContactEventReceivers();
        refreshDisplay();

        if (callManager != null) {
            callManager.addListener(this);
            updateInCallStatus();
        }
    }

    /**
     * Handles the contact-specific ids here and always passes the item on to the superclass as
     * well, which supplies the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_contact) {
            onAddContactClicked();
        } else if (id == R.id.action_delete_contacts) {
            onDeleteContactsClicked();
        } else if (id == R.id.action_delete_messages) {
            onDeleteMessagesClicked();
        } else if (id == R.id.action_edit) {
            mContactAdapter.setEditMode();
        } else if (id == R.id.action_edit_name) {
            onEditNameClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStyleActionBar(ActionBar bar) {
        Resources res = getResources();

        setActionBarBackgroundColor(bar, res.getColor(R.color.BleepActionBarBG));
    }

    /**
     * Rebuilds the action items and icon. When setupActionBar cannot finish, for instance because
     * the bar has no height yet, it reposts itself every 500 ms for as long as the fragment stays
     * added. Once setup succeeds, the options menu is invalidated so the new items show.
     */
    private void refreshActionBar() {
        if (isAdded()) {
            updateActionItems();

            if (setupActionBar()) {
                Activity activity = getActivity();

                activity.invalidateOptionsMenu();
            } else {
                Utils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshActionBar();
                    }
                }, 500);
            }
        }
    }

    /**
     * On pause the badge icon is swapped for a transparent drawable and the title is cleared.
     */
    private void resetActionBar() {
        ActionBar bar = getActionBar();

        if (bar != null) {
            bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            bar.setTitle("");
        }
    }

    /**
     * Returns true only when the icon was fully set: always in edit mode, and in normal mode only
     * when the bar already has a height. A false return with a non-null bar leaves the plain logo
     * in place and makes refreshActionBar retry.
     */
    private boolean setupActionBar() {
        boolean bSetup = false;
        ActionBar bar = getActionBar();

        if (bar != null) {
            if (inEditMode()) {
                bSetup = true;

                bar.setIcon(R.drawable.ic_bleep_logo_reversed);
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
            } else {
                // In single-pane mode, hide the up arrow but keep the home button enabled.
                if (!isDualPane()) {
                    bar.setDisplayHomeAsUpEnabled(false);
                    bar.setHomeButtonEnabled(true);
                }

                // The bar height is zero before layout, and drawing the badge bitmap is skipped
                // until it is known.
                int hBar = bar.getHeight();

                if (hBar > 0) {
                    BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
                    boolean bNagUserToAddId = app.getNagUserToAddId();
                    // The badge number adds one when the user should be nagged to add an ID; for
                    // example, 2 pending invitations plus the nag gives a badge of 3.
                    int nBadge = mPendingInvitationsCount + (bNagUserToAddId ? 1 : 0);
                    boolean bDrawBadge = nBadge > 0;
                    Resources res = getResources();
                    BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(R.drawable.ic_bleep_logo_reversed);
                    Bitmap bmpIcon = drawable.getBitmap();
                    int hIcon = bmpIcon.getHeight();
                    int wIcon = bmpIcon.getWidth();
                    int xIcon = 0;
                    int yIcon = 0;
                    // Without a badge, the badge size and pad are zero and the bitmap is just the
                    // logo.
                    int hBadge = bDrawBadge ?
                                     res.getDimensionPixelSize(R.dimen.BleepBadgeSize) : 0;
                    int wBadge = hBadge;
                    int wPad = bDrawBadge ?
                                   res.getDimensionPixelSize(R.dimen.BleepPad) : 0;
                    Bitmap bmp;
                    Canvas canvas;

                    // The badge is clamped to the icon's size in each dimension, then made square
                    // using the larger side, so the bubble is a circle. For example, a 30x48 icon
                    // with a 40 px badge size gives a height of 40 and a width of 30, which then
                    // becomes 40 again.
                    if (hBadge > hIcon) {
                        hBadge = hIcon;
                    }

                    if (wBadge > wIcon) {
                        wBadge = wIcon;
                    }

                    if ((hBadge <= 0) || (wBadge <= 0)) {
                        wPad = 0;
                        wBadge = 0;
                    } else if (hBadge > wBadge) {
                        wBadge = hBadge;
                    }

                    // Canvas layout for, e.g., a 48x48 logo, a 20 px badge and a 4 px pad: the
                    // bitmap is 72 wide and 48 high, with the logo at the left.
                    int h = Math.max(hIcon, hBadge);
                    int w = wIcon + wPad + wBadge;

                    bmp = Bitmap.createBitmap(w, h, bmpIcon.getConfig());
                    canvas = new Canvas(bmp);
                    canvas.drawBitmap(bmpIcon, xIcon, yIcon, mPaint);

                    if (bDrawBadge) {
                        int bgColor = res.getColor(R.color.BleepTextDark);
                        int fgColor = res.getColor(R.color.BleepWhite);
                        // Counts above 9 show the nine_plus string instead of the number, so the
                        // text fits in the bubble.
                        String string = nBadge > 9 ? getString(R.string.nine_plus) : Integer.toString(nBadge);
                        int dBubble = wBadge;
                        int rBubble = dBubble / 2;
                        // Bubble centre with the example numbers: x = 0 + 48 + 4 + 10 = 62, and y
                        // = 48 / 2 = 24, with a radius of 10.
                        int xBubble = xIcon + wIcon + wPad + rBubble;
                        int yBubble = h / 2;
                        int hText = res.getDimensionPixelSize(R.dimen.BleepBadgeTextSize);
                        int xText;
                        int yText;

                        // A text size below the radius or at least the diameter is replaced by the
                        // radius. With a 20 px bubble, a 24 px dimension becomes 10, while 14 is
                        // kept.
                        if ((hText < rBubble) || (hText >= dBubble)) {
                            hText = rBubble;
                        }

                        mPaint.setColor(bgColor);
                        canvas.drawCircle(xBubble, yBubble, rBubble, mPaint);

                        mPaint.setColor(fgColor);
                        mPaint.setTextAlign(Paint.Align.CENTER);
                        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        mPaint.setTextSize(hText);
                        mPaint.getTextBounds(string, 0, string.length(), mTextRect);
                        // From here hText holds the measured glyph height rather than the
                        // requested text size, and it is used for vertical centring.
                        hText = mTextRect.height();
                        xText = xBubble;
                        // Text is drawn from its baseline, so placing the baseline half the
                        // measured height below the bubble centre centres the glyphs vertically;
                        // CENTER alignment already centres them horizontally on xBubble.
                        yText = yBubble + hText / 2;

                        canvas.drawText(string, xText, yText, mPaint);
                    }

                    drawable = new BitmapDrawable(res, bmp);
                    bar.setIcon(drawable);

                    bSetup = true;
                } else {
                    // The bar is not laid out yet: the plain logo is shown and false is returned,
                    // so refreshActionBar tries again.
                    bar.setIcon(R.drawable.ic_bleep_logo_reversed);
                }
            }

            bar.setTitle("");
        }

        return bSetup;
    }

    /**
     * The adapter and the search handler are created only once and reused if the view is
     * recreated, but each new EditText needs the search watcher attached again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView;

        super.onCreateView(inflater, container, savedInstanceState);

        contentView = inflater.inflate(R.layout.fragment_contacts, container, false);

        mEmptyContacts = (ImageView) contentView.findViewById(R.id.empty_contacts);
        loadingList = (ProgressBar) contentView.findViewById(R.id.loading_list);

        mListView = (ListView) contentView.findViewById(R.id.contact_list);

        if (mContactAdapter == null) {
            mContactAdapter = new ContactAdapter(getActivity());
        }

        mListView.setAdapter(mContactAdapter);

        searchEdit = (EditText) contentView.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(mSearchTextWatcher);

        if (mSearchTextHandler == null) {
            mSearchTextHandler = new Handler();
        }

        return contentView;
    }

    /**
     * Cancels any pending debounced search and drops the handler, so a search cannot run against a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        WhisperManager whisperManager = WhisperManager.getInstance(getActivity());

        if (whisperManager != null) {
            whisperManager.detachNotificationAnimations();
        }

        if (mSearchTextHandler != null) {
            mSearchTextHandler.removeCallbacks(mSearchTextAction);
            mSearchTextHandler = null;
        }

        super.onDestroyView();
    }

    /**
     * Runs after onCreateView, so the list view and adapter already exist when the saved selection
     * and conversations are restored here. A saved bundle takes precedence over the fragment
     * arguments for the selected contact.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ChatActivity activity;
        Bundle args;
        ChatServerService service;

        super.onActivityCreated(savedInstanceState);
        activity = (ChatActivity) getActivity();

        if (contactManager == null) {
            contactManager = new ContactManager();
        }

        if (messageManager == null) {
            messageManager = new MessageManager();
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ACTIVATED_POSITION)) {
                setActivatedPosition(savedInstanceState.getInt(ACTIVATED_POSITION));
            }

            if (savedInstanceState.containsKey(ACTIVATED_CONTACT_ID)) {
                mSelectedContactId = savedInstanceState.getLong(ACTIVATED_CONTACT_ID);
            }

            // Paired with saveConversations in onSaveInstanceState; the visibility of the empty
            // image is recomputed right after from the restored adapter.
            mContactAdapter.loadConversations(savedInstanceState);

            showEmptyContacts();
        } else {
            args = getArguments();

            if (args != null) {
                mSelectedContactId = args.getLong("selected_contact_id", -1);
            }
        }

        // In dual pane a restored or passed-in selection opens that contact's conversation
        // straight away, with no particular message targeted.
        if ((mSelectedContactId != -1) && isDualPane()) {
            activity.onContactSelected(mSelectedContactId, AbstractConversationDetailFragment.INVALID_MESSAGE_INDEX);
        }

        // get the call manager so we can see if we are in a call and pass this along to the contact adapter
        service = activity.getChatService();

        if (service == null) {
            // The service is not bound yet, so the call manager arrives later through this
            // callback, and the listener is attached here.
            activity.bindToChatService(new IChatServerServiceBinder() {
                @Override
                public void onBindToChatServerService(ChatServerService service) {
                    ChatActivity activity = (ChatActivity) getActivity();

                    // Activity may get destroyed while this request is being processed.
                    if (activity != null) {
                        callManager = service.getCallManager();
                        updateInCallStatus();
                        // A service started during onboarding announced its startup before this
                        // list existed, so the friends chosen there are requested now.
                        processOnboardingContacts();
                        // When the activity is paused, the listener is left for onResume to add,
                        // because onResume only adds it once callManager is set.
                        if (!activity.isPaused()) {
                            callManager.addListener(ContactListFragment.this);
                        }
                    }
                }
            });
        } else {
            // Already bound: onResume, which runs after this, adds the listener and updates the
            // in-call state.
            callManager = service.getCallManager();
        }

        // The up button is always reported as handled. In edit mode it only leaves edit mode;
        // otherwise it opens the settings page.
        setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
            @Override
            public boolean onUpPressed(boolean isDualPane) {
                if (!handleBackPressed()) {
                    ChatActivity activity = (ChatActivity) getActivity();

                    activity.gotoSettingsPage();
                }

                return true; // Handled.
            }
        });

        setupActionBar();
    }

    /**
     * Ignores the requested value and enables the up display only while in edit mode.
     */
    @Override
    protected void updateUpPressedDisplay(boolean bEnable) {
        super.updateUpPressedDisplay(inEditMode());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialize and persist the activated item position.
        if (selectedPosition != -1) {
            outState.putInt(ACTIVATED_POSITION, selectedPosition);
        }

        if (mSelectedContactId != -1) {
            outState.putLong(ACTIVATED_CONTACT_ID, mSelectedContactId);
        }

        if (mContactAdapter != null) {
            mContactAdapter.saveConversations(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshDisplay();
    }

    /**
     * If the application flags that a re-invite is needed, every public key from the key table (or
     * null when there is no table) is stored for re-invitation, and the flag is cleared first.
     * Onboarding processing then runs and picks up those keys at its end.
     */
    private void onServiceStarted() {
        info("onServiceStarted()");

        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();

        if (app.isReinviteRequired()) {
            Collection<String> publicKeys;
            ContactKeyTable keyTable;

            app.clearReiniviteRequired();

            keyTable = ContactKeyTable.getInstance();
            publicKeys = (keyTable == null) ? null : keyTable.getPublicKeys();

            Utils.setOnboardingPublicKeysToReinvite(publicKeys);
        }

        processOnboardingContacts();
    }

    /**
     * The stored onboarding contacts are read and cleared before the request is sent, so a second
     * call, such as from both the bind callback and the startup broadcast, finds null and goes
     * straight to re-invitation. Re-invitation follows whether the friend requests succeed or
     * fail.
     */
    private void processOnboardingContacts() {
        Collection<ExternalContact> contactsToRegister;
        ChatActivity activity;

        activity = (ChatActivity) getActivity();
        contactsToRegister = Utils.getOnboardingContactsToRequest();
        Utils.setOnboardingContactsToRequest(null);

        if (contactsToRegister == null) {
            info("processOnboardingContacts(): no friends to add");

            processOnboardingPublicKeysToReinvite();
        } else {
            info("processOnboardingContacts(): adding friends");

            activity.addFriendRequests(contactsToRegister,
                new SuccessFailListener<BitTorrentCommunicator.ResponseCode>() {

                @Override
                public void onSuccess() {
                    info("processOnboardingContacts(): adding friends succeeded");

                    processOnboardingPublicKeysToReinvite();
                }

                @Override
                public void onFailure(BitTorrentCommunicator.ResponseCode reply) {
                    info("processOnboardingContacts(): adding friends failed: " + reply);

                    processOnboardingPublicKeysToReinvite();
                }
            });
        }
    }

    /**
     * Same take-and-clear pattern for the stored public keys. Re-inviting runs on a background
     * task, and both paths end by broadcasting reinvitationComplete, which this fragment's
     * receiver answers with refreshDisplay.
     */
    private void processOnboardingPublicKeysToReinvite() {
        final Collection<String> publicKeysToReinvite = Utils.getOnboardingPublicKeysToReinvite();

        Utils.setOnboardingPublicKeysToReinvite(null);

        if (publicKeysToReinvite == null) {
            info("processOnboardingPublicKeysToReinvite(): no friends to reinvite");

            BroadcastCentral.sendReinvitationComplete(getActivity());
        } else {
            new ConcurrentAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ContactManager.reinvite(publicKeysToReinvite);

                    return null;
                }

                @Override
                protected void onPostExecute(Void results) {
                    super.onPostExecute(results);

                    info("processOnboardingPublicKeysToReinvite(): finished reinviting friends");

                    BroadcastCentral.sendReinvitationComplete(getActivity());
                }
            }.execute();
        }
    }

    /**
     * Passing -1 unchecks instead of checking, and it also resets the stored position.
     */
    private void setActivatedPosition(int position) {
        mListView.setItemChecked(position, position != -1);
        selectedPosition = position;
    }

    /**
     * While the adapter is deleting contacts the list stays visible even if it is empty, so the
     * empty image appears only after deletion finishes. INVISIBLE, rather than GONE, keeps the
     * list's layout space.
     */
    private void showEmptyContacts() {
        boolean bDeleting = mContactAdapter.isDeletingContacts();
        boolean bEmpty = mContactAdapter.isEmpty();

        if (!bEmpty || bDeleting) {
            mEmptyContacts.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.invalidate();
        } else {
            mEmptyContacts.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In dual pane, when the detail pane already shows one of the three add-contact screens, the
     * click does nothing, so that screen is not restarted. In single pane it always switches.
     */
    private void onAddContactClicked() {
        ChatActivity activity = (ChatActivity) getActivity();
        ChatActivity.DetailFragment detailFragment = activity.getDetailFrag();
        boolean bAdding = (detailFragment != null) &&
                          activity.isDualPane() &&
                          ((detailFragment == ChatActivity.DetailFragment.ADD_CONTACT) ||
                           (detailFragment == ChatActivity.DetailFragment.ADD_CONTACT_EMAIL) ||
                           (detailFragment == ChatActivity.DetailFragment.ADD_CONTACT_IN_PERSON));

        if (!bAdding) {
            // Hide the keyboard if it is somehow visible
            View view = activity.getCurrentFocus();

            if (view != null) {
                Utils.hideKeyboard(activity, view);
            }

            activity.switchDetailFragment(ChatActivity.DetailFragment.ADD_CONTACT);
        }
    }

    /**
     * Maps the stored contact id back to a row. A negative position, e.g. when the contact is
     * missing from the current list, leaves the checked row unchanged.
     */
    private void selectPreviousContact() {
        int position;

        if (mSelectedContactId != -1) {
            position = mContactAdapter.getContactPosition(mSelectedContactId);

            if (position >= 0) {
                setActivatedPosition(position);
            }
        }
    }

    /**
     * An id of -1 clears both the stored position and the list's choices; any other id is looked
     * up in the adapter. The adapter is notified in both cases so rows redraw their selection
     * state.
     */
    public void setSelectedContact(long contactId) {
        mSelectedContactId = contactId;

        if (contactId == -1) {
            setActivatedPosition(-1);
            mListView.clearChoices();
        } else {
            selectPreviousContact();
        }

        mContactAdapter.notifyDataSetChanged();
    }

    /**
     * Ignores -1. A received invitation only refreshes the invitation count and does not add a
     * row, which matches processContactResults leaving out contacts that need accept or reject. A
     * merge refreshes the count and also adds the contact.
     */
    private void onContactAction(long contactId, boolean bInviting, boolean bMerging) {
        if (contactId != -1) {
            if (bInviting) {
                refreshInvitations();
            } else {
                if (bMerging) {
                    refreshInvitations();
                }

                mContactAdapter.addContact(contactId);
                mContactAdapter.sort();
                // The first contact added must bring the list in place of the empty-list image.
                showEmptyContacts();
            }
        }
    }

    /**
     * Message events often carry only a message id, and the contact is then found from the stored
     * message. If the message is not found, or neither id is known, nothing is added.
     */
    private void onMessageAction(long contactId, long messageId) {
        ContactMessageTable messageTable;
        ContactMessage message;

        if ((contactId == -1) && (messageId != -1)) {
            messageTable = ContactMessageTable.getInstance();
            message = messageTable.getMessage(messageId);

            if (message != null) {
                contactId = message.getContactId();
            }
        }

        if (contactId != -1) {
            mContactAdapter.addConversationsByContactId(contactId);
        }
    }

    /**
     * Runs after the debounce delay. Clearing the box triggers a reload only if a filter was
     * active, and a non-empty string reloads only when it differs from the current filter, so
     * retyping the same text costs no query.
     */
    private void onSearchTextChanged() {
        Editable editable = searchEdit.getText();
        String searchString = editable.toString();

        if (searchString.isEmpty()) {
            boolean hadFilter = mCurrentSearchFilter != null;

            mCurrentSearchFilter = null;

            if (hadFilter) {
                refreshDisplay();
            }
        } else if ((mCurrentSearchFilter == null) || !searchString.equals(mCurrentSearchFilter)) {
            mCurrentSearchFilter = searchString;

            refreshDisplay();
        }
    }

    /**
     * Last step of every refresh path: hide the spinner and choose between the list and the empty
     * image.
     */
    private void onFinishedRefresh() {
        loadingList.setVisibility(View.GONE);
        showEmptyContacts();
    }

    /**
     * Rebuilds the adapter from scratch. For example, five contacts where two need accept/reject
     * and one has a pending merge give a count of 3 and four rows. If the merge table is missing,
     * the adapter stays empty.
     */
    private void processContactResults(List<Contact> results) {
        int nPendingInvitations = 0;
        ContactMergeTable mergeTable = ContactMergeTable.getInstance();

        mContactAdapter.reset();

        if ((results != null) && (mergeTable != null)) {
            for (Contact contact : results) {
                if (contact.needsAcceptOrReject()) {
                    ++nPendingInvitations;
                } else {
                    long contactId = contact.getDatabaseKey();

                    if (mergeTable.hasMergeForContact(contactId)) {
                        ++nPendingInvitations;
                    }

                    mContactAdapter.addContact(contactId);
                }
            }

            mContactAdapter.sort();
        }

        // Without a filter the refresh ends here, and the badge count is updated only when it
        // changed. With a filter the count is left alone and the refresh continues with a
        // conversation search.
        if (mCurrentSearchFilter == null) {
            ChatActivity activity = (ChatActivity) getActivity();

            if ((activity != null) && activity.isDualPane()) {
                selectPreviousContact();
            }

            if (mPendingInvitationsCount != nPendingInvitations) {
                mPendingInvitationsCount = nPendingInvitations;

                setupActionBar();
            }

            onFinishedRefresh();
        } else {
            refreshConversations();
        }
    }

    /**
     * Second stage of a filtered refresh: conversations whose messages match the filter are added
     * by contact id before the spinner is hidden.
     */
    private void processConversationResults(Collection<Long> contactIds) {
        mContactAdapter.addConversationsByContactIds(contactIds);

        onFinishedRefresh();
    }

    /**
     * Redraws the badge only when the count from getInvitationsAsync differs from the current one.
     */
    private void processInvitationsResult(int result) {
        if (mPendingInvitationsCount != result) {
            mPendingInvitationsCount = result;

            setupActionBar();
        }
    }

    private void refreshConversations() {
        info("refreshConversations()");
        messageManager.searchConversationsAsync(mCurrentSearchFilter, mConversationDatabaseListener);
    }

    private void refreshInvitations() {
        contactManager.getInvitationsAsync(mContactInvitationsListener);
    }

    /**
     * Entry point for every reload. Its result always comes back through mContactDatabaseListener
     * into processContactResults, whether or not a filter is set.
     */
    private void refreshDisplay() {
        info("refreshDisplay()");

        if (mCurrentSearchFilter == null) {
            contactManager.getAllContactsAsync(getActivity(), mContactDatabaseListener);
        } else {
            contactManager.searchContactsAsync(mCurrentSearchFilter, mContactDatabaseListener);
        }
    }

    /**
     * Debounce: each call cancels the pending search and starts the delay again. With a one-second
     * delay, typing "abc" quickly runs one search for "abc".
     */
    private void scheduleSearch(long msDelay) {
        if (mSearchTextHandler != null) {
            mSearchTextHandler.removeCallbacks(mSearchTextAction);
            mSearchTextHandler.postDelayed(mSearchTextAction, msDelay);
        }
    }

    /**
     * The empty-image check is queued through addVisibleAction rather than run directly; the
     * bInStart flag is not used.
     */
    private void onFinishedDeletingContacts() {
        addVisibleAction(new IVisibleAction() {
            @Override
            public void run(boolean bInStart) {
                showEmptyContacts();
            }
        });
    }

    /**
     * Cancel does nothing, and only the confirm button asks the adapter to delete the contacts
     * marked for deletion.
     */
    private void onDeleteContactsClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.contacts_delete_title)
               .setMessage(R.string.contacts_delete_message)
               .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialogInterface, int i) {
                   }
               })
               .setPositiveButton(R.string.contacts_delete_confirm, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialogInterface, int i) {
                       mContactAdapter.deleteContacts();
                   }
               });

        showAlertDialog(builder);
    }

    private void onDeleteMessagesClicked() {
        // The active contact id is captured when the dialog opens, so the confirm button deletes
        // messages for that contact even if the active contact changes while the dialog is shown.
        final long contactId = mContactAdapter.getActiveContactId();

        if (contactId != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.delete_messages_dialog_title)
                   .setMessage(R.string.delete_messages_dialog_msg)
                   .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialogInterface, int i) {
                       }
                   })
                   .setPositiveButton(R.string.delete_messages_confirm, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialogInterface, int i) {
                           mContactAdapter.deleteMessagesForContact(contactId);
                       }
                   });

            showAlertDialog(builder);
        }
    }

    private void onContactNameClicked(long contactId) {
        ContactNameDialog dialog = ContactNameDialog.newInstance(contactId);

        showCustomDialog(dialog);
    }

    private void onEditNameClicked() {
        onContactNameClicked(mContactAdapter.getActiveContactId());
    }

    /**
     * Only a call in ACTIVE status marks a contact; no call, or a call in any other status, passes
     * -1 and clears the mark.
     */
    private void updateInCallStatus() {
        if (callManager != null) {
            long contactIdInCall = -1;

            if (callManager.isInCall()) {
                Call call = callManager.getCallInfo();

                if (call.getStatus() == Call.CallStatus.ACTIVE) {
                    contactIdInCall = call.getContactId();
                }
            }

            mContactAdapter.setContactIdInCall(contactIdInCall);
        }
    }

    @Override
    public void onCallUpdated(Call call) {
        updateInCallStatus();
    }

    @Override
    public void onCallFailed(Call call) {
        updateInCallStatus();
    }

    /**
     * Each text change only reschedules the search, so queries run after the user pauses typing
     * for DELAY milliseconds.
     */
    private class SearchTextWatcher implements TextWatcher {
        private final long DELAY = 1000;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            scheduleSearch(DELAY);
        }
    }

    /**
     * These three callbacks only forward async database results to the fragment methods that
     * handle them.
     */
    private class ContactDatabaseListener implements DatabaseRequestCallback<List<Contact>> {
        @Override
        public void processResults(List<Contact> results) {
            processContactResults(results);
        }
    }

    private class ConversationDatabaseListener implements DatabaseRequestCallback<Collection<Long>> {
        @Override
        public void processResults(Collection<Long> results) {
            processConversationResults(results);
        }
    }

    private class ContactInvitationsListener implements DatabaseRequestCallback<Integer> {
        @Override
        public void processResults(Integer result) {
            processInvitationsResult(result.intValue());
        }
    }

    /**
     * Dispatches on the action string. Unknown actions reaching the final branch fall through all
     * tests and do nothing.
     */
    private class ContactBroadcastReceiver extends LocalOrderedBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long contactId = -1;

            // Service startup begins the onboarding chain, which ends in reinvitationComplete and
            // then refreshDisplay.
            if (action.equals("com.brinodex.chat.broadcast.serviceStartup")) {
                onServiceStarted();
            } else if (action.equals("com.brinodex.chat.broadcast.contactNameClicked")) {
                contactId = BroadcastCentral.getContactId(intent);
                onContactNameClicked(contactId);
            } else if (action.equals("com.brinodex.chat.broadcast.finishedDeletingContacts")) {
                onFinishedDeletingContacts();
            } else if (action.equals("com.brinodex.chat.broadcast.activeContactChanged") ||
                       action.equals("com.brinodex.chat.broadcast.contactEditModeChanged") ||
                       action.equals("com.brinodex.chat.broadcast.contactSelectionChanged")) {
                // Changes to the active contact, edit mode or selection change which action items
                // apply, so only the action bar is rebuilt.
                refreshActionBar();
            } else if (action.equals("com.brinodex.chat.broadcast.reinvitationComplete") ||
                       action.equals("com.brinodex.chat.broadcast.messageDeleted")) {
                // Completion of re-invitation and deleted messages both change list content, so a
                // full reload is done.
                refreshDisplay();
            } else {
                // The message id stays -1 unless the branch reads one from the intent.
                long messageId = -1;
                boolean bInviting = action.equals("com.brinodex.chat.broadcast.invitationReceived");
                boolean bMerging = action.equals("com.brinodex.chat.broadcast.mergeReceived");
                boolean bRead = action.equals("com.brinodex.chat.broadcast.messageRead");
                boolean bReceived = action.equals("com.brinodex.chat.broadcast.messageReceived");
                boolean bUpdated = action.equals("com.brinodex.chat.broadcast.statusChanged");

                if (bInviting ||
                    bMerging ||
                    action.equals("com.brinodex.chat.broadcast.friendAccepted") ||
                    action.equals("com.brinodex.chat.broadcast.friendRejected") ||
                    action.equals("com.brinodex.chat.broadcast.contactAdded") ||
                    bUpdated) {
                    contactId = BroadcastCentral.getContactId(intent);

                    // Only invitation and merge broadcasts are consumed; the other contact events
                    // are left unconsumed.
                    if (bInviting || bMerging) {
                        consumeBroadcast();
                    }

                    onContactAction(contactId, bInviting, bMerging);

                    if (bUpdated) {
                        refreshActionBar();
                    }
                } else if (action.equals("com.brinodex.chat.broadcast.allMessagesRead")) {
                    // All-messages-read carries only a contact id, so onMessageAction skips the
                    // message lookup.
                    contactId = BroadcastCentral.getContactId(intent);

                    onMessageAction(contactId, messageId);
                } else if (action.equals("com.brinodex.chat.broadcast.messageSent")) {
                    contactId = BroadcastCentral.getContactId(intent);
                    messageId = BroadcastCentral.getMessageId(intent);

                    onMessageAction(contactId, messageId);
                } else if (bRead ||
                           action.equals("com.brinodex.chat.broadcast.messageSendFailed") ||
                           action.equals("com.brinodex.chat.broadcast.messageSendSuccess") ||
                           action.equals("com.brinodex.chat.broadcast.messageSendOffline") ||
                           bReceived) {
                    // These events carry only a message id, and onMessageAction finds the contact
                    // from the stored message.
                    messageId = BroadcastCentral.getMessageId(intent);

                    onMessageAction(contactId, messageId);

                    if (bReceived) {
                        refreshActionBar();
                    }
                }
            }
        }

        /**
         * One filter is registered per action, each matching a branch of onReceive; an action
         * added there also needs its registration here.
         */
        public void registerContactEventReceivers() {
            LocalOrderedBroadcastManager lobm = LocalOrderedBroadcastManager.getInstance(getActivity());

            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.serviceStartup"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.reinvitationComplete"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.friendAccepted"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.friendRejected"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.contactAdded"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.invitationReceived"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.mergeReceived"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.statusChanged"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.messageRead"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.allMessagesRead"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.messageSendFailed"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.messageSendOffline"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.messageSendSuccess"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.messageSent"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.messageReceived"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.messageDeleted"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.activeContactChanged"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.contactEditModeChanged"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.contactNameClicked"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.contactSelectionChanged"));
            lobm.registerReceiver(this, new IntentFilter("com.brinodex.chat.broadcast.finishedDeletingContacts"));
        }

        /**
         * A single call removes every registration made above, since all of them use this receiver
         * instance.
         */
        public void unregisterContactEventReceivers() {
            LocalOrderedBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
        }
    }
}
