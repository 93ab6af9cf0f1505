package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;

/*
    This table tells us which contact should be merged with another contact.
	Each record links a contact id to a contact key id, together with a public key and a name.
*/
public class ContactMergeTable extends AbstractTable {
	
	/**
	 * Table name under which Database registers this table; getInstance looks it up by the same
	 * string.
	 */
	private static final String TABLE_NAME = "ContactMerge";
	
	private static final String FIELD_CONTACT_ID = "contactId";
	private static final String FIELD_KEY_ID = "keyId";
	private static final String FIELD_PUBLIC_KEY = "publicKey";
	private static final String FIELD_NAME = "name";
	
	/**
	 * table CREATE columns
	 */
	private static final String CREATE_COLUMNS =
		FIELD_CONTACT_ID + " INTEGER, " +
		FIELD_KEY_ID + " INTEGER, " +
		FIELD_PUBLIC_KEY + " TEXT, " +
		FIELD_NAME + " TEXT"
		;
	
	/**
	 * Indexed on both link columns because lookups and deletes go by contact id or by key id.
	 */
	private static final IndexDef[] INDEX_DEFS = {new IndexDef(FIELD_CONTACT_ID), new IndexDef(FIELD_KEY_ID)};
	
	// this table does not define a default order
	private static final String DEFAULT_ORDER_BY = null;
	
	public static ContactMergeTable getInstance() {
		Database db = Database.getInstance();
		// Returns null while no Database exists; the cast assumes the table registered under
		// TABLE_NAME is a ContactMergeTable.
		return (ContactMergeTable)((db == null) ? null : db.getTable(TABLE_NAME));
	}
	
	public ContactMergeTable() {
		super(TABLE_NAME, CREATE_COLUMNS, INDEX_DEFS, DEFAULT_ORDER_BY);
	}
	
	
	/**
	 * @return count of all unique contact records which are tracked
	 */
	public int countAllContacts() {
		info("countAllContacts()");
		
		int result = 0;
		// Only contactId is requested, so the distinct rows are the contacts, not the merges.
		final String [] columnNamesToGet = new String [] {FIELD_CONTACT_ID};
		
		// Each distinct contactId gives one row, so the row count is the number of contacts with
		// merges; a null cursor counts as 0.
		Cursor csr = findDistinct(FIELD_CONTACT_ID, columnNamesToGet);
		if (csr != null) {
			result = csr.getCount();
			csr.close();
		}
		
		info("countAllContacts() found " + result);
		return result;
	}

	/**
	 * deletes any merge records associated with given contact id
	 * @param contactId the contact id
	 * @return number of deleted records
	 */
	public int deleteMergesForContact(long contactId) {
		int result = deleteTransaction(whereEquals(FIELD_CONTACT_ID, Long.valueOf(contactId)));
		return result;
	}
	

	/**
	 * deletes any merge records associated with given key id
	 * @param keyId the contact key id
	 * @return number of deleted records
	 */
	public int deleteMergesForContactKey(long keyId) {
		int result = deleteTransaction(whereEquals(FIELD_KEY_ID, Long.valueOf(keyId)));
		return result;
	}
	
	/**
	 * gets a merge for the given contact id
	 * @param contactId a contact id
	 * @return a merge record, can be null
	 */
	public ContactMerge getMergeForContact(long contactId) {
		ContactMerge merge = (ContactMerge)getOneRecord(whereEquals(FIELD_CONTACT_ID, contactId));
		return merge;
	}
	
	/**
	 * checks to see if a merge exists this contact id
	 * @param contactId a contact id
	 * @return true if a merge was found
	 */
	public boolean hasMergeForContact(long contactId) {
		boolean result = false;
		final String where = whereEquals(FIELD_CONTACT_ID, contactId);
		// Any non-null cursor is taken as a match.
		Cursor csr = findOne(where);
		if (csr != null) {
			result = true;
			csr.close();
		}
		
		return result;
	}
	
	/**
	 * subclass method. Get column values from row cursor.
	 * @param csr Cursor to get row values from
	 * @param key ID of non-null record to load
	 * @param nextColumnIndex starting column of row values not handled by the base table directly.
	 * @param bShallow shallow object creation and loading
	 * @return a ContactMerge record.
	 */
	@Override
	protected IDatabaseRecord onGetData(Cursor csr, long key, int nextColumnIndex, boolean bShallow) {
		
		int columnIndex = nextColumnIndex;
		// Must read in CREATE_COLUMNS order (contactId, keyId, publicKey, name), starting after
		// the columns the base table reads itself.
		long contactId = csr.getLong(columnIndex++);
		long contactKeyId = csr.getLong(columnIndex++);
		String publicKey = csr.getString(columnIndex++);
		String name = csr.getString(columnIndex++);
		
		ContactMerge merge = new ContactMerge(key);
		
		merge.mContactId = contactId;
		merge.mContactKeyId = contactKeyId;
		merge.mPublicKey = publicKey;
		merge.mName = name;
		
		return merge;
	}
	
	/**
	 * subclass method. Put column values for row update or insert.
	 * Column values not included here will be handled by the base table.
	 * @param o : the record, assumed to be a ContactMerge
	 * @param values : ContentValues in which to Put column values for row update or insert.
	 */
	@Override
	protected void onGetContentToUpdate(IDatabaseRecord o, ContentValues values) {

		ContactMerge merge = (ContactMerge)o;
		
		// Keys must match the column names in CREATE_COLUMNS; a misspelt key fails the insert or
		// update.
		values.put(FIELD_CONTACT_ID, merge.mContactId);
		values.put(FIELD_KEY_ID, merge.mContactKeyId);
		values.put(FIELD_PUBLIC_KEY, merge.mPublicKey);
		values.put(FIELD_NAME, merge.mName);
	}

	

}
