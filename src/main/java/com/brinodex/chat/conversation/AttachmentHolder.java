/*
 * Pairs a new Attachment with the image it came from during a send. mPosted turns true once its
 * upload returns a valid key and UUID.
 */
package com.brinodex.chat.conversation;

import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.util.BitmapUtil.ImageHolder;

public class AttachmentHolder {

	public AttachmentHolder(Attachment attachment, ImageHolder imageHolder) {
		mAttachment = attachment;
		mImageHolder = imageHolder;
		mPosted = false;
	}

	public final Attachment mAttachment;
	public final ImageHolder mImageHolder;
	public boolean mPosted;
}
