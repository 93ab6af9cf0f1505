package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinodex.chat.database.ContactMessage.MessageType;
import com.brinodex.chat.database.ContactMessage.SecurityType;
import com.brinodex.chat.database.ContactMessage.Source;
import com.brinodex.chat.database.ContactMessage.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface class for message table which contains conversations for all users.
 */
public class ContactMessageTable extends AbstractTable {
	
	/**
	 * table name
	 */
	private static final String TABLE_NAME = "ContactMessage";
	
	/**
	 * table CREATE columns
	 */
	private static final String CREATE_COLUMNS =
		"contactId INTEGER, " +
		"publicKey TEXT, " +
		"content TEXT, " +
		"timeSent INTEGER, " +
		"timeReceived INTEGER, " +
		"securityType SMALLINT, " +
		"source SMALLINT, " +
		"status SMALLINT, " + 
		"messageType SMALLINT, " +
		"wasRead SMALLINT, " +
		"timeOut SMALLINT";
	
	/**
	 * These names must match the literal column names in CREATE_COLUMNS, which spells them out
	 * again.
	 */
	private static final String FIELD_CONTACT_ID = "contactId";
	private static final String FIELD_PUBLIC_KEY = "publicKey";
	private static final String FIELD_CONTENT = "content";
	private static final String FIELD_TIME_SENT = "timeSent";
	private static final String FIELD_TIME_RECEIVED = "timeReceived";
	private static final String FIELD_SOURCE = "source";
	private static final String FIELD_STATUS = "status";
	private static final String FIELD_SECURITY_TYPE = "securityType";
	private static final String FIELD_MESSAGE_TYPE = "messageType";
	private static final String FIELD_WAS_READ = "wasRead";
	private static final String FIELD_TIMEOUT = "timeOut";
	
	/**
	 * The contactId and timeSent indexes serve the per-contact queries ordered by send time; the
	 * content index backs the LIKE search.
	 */
	private static final IndexDef[] INDEX_DEFS = {
		new IndexDef(FIELD_CONTACT_ID), 
		new IndexDef(FIELD_CONTENT),
		new IndexDef(FIELD_TIME_SENT)
	};
	
	/**
	 * Rows come back oldest-first by send time; moveToLast in getLastMessageForContact and the
	 * index ranges in getMessagesForContact rely on this.
	 */
	private static final String DEFAULT_ORDER_BY = FIELD_TIME_SENT;
		
	/**
	 * Static fields are initialised in textual order, so this code must be declared before the
	 * WHERE strings built from it.
	 */
	private static final int WHISPER_TYPE_CODE = ContactMessage.getMessageTypeCode(ContactMessage.MessageType.WHISPER);
	private static final String WHERE_TYPE_IS_WHISPER = whereEquals(FIELD_MESSAGE_TYPE, WHISPER_TYPE_CODE);
	private static final String WHERE_TYPE_IS_NOT_WHISPER = whereNotEquals(FIELD_MESSAGE_TYPE, WHISPER_TYPE_CODE);

	
	/**
	 * get the message table singleton instance
	 * @return the table, or null if the database is unavailable
	 */
	public static ContactMessageTable getInstance() {
		Database db = Database.getInstance();
		return (ContactMessageTable)((db == null) ? null : db.getTable(TABLE_NAME));
	}
	
	/**
	 * Default class constructor.
	 */
	public ContactMessageTable() 	{
		super(TABLE_NAME, CREATE_COLUMNS, INDEX_DEFS, DEFAULT_ORDER_BY);
	}
	
	/**
	 * counts all the messages for a contact
	 * @param contactId the contact id to count messages for
	 * @param bWhisper if true, then counts only whisper messages, if false, then counts only non-whisper messages
	 */
	public int countMessagesForContact(long contactId, boolean bWhisper) {
		int result = count(getWhere(contactId, bWhisper));
		return result;
	}

	/**
	 * counts unread messages for a contact.
	 * @param contactId the contact id to count messages for
	 * @return an integer, 0 is the min value.
	 */
	public int countUnreadMessagesForContact(long contactId, boolean bWhisper) {
		int result = 0;
		
		final String whereIds = getWhere(contactId, bWhisper);
		// wasRead is stored as 1 or 0 from the boolean in onGetContentToUpdate, so 0 selects
		// unread rows.
		final String whereUnread = whereEquals(FIELD_WAS_READ, 0); 
		final String where = whereAnd(whereIds, whereUnread);
		
		// The count is taken from the cursor's row count, and a null cursor counts as 0.
		Cursor csr = find(where);
		if (csr != null) {
			result = csr.getCount();
			csr.close();
		}
		
		return result;
	}
	
	/**
	 * deletes a message from the table
	 * @param messageId the message id to delete
	 * @return true if message was deleted
	 */
	public boolean deleteMessage(long messageId) {
		return deleteKeyTransaction(messageId);
	}
	
	/**
	 * deletes all the messages associated with given contact id
	 * @param contactId the contact id
	 * @return number of records deleted
	 */
	public int deleteMessagesForContact(long contactId) {
		int result = deleteTransaction(whereEquals(FIELD_CONTACT_ID, Long.valueOf(contactId)));
		return result;
	}
	
	
	/**
	 * deletes whispers
	 * @return number of records deleted
	 */
	public int deleteWhispers() {
		int result = deleteTransaction(WHERE_TYPE_IS_WHISPER);
		return result;
	}
	
	/**
	 * checks to see if a message for given contact exists at the time
	 * @param contactId the contact id
	 * @param time the receive time to match
	 * @param bWhisper true if looking for whispers, otherwise looking for non-whispers
	 * @return returns true if a message exists for the contact at the given time
	 */
	public boolean doesMessageForContactExistAtTime(long contactId, long time, boolean bWhisper) {
		boolean bFound = false;
		
		final String whereContact = getWhere(contactId, bWhisper);
		// Matches against the receive time column, not the send time.
		final String whereTime = whereEquals(FIELD_TIME_RECEIVED, time);
		final String where = whereAnd(whereContact, whereTime);
		
		// Any non-null cursor is taken as a match.
		Cursor csr = find(where);
		if (csr != null) {
			bFound = true;
			csr.close();
		}
		
		return bFound;
	}
	
	/**
	 * Finds contact ids for a search expression (only messages with content which matches the pattern)
	 * @param pattern search expression
	 * @return a list of contact ids, can be null
	 */
	public List<Long> findContactIds(String pattern) {
		List<Long> result = null;
		
		// The pattern is wrapped for LIKE; if no WHERE clause results, the method returns null
		// without querying.
		pattern = makeWildExpr(pattern);
		final String where = whereLike(FIELD_CONTENT, pattern);
		
		if (where != null) {
			final String[] columns = new String[] {FIELD_CONTACT_ID};
			// Only contactId is fetched, so the list holds contact ids, not message keys.
			final Cursor csr = find(where, columns, LIMIT_NONE);
			result = getKeyList(csr);
		}
		
		return result;
	}
	
	/**
	 * @param contactId the contact id to search for messages
	 * @param bWhisper if true, then returns only whispers
	 * @return returns null if no message for given contact, otherwise return the most recent message
	 */
	public ContactMessage getLastMessageForContact(long contactId, boolean bWhisper) {
		// bReceived is false, so the newest message of either source is returned.
		ContactMessage result = getLastMessageForContact(contactId, false, bWhisper);
		return result;
	}
	
	/**
	 * finds the last message for the contact, searching by age, with recent items first
	 * @param contactId the id of contact to find messages for
	 * @param bReceived will return a message received, not sent
	 * @param bWhisper if true, then last message must be a whisper, otherwise return can be any type of message except a whisper
	 * @return null if none found, new instance of last message for the contact
	 */
	private ContactMessage getLastMessageForContact(long contactId, boolean bReceived, boolean bWhisper) {
		ContactMessage result = null;
		
		String where = getWhere(contactId, bWhisper);

		Cursor csr = find(where);
		if (csr != null) {
			// With the ascending send-time order, the last row is the newest message.
			if (csr.moveToLast()) {
				result = (ContactMessage)getShallowData(csr);
				if (bReceived) {
					// Steps back row by row until a contact-sourced message is found; passing the
					// first row without one gives null.
					while (result.mSource != Source.CONTACT) {
						if (!csr.moveToPrevious()) {
							result = null;
							break;
						}
						
						result = (ContactMessage)getShallowData(csr);
					}
				}
			}
			
			csr.close();
		}
		
		return result;
	}
	
	
	/**
	 * @param contactId
	 * @param bWhisper true to select only whispers, false to select non-whispers
	 * @return returns the most recent received message
	 */
	public ContactMessage getLastMessageReceivedForContact(long contactId, boolean bWhisper) {
		ContactMessage result = getLastMessageForContact(contactId, true, bWhisper);
		return result;
	}
	
	
	/**
	 * finds the message for given database key
	 * @param id the record id
	 * @return new instance of message, or null if not found
	 */
	public ContactMessage getMessage(long id)	{
		return (ContactMessage)getRecordForKey(id);
	}
	
	
	/**
	 * gets a list of messages for a contact 
	 * @param key contact id to find
	 * @param startIndex the starting message index to get.
	 * @param endIndex the ending message index to get.
	 * @param bWhisper true to select only whispers, false to select non-whispers
	 * @return list of messages, or null if none
	 */
	public List<ContactMessage> getMessagesForContact(long key, int startIndex, int endIndex, boolean bWhisper) {
		List<ContactMessage> result = null;
		
		boolean ok = true;
		
		if (startIndex >= 0 && endIndex >= startIndex) {
			// The limit covers rows 0 to endIndex, e.g. startIndex 10 and endIndex 19 give LIMIT
			// 20, skip 10 and return up to 10 messages. endIndex must be below Integer.MAX_VALUE,
			// or the +1 wraps to a negative limit.
			final String limit = Integer.valueOf(endIndex + 1).toString();
			final String where = getWhere(key, bWhisper);
			
			Cursor csr = find(where, limit);
			if (csr != null) {
				if (startIndex > 0) {
					// If startIndex is at or beyond the available rows, nothing is read and the
					// result stays null.
					ok = (csr.getCount() > startIndex);
					if (ok) {
						// The loop below reads before it advances, so the cursor is expected on
						// its first row and move is relative to it.
						ok = csr.move(startIndex);
					}
				}
				
				if (ok) {
					do {
						ContactMessage one = (ContactMessage)getShallowData(csr);
						if (one != null) {
							if (result == null) {
								result = new ArrayList<ContactMessage>();
							}
						
							result.add(one);
						}
						
					} while(csr.moveToNext());
					
					// An empty list is turned into null, so callers check for null only.
					if (result != null && result.isEmpty()) {
						result = null;
					}
				}
			
		
				csr.close();
			}
		}
		
		return result;
	}
	
	
	/**
	 * Gets a list of messages which should be sent, but were not sent yet
	 * @param contactId the contact id for selecting sent messages
	 * @param bWhisper true to select only whisper messages, false to select only non-whisper messages
	 * @return can be null, but if not then it will contain ids of all messages which were not sent yet
	 */
	public List<Long> getUnsentMessageIdsForContact(long contactId, boolean bWhisper) {
		
		// Unsent means written by this user (MYSELF) and still in INIT status.
		final int sourceCode = ContactMessage.getSourceCode(Source.MYSELF);
		final int statusCode = ContactMessage.getStatusCode(Status.INIT);

		final String whereConversation = getWhere(contactId, bWhisper);
		final String whereSource = whereEquals(FIELD_SOURCE, sourceCode);

		final String whereStatus = whereEquals(FIELD_STATUS, statusCode);
		
		final String where = 
				whereAnd(
					whereConversation,
					whereSource,
					whereStatus
					);
		
		List<Long> result = getKeys(where);
		
		return result;
	}
	
	/**
	 * marks INIT or SENT messages with send time older than given value as FAILED
	 * @param contactId the contact id
	 * @param sinceWhen since time
	 */
	public void markInitOrSentStatusMessagesAsFailed(long contactId, long sinceWhen) {

		final int initStatusCode = ContactMessage.getStatusCode(Status.INIT);
		final int sentStatusCode = ContactMessage.getStatusCode(Status.SENT);

		final String orFields[] = {
				whereEquals(FIELD_STATUS, initStatusCode),
				whereEquals(FIELD_STATUS, sentStatusCode)
		};
		
		// Strictly older than sinceWhen, for this contact, in INIT or SENT status; whisper and
		// non-whisper messages alike.
		final String where = whereAnd(
				whereEquals(FIELD_CONTACT_ID, contactId),
				whereLessThan(FIELD_TIME_SENT, sinceWhen),
				whereOr(orFields)
		);
		
		Cursor csr = find(where);
		if (csr != null) {
			// Each row is updated on its own; rows whose codes do not decode are skipped.
			do {
				ContactMessage one = (ContactMessage)getShallowData(csr);
				if (one != null) {
					one.mStatus = Status.FAILED;
					updateRecord(one); 
				}
				
			} while (csr.moveToNext());
			
			csr.close();
		}
	}
	
	/**
	 * marks all unread messages for a contact as read
	 * @param contactId the contact id
	 * @return the number of messages marked
	 */
	public int markMessagesForContactsAsRead(long contactId, boolean bWhisper) {
		int result = 0;
		final String whereIds = getWhere(contactId, bWhisper);
		final String whereUnread = whereEquals(FIELD_WAS_READ, 0); 
		final String where = whereAnd(whereIds, whereUnread);
	
		Cursor csr = find(where);
		if (csr != null) {
			do {
				ContactMessage message = (ContactMessage)getShallowData(csr);
				if (message != null) {
					message.setRead(true);
					// Only successful updates are counted, so the result can be below the number
					// of unread rows.
					if (updateRecord(message)) {
						result++;
					}
				}
			} while (csr.moveToNext());
			
			csr.close();
		}
		
		return result;
	}
	
	/**
	 * checks to see if the given contact id has at least one message (true if it has one or more messages)
	 * @param contactId the contact id to query for messages
	 * @return returns true if it has at least one message
	 */
	public boolean hasMessageForContact(long contactId) {
		boolean result = false;
		
		String where = whereEquals(FIELD_CONTACT_ID, contactId);
		// Unlike the other per-contact queries, this does not filter on whisper type.
		Cursor csr = findOne(where);
		
		if (csr != null) {
			result = true;
			csr.close();
		}
		
		return result;
	}
	
	/**
	 * opens a cursor containing the keys of messages for given contact. Cursor must be closed by user 
	 * after use.
	 * @param contactId the contact id
	 * @return open Cursor which must be closed by caller, or null if none
	 */
	public Cursor openKeyCursorForContact(long contactId, boolean bWhisper) {
		// The caller owns the returned cursor and must close it.
		Cursor csr = find(getWhere(contactId, bWhisper), KEY_COLUMNS, LIMIT_NONE);
		return csr;
	}
	
	
	/*****************************************************************************************
	 * Upgrade methods
	 *****************************************************************************************/
	
	/**
	 * makes modifications when upgrading from v9: adds the time out column.
	 * @param database the database to modify
	 * @return result of running the query
	 */
	public static boolean upgradeFromV9(SQLiteDatabase database) {
		// Rows that exist before the upgrade get NULL in timeOut, which getShort reads as 0.
		String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_TIMEOUT + "  SMALLINT";
		boolean result = Database.runQuery(database, sql);
		
		return result;
	}
	

	/*****************************************************************************************
	 * Overriding from AbstractTable 
	 *****************************************************************************************/
	
    /**
     * Initializes object from database row.
     * @param csr a database query cursor set to desired row.
     * @param key database key for record we are creating.
     * @param nextColumnIndex next column index in cursor row.
     * @param bShallow shallow (true) or deep (false) load
     * @return an initialized ContactMessage or null if initialization failed. 
     */
	@Override
	protected IDatabaseRecord onGetData(Cursor csr, long key, int nextColumnIndex, boolean bShallow) {
		AbstractRecord result = null;

		int columnIndex = nextColumnIndex;
		// Must read in CREATE_COLUMNS order, starting after the columns the base table reads
		// itself.
		long contactId = csr.getLong(columnIndex++);
		String publicKey = csr.getString(columnIndex++);
		String content = csr.getString(columnIndex++);
		long timeSent = csr.getLong(columnIndex++);
		long timeReceived = csr.getLong(columnIndex++);
		// Enum codes are stored as SMALLINT and read back as shorts.
		int securityTypeCode = csr.getShort(columnIndex++);
		int sourceCode = csr.getShort(columnIndex++);
		int statusCode = csr.getShort(columnIndex++);
		int messageTypeCode = csr.getShort(columnIndex++);
		int wasRead = csr.getShort(columnIndex++);
		int timeOut = csr.getShort(columnIndex++);
		
		final MessageType messageType = ContactMessage.getMessageTypeFromCode(messageTypeCode);
		final SecurityType securityType = ContactMessage.getSecurityTypeFromCode(securityTypeCode);
		final Source source = ContactMessage.getSourceFromCode(sourceCode);
		final Status status = ContactMessage.getStatusFromCode(statusCode);
		
		// Any code with no matching enum makes the row unreadable: the method returns null instead
		// of a partial message.
		final boolean bComplete = (messageType != null) && 
				(securityType != null) && 
				(source != null) &&
				(status != null);
		
		if (bComplete) {
			ContactMessage msg = new ContactMessage(key);
			
			msg.mContactId = contactId;
			msg.mPublicKey = publicKey;
			msg.mMessage = content;
			msg.mMessageDate = timeSent;
			msg.mStatus = status;
			msg.mSource = source;
			msg.mSecurityType = securityType;
			msg.mMessageType = messageType;
			msg.mRead = (wasRead != 0);

			msg.mReceiveTime = timeReceived;
			msg.mTimeOut = timeOut;
			
			result = msg;
		}
		
		return result;
	}
	
	/**
	 * Gets column values for insert or update when saving to database.
	 * Columns not handled here are handled by the base table.
	 * @param object A ContactMessage instance.
	 * @param values content values to update
	 */
	@Override
	protected void onGetContentToUpdate(IDatabaseRecord object, ContentValues values) {
		ContactMessage message = (ContactMessage)object;
		
		values.put(FIELD_CONTACT_ID, message.mContactId);
		values.put(FIELD_PUBLIC_KEY, message.mPublicKey);
		values.put(FIELD_CONTENT, message.mMessage);
		values.put(FIELD_TIME_SENT, message.mMessageDate);
		values.put(FIELD_TIME_RECEIVED, message.mReceiveTime);
		values.put(FIELD_SECURITY_TYPE, message.getSecurityTypeCode());
		values.put(FIELD_SOURCE, message.getSourceCode());
		values.put(FIELD_STATUS, message.getStatusCode());
		values.put(FIELD_MESSAGE_TYPE, message.getMessageTypeCode());
		// A boolean put is stored as 1 or 0, matching the whereEquals(FIELD_WAS_READ, 0) filters
		// and the wasRead != 0 read.
		values.put(FIELD_WAS_READ, message.mRead);
		values.put(FIELD_TIMEOUT, message.mTimeOut);
	}

	/*************************************************************************
	 * private functions 
	 *************************************************************************/
	
	/**
	 * gets an SQL WHERE constraint which isolates messages by contact id and whisper type
	 * @param contactId the contact id to find messages for
	 * @param bWhisper if true then only whispers will be found, otherwise only non-whispers will be found
	 * @return a WHERE constraint for use by find queries
	 */
	private String getWhere(long contactId, boolean bWhisper) {
		final String whereConversation = whereEquals(FIELD_CONTACT_ID, contactId);
		// Every query built here keeps whispers and non-whispers apart; a whisper never appears in
		// a non-whisper result.
		final String whereType = bWhisper ? WHERE_TYPE_IS_WHISPER : WHERE_TYPE_IS_NOT_WHISPER;
		final String where = whereAnd(whereConversation, whereType);
		return where;
	}

}
