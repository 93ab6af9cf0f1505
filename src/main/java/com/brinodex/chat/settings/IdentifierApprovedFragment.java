/*
 * Shows the confirmation screen for an approved email address or phone number. The identifier
 * string and its type come from the "identity" and "identity_type" arguments. onCreateView keeps
 * references to the header and info text views, and onActivityCreated and onResume fill them. The
 * Continue button and Up navigation both leave the screen the same way: they pop the back stack
 * down to and including the SETTINGS_CONTACT_INFO entry.
 */
package com.brinodex.chat.settings;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.modal.Identifier;

public class IdentifierApprovedFragment extends BaseChatFragmentWithoutRetry implements View.OnClickListener {

	private TextView regAccountInfo;
	private TextView headerIdentifierApproved; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(R.layout.fragment_settings_identifier_approved, container, false);

		// Continue is the only view that gets this fragment as its click listener, which is why
		// onClick handles one id.
		Button btnCountinue = (Button) contentView.findViewById(R.id.btn_continue);
		btnCountinue.setOnClickListener(this);

		regAccountInfo = (TextView) contentView.findViewById(R.id.txt_regaccount_info);
		headerIdentifierApproved = (TextView) contentView.findViewById(R.id.header_identifier_approved);
		
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setting navigation handler
		setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
			@Override
			public boolean onUpPressed(boolean isDualPane) {

				FragmentManager fmga = getFragmentManager();
				fmga.popBackStack(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

				return true;
			}
		});

		// The fragment must be created with an arguments bundle, because getArguments() returns
		// null otherwise and this line would throw.
		String identifier = getArguments().getString("identity");
		regAccountInfo.setText(identifier);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The host activity must be a BaseActivity for this cast to work. The action-bar title is
		// changed only in single-pane layout.
		if (!((BaseActivity) getActivity()).isDualPane()) {
			setupActionBar();
		}
		final String identifier = getArguments().getString("identity");
		// The type is stored as an Identifier.Type ordinal. A missing key yields 0, the first
		// constant, and an out-of-range value throws. Any type other than EMAIL is labelled as a
		// phone number.
		final Identifier.Type type = Identifier.Type.values()[getArguments().getInt("identity_type")];

		String strIdentifierType;
		if (type == Identifier.Type.EMAIL) {
			strIdentifierType = getString(R.string.settings_email);
		} else {
			strIdentifierType = getString(R.string.settings_phone_number);
		}
		// The header reads: the "everybody can contact" text, a space, the type label, then a
		// period.
		headerIdentifierApproved.setText(getString(R.string.settings_great_everybody_can_contact) + " " + strIdentifierType + ".");
		regAccountInfo.setText(identifier);
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.common_registered));
	}

	private void performContinue() {
		final FragmentManager fm = getFragmentManager();
		// The inclusive pop also removes the SETTINGS_CONTACT_INFO entry itself, not only the
		// entries above it.
		fm.popBackStack(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_continue: {
			performContinue();
			break;
		}
		}
	}
}
