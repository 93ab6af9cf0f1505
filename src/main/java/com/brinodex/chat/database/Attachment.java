/*
 * Record for an attachment: its identifier, secret key, owning message key, content size and a
 * byte cache. New instances start unstored, with message -1 and size 0.
 */
package com.brinodex.chat.database;

import android.text.TextUtils;

/**
 * A record type for the {@link AttachmentTable} table.
 */

public class Attachment extends AbstractRecord {
	public static final String ATTACHMENT_UUID = "attachment_";

	public String mUUID;
	public String mSecretKey;
	public long mMessageId;
	public int mContentSize;
	public byte[] mContentCache;

	/**
	 * Requires a positive size and a non-empty identifier and secret key.
	 */
	public boolean isValid() {
		return mContentSize > 0 && !TextUtils.isEmpty(mUUID) && !TextUtils.isEmpty(mSecretKey);
	}

	public Attachment() {
		this(-1);
	}

	public Attachment(long rowid) {
		super(rowid);
		mMessageId = -1;
		mContentSize = 0;
	}
}
