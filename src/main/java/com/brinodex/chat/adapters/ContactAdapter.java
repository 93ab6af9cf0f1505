package com.brinodex.chat.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.conversation.AbstractConversationDetailFragment;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.MessageManager;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.modal.ConversationHistory;
import com.brinodex.chat.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * The contact list's rows: one per contact, with its conversation summary (last message, unread
 * counts). A tap opens the contact's conversation; in edit mode it checks the contact for deletion
 * instead, and a tap on the name asks to rename it. Edit mode, selection and deletion changes are
 * broadcast for the contact list fragment.
 */
public class ContactAdapter extends AbstractBaseAdapter {

    private static final String KEY_CONVERSATIONS = "contact_adapter.conversations";

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * The rows in display order, each the summary for one contact in mContacts.
     */
    private final ArrayList<ConversationHistory> mConversations = new ArrayList<>();
    private final HashMap<Long, Contact> mContacts = new HashMap<>();
    /**
     * Contacts checked for deletion in edit mode. The active contact is the one checked when it is
     * the only one.
     */
    private final LinkedHashSet<Long> mSelectedContactIds = new LinkedHashSet<>();

    private boolean mEditMode;
    private long mContactIdInCall = -1;
    private int mPendingDeletions;

    public ContactAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mConversations.size();
    }

    @Override
    public Object getItem(int position) {
        return mConversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mConversations.get(position).getContactId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_row_contact, parent, false);
            holder = new ContactViewHolder();

            holder.avatarPhoto = (ImageView) convertView.findViewById(R.id.contact_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.contact_name);
            holder.status = (TextView) convertView.findViewById(R.id.contact_status);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.contact_last_message);
            holder.lastMessageDate = (TextView) convertView.findViewById(R.id.contact_last_message_date);
            holder.unread = (TextView) convertView.findViewById(R.id.contact_unread);
            holder.inCall = (ImageView) convertView.findViewById(R.id.contact_in_call);
            holder.selectionMark = (CheckBox) convertView.findViewById(R.id.selection_checkbox);

            convertView.setOnClickListener(mRowClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        ConversationHistory conversation = mConversations.get(position);
        long contactId = conversation.getContactId();
        Contact contact = mContacts.get(contactId);

        holder.contactId = contactId;
        holder.name.setText(contact.getDisplayName());
        holder.loadAvatarImage(mContext, contact.getAvatarUri());

        if (contact.isOnline()) {
            holder.status.setText(R.string.contact_status_online);
        } else if (contact.isSummoned()) {
            holder.status.setText(R.string.contact_status_summoned);
        } else {
            holder.status.setText(R.string.contact_status_offline);
        }

        // Rows without a last message text show no snippet and no date.
        String lastMessage = conversation.getLastMessage();
        if (TextUtils.isEmpty(lastMessage)) {
            holder.lastMessage.setVisibility(View.GONE);
            holder.lastMessageDate.setVisibility(View.GONE);
        } else {
            holder.lastMessage.setText(lastMessage);
            holder.lastMessage.setVisibility(View.VISIBLE);
            if (conversation.getLastMessageFailed()) {
                holder.lastMessageDate.setText(R.string.contact_message_failed);
            } else {
                holder.lastMessageDate.setText(conversation.getDateAsReadableString(mContext));
            }
            holder.lastMessageDate.setVisibility(View.VISIBLE);
        }

        int nUnread = conversation.getTotalUnreadMessages() + conversation.getTotalUnreadWhispers();
        if (nUnread > 0) {
            holder.unread.setText(Integer.toString(nUnread));
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setVisibility(View.GONE);
        }

        holder.inCall.setVisibility(contactId == mContactIdInCall ? View.VISIBLE : View.GONE);

        // Only in edit mode is the name a button of its own and the checkbox shown.
        if (mEditMode) {
            holder.name.setTag(contactId);
            holder.name.setOnClickListener(mNameClickListener);
            holder.selectionMark.setChecked(mSelectedContactIds.contains(contactId));
            holder.selectionMark.setVisibility(View.VISIBLE);
        } else {
            holder.name.setOnClickListener(null);
            holder.name.setClickable(false);
            holder.selectionMark.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Empties the list. Checked contacts stay checked, so a refresh in edit mode keeps them.
     */
    public void reset() {
        mConversations.clear();
        mContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds the contact, or reloads it and its conversation when it is already listed. Contacts
     * waiting for an accept or reject are not listed.
     */
    public void addContact(long contactId) {
        if (addRow(contactId)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Online contacts first, then by name.
     */
    public void sort() {
        final HashMap<Long, String> names = new HashMap<>();
        for (Contact contact : mContacts.values()) {
            String name = contact.getDisplayName();
            names.put(contact.getDatabaseKey(), name == null ? "" : name);
        }

        Collections.sort(mConversations, new Comparator<ConversationHistory>() {
            @Override
            public int compare(ConversationHistory lhs, ConversationHistory rhs) {
                boolean bOnline1 = mContacts.get(lhs.getContactId()).isOnline();
                boolean bOnline2 = mContacts.get(rhs.getContactId()).isOnline();
                if (bOnline1 != bOnline2) {
                    return bOnline1 ? -1 : 1;
                }
                return names.get(lhs.getContactId()).compareToIgnoreCase(names.get(rhs.getContactId()));
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when the contact is not listed.
     */
    public int getContactPosition(long contactId) {
        for (int i = 0; i < mConversations.size(); i++) {
            if (mConversations.get(i).getContactId() == contactId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reloads the contact's conversation, adding the contact when a message brings it in.
     */
    public void addConversationsByContactId(long contactId) {
        boolean bNew = getContactPosition(contactId) < 0;
        if (addRow(contactId)) {
            if (bNew) {
                sort();
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds the contacts whose messages matched a search. A null collection adds nothing.
     */
    public void addConversationsByContactIds(Collection<Long> contactIds) {
        if (contactIds != null) {
            // A contact comes once for each matching message.
            for (Long contactId : new HashSet<>(contactIds)) {
                addRow(contactId);
            }
            sort();
        }
    }

    public void saveConversations(Bundle outState) {
        outState.putParcelableArrayList(KEY_CONVERSATIONS, mConversations);
    }

    /**
     * Puts back the rows saved by saveConversations, so the list is not empty while it reloads.
     */
    public void loadConversations(Bundle savedInstanceState) {
        ArrayList<ConversationHistory> conversations = savedInstanceState.getParcelableArrayList(KEY_CONVERSATIONS);
        ContactTable contactTable = ContactTable.getInstance();
        if ((conversations != null) && (contactTable != null)) {
            mConversations.clear();
            mContacts.clear();
            for (ConversationHistory conversation : conversations) {
                Contact contact = contactTable.getContact(conversation.getContactId());
                if (contact != null) {
                    mContacts.put(contact.getDatabaseKey(), contact);
                    mConversations.add(conversation);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * -1 marks no contact in a call.
     */
    public void setContactIdInCall(long contactId) {
        if (mContactIdInCall != contactId) {
            mContactIdInCall = contactId;
            notifyDataSetChanged();
        }
    }

    public boolean inEditMode() {
        return mEditMode;
    }

    public void setEditMode() {
        if (!mEditMode) {
            mEditMode = true;
            mSelectedContactIds.clear();
            notifyDataSetChanged();
            BroadcastCentral.sendContactEditModeChanged(mContext, true);
        }
    }

    public void clearEditMode() {
        if (mEditMode) {
            mEditMode = false;
            mSelectedContactIds.clear();
            notifyDataSetChanged();
            BroadcastCentral.sendContactEditModeChanged(mContext, false);
        }
    }

    /**
     * The contact checked in edit mode when it is the only one, or -1.
     */
    public long getActiveContactId() {
        return mSelectedContactIds.size() == 1 ? mSelectedContactIds.iterator().next() : -1;
    }

    /**
     * True while contacts are checked for deletion.
     */
    public boolean areDeletionsPending() {
        return !mSelectedContactIds.isEmpty();
    }

    public boolean doesActiveContactHaveMessages() {
        long contactId = getActiveContactId();
        ContactMessageTable messageTable = ContactMessageTable.getInstance();
        return (contactId != -1) && (messageTable != null) && messageTable.hasMessageForContact(contactId);
    }

    /**
     * Removes the checked contacts with their messages. Each one leaves the list once removed, and
     * the end is broadcast when the last removal has finished.
     */
    public void deleteContacts() {
        for (final Long contactId : new ArrayList<>(mSelectedContactIds)) {
            ++mPendingDeletions;
            ContactManager.removeContactAsync(mContext, contactId, new SuccessFailListener<Long>() {
                @Override
                public void onSuccessMessage(Long key) {
                    onContactRemoved(contactId, true);
                }

                @Override
                public void onFailure(Long key) {
                    onContactRemoved(contactId, false);
                }
            });
        }
    }

    public boolean isDeletingContacts() {
        return mPendingDeletions > 0;
    }

    public void deleteMessagesForContact(final long contactId) {
        MessageManager.deleteMessagesForContactAsync(contactId, new SuccessFailListener<Void>() {
            @Override
            public void onSuccess() {
                if (getContactPosition(contactId) >= 0) {
                    addContact(contactId);
                }
                // The action bar offers deleting messages only while the active contact has some.
                BroadcastCentral.sendActiveContactChanged(mContext, getActiveContactId());
            }
        });
    }

    /**
     * A contact that could not be removed stays listed and checked.
     */
    private void onContactRemoved(long contactId, boolean bRemoved) {
        --mPendingDeletions;
        if (bRemoved) {
            int position = getContactPosition(contactId);
            if (position >= 0) {
                mConversations.remove(position);
            }
            mContacts.remove(contactId);
            setSelected(contactId, false);
        } else {
            err("could not delete contact " + contactId);
        }
        notifyDataSetChanged();

        if (mPendingDeletions == 0) {
            BroadcastCentral.sendFinishedDeletingContacts(mContext);
        }
    }

    private void setSelected(long contactId, boolean bOn) {
        long oldActiveContactId = getActiveContactId();
        boolean bChanged = bOn ? mSelectedContactIds.add(contactId) : mSelectedContactIds.remove(contactId);

        if (bChanged) {
            notifyDataSetChanged();
            BroadcastCentral.sendContactSelectionChanged(mContext, contactId, bOn);

            long activeContactId = getActiveContactId();
            if (activeContactId != oldActiveContactId) {
                BroadcastCentral.sendActiveContactChanged(mContext, activeContactId);
            }
        }
    }

    /**
     * Reads the contact and its conversation into its row, adding the row when it is new. Returns
     * false, changing nothing, when the contact is gone or waits for an accept or reject.
     */
    private boolean addRow(long contactId) {
        ContactTable contactTable = ContactTable.getInstance();
        Contact contact = (contactTable == null) ? null : contactTable.getContact(contactId);
        boolean bListed = (contact != null) && !contact.needsAcceptOrReject();

        if (bListed) {
            ConversationHistory conversation = loadConversation(contact);
            int position = getContactPosition(contactId);

            mContacts.put(contactId, contact);
            if (position >= 0) {
                mConversations.set(position, conversation);
            } else {
                mConversations.add(conversation);
            }
        }
        return bListed;
    }

    /**
     * The summary's last message is the newest one that is not a whisper, as the row shows it; the
     * unread counts cover both kinds.
     */
    private ConversationHistory loadConversation(Contact contact) {
        long contactId = contact.getDatabaseKey();
        String lastMessage = null;
        long lastMessageDate = 0;
        boolean bLastMessageFailed = false;
        int nUnreadMessages = 0;
        int nUnreadWhispers = 0;
        ContactMessageTable messageTable = ContactMessageTable.getInstance();

        if (messageTable != null) {
            ContactMessage message = messageTable.getLastMessageForContact(contactId, false);
            if (message != null) {
                lastMessage = message.getMessage();
                // Call rows read as the conversation shows them.
                if (message.isCallInfo()) {
                    if (TextUtils.isEmpty(lastMessage)) {
                        boolean bSent = message.getSource() == ContactMessage.Source.MYSELF;
                        lastMessage = mContext.getString(bSent ? R.string.calls_you_tried_call : R.string.calls_tried_calling,
                                contact.getDisplayName());
                    } else {
                        lastMessage = mContext.getString(R.string.calls_were_on_call, lastMessage);
                    }
                }
                lastMessageDate = message.getMessageDate();
                bLastMessageFailed = message.getStatus() == ContactMessage.Status.FAILED;
            }
            nUnreadMessages = messageTable.countUnreadMessagesForContact(contactId, false);
            nUnreadWhispers = messageTable.countUnreadMessagesForContact(contactId, true);
        }

        return new ConversationHistory(contactId, lastMessage, lastMessageDate, bLastMessageFailed,
                nUnreadMessages, nUnreadWhispers);
    }

    private final View.OnClickListener mRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long contactId = ((ContactViewHolder) v.getTag()).contactId;

            if (mEditMode) {
                setSelected(contactId, !mSelectedContactIds.contains(contactId));
            } else {
                ((ChatActivity) mContext).onContactSelected(contactId,
                        AbstractConversationDetailFragment.INVALID_MESSAGE_INDEX);
            }
        }
    };

    private final View.OnClickListener mNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BroadcastCentral.sendContactNameClicked(mContext, (Long) v.getTag());
        }
    };

    private static class ContactViewHolder {
        public long contactId;
        public ImageView avatarPhoto;
        public TextView name;
        public TextView status;
        public TextView lastMessage;
        public TextView lastMessageDate;
        public TextView unread;
        public ImageView inCall;
        public CheckBox selectionMark;

        public void loadAvatarImage(Context context, String avatarUri) {
            BitmapUtil.loadAvatarImage(context, avatarUri, false, avatarPhoto);
        }
    }
}
