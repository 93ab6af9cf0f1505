/*
 * Lists invitations as a BaseSettingsListFragment that uses a plain BaseSettingsAdapter. Both the
 * short-list callback and Up navigation pop the back stack through the INVITATION_LIST entry. The
 * action-bar title and the Up listener are set only in single-pane layout.
 */
package com.brinodex.chat.settings;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.BaseSettingsAdapter;

public class InvitationListFragment extends BaseSettingsListFragment {

	public InvitationListFragment() {
		super(false);
	}

	@Override
	protected BaseSettingsAdapter onCreateSettingsAdapter(Context context, View.OnClickListener listener) {
		return new BaseSettingsAdapter(listener);
	}

	@Override
	protected void onHandleShortList() {
		// When the base class reports a short list, this screen closes itself the same way Up
		// does.
		goBackToPreviousFragment();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!isDualPane()) {
			getActionBar().setTitle(R.string.settings_invitations_title);
		}
	}

	@Override
	public void updateUp() {
		// In dual-pane layout no Up listener is installed here.
		if (!isDualPane()) {
			setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
				@Override
				public boolean onUpPressed(boolean isDualPane) {
					goBackToPreviousFragment();
					return true;
				}
			});
		}
	}

	private void goBackToPreviousFragment() {
		FragmentManager fm = getFragmentManager();
		// The pop is inclusive, so this fragment's own back-stack entry is removed as well.
		fm.popBackStack(ChatActivity.DetailFragment.INVITATION_LIST.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

}
