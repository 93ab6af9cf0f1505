/*
 * A concrete detail fragment that passes false to its base class constructor.
 */
package com.brinodex.chat.conversation;

public class ConversationDetailFragment extends AbstractConversationDetailFragment {


	public ConversationDetailFragment() {
		super(false);
	}
}
