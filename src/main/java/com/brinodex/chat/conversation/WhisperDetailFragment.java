/*
 * Conversation detail screen built with the parent flag set to true; before its views go, it
 * detaches whisper expiration animations when a manager exists.
 */
package com.brinodex.chat.conversation;

import com.brinodex.chat.managers.WhisperManager;

public class WhisperDetailFragment extends AbstractConversationDetailFragment {

    public WhisperDetailFragment() {
        super(true);
    }

    @Override
    public void onDestroyView() {
        WhisperManager whisperManager = WhisperManager.getInstance(this.getActivity());
        if (whisperManager != null) whisperManager.detachExpirationAnimations();

        super.onDestroyView();
    }
}
