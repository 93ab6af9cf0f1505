/*
 * Backs a list of the user's contact identifiers. Each row shows the identifier's value with
 * either a verified mark or a resend button, plus a section header wherever the identifier type
 * differs from the row above. setIdentifiers copies the rows and allocates a fresh per-row state
 * array. getView then asks shouldShowSeparator about the current row and the next one; it works
 * each answer out from neighbouring types once and caches it in that array. The resend button on
 * every row shares the click listener passed to the constructor.
 */
package com.brinodex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinodex.chat.R;
import com.brinodex.chat.modal.Identifier;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The adapter fills this list with the caller's elements, so later changes to the caller's
     * list do not appear until setIdentifiers is called again.
     */
    private List<Identifier> mIdentifiers = new ArrayList<>();
    private View.OnClickListener onClickListener;
    // cells state to avoid generating and storing a section string per cell!
    private int[] mCellStates;

    // flags used in the cellStates array
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;

    public ContactInfoAdapter(Context context, View.OnClickListener onClickListener) {
        this.context = context;
        this.onClickListener = onClickListener;
        this.layoutInflater = LayoutInflater.from(context);
    }


    /**
     * Replaces all rows and discards every cached header state by allocating a new zero-filled
     * array, which reads as STATE_UNKNOWN for each row. The array length matches the new list, so
     * shouldShowSeparator can index any valid position. Before the first call the count is zero,
     * so getView is never asked for a row.
     */
    public void setIdentifiers(List<Identifier> ids) {
        mIdentifiers.clear();
        mIdentifiers.addAll(ids);

        mCellStates = new int[ids.size()];

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mIdentifiers == null ? 0 : mIdentifiers.size();
    }

    @Override
    public Object getItem(int i) {
        return mIdentifiers == null ? null : mIdentifiers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactInfoViewHolder contactInfoViewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_row_contact_info, parent, false);
            contactInfoViewHolder = new ContactInfoViewHolder();

            contactInfoViewHolder.contactInfo = (TextView) convertView.findViewById(R.id.contact_info);
            contactInfoViewHolder.contactVerification = (ImageView) convertView.findViewById(R.id.verified_account);
            contactInfoViewHolder.resendButton = (Button) convertView.findViewById(R.id.btn_resend);
            contactInfoViewHolder.separatorLayout = (LinearLayout) convertView.findViewById(R.id.separator_layout);
            contactInfoViewHolder.separatorName = (TextView) convertView.findViewById(R.id.separator_name);
            contactInfoViewHolder.rowSeparator = convertView.findViewById(R.id.row_separator);

            // Attached only when a view is first inflated; recycled rows keep the same listener.
            contactInfoViewHolder.resendButton.setOnClickListener(onClickListener);

            convertView.setTag(contactInfoViewHolder);
        } else {
            contactInfoViewHolder = (ContactInfoViewHolder) convertView.getTag();
        }

        Identifier id = (Identifier) getItem(position);
        // Example: for rows [email, email, other type], position 0 gets the emails header,
        // position 1 gets none, and position 2 gets the phone numbers header, since every
        // non-email type gets that label.
        boolean needSeparator = shouldShowSeparator(position);
        if (needSeparator) {
            if (id.getType() == Identifier.Type.EMAIL)
                contactInfoViewHolder.separatorName.setText(context.getString(R.string.settings_emails));
            else
                contactInfoViewHolder.separatorName.setText(context.getString(R.string.settings_phone_numbers));

            contactInfoViewHolder.separatorLayout.setVisibility(View.VISIBLE);
        } else
            contactInfoViewHolder.separatorLayout.setVisibility(View.GONE);

        contactInfoViewHolder.contactInfo.setText(id.getData());
        if (id.isVerified()) {
            contactInfoViewHolder.contactVerification.setVisibility(View.VISIBLE);
            contactInfoViewHolder.resendButton.setVisibility(View.GONE);
        } else {
            contactInfoViewHolder.contactVerification.setVisibility(View.GONE);
            contactInfoViewHolder.resendButton.setVisibility(View.VISIBLE);
        }

        // The thin row divider is hidden on the last row and on any row directly followed by a
        // header. In the example above, position 1 hides it because position 2 starts a section.
        if (position < getCount() - 1) {
            if (shouldShowSeparator(position + 1))
                contactInfoViewHolder.rowSeparator.setVisibility(View.GONE);
            else
                contactInfoViewHolder.rowSeparator.setVisibility(View.VISIBLE);

        } else
            contactInfoViewHolder.rowSeparator.setVisibility(View.GONE);


        return convertView;
    }


    /**
     * Returns true when the row starts a section: the first row always does, and a later row does
     * when its type differs from the previous row's. The first call for a row compares the types
     * and stores the result; later calls read the cached flag. Position must lie within the array
     * built by the last setIdentifiers call.
     */
    private boolean shouldShowSeparator(int position) {
        boolean needSeparator = false;

        switch (mCellStates[position]) {
            case STATE_SECTIONED_CELL:
                needSeparator = true;
                break;
            case STATE_REGULAR_CELL:
                needSeparator = false;
                break;
            case STATE_UNKNOWN:
            default:
                if (position == 0) { // first list item
                    needSeparator = true;
                } else {
                    Identifier id = (Identifier) getItem(position);
                    Identifier oldId = (Identifier) getItem(position - 1);
                    if (id.getType() != oldId.getType())
                        needSeparator = true;
                }

                // cache state
                mCellStates[position] = needSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                break;
        }

        return needSeparator;
    }


    /**
     * Holds the child views found at inflation, stored as the row's tag so that rebinding skips
     * the lookups.
     */
    public static class ContactInfoViewHolder {
        private TextView contactInfo;
        private ImageView contactVerification;
        private Button resendButton;
        private LinearLayout separatorLayout;
        private TextView separatorName;
        private View rowSeparator;
    }

}
