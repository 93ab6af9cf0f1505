/*
 * Creates and sends a new outgoing message with optional text and images in the background. Each
 * valid image holder becomes an Attachment, paired with its image in an AttachmentHolder. The
 * message and its attachments are saved through MessageManager and framed previews are drawn.
 * Progress code 1 then hands the message to addMessage on the UI thread. Each image's bytes are
 * cached on its attachment and uploaded, and unposted ones get one more try after a delay. The
 * message ends with a sent broadcast only if every image posted and was saved; otherwise it is
 * marked FAILED.
 */
package com.brinodex.chat.conversation;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.adapters.MessageAdapter;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.managers.MessageManager;
import com.brinodex.chat.util.BitmapUtil.ImageHolder;
import com.brinodex.chat.util.ConcurrentAsyncTask;
import com.brinodex.chat.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractSendMessageTask extends ConcurrentAsyncTask<Void, Integer, Boolean> {

	protected AbstractSendMessageTask(Context context, ImageHolder[] holders, String text, int timeOut, long contactId, String publicKey,
			MessageAdapter messageAdapter, MessageManager messageManager) {
		mContactId = contactId;
		mContext = context;
		mHolders = holders;
		mMessageAdapter = messageAdapter;
		mMessageManager = messageManager;
		mPublicKey = publicKey;
		mText = text;
		mTimeOut = timeOut;
	}

	protected abstract void onInfo(String msg);
	protected abstract void onErr(String msg);
	protected abstract void addMessage(ContactMessage message);

	@Override
	protected Boolean doInBackground(Void... args) {
		boolean ok = false;

		ContactMessage message = null;
		HashMap<String, String> map;
		ArrayList<AttachmentHolder> holders = null;
		ArrayList<Attachment> attachments = null;
		Attachment attachment;
		Resources res = mContext.getResources();

		boolean bText = !TextUtils.isEmpty(mText);
		boolean bAttached = false;
		int nPosted = 0, nAttached = 0, i = 0;

		if (mHolders != null) {
			for (ImageHolder holder : mHolders) {
				// Null or invalid holders are skipped, so nAttached can be smaller than
				// mHolders.length. For example, three holders with one null give two attachments.
				if (holder != null && holder.isValid()) {
					attachment = new Attachment();

					attachment.mContentSize = holder.getSize();

					if (attachments == null) {
						attachments = new ArrayList<Attachment>();
					}
					attachments.add(attachment);

					if (holders == null) {
						holders = new ArrayList<AttachmentHolder>();
					}
					holders.add(new AttachmentHolder(attachment, holder));
				}
			}
			nAttached = (holders == null) ? 0 : holders.size();
			bAttached = (nAttached > 0);
		}

		// With empty text and no valid image, nothing is saved and false is returned. mMessage
		// then stays null, so onPostExecute does nothing.
		if (bText || bAttached) {
			message = createMessage(mText);

			ok = mMessageManager.addMessage(mContext, message, attachments, mContactId, true, false);
			if (ok) {
				mMessage = message;

				if (bAttached) {
					for (AttachmentHolder holder : holders) {
						attachment = holder.mAttachment;
						ImageHolder imageHolder = holder.mImageHolder;
						// Slots are numbered 0 to nAttached - 1 for framing, with the last flag
						// false on this first draw.
						mMessageAdapter.makeFramedAttachmentImage(attachment.getDatabaseKey(), res, imageHolder.mBitmap, i++, nAttached, false);
					}
				}

				/*
				 * Need to publish progress on the UI thread now.
				 */
				publishProgress(1);

				if (ok) {
					if (bAttached) {
						BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
						onInfo("preparing to upload attachments");
						for (AttachmentHolder holder : holders) {
							attachment = holder.mAttachment;
							ImageHolder imageHolder = holder.mImageHolder;
							// Bytes are stored on the attachment before upload so that a later
							// retry task can post them from mContentCache if this send fails.
							attachment.mContentCache = imageHolder.mImageData;
							if (!mMessageManager.updateAttachment(attachment)) {
								onErr("failed to cache image data");
								ok = false;
							}
						}

						// If any cache save failed, no upload is attempted. nPosted then stays 0,
						// and the final loop redraws every image as unposted.
						if (ok) {
							onInfo("uploading attachments");
							for (AttachmentHolder holder : holders) {
								attachment = holder.mAttachment;
								ImageHolder imageHolder = holder.mImageHolder;
								// In this first pass, a null map or an invalid key or UUID just
								// leaves mPosted false for the retry pass. A failed save clears
								// ok, which skips the retry pass.
								map = communicator.postImage(imageHolder.mImageData);
								if (map != null) {
									attachment.mSecretKey = map.get("secret_key");
									attachment.mUUID = map.get("uuid");
									if (attachment.isValid()) {
										holder.mPosted = true;
										++nPosted;
										if (!mMessageManager.updateAttachment(attachment)) {
											ok = false;
										}
									}
								}
							}
						}

						// Example: with 3 images of which 2 posted, the task waits 5 s and posts
						// only the third. If that fails again, nPosted stays 2.
						if (ok && nPosted < nAttached) {
							/*
							 * Did not upload all attachments.
							 * Try once more.
							 */
							onInfo("some uploads failed, will retry once");
							autoDelay();

							for (AttachmentHolder holder : holders) {
								if (!holder.mPosted) {
									attachment = holder.mAttachment;
									ImageHolder imageHolder = holder.mImageHolder;
									map = communicator.postImage(imageHolder.mImageData);
									if (map == null) {
										onErr("failed to post image data (null response)");
									} else {
										attachment.mSecretKey = map.get("secret_key");
										attachment.mUUID = map.get("uuid");
										if (attachment.isValid()) {
											holder.mPosted = true;
											++nPosted;
											if (!mMessageManager.updateAttachment(attachment)) {
												onErr("failed to update attachment with posted results");
												ok = false;
											}
										} else {
											onErr("failed to post image data (invalid response)");
										}
									}
								}
							}
						}

						onInfo("finishing uploaded attachments");

						// Posted images lose their cached bytes. Unposted ones are redrawn with
						// the last flag true, framed for their own slot, and keep their cache.
						for (AttachmentHolder holder : holders) {
							attachment = holder.mAttachment;
							if (holder.mPosted) {
								attachment.mContentCache = null;
								if (!mMessageManager.updateAttachment(attachment)) {
									onErr("failed to remove cached image data");
									ok = false;
								}
							} else {
								ImageHolder imageHolder = holder.mImageHolder;
								// indexOf gives the holder's original slot because every holder is
								// a distinct object in the list.
								mMessageAdapter.makeFramedAttachmentImage(attachment.getDatabaseKey(), res, imageHolder.mBitmap, holders.indexOf(holder), nAttached, true);
							}
						}

						// Any image still unposted makes the send fail, even when every save
						// succeeded.
						if (ok && nPosted < nAttached) {
							ok = false;
						}
					}

				}

				if (ok) {
					BroadcastCentral.sendMessageSent(mContext, mContactId, mMessage.getDatabaseKey());
				} else {
					mMessage.setStatus(ContactMessage.Status.FAILED);
					mMessageManager.updateMessage(mMessage);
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
			addMessage(mMessage);
			break;
		}
	}

	/**
	 * Waits on this object's monitor for up to AUTO_RETRY_DELAY ms. An interrupt ends the wait
	 * early and is ignored.
	 */
	private void autoDelay() {
		try {
			synchronized (this) {
				this.wait(AUTO_RETRY_DELAY);
			}
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Fills an outgoing, already-read P2P message from MYSELF, with date and receive time both set
	 * to now. A positive timeout also makes it a WHISPER with that timeout; otherwise the type is
	 * left as ContactMessage sets it.
	 */
	private ContactMessage createMessage(String text) {
		long now = DateUtils.now();

		ContactMessage message = new ContactMessage();

		message.mContactId = mContactId;
		message.mMessage = text;
		message.mPublicKey = mPublicKey;
		message.mMessageDate = message.mReceiveTime = now;
		message.mSource = ContactMessage.Source.MYSELF;
		message.mRead = true;
		message.mSecurityType = ContactMessage.SecurityType.P2P;

		if (mTimeOut > 0) {
			message.mTimeOut = mTimeOut;
			message.mMessageType = ContactMessage.MessageType.WHISPER;
		}

		return message;
	}

	/**
	 * The pause in milliseconds before the single retry pass.
	 */
	private static final long AUTO_RETRY_DELAY = 5000L;
	private final long mContactId;
	private final Context mContext;
	private final String mText;
	private final int mTimeOut;
	private ContactMessage mMessage;
	private final ImageHolder[] mHolders;
	private final MessageAdapter mMessageAdapter;
	private final MessageManager mMessageManager;
	private final String mPublicKey;
}
