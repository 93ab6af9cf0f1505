package com.brinodex.chat.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.BaseSettingsAdapter;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastManager;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactMerge;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.database.Database;
import com.brinodex.chat.managers.AlertManager;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.DatabaseRequestCallback;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseSettingsListFragment allows invitees to accept or reject incoming
 * contact invitations and merge requests.
 * The choice of whether or not to limit the pending invitations shown in
 * the menu is made by the constructor.
 */
public abstract class BaseSettingsListFragment extends BaseChatFragmentWithoutRetry
        implements View.OnClickListener {

    /**
     * Key under which the checked row survives recreation. It is written only when a row is
     * checked, so the restore code checks that the key exists first.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /** How many invitations should we display before we add an "expander"? */
    private static final int MAX_INVITATIONS_WHEN_LIMITING = 4;

    protected ListView mSettingsList;

    /**
     * The current activated item position.
     */
    private int mSelectedPosition;

    /** Should we limit the number of displayed invitations? */
    private final boolean mLimitInvitations;

    /**
     * Created once per fragment instance and reused when the view is recreated, so its contents
     * survive a new view.
     */
    protected BaseSettingsAdapter mSettingsAdapter;

    private ContactManager mContactManager;

    /**
     * Registered in onResume and unregistered in onPause, so the list follows contact events only
     * while the fragment is resumed. Every action tested here must also be registered in
     * registerContactEventReceivers, or it never arrives.
     */
    private LocalOrderedBroadcastReceiver broadcastReceiver = new LocalOrderedBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bInviting = action.equals("com.brinodex.chat.broadcast.invitationReceived");
            boolean bMerging = action.equals("com.brinodex.chat.broadcast.mergeReceived");
            if (bInviting
                    || bMerging
                    || action.equals("com.brinodex.chat.broadcast.friendAccepted")
                    || action.equals("com.brinodex.chat.broadcast.friendRejected")
                    || action.equals("com.brinodex.chat.broadcast.contactAdded")
                    || action.equals("com.brinodex.chat.broadcast.statusChanged")
                    || action.equals("com.brinodex.chat.broadcast.friendDeleted")) {
                if (bInviting || bMerging) {
                    // If we're seeing a new invitation or merge request, then
                    // we'll stop other listeners from also processing it.
                    broadcastReceiver.consumeBroadcast();
                }
                // Update our display whenever something changes.
                refreshDisplay();
            } else if (action.equals("com.brinodex.chat.broadcast.notificationSettingsUpdate")) {
                // A notification settings change only alters how existing rows look, so the rows
                // are redrawn without reloading contacts.
                mSettingsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Constructor used by subclasses.
     * @param limitInvitations If true, the number of invitations should be
     *  limited to MAX_INVITATIONS_WHEN_LIMITING
     */
    protected BaseSettingsListFragment(boolean limitInvitations) {
        mLimitInvitations = limitInvitations;
        // Set the default activated position:
        mSelectedPosition = ListView.INVALID_POSITION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required call:
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        mSettingsList = (ListView) fragmentView.findViewById(R.id.settings_list);

        // Initialize the adapters:
        if (mSettingsAdapter == null) {
            // Only on first creation. A recreated view is given the same adapter and its current
            // contents.
            mSettingsAdapter = onCreateSettingsAdapter(getActivity(), this);
        }

        // Add adapters to list views:
        mSettingsList.setAdapter(mSettingsAdapter);

        return fragmentView;
    }

    /**
     * Create the instance of our settings adapter.  The
     * instantiation is done in this method so that subclasses can
     * instantiate their specific class types.
     * @param context - the context from which we are called
     * @param fragment - the click listener for the adapter's views.
     * @return A client-specific subclass instance.
     */
    abstract protected BaseSettingsAdapter
    onCreateSettingsAdapter(Context context, View.OnClickListener fragment);


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BaseActivity activity = (BaseActivity)getActivity();

        // Created here, before onResume and refreshDisplay use it.
        if (mContactManager == null) {
            mContactManager = new ContactManager();
        }

        // There are menu options in this fragment:
        setHasOptionsMenu(true);

        // Restore the previously serialized activated item position for
        // multi-pane layouts.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)
                && activity.isDualPane()) {
            // Only dual-pane layouts restore a checked row. In single pane the saved position is
            // ignored.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        updateUp();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When we are active, suppress any invitation
        // notifications.
        AlertManager.setInvitationSuppression(this, true);
        BaseActivity activity = (BaseActivity)getActivity();

        // Receivers are registered before the reload starts, so a change that arrives during the
        // load triggers another refresh.
        registerContactEventReceivers();
        mContactManager.getAllContactsAsync(activity, mContactDatabaseListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // We are inactive, so don't suppress invitations.
        AlertManager.clearInvitationSuppression(this);
        unregisterContactEventReceivers();

        getActionBar().setTitle("");
    }

    /**
     * Updates the up navigation for this fragment.
     */
    public abstract void updateUp();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // INVALID_POSITION is never saved, so a missing key means no row was checked.
        if (mSelectedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mSelectedPosition);
        }
    }

    public int getActivatedPosition() {
        return mSelectedPosition;
    }

    /**
     * INVALID_POSITION unchecks the previously stored row. Any other value checks that row. The
     * position is stored either way.
     */
    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            mSettingsList.setItemChecked(mSelectedPosition, false);
        } else {
            mSettingsList.setItemChecked(position, true);
        }
        mSelectedPosition = position;
    }

    public void clearActivatedPosition()
    {
        setActivatedPosition(ListView.INVALID_POSITION);
    }

    /**
     * Handle clicks on the accept/reject invitation buttons and on the links.
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // All row buttons share this fragment as their listener, so clicks are told apart by view
        // id. Unknown ids are ignored.
        int id = view.getId();
        if (id == R.id.accept_invite) {
            onInviteButtonClicked(view, true);
        } else if (id == R.id.refuse_invite) {
            onInviteButtonClicked(view, false);
        } else if (id == R.id.expander_link) {
            onExpanderLinkClicked();
        } else if (id == R.id.nag_user_to_add_id_link) {
            onNagUserToAddIdLinkClicked();
        }
    }

    /**
     * Handle the case where the user clicked on the expander link to
     * show a list of pending contact invitations.
     */
    protected void onExpanderLinkClicked() {

    }

    /**
     * Handles the results of confirmation for a merge.
     *<br>
     * When merging, the contact key gets the merged name and public key
     * and an updated timestamp, and the merge is deleted.  If that
     * succeeds we send out a contact merged broadcast so that the
     * conversation can be updated.
     *<br>
     * When not merging, the merge is just deleted.  Any error refreshes
     * the display.
     * @param contactId - our contact id.
     * @param bMerge - true if we should actually do the merge, false if we
     * should just delete.
     */
    private void onHandleMergeConfirmation(long contactId, boolean bMerge) {
        Database database = Database.getInstance();
        ContactKeyTable contactKeyTable = ContactKeyTable.getInstance();
        ContactMergeTable contactMergeTable = ContactMergeTable.getInstance();
        // If any table is missing, the step fails and the list is reloaded. The reload brings back
        // the row the caller already removed.
        boolean bOK = database != null && contactKeyTable != null && contactMergeTable != null;
        ContactMerge merge = null;
        if (bOK) {
            attempt:
            {
                // The merge is read again from the table rather than taken from the row, because
                // it may have changed since the list was built.
                merge = contactMergeTable.getMergeForContact(contactId);
                if (merge == null) {
                    bOK = false;
                    break attempt;
                }
                if (bMerge) {
                    ContactKey key = contactKeyTable.getKey(merge.mContactKeyId);
                    if (key == null) {
                        bOK = false;
                        break attempt;
                    }
                    // The key named by the merge must belong to this contact. Otherwise nothing is
                    // written.
                    if (key.mContactId != contactId) {
                        bOK = false;
                        break attempt;
                    }
                    // A public key that some contact key already has is refused, so no two keys
                    // end up holding the same one.
                    if (contactKeyTable.hasPublicKey(merge.mPublicKey)) {
                        bOK = false;
                        break attempt;
                    }

                    // Kept before the overwrite so the broadcast can carry both the old and the
                    // new key.
                    String oldPublicKey = key.mPublicKey;
                    key.mNameReceived = merge.mName;
                    key.mPublicKey = merge.mPublicKey;
                    key.mUpdateTime = DateUtils.now();
                    // The key is written before the merge row is deleted. If this update fails,
                    // the merge stays pending.
                    if (!contactKeyTable.updateTransaction(key)) {
                        bOK = false;
                        break attempt;
                    }

                    // Only broadcast the merge if the merge entry was deleted.
                    if (contactMergeTable.deleteTransaction(merge) == -1) {
                        bOK = false;
                        break attempt;
                    }

                    // Sent only after both the key update and the merge deletion have succeeded.
                    BroadcastCentral.sendContactMerged(getActivity(),
                                contactId,
                                oldPublicKey,
                                merge.mPublicKey);
                } else {
                    // Rejecting or cancelling only drops the pending merge. The contact key is not
                    // touched.
                    if (contactMergeTable.deleteTransaction(merge) == -1) {
                        bOK = false;
                    }
                }
            }
        }

        // On success nothing is reloaded here, because the caller has already removed the row from
        // the adapter.
        if (!bOK) {
            refreshDisplay();
        }
    }

    /**
     * Handle an invitation button for adding a contact.  This is an invitation
     * request from someone else.
     * @param view - the view that was clicked.
     * @param bAccept - true if this is an accept click, false if this is a
     * rejection.
     */
    private void onInviteButtonClicked(View view, boolean bAccept) {
        Activity activity = getActivity();
        // Position of the row holding the button. A null holder means there is nothing to act on.
        int position = mSettingsList.getPositionForView(view);
        BaseSettingsAdapter.ContactHolder contactHolder = mSettingsAdapter.getContactHolder(position);
        if (contactHolder != null) {
            if (contactHolder.mIsMerge) {
                // The merge row disappears at once, before the user answers the dialog. A failed
                // step reloads the list and restores it.
                mSettingsAdapter.removeContact(position);
                if (bAccept) {
                    promptUserToConfirmMerge(contactHolder);
                } else {
                    onHandleMergeConfirmation(contactHolder.mContactId, false);
                }
            } else {
                // Only failure is handled here. Nothing in this callback updates the list on
                // success.
                mContactManager.acceptOrDeclineContactRequestAsync(activity,
                        contactHolder.mContactId, bAccept, new SuccessFailListener<String>() {

                    @Override
                    public void onFailure(String reply) {
                        AbstractBaseFragment.error(reply);
                    }

                });
            }
        }
    }

    /**
     * Nag the user to add an id if they have not yet done so.
     */
    protected void onNagUserToAddIdLinkClicked() {

    }

    private void promptUserToConfirmMerge(final BaseSettingsAdapter.ContactHolder contactHolder) {
        Contact contact = contactHolder.getContact();
        String oldName = contact.getDisplayName();
        String newName = contactHolder.mMergeName;
        boolean bNewName;

        // Don't interpret names that "don't change" as real name changes:
        bNewName = (newName != null && !newName.contentEquals(oldName));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.contacts_merge_title);
        // message2 takes the old and new names; message1 takes only the old name.
        builder.setMessage(bNewName
                ? getString(R.string.contacts_merge_message2, oldName, newName)
                : getString(R.string.contacts_merge_message1, oldName));
        // Cancel is not neutral: it deletes the pending merge exactly as reject does.
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onHandleMergeConfirmation(contactHolder.mContactId, false);
            }
        });
        builder.setPositiveButton(R.string.contacts_merge_confirm,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onHandleMergeConfirmation(contactHolder.mContactId, true);
            }
        });
        showAlertDialog(builder);
    }

    /**
     * Our callback instance from the contact manager.
     */
    private final ContactDatabaseListener mContactDatabaseListener = new ContactDatabaseListener();

    /**
     * A class that implements the DatabaseRequestCallback for
     * ContactManager.getAllContactsAsync().
     */
    private class ContactDatabaseListener implements DatabaseRequestCallback<List<Contact>> {
        @Override
        public void processResults(List<Contact> results) {
            processContactResults(results);
        }
    }

    /**
     * The callback handler for ContactDatabaseListener.
     * @param allContacts - a list of all contacts, or null if the database
     * is not available.
     */
    private void processContactResults(List<Contact> allContacts) {
        ContactMergeTable contactMergeTable = ContactMergeTable.getInstance();
        ArrayList<BaseSettingsAdapter.ContactHolder> contacts = null;

        // nInvite counts the number of all pending invites.  When limiting,
        // clippedSide is set to true as soon as nInvite is at least
        // MAX_INVITATIONS_WHEN_LIMITING, and no more entries are added to
        // contacts (our displayed list).
        int nInvite = 0;
        // Example with limiting: six pending entries give four holders, nInvite 6 and an expander
        // link. Exactly four give four holders and no link.
        boolean clippedSide = false;

        // With no contact list or no merge table, contacts stays null and the adapter is given
        // null.
        if (allContacts != null && contactMergeTable != null) {
            for (Contact contact : allContacts) {
                long contactId = contact.getDatabaseKey();
                // A pending invitation becomes a non-merge holder. Any other contact is listed
                // only if it has a pending merge.
                if (contact.needsAcceptOrReject()) {
                    if (!clippedSide) {
                        BaseSettingsAdapter.ContactHolder contactHolder =
                            new BaseSettingsAdapter.ContactHolder(
                                contactId, false, null);
                        if (contacts == null) {
                            contacts = new ArrayList<BaseSettingsAdapter.ContactHolder>();
                        }
                        contacts.add(contactHolder);
                    }
                    ++nInvite;
                } else {
                    ContactMerge contactMerge = contactMergeTable.getMergeForContact(contactId);
                    if (contactMerge != null) {
                        if (!clippedSide) {
                            BaseSettingsAdapter.ContactHolder contactHolder =
                                new BaseSettingsAdapter.ContactHolder(
                                    contactId, true, contactMerge.mName);
                            if (contacts == null) {
                                contacts = new ArrayList<BaseSettingsAdapter.ContactHolder>();
                            }
                            contacts.add(contactHolder);
                        }
                        ++nInvite;
                    }
                }
                // If we are limiting the number displayed and we have hit the
                // limit, then clip (but continue counting) so that we don't
                // keep creating contact holders.
                if (mLimitInvitations && nInvite >= MAX_INVITATIONS_WHEN_LIMITING) {
                    // nInvite only grows, so with limiting this stays true once set. Without
                    // limiting it is always false.
                    clippedSide = true;
                } else {
                    clippedSide = false;
                }
            }
        }

        // A count above the limit means four holders were already added, so contacts is not null
        // here.
        if (mLimitInvitations && nInvite > MAX_INVITATIONS_WHEN_LIMITING) {
            contacts.add(new BaseSettingsAdapter.ContactExpanderLink());
        }

        // Tell the settings adapter about our list of contacts:
        mSettingsAdapter.setContacts(contacts);

        // Runs only for the unlimited list, and only when at most four entries, including none,
        // need attention.
        if (!mLimitInvitations && nInvite <= MAX_INVITATIONS_WHEN_LIMITING) {
            onHandleShortList();
        }

    }

    /**
     * This is called when the application learns that there are only
     * a small number of contacts which need attention.
     */
    protected void onHandleShortList() {

    }

    /**
     * Asynchronous: the list changes only when processContactResults runs.
     */
    private void refreshDisplay() {
        // Always refresh the settings list.
        mContactManager.getAllContactsAsync(getActivity(), mContactDatabaseListener);
    }

    /**
     * One receiver is registered under several filters. The single unregister call removes it from
     * all of them.
     */
    private void registerContactEventReceivers() {
    	LocalOrderedBroadcastManager mgr = LocalOrderedBroadcastManager.getInstance(getActivity());
        mgr.registerReceiver(broadcastReceiver,
                new IntentFilter("com.brinodex.chat.broadcast.friendAccepted"));
        mgr.registerReceiver(broadcastReceiver,
                new IntentFilter("com.brinodex.chat.broadcast.friendRejected"));
        mgr.registerReceiver(broadcastReceiver,
                new IntentFilter("com.brinodex.chat.broadcast.contactAdded"));
        mgr.registerReceiver(broadcastReceiver,
                new IntentFilter("com.brinodex.chat.broadcast.invitationReceived"));
        mgr.registerReceiver(broadcastReceiver,
                new IntentFilter("com.brinodex.chat.broadcast.mergeReceived"));
        mgr.registerReceiver(broadcastReceiver,
                new IntentFilter("com.brinodex.chat.broadcast.statusChanged"));
        mgr.registerReceiver(broadcastReceiver,
                new IntentFilter("com.brinodex.chat.broadcast.friendDeleted"));
        mgr.registerReceiver(broadcastReceiver,
                new IntentFilter("com.brinodex.chat.broadcast.notificationSettingsUpdate"));
    }

    private void unregisterContactEventReceivers() {
    	LocalOrderedBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }
}
