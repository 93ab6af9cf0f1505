/*
 * Reuses the onboarding confirmation screen from within settings. The name it shows is the one the
 * application already holds, and Up pops back past the contact-info settings entry.
 */
package com.brinodex.chat.settings;

import android.app.FragmentManager;
import android.os.Bundle;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.onboarding.OnBoardingConfirmationFragment;

public class AuthConfirmationSettingsFragment extends OnBoardingConfirmationFragment {
  public AuthConfirmationSettingsFragment() {
    super(false);
  }

  @Override
  protected String createUsername() {
    // Returns the username stored on the application instance.
    return BitTorrentChatApplication.getInstance().getUsername();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
      @Override
      public boolean onUpPressed(boolean bHoriz) {
        // The inclusive pop removes the SETTINGS_CONTACT_INFO entry and everything above it,
        // including this screen; returning true marks Up as handled.
        getFragmentManager().popBackStack(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO.tag(),
            FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return true;
      }});
  }
}
