/*
 * Keeps a record's row key, with -1 meaning not stored: a table sets the key through onRecordAdded
 * after an insert and resets it to -1 through onRecordDeleted.
 */
package com.brinodex.chat.database;

/**
 * A convenience implementation of {@link IDatabaseRecord}.
 */

public class AbstractRecord implements IDatabaseRecord {

	private long mDatabaseKey;

	protected AbstractRecord(long rowid) {
		mDatabaseKey = rowid;
	}

	public boolean hasDatabaseKey() {
		return getDatabaseKey() != -1;
	}

	@Override
	public long getDatabaseKey() {
		return mDatabaseKey;
	}

	@Override
	public void onRecordAdded(long key) {
		setDatabaseKey(key);
	}

	@Override
	public void onRecordDeleted() {
		setDatabaseKey(-1);
	}

	@Override
	public void onRecordUpdated() {
	}

	protected void setDatabaseKey(long key) {
		mDatabaseKey = key;
	}
}
