/*
 * Abstracts how client code obtains the current epoch time.
 */
package com.brinodex.chat.chatserver;

public interface ClientUtil {
  long getEpochTime();
}
