/*
 * Shared behaviour for add-contact screens. While resumed, the action bar shows the add-friend
 * title, and pausing blanks it again. Pressing Up pops the back stack through the add-contact
 * entry instead of stepping back one fragment.
 */
package com.brinodex.chat.contacts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;

public abstract class AddContactBaseFragment extends BaseChatFragmentWithRetry {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setOnUpPressedListener(new OnUpPressedListener() {
            @Override
            public boolean onUpPressed(boolean isLandscape) {
                FragmentManager fm = getFragmentManager();
                // POP_BACK_STACK_INCLUSIVE removes the ADD_CONTACT entry itself as well as
                // everything above it, so Up leaves the whole add-contact flow.
                fm.popBackStack(ChatActivity.DetailFragment.ADD_CONTACT.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity currActivity = getActivity();
        ActionBar actionBar = currActivity.getActionBar();
        actionBar.setTitle(R.string.add_friend);
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity currActivity = getActivity();
        ActionBar actionBar = currActivity.getActionBar();
        // The title is blanked, not restored to an earlier value, so whichever screen follows must
        // set its own.
        actionBar.setTitle("");
    }
}
