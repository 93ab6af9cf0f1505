/*
 * Backs a list of external contacts, one row per contact showing name, avatar, identifier, a
 * selection checkbox and an invitation label. setPhoneContacts copies a new list in and refreshes
 * the view, and getView binds each row from that list, reusing row views through a holder stored
 * in the view tag. Selection lives on the contact objects: toggleItemSelected flips a contact's
 * flag and its row checkbox together, and getSelectedPhoneContacts filters by that flag.
 */
package com.brinodex.chat.adapters;

import android.content.Context;
import android.text.TextUtils;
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
import java.util.Iterator;
import java.util.List;

public class PhoneIdsContactAdapter extends BaseAdapter {

	/**
	 * Keeps a row's child views so a recycled row skips the findViewById lookups.
	 */
	public static class PhoneContactViewHolder {
		private TextView name;
		private ImageView avatarPhoto;
		private CheckBox selectionMark;
		private TextView sendInvitation;
		private TextView verification;

		private void loadAvatarImage(Context context, String avatarUri) {
			BitmapUtil.loadAvatarImage(context, avatarUri, false, avatarPhoto);
		}
	}

	private List<ExternalContact> phoneContacts = new ArrayList<>();
	private Context context;
	private LayoutInflater layoutInflater;

	public PhoneIdsContactAdapter(Context context) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public void setPhoneContacts(List<ExternalContact> contacts) {
		// Clearing first makes this a replacement rather than an append; a null argument throws at
		// addAll after the old contents are already gone.
		phoneContacts.clear();
		phoneContacts.addAll(contacts);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return phoneContacts == null ? 0 : phoneContacts.size();
	}

	@Override
	public Object getItem(int i) {
		return phoneContacts == null ? null : phoneContacts.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids do not follow a contact across setPhoneContacts
		// calls.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhoneContactViewHolder phoneContactViewHolder;

		// With no recycled row a fresh one is inflated and its holder stored as the tag; otherwise
		// the holder from that earlier inflation is read back.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_row_phone_ids_contact, parent, false);
			phoneContactViewHolder = new PhoneContactViewHolder();
			phoneContactViewHolder.name = (TextView) convertView.findViewById(R.id.phone_contact_name);
			phoneContactViewHolder.avatarPhoto = (ImageView) convertView.findViewById(R.id.phone_contact_avatar);
			phoneContactViewHolder.selectionMark = (CheckBox) convertView.findViewById(R.id.selection_checkbox);
			phoneContactViewHolder.sendInvitation = (TextView) convertView.findViewById(R.id.send_invitation);
			phoneContactViewHolder.verification = (TextView) convertView.findViewById(R.id.contact_verification);

			convertView.setTag(phoneContactViewHolder);
		} else {
			phoneContactViewHolder = (PhoneContactViewHolder) convertView.getTag();
		}

		ExternalContact contact = (ExternalContact) getItem(position);

		String name;
		if (TextUtils.isEmpty(contact.getName())) {
			name = context.getString(R.string.unknown_contact);
		}
		else {
			name = contact.getName();
		}
		phoneContactViewHolder.name.setText(name);

		phoneContactViewHolder.loadAvatarImage(context, contact.getAvatarUri());

		// Every contact needs a non-null primary identifier, or binding its row throws.
		phoneContactViewHolder.verification.setText(contact.getPrimaryIdentifier().getData());

		// Both branches are set because a recycled row still carries the previous contact's
		// checkbox and label state.
		if (contact.isSelected()) {
			phoneContactViewHolder.selectionMark.setChecked(true);
		}
		else {
			phoneContactViewHolder.selectionMark.setChecked(false);
		}

		if (contact.hasChatAccount()) {
			phoneContactViewHolder.sendInvitation.setVisibility(View.GONE);
		}
		else {
			phoneContactViewHolder.sendInvitation.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * v must be the row shown for this position, so toggling its checkbox keeps it in step with
	 * the flag without a rebind.
	 */
	public void toggleItemSelected(View v, int position) {
		ExternalContact phoneContact = (ExternalContact) getItem(position);
		phoneContact.setSelected(!phoneContact.isSelected());

		CheckBox check = (CheckBox) v.findViewById(R.id.selection_checkbox);
		check.toggle();
	}

	/**
	 * Returns the internal list itself, so changes made through it skip notifyDataSetChanged.
	 */
	public List<ExternalContact> getPhoneContacts() {
		return phoneContacts;
	}

	public List<ExternalContact> getSelectedPhoneContacts() {
		// Filters a copy so phoneContacts stays whole; A(selected), B, C(selected) yields [A, C]
		// in the original order.
		List<ExternalContact> contactList = new ArrayList<>(phoneContacts);
		for (Iterator<ExternalContact> iterator = contactList.iterator(); iterator.hasNext();) {
			ExternalContact s = iterator.next();
			if (!s.isSelected()) {
				iterator.remove();
			}
		}
		return contactList;
	}

}
