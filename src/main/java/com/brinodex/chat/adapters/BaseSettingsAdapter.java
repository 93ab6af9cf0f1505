/*
 * Backs a list laid out as a block of leading section rows, then the held contacts, then trailing
 * section rows. Subclasses set both section counts and bind trailing rows through
 * onGetSettingsView. A list position maps to a contact index by subtracting the leading count, and
 * to a trailing-section index by also subtracting the contact count. getView picks one of four row
 * kinds, inflates the matching layout and tags it with a ViewHolder recording that kind, so a
 * recycled row is reused only for the same kind. Contacts are looked up by id when bound, and
 * setContacts or removeContact change the list and notify it.
 */
package com.brinodex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.R;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseSettingsAdapter extends BaseAdapter {

    private final List<ContactHolder> mContacts = new ArrayList<>();
    private View.OnClickListener mOnClickListener;

    public BaseSettingsAdapter(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * With 2 leading sections, position 5 gives contact index 3, while positions 0 and 1 give -2
     * and -1, which getContactHolder treats as not a contact.
     */
    public int convertPositionToContactIndex(int pos) {
        return pos - getSectionsBeforeContactsCount();
    }

    /**
     * Counts from the first trailing row: with 2 leading sections and 3 contacts, position 5 gives
     * contact index 3 and section index 0. For earlier positions the result is negative and has no
     * meaning.
     */
    public int convertPositionToSectionIndex(int pos) {
        final int contactPos = convertPositionToContactIndex(pos);
        return contactPos - getContactCount();
    }

    /**
     * Returns null for every position outside the contact block, which is how getItem and getView
     * tell section rows from contact rows.
     */
    public ContactHolder getContactHolder(int groupPos) {
        final int contactPos = convertPositionToContactIndex(groupPos);
        final ContactHolder contact;
        if (contactPos >= 0 && contactPos < getContactCount()) {
            contact = mContacts.get(contactPos);
        } else {
            contact = null;
        }
        return contact;
    }

    private int getContactCount() {
        return mContacts.size();
    }

    /**
     * Every leading row is drawn as the nag-to-add-id link and is never passed to
     * onGetSettingsView.
     */
    protected int getSectionsBeforeContactsCount() {
        return 0;
    }

    /**
     * Trailing rows use the plain settings layout and are bound through onGetSettingsView.
     */
    protected int getSectionsAfterContactsCount() {
        return 0;
    }

    @Override
    public int getCount() {
        return getSectionsBeforeContactsCount() + getContactCount() + getSectionsAfterContactsCount();
    }

    @Override
    public Object getItem(int i) {
        // Section rows yield null.
        return getContactHolder(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so an id does not follow a contact when setContacts or
        // removeContact shifts rows.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();
        // The tag is expected to be the ViewHolder that this adapter stored on the row.
        ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag();

        final ContactHolder contactHolder = getContactHolder(position);
        final boolean isContact = contactHolder != null;
        final boolean isExpanderLink = isContact && contactHolder.mIsExpanderLink;
        final boolean isMerge = isContact && contactHolder.mIsMerge;
        // A non-contact row inside the leading block is a nag link, and a non-contact row after
        // the contacts is a plain settings row.
        final boolean isNagToAddIdLink = !isContact
                && position >= 0
                && position < getSectionsBeforeContactsCount();
        final boolean isLink = isExpanderLink || isNagToAddIdLink;

        // A recycled row whose recorded kind differs is discarded, because each kind has its own
        // layout and view wiring. Rows that differ only in the merge flag are also not reused.
        if (holder != null && (
                holder.mIsContact != isContact
                        || holder.mIsExpanderLink != isExpanderLink
                        || holder.mIsMerge != isMerge
                        || holder.mIsNagToAddIdLink != isNagToAddIdLink)) {
            convertView = null;
            holder = null;
        }

        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Merge rows share the pending-contact layout and differ only in the visible updated
            // marker.
            final int layout = isContact
                    ? (isExpanderLink ? R.layout.item_row_pending_contact_link : R.layout.item_row_pending_contact)
                    : (isNagToAddIdLink ? R.layout.item_row_nag_user_to_add_id_link : R.layout.item_row_settings);
            convertView = layoutInflater.inflate(layout, viewGroup, false);
        }
        if (holder == null) {
            holder = new ViewHolder(isContact, isExpanderLink, isMerge, isNagToAddIdLink);
            if (isLink) {
                // Both link layouts are a single TextView, so the root serves as the title and the
                // whole row is clickable.
                holder.mTitle = (TextView) convertView;
                convertView.setOnClickListener(mOnClickListener);
            } else if (isContact) {
                holder.mTitle = (TextView) convertView
                        .findViewById(R.id.contact_name);
                holder.mSubTitle = (TextView) convertView
                        .findViewById(R.id.contact_verification);
                holder.avatarPhoto = (ImageView) convertView
                        .findViewById(R.id.contact_avatar);
                holder.incognitoImage = (ImageView) convertView
                        .findViewById(R.id.incognito_img);
                holder.acceptInvitation = (ImageView) convertView
                        .findViewById(R.id.accept_invite);
                holder.refuseInvitation = (ImageView) convertView
                        .findViewById(R.id.refuse_invite);
                holder.mUpdated = convertView.findViewById(R.id.contact_updated);

                // Both buttons report to the same listener, which receives the clicked view.
                holder.acceptInvitation.setOnClickListener(mOnClickListener);
                holder.refuseInvitation.setOnClickListener(mOnClickListener);
            } else {
                holder.mTitle = (TextView) convertView
                        .findViewById(R.id.settings_title);
                holder.mSubTitle = (TextView) convertView
                        .findViewById(R.id.settings_subtitle);
            }
            // Storing the holder lets later recycles of this row skip the findViewById lookups.
            convertView.setTag(holder);
        }
        // Link rows are not bound after they are created.
        if (!isLink) {
            if (isContact) {
                final Contact contact = contactHolder.getContact();
                // A contact deleted since the last load (declined on another screen) keeps its
                // row until the reload that onResume or its broadcast starts; it stays unbound.
                if (contact == null) {
                    return convertView;
                }
                final String name = contact.getDisplayName();
                holder.mTitle.setText(name);
                holder.loadAvatarImage(context, contact.getAvatarUri());
                final boolean isIncognito = contact.isIncognito();
                if (isIncognito) {
                    holder.incognitoImage.setVisibility(View.VISIBLE);
                    holder.mSubTitle.setVisibility(View.GONE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so names line up with
                    // those in incognito rows.
                    holder.incognitoImage.setVisibility(View.INVISIBLE);
                    holder.mSubTitle.setVisibility(View.VISIBLE);
                    holder.mSubTitle.setText(contact.getIdentifierToShow(true));
                }
                holder.mUpdated.setVisibility(isMerge ? View.VISIBLE : View.GONE);
            } else {
                // Trailing-section index counted from 0, for example 0 for the first row after the
                // contacts.
                int p = convertPositionToSectionIndex(position);
                onGetSettingsView(context, p, holder);
            }
        }
        return convertView;
    }

    /**
     * No-op by default, leaving trailing rows with whatever the inflated layout shows.
     */
    protected void onGetSettingsView(Context context, int p, ViewHolder holder) {
    }

    /**
     * Ignores positions that are not contacts. Otherwise it removes the holder at the converted
     * index and refreshes the list.
     */
    public void removeContact(int position) {
        final ContactHolder contactHolder = getContactHolder(position);
        if (contactHolder != null) {
            mContacts.remove(convertPositionToContactIndex(position));
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the given elements into this adapter's own list. A null argument clears the list.
     */
    public void setContacts(List<ContactHolder> contacts) {
        mContacts.clear();
        if (contacts != null) {
            mContacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Holds only the contact id and row flags, and fetches the contact again from the table on
     * each getContact call.
     */
    public static class ContactHolder {
        public final long mContactId;
        public final boolean mIsExpanderLink;
        public final boolean mIsMerge;
        public final String mMergeName;

        public ContactHolder(long contactId, boolean isMerge, String mergeName) {
            this(contactId, false, isMerge, mergeName);
        }

        protected ContactHolder(long contactId, boolean isExpanderLink, boolean isMerge, String mergeName) {
            mContactId = contactId;
            mIsExpanderLink = isExpanderLink;
            mIsMerge = isMerge;
            mMergeName = mergeName;
        }

        /**
         * An expander link never has a contact. Otherwise the lookup may come back null for a
         * deleted contact, and getView then leaves the row unbound.
         */
        public Contact getContact() {
            return mIsExpanderLink
                    ? null
                    : ContactTable.getInstance().getContact(mContactId);
        }
    }

    /**
     * A row with id -1 and the expander flag set, which getView draws with the pending-contact
     * link layout and wires to the click listener.
     */
    public static class ContactExpanderLink extends ContactHolder {
        public ContactExpanderLink() {
            super(-1, true, false, null/*mMergeName*/);
        }
    }

    /**
     * The flags record the row kind the views were inflated for, which getView compares before
     * reusing a recycled row.
     */
    protected static class ViewHolder {
        public final boolean mIsContact;
        public final boolean mIsExpanderLink;
        public final boolean mIsMerge;
        public final boolean mIsNagToAddIdLink;
        public TextView mTitle;
        public TextView mSubTitle;
        public ImageView avatarPhoto;
        public ImageView incognitoImage;
        public ImageView acceptInvitation;
        public ImageView refuseInvitation;
        public View mUpdated;

        public ViewHolder(boolean isContact, boolean isExpanderLink, boolean isMerge, boolean isNagToAddIdLink) {
            mIsContact = isContact;
            mIsExpanderLink = isExpanderLink;
            mIsMerge = isMerge;
            mIsNagToAddIdLink = isNagToAddIdLink;
        }

        /**
         * Loads the avatar from the given URI into avatarPhoto through BitmapUtil.
         */
        private void loadAvatarImage(Context context, String uri) {
            BitmapUtil.loadAvatarImage(context, uri, true, avatarPhoto);
        }
    }
}
