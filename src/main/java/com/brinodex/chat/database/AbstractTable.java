/*
 * Base for one SQLite table: it builds the CREATE and DROP statements for the table and its
 * indices, composes parenthesized WHERE fragments, and runs queries, inserts, updates and deletes
 * through the Database singleton. Queries pass down a chain of find overloads that fill in default
 * columns, grouping and ordering. The chain ends in one query method, which returns a cursor on
 * its first row or null. Subclasses map columns through onGetContentToUpdate and onGetData and may
 * react to changes in the onRecord hooks. Keys use -1 for unstored records, and after
 * prepareForUpgrade renames the table, add, update and delete calls stop writing.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Every table consists of a set of columns sharing a unique LONG primary key
 * field. The database record type associated with each primary key must
 * implement {@link IDatabaseRecord}.
 */

public abstract class AbstractTable {
	private static final String AND = " AND ";
	protected static final String BIGINT = "BIGINT";
	protected static final String BLOB = "BLOB";
	protected static final String BOOL = "SMALLINT";
	protected static final String COL_KEY = "_id";
	/**
	 * Column 0 holds the key both in all-column queries, because the create command puts the key
	 * column first, and in KEY_COLUMNS queries; subclass columns start at COL_OFFSET_USER.
	 */
	private static final int COL_OFFSET_KEY = 0;
	protected static final int COL_OFFSET_USER = 1;
	private static final String COMMA = ",";
	protected static final String ENUM = "SMALLINT";
	private static final String EQUALS = " = ";
	/**
	 * Appended after a LIKE pattern so that a backslash in the pattern makes a following % or _
	 * match literally.
	 */
	private static final String ESCAPE = " ESCAPE '\\'";
	protected static final String INDEX_DESC = " DESC";
	protected static final String INT = "INTEGER";
	protected static final String KEY = INT;
	private static final String LESS_THAN = " < ";
	private static final String LIKE = " LIKE ";
	protected static final String LIMIT_ONE = "1";
	protected static final String MORE = ", ";
	protected static final String NL = "\n";
	private static final String NOT_EQUALS = " != ";
	private static final String OR = " OR ";
	private static final String PERCENT = "%";
	private static final String QUOTE = "'";
	protected static final String SEMI = ";";
	protected static final String SMALLINT = "SMALLINT";
	protected static final String SPACE = " ";
	protected static final String STMT = SEMI + NL;
	protected static final String TEXT = "TEXT";
	protected static final String TIME = INT;
	protected static final String TYPE_BIGINT = SPACE + BIGINT;
	protected static final String TYPE_BLOB = SPACE + BLOB;
	protected static final String TYPE_BOOL = SPACE + BOOL;
	protected static final String TYPE_ENUM = SPACE + ENUM;
	protected static final String TYPE_INT = SPACE + INT;
	protected static final String TYPE_KEY = SPACE + KEY;
	protected static final String TYPE_SMALLINT = SPACE + SMALLINT;
	protected static final String TYPE_TEXT = SPACE + TEXT;
	protected static final String TYPE_TIME = TYPE_INT;
	protected static final String TYPE_VARCHAR = SPACE + "VARCHAR";
	protected static final String VARCHAR = "VARCHAR";

	/**
	 * When the expression is null, the name doubles as the indexed column list, so
	 * IndexDef("time") on table msgs creates index msgs_time on column time.
	 */
	protected static class IndexDef {
		public final String mName;
		public final String mExpr;

		public IndexDef(String name) {
			this(name, INDEX_NORMAL);
		}

		public IndexDef(String name, String expr) {
			mName = name;
			mExpr = expr;
		}
	}

	/**
	 * A null column list makes SQLiteDatabase.query return every column, just as a null where
	 * (ALL_ROWS) returns every row.
	 */
	private static final String[] ALL_COLUMNS = null;

	protected static final String INDEX_NORMAL = null;

	protected static final String[] KEY_COLUMNS = new String[] { COL_KEY };

	private static final String ALL_ROWS = null;

	protected static final String ORDER_NONE = null;
	protected static final String LIMIT_NONE = null;

	private final String mCreateColumns;
	private final String mDefaultGroupBy;
	private final String mDefaultOrderBy;
	private final String mKeyColumn;
	private final String[] mKeyColumns;
	private final IndexDef[] mIndexDefs;
	/**
	 * Not final: prepareForUpgrade switches it to the renamed old table, and every later command
	 * and query targets that name.
	 */
	private String mTableName;
	/**
	 * While true, add, update and delete calls return without touching the table.
	 */
	private boolean mUpgrading = false;

	public String getTableName() {
		return mTableName;
	}

	/**
	 * Joins one CREATE INDEX statement per named entry, each ending in ";\n", and skips null
	 * entries and entries with empty names; e.g. IndexDef("time") on msgs gives "CREATE INDEX
	 * msgs_time ON msgs (time);\n".
	 */
	public String getCreateIndicesCommand() {
		String cmd = "";

		for (IndexDef index : mIndexDefs) {
			if (index != null) {
				String name = index.mName;

				if (!TextUtils.isEmpty(name)) {
					String def = index.mExpr;

					if (TextUtils.isEmpty(def)) {
						def = name;
					}
					cmd += "CREATE INDEX " + makeIndexName(name) + " ON " + mTableName + " ("
							+ def + ")" + STMT;
				}
			}
		}
		return cmd;
	}

	/**
	 * The fixed ", " before createColumns means it must hold the remaining column definitions,
	 * comma-separated, after the key column.
	 */
	public String getCreateTableCommand() {
		return "CREATE TABLE " + mTableName + " (" + mKeyColumn + TYPE_KEY + " PRIMARY KEY"
				+ " AUTOINCREMENT" + ", " + mCreateColumns + ")" + STMT;
	}

	public String getDropIndicesCommand() {
		String cmd = "";

		for (IndexDef index : mIndexDefs) {
			if (index != null && !TextUtils.isEmpty(index.mName)) {
				cmd += "DROP INDEX IF EXISTS " + makeIndexName(index.mName) + STMT;
			}
		}
		return cmd;
	}

	public String getDropTableCommand() {
		return "DROP TABLE IF EXISTS " + mTableName + STMT;
	}

	public boolean isUpgrading() {
		return mUpgrading;
	}

	/**
	 * With version 9, the table's indices are dropped and T is renamed T_v9 in one command. On
	 * success mTableName becomes T_v9; on failure the flag is cleared so a later call can retry. A
	 * repeat call while upgrading returns true and does nothing.
	 */
	public boolean prepareForUpgrade(SQLiteDatabase db, int version) {
		boolean bResult = true;

		if (!isUpgrading()) {
			mUpgrading = true;

			String oldTable = mTableName + "_v" + version;
			// The drop statements are built before the rename, so index names still use the
			// original table name.
			String cmd = getDropIndicesCommand() + "ALTER TABLE " + mTableName + " RENAME TO "
					+ oldTable + STMT;

			bResult = Database.runQuery(db, cmd);
			if (bResult) {
				mTableName = oldTable;
			} else {
				mUpgrading = false;
			}
		}
		return bResult;
	}

	//
	// Init
	//

	protected AbstractTable(String tableName, String createColumns) {
		this(tableName, createColumns, null);
	}

	protected AbstractTable(String tableName, String createColumns, IndexDef[] indexDefs) {
		this(tableName, createColumns, indexDefs, INDEX_NORMAL);
	}

	/**
	 * The default index doubles as the default ORDER BY: null gives no ordering, an index without
	 * an expression orders by its name, and any other orders by its expression, e.g. IndexDef("t",
	 * "time DESC") orders by "time DESC".
	 */
	protected AbstractTable(String tableName, String createColumns, IndexDef[] indexDefs,
			IndexDef defaultIndexDef) {
		this(tableName, createColumns, indexDefs, defaultIndexDef == null ? INDEX_NORMAL
				: defaultIndexDef.mExpr == INDEX_NORMAL ? defaultIndexDef.mName
						: defaultIndexDef.mExpr);
	}

	protected AbstractTable(String tableName, String createColumns, IndexDef[] indexDefs,
			String defaultOrderBy) {
		this(tableName, COL_KEY, createColumns, indexDefs, null, defaultOrderBy);
	}

	protected AbstractTable(String tableName, String key, String createColumns,
			IndexDef[] indexDefs, String groupBy, String defaultOrderBy) {
		mTableName = tableName;
		mKeyColumn = key;
		mKeyColumns = new String[] { key };
		mCreateColumns = createColumns;
		mDefaultGroupBy = groupBy;
		mDefaultOrderBy = defaultOrderBy;

		int size = indexDefs == null ? 0 : indexDefs.length;

		// Slot 0 is always left null, so the array holds size + 1 entries; both index loops skip
		// null entries.
		mIndexDefs = new IndexDef[size + 1];
		int i = 0;
		mIndexDefs[i++] = null;

		if (size > 0) {
			for (IndexDef index : indexDefs) {
				mIndexDefs[i++] = index;
			}
		}
	}

	//
	// Queries
	//

	protected SQLiteDatabase getSQLiteDatabase() {
		// Returns null when there is no Database instance; queries then find nothing, and writes
		// fail.
		Database db = Database.getInstance();
		SQLiteDatabase sqdb = null;

		if (db != null) {
			sqdb = db.getSQLiteDatabase();
		}
		return sqdb;
	}

	private String makeIndexName(String name) {
		return mTableName + "_" + name;
	}

	/**
	 * Drops null or empty clauses, joins the rest with the operator, and wraps the result in
	 * parentheses, e.g. whereAnd("(a = 1)", null, "(b = 2)") gives "((a = 1) AND (b = 2))". With
	 * no usable clause the result is null, which a query reads as all rows.
	 */
	private static String makeCompoundWhere(String operator, String[] where) {
		String statement = null;

		if (where != null && !TextUtils.isEmpty(operator)) {
			for (String clause : where) {
				if (!TextUtils.isEmpty(clause)) {
					if (statement == null) {
						statement = clause;
					} else {
						statement += operator;
						statement += clause;
					}
				}
			}
		}
		return encloseString(statement);
	}

	/**
	 * Trims the text and wraps it in %, so "  bob " becomes "%bob%"; null or blank input gives
	 * null, and whereLike then returns null too.
	 */
	protected static String makeWildExpr(Object expr) {
		String text = expr == null ? null : expr.toString();
		String result = null;

		if (text != null) {
			text = text.trim();
		}
		if (!TextUtils.isEmpty(text)) {
			result = PERCENT + text + PERCENT;
		}
		return result;
	}

	private static String encloseString(Object obj) {
		String result = null;

		if (obj != null) {
			if (obj instanceof String) {
				result = "(" + obj + ")";
			} else {
				result = obj.toString();
			}
		}
		return result;
	}

	private static String quoteString(Object obj) {
		String result = null;

		if (obj != null) {
			if (obj instanceof String) {
				// embedded quotes are doubled so the literal stays intact
				result = QUOTE + obj.toString().replace(QUOTE, QUOTE + QUOTE) + QUOTE;
			} else {
				result = obj.toString();
			}
		}
		return result;
	}

	private static String whereCond(String column, String statement, Object obj, boolean bQuote) {
		return whereCond(column, statement, obj, bQuote, false);
	}

	/**
	 * Builds "(column op value)", quoting string values when bQuote is set, so whereEquals("_id",
	 * 5) gives "(_id = 5)" and whereEquals("name", "O'Neil") gives "(name = 'O''Neil')". A null
	 * value, or an empty column or operator, yields null.
	 */
	private static String whereCond(String column, String statement, Object obj, boolean bQuote,
			boolean bEscape) {
		String where = null;

		if (obj != null && !TextUtils.isEmpty(column) && !TextUtils.isEmpty(statement)) {
			if (bQuote) {
				where = column + statement + quoteString(obj);
			} else {
				where = column + statement + obj.toString();
			}
			// ESCAPE must follow the LIKE pattern, so it goes after the quoted value.
			if (bEscape) {
				where += ESCAPE;
			}
		}
		return encloseString(where);
	}

	protected static String whereAnd(String... where) {
		return makeCompoundWhere(AND, where);
	}

	protected static String whereEquals(String column, Object obj) {
		return whereCond(column, EQUALS, obj, true);
	}

	protected static String whereLessThan(String column, Object obj) {
		return whereCond(column, LESS_THAN, obj, true);
	}

	protected static String whereLike(String column, Object obj) {
		return whereCond(column, LIKE, obj, true, true);
	}

	protected static String whereNotEquals(String column, Object obj) {
		return whereCond(column, NOT_EQUALS, obj, true);
	}

	protected static String whereOr(String... where) {
		return makeCompoundWhere(OR, where);
	}

	protected Cursor find(String where) {
		String limit = LIMIT_NONE;
		return find(where, limit);
	}

	protected Cursor find(String where, String limit) {
		return find(where, getDefaultColumns(), limit);
	}

	protected Cursor find(String where, String[] columns, String limit) {
		return find(where, columns, mDefaultGroupBy, mDefaultOrderBy, limit);
	}

	private Cursor find(String where, String[] columns, String groupBy, String orderBy) {
		return find(where, columns, groupBy, orderBy, LIMIT_NONE);
	}

	private Cursor find(String where, String[] columns, String groupBy, String orderBy, String limit) {
		return find(where, columns, groupBy, orderBy, limit, false);
	}

	private Cursor find(String where, String[] columns, String groupBy, String orderBy,
			String limit, boolean bDistinct) {
		return find(getSQLiteDatabase(), where, columns, groupBy, orderBy, limit, bDistinct);
	}

	/**
	 * Returns a cursor already on its first row, or null when the database is missing or nothing
	 * matched, so a non-null result always has at least one row and the caller closes it.
	 */
	private Cursor find(SQLiteDatabase db, String where, String[] columns, String groupBy,
			String orderBy, String limit, boolean bDistinct) {
		Cursor cursor = null;

		if (db != null) {
			cursor = db.query(bDistinct, mTableName, columns, where, null, groupBy, null, orderBy,
					limit);
		}
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

	public Cursor findAll() {
		return findAll(getDefaultColumns());
	}

	protected Cursor findAll(String[] columns) {
		return findAll(columns, mDefaultGroupBy, mDefaultOrderBy);
	}

	private Cursor findAll(String[] columns, String groupBy, String orderBy) {
		return find(ALL_ROWS, columns, groupBy, orderBy);
	}

	protected Cursor findDistinct(String where, String[] columns) {
		return find(where, columns, mDefaultGroupBy, mDefaultOrderBy, LIMIT_NONE, true);
	}

	protected Cursor findFirst(String[] columns) {
		return findOne(null, columns, ORDER_NONE);
	}

	protected Cursor findOne(String where) {
		return findOne(where, getDefaultColumns());
	}

	protected Cursor findOne(String where, String orderBy) {
		return find(where, getDefaultColumns(), mDefaultGroupBy, orderBy, LIMIT_ONE);
	}

	protected Cursor findOne(String where, String[] columns) {
		return findOne(where, columns, ORDER_NONE);
	}

	private Cursor findOne(String where, String[] columns, String orderBy) {
		return find(where, columns, mDefaultGroupBy, orderBy, LIMIT_ONE);
	}

	/**
	 * A key of -1 means unstored, so no query is run and null is returned.
	 */
	private Cursor findKey(long key, String[] columns) {
		Cursor cursor = null;

		if (key != -1) {
			cursor = findOne(whereEquals(mKeyColumn, key), columns, ORDER_NONE);
		}
		return cursor;
	}

	protected String[] getDefaultColumns() {
		return ALL_COLUMNS;
	}

	/**
	 * Counts by fetching all matching rows with the default columns and reading the cursor's row
	 * count; no match gives 0.
	 */
	protected int count(String where) {
		Cursor cursor = find(where);
		int result = 0;

		if (cursor != null) {
			result = cursor.getCount();
			cursor.close();
		}
		return result;
	}

	public List<Long> getAllKeys() {
		return getKeyList(findAll(KEY_COLUMNS));
	}

	protected List<Long> getKeys(String where) {
		// An empty where returns null rather than every key; getAllKeys covers that case.
		return getKeyList(TextUtils.isEmpty(where) ? null : find(where, KEY_COLUMNS, LIMIT_NONE));
	}

	protected List<Long> getKeyList(Cursor cursor) {
		return getKeyList(cursor, true);
	}

	/**
	 * The do-while reads the row that find already moved to before advancing, so the first row
	 * isn't skipped. Keys of -1 are dropped, and an empty list becomes null, so callers test for
	 * null.
	 */
	private List<Long> getKeyList(Cursor cursor, boolean bAutoClose) {
		ArrayList<Long> keys = null;

		if (cursor != null) {
			keys = new ArrayList<Long>();
			do {
				long key = cursor.getLong(COL_OFFSET_KEY);

				if (key != -1) {
					keys.add(key);
				}
			} while (cursor.moveToNext());

			if (bAutoClose) {
				cursor.close();
			}
			if (keys.isEmpty()) {
				keys = null;
			}
		}
		return keys;
	}

	private IDatabaseRecord getData(Cursor cursor, boolean bShallow) {
		return getData(cursor, bShallow, false);
	}

	/**
	 * Passes the key and COL_OFFSET_USER to onGetData, so the subclass reads its own columns from
	 * index 1 on. The finally closes the cursor even if onGetData throws, but only when bAutoClose
	 * is set.
	 */
	private IDatabaseRecord getData(Cursor cursor, boolean bShallow, boolean bAutoClose) {
		IDatabaseRecord d = null;

		if (cursor != null) {
			try {
				long key = cursor.getLong(COL_OFFSET_KEY);

				if (key != -1) {
					d = onGetData(cursor, key, COL_OFFSET_USER, bShallow);
				}
			} finally {
				if (bAutoClose) {
					cursor.close();
				}
			}
		}
		return d;
	}

	/**
	 * Leaves the cursor open on its current row, so a caller can walk a multi-row cursor and close
	 * it itself.
	 */
	public IDatabaseRecord getShallowData(Cursor cursor) {
		return getData(cursor, true);
	}

	private IDatabaseRecord getRecord(Cursor cursor, boolean bShallow) {
		return getData(cursor, bShallow, true);
	}

	protected IDatabaseRecord getOneRecord(String where) {
		return getRecord(findOne(where), false);
	}

	protected IDatabaseRecord getRecordForKey(long key) {
		String[] columns = getDefaultColumns();
		return getRecordForKey(key, columns);
	}

	private IDatabaseRecord getRecordForKey(long key, String[] columns) {
		return getRecord(findKey(key, columns), false);
	}

	public int deleteAllTransaction() {
		// "1" matches every row and makes the delete report its count
		String where = "1";
		return deleteTransaction(where);
	}

	/**
	 * Returns the deleted key, or -1 when d is null or not exactly one row was deleted. On success
	 * the record's key is reset to -1 before the table hook receives the old key.
	 */
	public long deleteTransaction(IDatabaseRecord d) {
		long key = -1;

		if (d != null) {
			key = d.getDatabaseKey();
			if (deleteKeyTransaction(key)) {
				d.onRecordDeleted();
				onRecordDeleted(d, key);
			} else {
				key = -1;
			}
		}
		return key;
	}

	protected boolean deleteKeyTransaction(long key) {
		int rowsDeleted = 0;

		if (key != -1) {
			String where = whereEquals(mKeyColumn, key);
			rowsDeleted = deleteTransaction(where);
		}
		// Zero rows (no such row, upgrading, no database) or several rows both count as failure.
		return rowsDeleted != 1 ? false : true;
	}

	/**
	 * Returns the count from Database.deleteRows, or 0 without deleting while upgrading or when
	 * there is no Database instance.
	 */
	protected int deleteTransaction(String where) {
		Database db = Database.getInstance();
		int rowsDeleted = 0;

		if (db != null && !isUpgrading()) {
			rowsDeleted = db.deleteRows(mTableName, where);
		}
		return rowsDeleted;
	}

	public boolean isEmpty() {
		Cursor cursor = findFirst(mKeyColumns);
		boolean bResult = false;

		if (cursor == null) {
			bResult = true;
		} else {
			cursor.close();
		}
		return bResult;
	}

	public boolean addRecord(IDatabaseRecord d) {
		return addRecord(getSQLiteDatabase(), d);
	}

	/**
	 * Only records whose key is -1 are inserted, so a stored record yields false rather than a
	 * duplicate row. insertOrThrow reports failure either by returning -1 or by throwing; both
	 * paths leave key at -1 and get logged, with the exception included when there is one.
	 */
	protected boolean addRecord(SQLiteDatabase db, IDatabaseRecord d) {
		boolean bResult = false;

		if (db != null && d != null && !isUpgrading()) {
			long key = d.getDatabaseKey();

			if (key == -1) {
				ContentValues values = new ContentValues();
				SQLException err = null;

				onGetContentToAdd(d, values);
				try {
					key = db.insertOrThrow(mTableName, null, values);
				} catch (SQLException e) {
					err = e;
				}
				if (key == -1) {
					err("failed to add row to " + mTableName);
					if (err != null) {
						err(err.toString(), err);
					}
				} else {
					bResult = true;
					// The record learns its key before the table hook runs, so the hook sees a
					// stored record.
					d.onRecordAdded(key);
					onRecordAdded(d, key);
				}
			}
		}
		return bResult;
	}

	/**
	 * Runs addRecord inside a Database transaction and passes its outcome to finishTransaction.
	 * Returns false if the transaction can't begin, the add fails or finishTransaction reports
	 * failure.
	 */
	public boolean addTransaction(IDatabaseRecord d) {
		Database db = Database.getInstance();
		boolean bResult = d != null && db != null && db.beginTransaction();

		if (bResult) {
			bResult = addRecord(d);
			if (!db.finishTransaction(bResult)) {
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Chooses insert or update by whether the key is -1, with no transaction of its own.
	 */
	public boolean addOrUpdateRecord(IDatabaseRecord d) {
		boolean bResult = false;

		if (d != null) {
			if (d.getDatabaseKey() == -1) {
				bResult = addRecord(d);
			} else {
				bResult = updateRecord(d);
			}
		}
		return bResult;
	}

	protected void onRecordAdded(IDatabaseRecord d, long key) {
	}

	protected void onRecordDeleted(IDatabaseRecord d, long key) {
	}

	protected void onRecordUpdated(IDatabaseRecord d, long key) {
	}

	/**
	 * Inserts write the same values as updates unless a subclass overrides this.
	 */
	protected void onGetContentToAdd(IDatabaseRecord d, ContentValues values) {
		onGetContentToUpdate(d, values);
	}

	/**
	 * Succeeds only when exactly one row changed. An unstored record or an upgrade gives false
	 * without logging; any other miss is logged.
	 */
	public boolean updateRecord(IDatabaseRecord d) {
		boolean bResult = false;

		if (d != null && !isUpgrading()) {
			long key = d.getDatabaseKey();

			if (key != -1) {
				ContentValues values = new ContentValues();

				onGetContentToUpdate(d, values);

				final String where = whereEquals(mKeyColumn, key);
				final SQLiteDatabase db = getSQLiteDatabase();
				final int rows = db == null ? 0 : db.update(mTableName, values, where, null);

				if (rows == 1) {
					bResult = true;
				} else {
					bResult = false;
				}
				if (bResult) {
					d.onRecordUpdated();
					onRecordUpdated(d, key);
				} else {
					err("failed to update " + mTableName + " row #" + key);
				}
			}
		}
		return bResult;
	}

	public boolean updateTransaction(IDatabaseRecord d) {
		Database db = Database.getInstance();
		boolean bResult = d != null && db != null && db.beginTransaction();

		if (bResult) {
			bResult = updateRecord(d);
			if (!db.finishTransaction(bResult)) {
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Must fill values with the subclass's columns; the row to change is chosen separately by key.
	 */
	protected abstract void onGetContentToUpdate(IDatabaseRecord d, ContentValues values);

	/**
	 * Must build a record from the current cursor row. bShallow is true from getShallowData and
	 * false from the record lookups.
	 */
	protected abstract IDatabaseRecord onGetData(Cursor cursor, long key, int offset,
			boolean bShallow);

	//
	// Debug
	//

	private String getLogTag() {
		// Log lines are tagged with the concrete subclass name.
		return this.getClass().getSimpleName();
	}

	public void dbg(String msg) {
		dbg(getLogTag(), msg);
	}

	public void dbg(String tag, String msg) {
		BitTorrentChatApplication.getInstance();
		BitTorrentChatApplication.dbg(tag, msg);
	}

	public void err(String msg) {
		BitTorrentChatApplication.getInstance();
		BitTorrentChatApplication.err(getLogTag(), msg);
	}

	public void err(Throwable t) {
		BitTorrentChatApplication.getInstance();
		BitTorrentChatApplication.err(getLogTag(), t);
	}

	public void err(String tag, Throwable t) {
		err(tag, t.toString(), t);
	}

	public void err(String tag, String msg, Throwable t) {
		BitTorrentChatApplication.getInstance();
		BitTorrentChatApplication.err(tag, msg, t);
	}

	public void info(String msg) {
		info(getLogTag(), msg);
	}

	public void info(String tag, String msg) {
		BitTorrentChatApplication.getInstance();
		BitTorrentChatApplication.info(tag, msg);
	}
}
