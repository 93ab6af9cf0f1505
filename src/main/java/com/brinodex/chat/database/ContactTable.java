/*
 * Maps rows of the Contact table (incognito flag, status code, name, avatar URI) to Contact
 * records on top of AbstractTable, and adds queries and bulk updates keyed on contact status. Each
 * query builds a WHERE string with the inherited where* helpers and hands it to count, getKeys or
 * find. onGetData turns a cursor row into a Contact and onGetContentToUpdate does the reverse for
 * writes. The static upgradeFromV4 is called by Database during a schema upgrade and works
 * directly on the SQLiteDatabase it is given.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class ContactTable extends AbstractTable
{
	/**
	 * <table>
	 * @param FIELD_INCOGNITO - SMALLINT
	 * @param FIELD_STATUS - SMALLINT
	 * @param FIELD_NAME - TEXT
	 * @param FIELD_AVATAR_URI - Text
	 * </table>
	 */
	private static final String TABLE_NAME = "Contact";
	private static final String FIELD_INCOGNITO = "incognito";
	private static final String FIELD_STATUS = "status";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_AVATAR_URI = "avatarUri";
	/**
	 * onGetData reads the columns in exactly this order (incognito, status, name, avatarUri), so
	 * adding or reordering columns here means changing that method too.
	 */
	private static final String CREATE_COLUMNS = "incognito SMALLINT, status SMALLINT, name TEXT, avatarUri TEXT";
	/**
	 * The index on name supports the LIKE search in findContactIds and the default ordering by
	 * name.
	 */
	private static final IndexDef[] INDEX_DEFS = new IndexDef[]{ new IndexDef(FIELD_NAME) };
	private static final String DEFAULT_ORDER_BY = FIELD_NAME;

	public static ContactTable getInstance()
	{
		Database db = Database.getInstance();
		// Returns null before Database.initialize succeeds or after terminate; the cast assumes
		// the table registered under "Contact" is this class.
		return (ContactTable) (db == null ? null : db.getTable(TABLE_NAME));
	}

	////

	public ContactTable()
	{
		super(TABLE_NAME, CREATE_COLUMNS, INDEX_DEFS, DEFAULT_ORDER_BY);
	}

	public int countAllInvitations()
	{
		// Summoning contacts wait for an answer as inviting ones do.
		int status = Contact.getStatusCode(Contact.Status.INVITING);
		String where = whereOr(whereEquals(FIELD_STATUS, status),
				whereEquals(FIELD_STATUS, Contact.getStatusCode(Contact.Status.SUMMONING)));
		return count(where);
	}

	public int countAllOnlineContacts()
	{
		int status = Contact.getStatusCode(Contact.Status.ONLINE);
		String where = whereEquals(FIELD_STATUS, status);
		return count(where);
	}

	/**
	 * The expression goes through makeWildExpr and is matched with LIKE against the name. Only
	 * contacts with INVITING status are excluded, so a SUMMONING contact can still match.
	 */
	public List<Long> findContactIds(String expr)
	{
		expr = makeWildExpr(expr);
		int nPendingStatus = Contact.getStatusCode(Contact.Status.INVITING);
		String[] conds = {
				whereNotEquals(FIELD_STATUS, nPendingStatus),
				whereLike(FIELD_NAME, expr)
		};
		String where = whereAnd(conds);
		return getKeys(where);
	}

	public Contact getContact(long nContactId)
	{
		return (Contact) getRecordForKey(nContactId);
	}

	public Contact getContactByPublicKey(String publicKey)
	{
		return getContactByPublicKeyOrData(publicKey, ContactKey.Type.PUBLIC_KEY);
	}

	/**
	 * When ContactKeyTable is unavailable, the lookup falls through to getContact with
	 * Database.UNKNOWN_DB_KEY (-1).
	 */
	public Contact getContactByPublicKeyOrData(String keyData, ContactKey.Type keyType)
	{
		long nContactId = Database.UNKNOWN_DB_KEY;
		ContactKeyTable keyTable = ContactKeyTable.getInstance();
		if(keyTable != null)
			nContactId = keyTable.getContactId(keyData, keyType);
		return getContact(nContactId);
	}

	/**
	 * Covers every contact whose status is anything but SUMMONED. The do/while reads a row before
	 * calling moveToNext, so it relies on find returning either null or a cursor already on its
	 * first row.
	 */
	public void markInvalidStatusMessagesAsFailed(ContactMessageTable messageTable, long nDate)
	{
		int nSummonedStatus = Contact.getStatusCode(Contact.Status.SUMMONED);
		String where = whereNotEquals(FIELD_STATUS, nSummonedStatus);
		Cursor csr = find(where, KEY_COLUMNS, LIMIT_NONE);
		if(csr != null)
		{
			do {
				// Column 0 of KEY_COLUMNS is the record key, i.e. the contact id that message rows
				// refer to.
				long nContactId = csr.getLong(0);
				messageTable.markInitOrSentStatusMessagesAsFailed(nContactId, nDate);
			} while(csr.moveToNext());
			csr.close();
		}
	}

	/**
	 * Stops at the first update that fails and returns false; contacts updated before that stay
	 * offline. Returns true when no contact is online.
	 */
	public boolean setAllContactsOffline()
	{
		boolean bOk = true;
		int nOnlineStatus = Contact.getStatusCode(Contact.Status.ONLINE);
		String where = whereEquals(FIELD_STATUS, nOnlineStatus);
		Cursor csr = find(where);
		if(csr != null)
		{
			do {
				// A row whose status code is unknown yields null from onGetData and is skipped
				// instead of counted as a failure.
				Contact d = (Contact) getShallowData(csr);
				if(d != null)
				{
					d.makeOffline();
					if(!updateRecord(d))
					{
						bOk = false;
						break;
					}
				}
			} while(csr.moveToNext());
			csr.close();
		}
		return bOk;
	}

	/**
	 * The row count returned by update is not checked, so this returns true unless an exception is
	 * thrown.
	 */
	public static boolean upgradeFromV4(SQLiteDatabase sdb)
	{
		int nStatus = Contact.getStatusCode(Contact.Status.OFFLINE);
		String where =  whereEquals(FIELD_STATUS, Contact.getStatusCode(Contact.Status._INVITED));	// invited contacts become offline
		ContentValues values = new ContentValues();
		values.put(FIELD_STATUS, nStatus);
		sdb.update(TABLE_NAME, values, where, null);
		return true;
	}

	////

	@Override
	protected IDatabaseRecord onGetData(Cursor csr, long nDatabaseKey, int nFirstColumn, boolean bShallow)
	{
		Contact d = null;
		int nColumnIndex = nFirstColumn;
		// The flag is stored as SMALLINT; any nonzero value reads back as true.
		boolean bIncognito = csr.getShort(nColumnIndex++) != 0;
		int nStatusCode = csr.getShort(nColumnIndex++);
		String name = csr.getString(nColumnIndex++);
		String avatarUri = csr.getString(nColumnIndex++);

		// An unrecognised status code produces a null record rather than a Contact with a guessed
		// status.
		Contact.Status status = Contact.getStatusFromCode(nStatusCode);
		if(status != null)
		{
			d = new Contact(nDatabaseKey);
			d.mIncognito = bIncognito;
			d.mStatus = status;
			d.mName = name;
			d.mAvatarUri = avatarUri;
		}
		return d;
	}

	@Override
	protected void onGetContentToUpdate(IDatabaseRecord r, ContentValues values)
	{
		Contact d = (Contact) r;
		// A boolean put into ContentValues is stored by SQLite as 1 or 0, which the reader above
		// maps back.
		values.put(FIELD_INCOGNITO, d.mIncognito);
		values.put(FIELD_STATUS, d.getStatusCode());
		values.put(FIELD_NAME, d.mName);
		values.put(FIELD_AVATAR_URI, d.mAvatarUri);
	}
}
