/*
 * Lists ContactKey entries for choosing a key, one row each, showing the name, the identifier data
 * and a type icon. setKeys swaps the list and refreshes the views. Rows are recycled through a
 * KeyViewHolder kept in the view tag, so view lookups happen only when a row is inflated.
 */
package com.brinodex.chat.conversation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactKey;

import java.util.ArrayList;

public class ContactKeyAdapter extends BaseAdapter {

	public void setKeys(ArrayList<ContactKey> keys) {
		mKeys = keys;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// This reads mKeys directly, so setKeys must run before the adapter is queried.
		return mKeys.size();
	}

	@Override
	public Object getItem(int position) {
		return getContactKey(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Context context = parent.getContext();
		ContactKey key = getContactKey(position);
		KeyViewHolder holder;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_row_choose_key, parent, false);

			holder = new KeyViewHolder();
			holder.mImage = (ImageView) view.findViewById(R.id.image);
			holder.mNickname = (TextView) view.findViewById(R.id.nickname);
			holder.mIdentifierData = (TextView) view.findViewById(R.id.identifier_data);
			view.setTag(holder);
		} else {
			holder = (KeyViewHolder) view.getTag();
		}

		String text = key.getName();
		// An empty name or empty data hides its TextView. Visibility is set both ways because rows
		// are reused.
		if (TextUtils.isEmpty(text)) {
			holder.mNickname.setVisibility(View.GONE);
		} else {
			holder.mNickname.setText(text);
			holder.mNickname.setVisibility(View.VISIBLE);
		}

		text = key.mData;
		if (TextUtils.isEmpty(text)) {
			holder.mIdentifierData.setVisibility(View.GONE);
		} else {
			holder.mIdentifierData.setText(text);
			holder.mIdentifierData.setVisibility(View.VISIBLE);
		}

		// EMAIL and PHONE get their own icons; every other type falls back to the incognito icon.
		int imageResId = R.drawable.ic_incognito;
		switch (key.mType) {
		case EMAIL:
			imageResId = R.drawable.ic_email;
			break;
		case PHONE:
			imageResId = R.drawable.ic_phone;
			break;
		}
		holder.mImage.setImageResource(imageResId);

		return view;
	}

	private ContactKey getContactKey(int position) {
		// An out-of-range position gives null instead of throwing.
		return ((position < 0) || (position >= getCount())) ? null : mKeys.get(position);
	}

	private ArrayList<ContactKey> mKeys;

	private static class KeyViewHolder {
		public ImageView mImage;
		public TextView mNickname;
		public TextView mIdentifierData;
	}
}
