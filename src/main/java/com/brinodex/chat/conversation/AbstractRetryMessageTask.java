/*
 * Retries sending a stored message, by id, in the background. It reloads the message and its
 * contact, resets the status to INIT and saves it. It then uploads, from the cached bytes, each
 * attachment that is not yet valid. Each success saves the returned key and UUID and redraws the
 * framed image. The first failure stops the loop and marks the message FAILED; otherwise a
 * message-sent broadcast goes out. Progress code 1 makes the adapter redraw mMessage on the UI
 * thread, and onPostExecute redraws it once more.
 */
package com.brinodex.chat.conversation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.adapters.MessageAdapter;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.managers.MessageManager;
import com.brinodex.chat.util.BitmapUtil;
import com.brinodex.chat.util.ConcurrentAsyncTask;

import java.util.HashMap;
import java.util.List;

public abstract class AbstractRetryMessageTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {

	protected AbstractRetryMessageTask(Context context, long messageId, MessageAdapter messageAdapter, MessageManager messageManager) {
		mContext = context;
		mMessageAdapter = messageAdapter;
		mMessageId = messageId;
		mMessageManager = messageManager;
	}

	protected abstract void onInfo(String info);

	protected abstract void onErr(String err);

	@Override
	protected Boolean doInBackground(Void... args) {
		boolean ok = false;

		ContactTable contactTable = ContactTable.getInstance();
		ContactMessageTable messageTable = ContactMessageTable.getInstance();
		// If either table singleton is missing, or the message or its contact is not found,
		// nothing changes and false is returned.
		ContactMessage message = (contactTable == null || messageTable == null) ? null : messageTable.getMessage(mMessageId);
		Contact contact = (message == null) ? null : contactTable.getContact(message.getContactId());
		if (contact != null) {
			long contactId = contact.getDatabaseKey();
			message.setStatus(ContactMessage.Status.INIT);
			ok = mMessageManager.updateMessage(message);
			if (ok) {
				mMessage = message;
				// This first progress shows the message in its INIT state before any upload
				// starts.
				publishProgress(1);

				List<Attachment> attachments = message.getAttachments(true);
				if (attachments != null) {
					BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
					Resources res = mContext.getResources();
					// i is each attachment's slot among all nAttached, and it also counts
					// attachments that are already valid, so a redrawn image keeps its own frame
					// position.
					int i = 0, nAttached = attachments.size();
					onInfo("uploading attachments");
					for (Attachment attachment : attachments) {
						// Only attachments without a valid key and UUID are uploaded. Valid ones
						// are skipped and leave ok as it was.
						if (!attachment.isValid()) {
							// ok is cleared first so that every failure path below leaves it
							// false.
							ok = false;
							byte[] data = attachment.mContentCache;
							HashMap<String, String> m = communicator.postImage(data);
							if (m == null) {
								onErr("failed to post image data (null response)");
							} else {
								attachment.mSecretKey = m.get("secret_key");
								attachment.mUUID = m.get("uuid");
								if (attachment.isValid()) {
									// The cache is dropped before saving, so the stored record no
									// longer carries the image bytes once they are posted.
									attachment.mContentCache = null;
									ok = mMessageManager.updateAttachment(attachment);
									if (ok) {
										Bitmap bmp = BitmapUtil.loadImage(data);
										mMessageAdapter.makeFramedAttachmentImage(attachment.getDatabaseKey(), res, bmp, i, nAttached, false);
										publishProgress(1);
									} else {
										// If the save fails, the bytes are put back in memory so
										// that a later retry still has data to post.
										attachment.mContentCache = data;
										onErr("failed to update attachment with posted results");
									}
								} else {
									onErr("failed to post image data (invalid response)");
								}
							}
							// A later success must not hide this failure.
							if (!ok) {
								break;
							}
						}
						i++;
					}
				}

				if (ok) {
					BroadcastCentral.sendMessageSent(mContext, contactId, mMessageId);
				} else {
					mMessage.setStatus(ContactMessage.Status.FAILED);
					mMessageManager.updateMessage(mMessage);
					publishProgress(1);
				}
			}
		}

		return ok;
	}

	@Override
	protected void onPostExecute(Boolean b) {
		super.onPostExecute(b);
		if (mMessage != null) {
			mMessageAdapter.updateMessage(mMessage);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Only code 1 acts; a missing or different code does nothing.
		int code = (progress == null || progress.length == 0) ? 0 : progress[0];
		switch (code) {
		case 1:
			mMessageAdapter.updateMessage(mMessage);
			break;
		}
	}

	private final Context mContext;
	private final MessageAdapter mMessageAdapter;
	private ContactMessage mMessage;
	private final long mMessageId;
	private final MessageManager mMessageManager;
}
