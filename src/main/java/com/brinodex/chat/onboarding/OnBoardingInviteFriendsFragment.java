/*
 * Reuses the parent invite-friends fragment, adding the add-friends menu before the parent adds
 * its own options.
 */
package com.brinodex.chat.onboarding;

import android.view.Menu;
import android.view.MenuInflater;

import com.brinodex.chat.R;
import com.brinodex.chat.contacts.import_google.GoogleInviteFriendsFragment;

public class OnBoardingInviteFriendsFragment extends GoogleInviteFriendsFragment {
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_friends, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
