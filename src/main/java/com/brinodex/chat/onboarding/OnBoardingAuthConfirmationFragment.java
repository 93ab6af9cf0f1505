package com.brinodex.chat.onboarding;

import com.brinodex.chat.modal.Identifier;

/**
 * Onboarding's auth-code screen. The new account's username is the hash of the identifier being
 * confirmed, which the activity passes in the arguments.
 */
public class OnBoardingAuthConfirmationFragment extends OnBoardingConfirmationFragment {
    public OnBoardingAuthConfirmationFragment() {
        super(false);
    }

    @Override
    protected String createUsername() {
        Identifier identifier = getArguments().getParcelable(KEY_IDENTIFIER);
        return OnBoardingActivity.hashUsername(identifier.getData());
    }
}
