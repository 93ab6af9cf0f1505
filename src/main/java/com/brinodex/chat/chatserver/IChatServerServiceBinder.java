/*
 * Lets a component be handed the ChatServerService instance after binding to it.
 */
package com.brinodex.chat.chatserver;

public interface IChatServerServiceBinder {
  void onBindToChatServerService(ChatServerService s);
}
