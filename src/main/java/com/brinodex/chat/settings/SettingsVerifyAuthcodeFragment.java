/*
 * Reuses the onboarding code-confirmation screen for a code requested from settings, supplying the
 * signed-in user's name instead of creating one, a settings title in single pane, and an Up
 * handler. Up always pops this screen's back-stack entry inclusively and reports it handled, in
 * both layouts.
 */
package com.brinodex.chat.settings;

import android.app.ActionBar;
import android.app.FragmentManager;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.onboarding.OnBoardingConfirmationFragment;

public class SettingsVerifyAuthcodeFragment extends OnBoardingConfirmationFragment {

    public SettingsVerifyAuthcodeFragment() {
        super(true);
    }

    @Override
    protected String createUsername() {
        // Settings already has an account, so the stored username is returned rather than a new
        // one.
        return BitTorrentChatApplication.getInstance().getUsername();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isDualPane()) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.settings_authorization_code));
            }
        }
        setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener(){
            @Override
            public boolean onUpPressed(final boolean bDualPane) {
                final FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack(ChatActivity.DetailFragment.SETTINGS_VERIFY_AUTHCODE.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            }
        });
    }
}
