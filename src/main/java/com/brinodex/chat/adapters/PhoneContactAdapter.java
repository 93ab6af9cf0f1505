/*
 * Lists device contacts for picking. It keeps a full map keyed by contact id and a separate list
 * of the rows currently shown. setPhoneContacts loads the map and shows all of it;
 * setWhitelistFilter narrows the shown rows to given ids, and clearFilter restores them all. The
 * map and the list hold the same ExternalContact objects. Selection flags set by
 * toggleItemSelected, selectAll or unSelectAll therefore live on the contacts themselves and are
 * read back by getSelectedPhoneContacts. When multiple selection is off, the checkbox is hidden.
 */
package com.brinodex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.R;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhoneContactAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Decides whether rows show a selection checkbox.
     */
    private boolean allowMultipleSelection;

    /**
     * Insertion-ordered, so the unfiltered rows follow the iteration order of the map passed to
     * setPhoneContacts.
     */
    private LinkedHashMap<Long, ExternalContact> phoneContacts = new LinkedHashMap<Long, ExternalContact>();
    /**
     * Rows actually shown: getCount, getItem and getView all read this list, not the map.
     */
    private ArrayList<ExternalContact> filteredPhoneContacts = new ArrayList<>();

    public PhoneContactAdapter(Context context, boolean allowMultipleSelection) {
        this.context = context;
        this.allowMultipleSelection = allowMultipleSelection;
        this.layoutInflater = LayoutInflater.from(context);
    }


    /**
     * A null map leaves the adapter empty. Any filter in place is dropped because the shown list
     * is rebuilt from every contact.
     */
    public void setPhoneContacts(Map<Long, ExternalContact> phoneContacts) {
        this.phoneContacts.clear();
        if (phoneContacts != null) {
            this.phoneContacts.putAll(phoneContacts);
        }

        this.filteredPhoneContacts.clear();
        this.filteredPhoneContacts.addAll(this.phoneContacts.values());

        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return phoneContacts == null ? 0 : filteredPhoneContacts.size();
    }

    @Override
    public Object getItem(int i) {
        return phoneContacts == null ? null : filteredPhoneContacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneContactViewHolder phoneContactViewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_row_phone_contact, parent, false);
            phoneContactViewHolder = new PhoneContactViewHolder();

            phoneContactViewHolder.name = (TextView) convertView.findViewById(R.id.phone_contact_name);
            phoneContactViewHolder.avatarPhoto = (ImageView) convertView.findViewById(R.id.phone_contact_avatar);
            phoneContactViewHolder.selectionMark = (CheckBox) convertView.findViewById(R.id.selection_checkbox);

            convertView.setTag(phoneContactViewHolder);
        } else {
            phoneContactViewHolder = (PhoneContactViewHolder) convertView.getTag();
        }

        ExternalContact contact = (ExternalContact) getItem(position);

        phoneContactViewHolder.name.setText(contact.getName());
        phoneContactViewHolder.loadAvatarImage(context, contact.getAvatarUri());

        if (allowMultipleSelection) {
            // Checked state is set on every bind so a recycled checkbox does not keep a previous
            // contact's mark.
            if (contact.isSelected())
                phoneContactViewHolder.selectionMark.setChecked(true);
            else
                phoneContactViewHolder.selectionMark.setChecked(false);
        } else {
            phoneContactViewHolder.selectionMark.setVisibility(View.GONE);
        }


        return convertView;
    }


    /**
     * Shown rows follow the iteration order of the given set. Ids missing from the map are
     * skipped, and a null set shows nothing. Example: with contacts 1, 2 and 3 loaded and a
     * whitelist of 3 and 7, only contact 3 is shown. The field is replaced by a new list rather
     * than changed in place.
     */
    public void setWhitelistFilter(Set<Long> whitelistIdentifiers) {
        ArrayList<ExternalContact> filteredPhoneContacts = new ArrayList<>();

        if (whitelistIdentifiers != null) {
            for (Long phoneContactId : whitelistIdentifiers) {
                ExternalContact phoneContact = phoneContacts.get(phoneContactId);
                if (phoneContact != null)
                    filteredPhoneContacts.add(phoneContact);
            }
        }

        this.filteredPhoneContacts = filteredPhoneContacts;
        this.notifyDataSetChanged();
    }

    public void clearFilter() {
        this.filteredPhoneContacts = new ArrayList<>(phoneContacts.values());
        this.notifyDataSetChanged();
    }

    public void clearAll() {
        this.phoneContacts.clear();
        this.filteredPhoneContacts.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Clears the flag on every loaded contact, including rows hidden by the current filter.
     */
    public void unSelectAll() {
        Collection<ExternalContact> phoneContacts = this.phoneContacts.values();

        for(ExternalContact contact: phoneContacts) {
            contact.setSelected(false);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Marks every loaded contact as selected, whether or not it passes the current filter.
     */
    public void selectAll() {
        Collection<ExternalContact> phoneContacts = this.phoneContacts.values();

        for(ExternalContact contact: phoneContacts) {
            contact.setSelected(true);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Flips the contact's flag and the row's checkbox directly instead of calling
     * notifyDataSetChanged. v must be the row view for this position so that the two stay in step.
     */
    public void toggleItemSelected(View v, int position) {
        ExternalContact phoneContact = (ExternalContact) getItem(position);
        phoneContact.setSelected(!phoneContact.isSelected());

        CheckBox check = (CheckBox) v.findViewById(R.id.selection_checkbox);
        check.toggle();
    }

    /**
     * Returns the adapter's own map, not a copy, so changes made through it skip
     * notifyDataSetChanged.
     */
    public Map<Long, ExternalContact> getPhoneContacts() {
        return phoneContacts;
    }

    /**
     * Collects selected contacts from the full map, in map order, so selected rows hidden by a
     * filter are included. Returns null rather than an empty list when none are selected.
     */
    public List<ExternalContact> getSelectedPhoneContacts() {
        List<ExternalContact> contactList = new ArrayList<ExternalContact>(this.phoneContacts.values());

        Iterator<ExternalContact> iterator = contactList.iterator();
        while(iterator.hasNext()) {
            ExternalContact contact = iterator.next();
            if(!contact.isSelected())
                iterator.remove();
        }

        if(contactList.isEmpty())
            contactList = null;

        return contactList;
    }

    /**
     * Keeps the row's child views and hands avatar loading to BitmapUtil.
     */
    private static class PhoneContactViewHolder {
        public TextView name;
        public ImageView avatarPhoto;
        public CheckBox selectionMark;

        public void loadAvatarImage(Context context, String avatarUri) {
            BitmapUtil.loadAvatarImage(context,avatarUri,false,avatarPhoto);
        }
    }
}
