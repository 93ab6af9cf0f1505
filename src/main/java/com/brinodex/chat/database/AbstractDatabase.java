/*
 * Holds the database file name, the schema version and an ordered list of table classes. Callers
 * walk the list by index through countTableClasses and getTableClass. It also offers an empty hook
 * for when the database opens, plus static logging tagged with this class's name.
 */
package com.brinodex.chat.database;

import android.content.Context;

import com.brinodex.chat.BitTorrentChatApplication;

public abstract class AbstractDatabase {
	public static final String DB_FILENAME = "BleepDB.db";
	public static final int DB_VERSION = 10;

	//
	// Table definitions
	//

	private final static Class<?>[] DB_TABLE_CLASSES = new Class<?>[] {
		ContactTable.class,
		ContactKeyTable.class,
		ContactMergeTable.class,
		ContactMessageTable.class,
		AttachmentTable.class,
	};

	protected static int countTableClasses() {
		return DB_TABLE_CLASSES.length;
	}

	@SuppressWarnings("unchecked")
	protected static Class<? extends AbstractTable> getTableClass(int position) {
		Class<? extends AbstractTable> c = null;

		// Any out-of-range position, including a negative one, yields null, so a loop from 0 to
		// countTableClasses() only sees listed classes.
		if (position >= 0 && position < DB_TABLE_CLASSES.length) {
			c = (Class<? extends AbstractTable>)DB_TABLE_CLASSES[position];
		}
		return c;
	}

	//
	// Init
	//

	protected void onDatabaseOpened(Context cx) {
		return;
	}

	//
	// Debug
	//

	protected static void err(String msg, Throwable t) {
		BitTorrentChatApplication.err(AbstractDatabase.class.getSimpleName(), msg, t);
	}

	protected static void err(Throwable t) {
		BitTorrentChatApplication.err(AbstractDatabase.class.getSimpleName(), t);
	}
}
