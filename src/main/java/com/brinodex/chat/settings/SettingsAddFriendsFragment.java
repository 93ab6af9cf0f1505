/*
 * Reuses GoogleAddFriendsFragment inside settings and changes only Up navigation. In single-pane
 * layout, Up pops the back stack down to and including the SETTINGS_IMPORT_ADD entry.
 */
package com.brinodex.chat.settings;

import android.app.FragmentManager;
import android.os.Bundle;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.contacts.import_google.GoogleAddFriendsFragment;

public class SettingsAddFriendsFragment extends GoogleAddFriendsFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setting navigation handler
		if (!isDualPane()) {
			// In dual-pane layout no listener is set, so Up keeps the inherited behaviour.
			setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
				@Override
				public boolean onUpPressed(boolean isDualPane) {

					FragmentManager fmga = getFragmentManager();
					fmga.popBackStack(ChatActivity.DetailFragment.SETTINGS_IMPORT_ADD.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

					return true;
				}
			});
		}
	}

}
