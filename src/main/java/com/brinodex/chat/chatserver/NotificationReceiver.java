/*
 * Callback interface through which the chat core reports presence, registration, subscription,
 * message delivery, incoming messages and voice call events; ChatCoreNotificationReceiver
 * implements it.
 */
package com.brinodex.chat.chatserver;

import java.util.Map;
import java.util.Vector;

public interface NotificationReceiver {

  // User status codes...
  public enum UserStatus {
    ONLINE(0),
    OFFLINE(480);

    private int code;

    UserStatus(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }

  /**
   * ChatCoreNotificationReceiver treats id as a contact public key.
   */
  public void notificationArrived(String id, String status);

  public void registerClientComplete(int result);

  public void subscribeClientComplete(String id, int result);

  /**
   * ChatCoreNotificationReceiver handles result codes 200 and 202 and treats any other code as a
   * failure.
   */
  public void messageSentConfirmation(long messageID, long result);

  /**
   * A positive timeout marks a whisper, and each attachment map is read by the keys uuid,
   * secret_key and size.
   */
  public void messageReceived(String message, String pushkey, String from, long epochTime, long messageID, int timeout, Vector<? extends Map<String, Object>> attachments);

  public void onIncomingVoiceCall(int callId, String publicKey);

  public void onCallRejected(int callId);

  public void onCallAccepted(int callId);

  public void onCallFailed(int callId);

  public void onCallStarted(int callId);

  public void onCallEnded(int callId);

  public void onCallRinging(int callId);
}
