/*
 * Shows the Google add-friends screen during onboarding and inflates the add_friends menu before
 * the parent class adds its own items.
 */
package com.brinodex.chat.onboarding;

import android.view.Menu;
import android.view.MenuInflater;

import com.brinodex.chat.R;
import com.brinodex.chat.contacts.import_google.GoogleAddFriendsFragment;

public class OnBoardingAddFriendsFragment extends GoogleAddFriendsFragment {
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_friends, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
}
