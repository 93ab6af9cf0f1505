/*
 * Feeds a fixed two-row attach menu: position 0 shows the gallery icon and label, and position 1
 * the camera ones. Item and item id are both the position, so callers pick the source by index.
 */
package com.brinodex.chat.conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.R;

public class AttachMenuAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Context context = parent.getContext();
		// Any position above 0 counts as camera.
		boolean bCamera = (position > 0);

		// Recycled rows are reused. The icon and text are set on every call so a reused row never
		// keeps the other option.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_row_attachment_type, parent, false);
		}

		ImageView gv = (ImageView) view.findViewById(R.id.image);
		gv.setImageResource(bCamera ? R.drawable.ic_camera : R.drawable.ic_gallery);

		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(bCamera ? R.string.common_camera : R.string.common_gallery);

		return view;
	}

}
