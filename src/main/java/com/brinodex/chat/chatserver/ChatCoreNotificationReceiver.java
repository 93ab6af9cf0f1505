/*
 * Turns events from the chat core into database updates and local broadcasts. Each event that
 * needs a contact or message first looks it up by public key or message id through an async
 * database request, then acts inside the result callback. Unknown keys or ids are logged and the
 * event is dropped. Presence changes, delivery confirmations and received messages are written
 * back through ContactManager and MessageManager, and broadcasts go out through BroadcastCentral
 * using the stored context. Call events carry only a call id and are forwarded as broadcasts at
 * once.
 */
package com.brinodex.chat.chatserver;

import android.content.Context;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.DatabaseRequestCallback;
import com.brinodex.chat.managers.MessageManager;
import com.brinodex.chat.managers.SuccessFailListener;
import com.brinodex.chat.util.DateUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class ChatCoreNotificationReceiver implements NotificationReceiver {

  /**
   * Result codes from the chat core: 200 means success, and 202 means a message was sent while its
   * recipient was offline.
   */
  private static final int SUCCESS_200 = 200;
  private static final int SUCCESS_OFFLINE_202 = 202;

  /**
   * Presence strings; updateUserStatus compares only against the online value, so any other
   * non-empty status is handled as offline.
   */
  private static final String NOTIFICATION_ONLINE = "open";
  private static final String NOTIFICATION_OFFLINE = "closed";

  private Context context;
  private MessageManager messageManager;

  public ChatCoreNotificationReceiver(Context ctx, MessageManager messageManager) {
    context = ctx;
    this.messageManager = messageManager;
  }

  @Override
  public void notificationArrived(final String publicKey, final String status) {

    // Both values must be non-empty; otherwise the event is only logged.
    if (TextUtils.isEmpty(publicKey) == false && TextUtils.isEmpty(status) == false) {
      ContactManager.getContactByPublicKeyAsync(publicKey, new DatabaseRequestCallback<Contact>() {
        @Override
        public void processResults(Contact contact) {

          // The lookup runs asynchronously and yields null when no contact has this public key.
          if (contact == null) {
            err("notificationArrived(), status: " + status + ", unknown public key: " + publicKey);
          } else {
            updateUserStatus(status, contact);
          }

        }
      });

    } else {
      err("Got invalid data in notificationArrived(), status: " + status + ", public key: " + publicKey);
    }
  }

  @Override
  public void registerClientComplete(int result) {
    // Only an exact 200 counts as success; every other code, 202 included, broadcasts a
    // registration failure.
    if (result == SUCCESS_200) {
      BroadcastCentral.sendRegistrationComplete(context);
    } else {
      BroadcastCentral.sendRegistrationFailed(context);
    }
  }

  @Override
  public void subscribeClientComplete(String key, int errorCode) {
  }

  @Override
  public void messageSentConfirmation(final long messageId, final long result) {
    // The message is reloaded from the database so the new status is applied to the stored record.
    messageManager.getMessage(messageId, new DatabaseRequestCallback<ContactMessage>() {
      @Override
      public void processResults(ContactMessage message) {
        if (message == null) {
          err("messageSentConfirmation() - not found in db, messageId: " + messageId);
        } else {

          ContactMessage.Status status = message.getStatus();

          // A 200 marks the message RECEIVED and a 202 marks it OFFLINE. Any other result marks it
          // FAILED, but only when the stored status is neither RECEIVED nor OFFLINE (already
          // confirmed). In those two cases nothing is written or broadcast.
          boolean bSent = result == SUCCESS_200;
          boolean bSentOffline = result == SUCCESS_OFFLINE_202;
          boolean bErrorSending = bSent == false && bSentOffline == false && status != ContactMessage.Status.RECEIVED && status != ContactMessage.Status.OFFLINE;

          if (bSent) {
            message.setStatus(ContactMessage.Status.RECEIVED);
          } else if (bSentOffline) {
            message.setStatus(ContactMessage.Status.OFFLINE);
          } else if (bErrorSending) {
            message.setStatus(ContactMessage.Status.FAILED);
          }

          if (bSent || bSentOffline || bErrorSending) {

            // Copies captured by the listener below; the broadcast goes out only from onSuccess,
            // after the new status is saved, so receivers that reload the message see it.
            boolean finalSent = bSent;
            boolean finalSentOffline = bSentOffline;
            boolean finalErrorSending = bErrorSending;
            messageManager.updateMessageAsync(message, new SuccessFailListener<Void>() {
              @Override public void onSuccess() {
                if (finalSent) {
                  BroadcastCentral.sendMessageSucceeded(context, messageId);
                } else if (finalSentOffline) {
                  BroadcastCentral.sendMessageSentOffline(context, messageId, message.getPublicKey());
                } else if (finalErrorSending) {
                  BroadcastCentral.sendMessageFailed(context, messageId);
                }
              }
            });
          }
        }
      }

    });

  }

  @Override
  public void messageReceived(final String messageText, String destKey, final String userFrom,
          final long timestamp, final long messageId, final int timeOut, 
          final Vector<? extends Map<String, Object>> attachments) {

    // Every incoming message is tagged with RELAY security.
    final ContactMessage.SecurityType securityType = ContactMessage.SecurityType.RELAY;
    final String publicKey = userFrom;
    // A positive timeout marks a whisper: timeOut 30 sets mTimeOut to 30 and the type to WHISPER,
    // while 0 or a negative value leaves both fields as the new ContactMessage sets them.
    final boolean bWhisper = timeOut > 0;

    ContactManager.getContactByPublicKeyAsync(publicKey, new DatabaseRequestCallback<Contact>() {
      @Override
      public void processResults(final Contact contact) {

        if (contact == null) {
          info("messageReceived() - no contact, ignoring \"" + messageText + "\", from: " + publicKey);
        } else {
          final ContactMessage message = new ContactMessage();

          message.mContactId = contact.getDatabaseKey();
          message.mPublicKey = publicKey;
          message.mMessage = messageText;
          // mMessageDate keeps the sender's timestamp and mReceiveTime the local clock at arrival.
          message.mMessageDate = timestamp;
          message.mReceiveTime = DateUtils.now();
          message.mSource = ContactMessage.Source.CONTACT;
          message.mSecurityType = securityType;
          message.mRead = false;
          message.mStatus = ContactMessage.Status.RECEIVED;

          if (bWhisper) {
            message.mTimeOut = timeOut;
            message.mMessageType = ContactMessage.MessageType.WHISPER;
          }

          // Stays null unless at least one valid attachment is found, so a message with no usable
          // attachments passes null rather than an empty list.
          ArrayList<Attachment> attachmentList = null;

          if (attachments != null) {

            for (Map<String, Object> map : attachments) {

              // Null maps are skipped, and attachments that fail isValid() are dropped without
              // logging.
              if (map != null) {
                Attachment attachment = new Attachment();
                attachment.mUUID = (String) map.get("uuid");
                attachment.mSecretKey = (String) map.get("secret_key");
                attachment.mContentSize = (Integer) map.get("size");

                if (attachment.isValid()) {

                  if (attachmentList == null) {
                    attachmentList = new ArrayList<Attachment>();
                  }

                  attachmentList.add(attachment);
                }
              }
            }
          }

          // Read before makeOnline changes the contact, so a failed save can restore the summoning
          // or inviting state.
          final boolean bSummoning = contact.isSummoning();

          // A contact that is still waiting for accept or reject is accepted by its first message:
          // it is made online and saved, and the message is stored only after that save succeeds.
          if (contact.needsAcceptOrReject()) {
            final ArrayList<Attachment> finalAttachmentList = attachmentList;

            contact.makeOnline();
            ContactManager.updateContactAsync(context, contact, new SuccessFailListener<String>() {
              @Override public void onSuccess() {
                BroadcastCentral.sendContactAccepted(context, contact.getDatabaseKey());

                messageManager.addReceivedMessageAsync(context, message, finalAttachmentList);
              }

              // On failure the message is not stored, and the contact is reverted only in memory;
              // nothing is written back.
              @Override public void onFailure(String reply) {
                if (bSummoning) {
                  contact.makeSummoning();
                } else {
                  contact.makeInviting();
                }
              }
            });

          } else {
            messageManager.addReceivedMessageAsync(context, message, attachmentList);
          }
        }
      }
    });
  }

  @Override
  public void onIncomingVoiceCall(final int callId, final String publicKey) {
    // An incoming call from an unknown public key is logged and no broadcast is sent.
    ContactManager.getContactByPublicKeyAsync(publicKey, new DatabaseRequestCallback<Contact>() {
      @Override
      public void processResults(Contact contact) {

        if (contact == null) {
          err("onIncomingVoiceCall() from unknown contact - suppressed");
        } else {
          long contactId = contact.getDatabaseKey();

          BroadcastCentral.sendCallIncoming(context, contactId, publicKey, callId);
        }
      }
    });
  }

  @Override
  public void onCallRejected(int callId) {
    // Call state events are relayed with the call id unchanged.
    BroadcastCentral.sendCallRejected(context, callId);
  }

  @Override
  public void onCallAccepted(int callId) {
    BroadcastCentral.sendCallAccepted(context, callId);
  }

  @Override
  public void onCallFailed(int callId) {
    BroadcastCentral.sendCallFailed(context, callId);
  }

  @Override
  public void onCallStarted(int callId) {
    BroadcastCentral.sendCallStarted(context, callId);
  }

  @Override
  public void onCallEnded(int callId) {
    BroadcastCentral.sendCallEnded(context, callId);
  }

  @Override
  public void onCallRinging(int callId) {
    BroadcastCentral.sendCallRinging(context, callId);
  }

  /**
   * An online status always saves the contact; any other status saves it only if it was online.
   * For example, "closed" for a contact that is already offline leaves bUpdate false and skips the
   * write. The save passes no listener, so its result is not checked.
   */
  private void updateUserStatus(String status, Contact contact) {

    boolean bUpdate = true;

    if (status.contentEquals(NOTIFICATION_ONLINE)) {
      contact.makeOnline();
    } else {
      if (contact.isOnline()) {
        contact.makeOffline();
      } else {
        bUpdate = false;
      }
    }

    if (bUpdate) {
      ContactManager.updateContactAsync(context, contact, null);
    }
  }

  /**
   * Log helpers tag each line with this class's simple name.
   */
  private void err(String text) {
    BitTorrentChatApplication.err(ChatCoreNotificationReceiver.class.getSimpleName(), text);
  }

  private void info(String text) {
    BitTorrentChatApplication.info(ChatCoreNotificationReceiver.class.getSimpleName(), text);
  }

}
