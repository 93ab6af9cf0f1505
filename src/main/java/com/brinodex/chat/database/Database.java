/*
 * Keeps one process-wide database, guarded by gLock, that owns the SQLiteOpenHelper, the open
 * SQLiteDatabase and one instance of each table class, found by name through getTable. initialize
 * creates it: openDatabase fills the table map, then getWritableDatabase runs Helper.onCreate or
 * onUpgrade. Those callbacks run before mSQLiteDatabase is set, so creation and migration code
 * points it at the helper's database for the duration and restores it afterwards. Each upgrade
 * step calls the steps that follow it, so one call brings an old file to the current schema.
 * terminate detaches the singleton and closes it, after which getInstance returns null.
 */
package com.brinodex.chat.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.brinodex.chat.util.DateUtils;

import java.util.HashMap;

public class Database extends AbstractDatabase
{	
	public static final long UNKNOWN_DB_KEY = -1;
	
	private static Database gDatabase = null;
	private static final Object gLock = new Object();
	
	/**
	 * Returns null before initialize succeeds or after terminate, and waits while another thread
	 * is inside initialize or terminate.
	 */
	public static Database getInstance()
	{
		synchronized(gLock)
		{
			return gDatabase;
		}
	}

	public static interface IInitializationMonitor
	{
		public void onDatabaseInitializationBegin();
		public void onDatabaseInitializationEnd(long nDuration);
		public void onDatabaseInitializationError();
	}

	/**
	 * The context is reduced to its application context. Monitor calls come in the order Begin,
	 * Error (only on failure), then End with the elapsed time; a null context gives only Error. A
	 * second call while a database exists returns true without reopening.
	 */
	public static boolean initialize(Context context, IInitializationMonitor monitor)
	{
		boolean bOk = false, bMonitor = monitor != null;
		if(context != null)
			context = context.getApplicationContext();
		if(context == null)
		{
			if(bMonitor)
				monitor.onDatabaseInitializationError();
		}
		else
		{
			if(bMonitor)
				monitor.onDatabaseInitializationBegin();
			long nStart = DateUtils.now();
			synchronized(gLock)
			{
				if(gDatabase == null)
				{
					// Assigned before openDatabase so that getInstance, and the table getInstance
					// calls made from onCreate and onUpgrade on this thread, find the database;
					// gLock is reentrant for the thread holding it.
					gDatabase = new Database();
					bOk = gDatabase.openDatabase(context, monitor);
					if(!bOk)
						gDatabase = null;
				}
				else
				{
					bOk = true;
				}
			}
			long nDuration = DateUtils.now() - nStart;
			
			if(bMonitor)
			{
				if(!bOk)
					monitor.onDatabaseInitializationError();
				monitor.onDatabaseInitializationEnd(nDuration);
			}
		}
		return bOk;
	}
	
	/**
	 * The singleton is swapped out under the lock but closed outside it, so getInstance on other
	 * threads returns null at once instead of waiting for the close.
	 */
	public static void terminate()
	{
		Database db;
		synchronized(gLock)
		{
			db = gDatabase;
			gDatabase = null;
		}
		if(db != null)
			db.closeDatabase();
	}
	
	////

	private HashMap<String, AbstractTable> mTableMap;
	private AbstractTable[] mTables;
	private Helper mHelper;
    private IInitializationMonitor mInitializationMonitor;
	private SQLiteDatabase mSQLiteDatabase;

	/**
	 * Synchronized on the instance, like getTable, so readers see the value written by
	 * openDatabase or closeDatabase.
	 */
	public synchronized SQLiteDatabase getSQLiteDatabase()
	{
		return mSQLiteDatabase;
	}
	
	/**
	 * Pair with finishTransaction. Returns false without starting anything when the database is
	 * not open.
	 */
	public boolean beginTransaction()
	{
		SQLiteDatabase sdb = getSQLiteDatabase();
		boolean bOk = sdb != null;
		if(bOk)
			sdb.beginTransaction();
		return bOk;
	}
	
	private boolean endTransaction()
	{
		SQLiteDatabase sdb = getSQLiteDatabase();
		boolean bOk = sdb != null;
		if(bOk)
			sdb.endTransaction();
		return bOk;
	}
	
	/**
	 * Commits only when bSuccess is true and the database is still open; otherwise endTransaction
	 * rolls back. The result is false if either step could not reach the database.
	 */
	public boolean finishTransaction(boolean bSuccess)
	{
		if(bSuccess)
			bSuccess = setTransactionSuccessful();
		if(!endTransaction())
			bSuccess = false;
		return bSuccess;
	}
	
	private boolean setTransactionSuccessful()
	{
		SQLiteDatabase sdb = getSQLiteDatabase();
		boolean bOk = sdb != null;
		if(bOk)
			sdb.setTransactionSuccessful();
		return bOk;
	}
	
	/**
	 * Runs the delete in its own transaction. Per SQLiteDatabase.delete, a null where deletes
	 * every row. Returns 0 when the database is closed or the table name is empty.
	 */
	public int deleteRows(String tableName, String where)
	{
		int nDeleted = 0;
		SQLiteDatabase sdb = getSQLiteDatabase();
		if(sdb != null && !TextUtils.isEmpty(tableName))
		{
			sdb.beginTransaction();
			try
			{
				nDeleted = sdb.delete(tableName, where, null);
				sdb.setTransactionSuccessful();
			}
			finally
			{
				sdb.endTransaction();
			}
		}
		return nDeleted;
	}
	
	public AbstractTable getTable(String tableName)
	{
		AbstractTable table = null;
		if(!TextUtils.isEmpty(tableName))
		{
			synchronized(this)
			{
                if(mTableMap != null)
                    table = mTableMap.get(tableName);           
			}
		}
		return table;
	}
	
	////
	
	private Database()
	{
	}
	
	/**
	 * Clears mSQLiteDatabase first so getSQLiteDatabase returns null before the helper is closed.
	 */
	private void closeDatabase()
	{
		mSQLiteDatabase = null;
		if(mHelper != null)
		{
			mHelper.close();
			mHelper = null;
		}
		mTables = null;
		mTableMap = null;
	}

	/**
	 * Each line of the query is run as one statement, so table commands concatenated by
	 * createTables and dropTables must end each statement with a newline. Stops at the first
	 * failing statement; statements already run are not undone here.
	 */
	public static boolean runQuery(SQLiteDatabase sdb, String query)
	{
		boolean bOk = false;
		String[] statements = query.split("\n");
		for(String statement : statements)
		{
			try
            {
				sdb.execSQL(statement);
                bOk = true;
            }
            catch(SQLiteException e)
            {
                bOk = false;
                err(e);
            }
			if(!bOk)
				break;
		}
		return bOk;
	}
	
	/**
	 * Proceeds only on a fresh instance with no open database, helper or tables; any other case,
	 * or any failure, ends in closeDatabase and false.
	 */
	private boolean openDatabase(Context context, IInitializationMonitor monitor)
	{
		boolean bOk = false;
		SQLiteDatabase sdb = getSQLiteDatabase();
		if(sdb == null && context != null)
		{
			if(mHelper == null && mTables == null)
			{
				AbstractTable[] tables = createTableList();
				bOk = tables != null;
				if(bOk)
				{
					mTables = tables;
					// The map is filled before getWritableDatabase so that getTable works inside
					// onCreate and onUpgrade.
					mTableMap = new HashMap<String, AbstractTable>();
					for(AbstractTable table : tables)
						mTableMap.put(table.getTableName(), table);
					mHelper = new Helper(context);
					IInitializationMonitor oldMonitor = mInitializationMonitor;
					mInitializationMonitor = monitor;
					try
					{
						// May run Helper.onCreate or onUpgrade, whose SQLiteException on failure
						// is caught below.
						sdb = mHelper.getWritableDatabase();
						bOk = sdb != null && sdb.isOpen();
					}
					catch(SQLiteException e)
					{
						bOk = false;
						err(e);
					}
					catch(RuntimeException e)
					{
						bOk = false;
					}
					mInitializationMonitor = oldMonitor;
				}
			}
		}
		if(bOk)
		{
			mSQLiteDatabase = sdb;
			onDatabaseOpened(context);
		}
		else
		{
			closeDatabase();	// cleanup
		}
		return bOk;
	}
	
	/**
	 * Instantiates each class from getTableClass with its no-argument constructor, in index order.
	 * If any one fails, the whole list is null and openDatabase fails.
	 */
	private AbstractTable[] createTableList()
	{
		AbstractTable[] tables;
		boolean bOk = true;
		int nCount = countTableClasses();
		tables = new AbstractTable[nCount];
		for(int i = 0; bOk && i < nCount; ++i)
		{
			Class<? extends AbstractTable> tableClass = getTableClass(i);
			try
			{
				AbstractTable t = tableClass.newInstance();
				tables[i] = t;
			}
			catch(InstantiationException e)
			{
				bOk = false;
				err(e);
			}
			catch(IllegalAccessException e)
			{
				bOk = false;
				err(e);
			}
		}
		if(!bOk)
			tables = null;
		return tables;
	}
	
	/**
	 * Every CREATE TABLE is run before any CREATE INDEX; dropTables does the reverse, indices
	 * first.
	 */
	private static boolean createTables(SQLiteDatabase sdb, AbstractTable[] tables)
	{
		String command = "";
		for(AbstractTable table : tables)
			command += table.getCreateTableCommand();
		for(AbstractTable table : tables)
			command += table.getCreateIndicesCommand();
		return runQuery(sdb, command);
	}
	
	private static boolean dropTables(SQLiteDatabase sdb, AbstractTable[] tables)
	{
		String command = "";
		for(AbstractTable table : tables)
			command += table.getDropIndicesCommand();
		for(AbstractTable table : tables)
			command += table.getDropTableCommand();
		return runQuery(sdb, command);
	}
	
	private boolean onCreateDatabase(SQLiteDatabase sdb)
	{
		// mTables is set in openDatabase before getWritableDatabase, so it is filled when the
		// helper calls this.
		return onCreateDatabase(sdb, mTables);	// mHelper and mTables should be checked before this call
	}

	/**
	 * createTables uses sdb directly; the swap makes getSQLiteDatabase return sdb to anything
	 * called meanwhile, and the old value comes back even on failure.
	 */
	private boolean onCreateDatabase(SQLiteDatabase sdb, AbstractTable[] tables)
	{
		SQLiteDatabase oldSQLiteDatabase = mSQLiteDatabase;
		mSQLiteDatabase = sdb;
		boolean bOk = createTables(sdb, tables);
		mSQLiteDatabase = oldSQLiteDatabase;
		return bOk;
	}
	
	/**
	 * Unknown old versions return false, which makes Helper.onUpgrade throw. Chains: 4 runs V4,
	 * then V5, V8, V9; 5 runs V5, V8, V9; 7 runs V7, V8, V9; 3 rebuilds everything at the current
	 * schema in one step.
	 */
	private boolean onUpgradeDatabase(SQLiteDatabase sdb, int nOldVersion)
	{
		boolean bOk;
		if(nOldVersion == 3)
			bOk = upgradeDatabaseFromV3(sdb);
		else if(nOldVersion == 4)
			bOk = upgradeDatabaseFromV4(sdb);
		else if(nOldVersion == 5)
			bOk = upgradeDatabaseFromV5(sdb);
		else if(nOldVersion == 6)
			bOk = upgradeDatabaseFromV6(sdb);
		else if(nOldVersion == 7)
			bOk = upgradeDatabaseFromV7(sdb);
		else if(nOldVersion == 8)
			bOk = upgradeDatabaseFromV8(sdb);
		else if(nOldVersion == 9)
			bOk = upgradeDatabaseFromV9(sdb);
		else
			bOk = false;
		return bOk;
	}

	private boolean upgradeDatabaseFromV3(SQLiteDatabase sdb)
	{
		// split old contacts into contact and contact key entries, migrating their messages
		boolean bOk = true;
		V3_AddressBookContactDataTable oldAddressBookContactDataTable = new V3_AddressBookContactDataTable();
		V3_AddressBookContactTable oldAddressBookContactTable = new V3_AddressBookContactTable();
		V3_ContactMessageTable oldContactMessageTable = new V3_ContactMessageTable();
		V3_ContactTable oldContactTable = new V3_ContactTable();
		AbstractTable[] oldTables = {
				oldAddressBookContactDataTable,
				oldAddressBookContactTable,
				oldContactMessageTable,
				oldContactTable
		};
		for(AbstractTable t : oldTables)
		{
			// Each old table is prepared first; if one fails, nothing is created or migrated.
			bOk = t.prepareForUpgrade(sdb, 3);
			if(!bOk)
				break;
		}
		if(bOk)
			bOk = onCreateDatabase(sdb);
		if(bOk)
		{
			SQLiteDatabase oldSQLiteDatabase = mSQLiteDatabase;
			mSQLiteDatabase = sdb;
			// These lookups succeed because gDatabase and the table map are set before
			// getWritableDatabase runs this; addRecord still gets sdb explicitly.
			ContactTable contactTable = ContactTable.getInstance();
			ContactKeyTable keyTable = ContactKeyTable.getInstance();
			ContactMessageTable messageTable = ContactMessageTable.getInstance();			
			bOk = contactTable != null && keyTable != null && messageTable != null;
			if(bOk)
			{
				Cursor oldContactCursor = oldContactTable.findAll();
				if(oldContactCursor != null)
				{
					long nNow = DateUtils.now();
					// Carries the new contact's key to the key and message rows written in the
					// same iteration.
					long nContactId = -1;
					do
					{
						V3_Contact oldContact = oldContactTable.getContact(oldContactCursor);
						// convert by adding a contact entry and associated contact key entry; migrating message entries
						boolean bIsPublicSet = false;
						bOk = oldContact != null;
						if(bOk)
						{
							bIsPublicSet = !TextUtils.isEmpty(oldContact.mPublicKey);
							Contact contact = new Contact();
							contact.mIncognito = oldContact.mIncognito;
							contact.mAvatarUri = oldContact.mGoogleAvatarUri;
							// Pending and invited becomes INVITING; pending but not invited keeps
							// the status a new Contact starts with; not pending and online becomes
							// ONLINE.
							if(oldContact.mPendingInvitation)
							{
								if(oldContact.mInvited)
									contact.makeInviting();
							}
							else
							{
								if(oldContact.mOnline)
									contact.makeOnline();
							}
							bOk = contactTable.addRecord(sdb, contact);
							nContactId = contact.getDatabaseKey();
						}
						if(bOk && bIsPublicSet)
						{
							boolean bIsEmailSet = !TextUtils.isEmpty(oldContact.mEmail);
							boolean bIsPhoneSet = !TextUtils.isEmpty(oldContact.mPhone);
							// With neither email nor phone, one PUBLIC_KEY key is written;
							// otherwise one EMAIL and/or one PHONE key, each carrying the public
							// key. A contact without a public key gets no key row.
							if(!bIsEmailSet && !bIsPhoneSet)
							{
								ContactKey key = new ContactKey();
								key.mContactId = nContactId;
								key.mPublicKey = oldContact.mPublicKey;
								key.mType = ContactKey.Type.PUBLIC_KEY;
								key.mUpdateTime = nNow;
								key.mNameAssigned = oldContact.mName;
								bOk = keyTable.addRecord(sdb, key);
							}
							else
							{
								if(bIsEmailSet)
								{
									ContactKey key = new ContactKey();
									key.mContactId = nContactId;
									key.mPublicKey = oldContact.mPublicKey;
									key.mType = ContactKey.Type.EMAIL;
									key.mUpdateTime = nNow;
									key.mData = oldContact.mEmail;
									key.mNameAssigned = oldContact.mName;
									bOk = keyTable.addRecord(sdb, key);
								}
								if(bOk && bIsPhoneSet)
								{
									ContactKey key = new ContactKey();
									key.mContactId = nContactId;
									key.mPublicKey = oldContact.mPublicKey;
									key.mType = ContactKey.Type.PHONE;
									key.mUpdateTime = nNow;
									key.mData = oldContact.mPhone;
									key.mNameAssigned = oldContact.mName;
									bOk = keyTable.addRecord(sdb, key);
								}
							}
						}
						if(bOk)
						{
							// Messages are copied for every contact, with or without a public key,
							// and relinked to the new contact id.
							Cursor oldContactMessageCursor = oldContactMessageTable.findMessagesForContact(oldContact.getDatabaseKey());
							if(oldContactMessageCursor != null)
							{
								do
								{
									V3_ContactMessage oldContactMessage = oldContactMessageTable.getContactMessage(oldContactMessageCursor);
									bOk = oldContactMessage != null;
									if(bOk)
									{
										ContactMessage contactMessage = new ContactMessage(); 
										contactMessage.mContactId = nContactId;
										contactMessage.mPublicKey = oldContact.mPublicKey;
										contactMessage.mMessage = oldContactMessage.mMessage;
										contactMessage.mMessageDate = oldContactMessage.mMessageDate;
										contactMessage.setStatus(ContactMessage.getStatusFromCode(oldContactMessage.getStatusCode()));
										contactMessage.setSource(ContactMessage.getSourceFromCode(oldContactMessage.getSourceCode()));
										contactMessage.setSecurityType(ContactMessage.getSecurityTypeFromCode(oldContactMessage.getSecurityTypeCode()));
										// PICTURE has no type of its own now (its code is WHISPER's), so it stays an ordinary message
										contactMessage.setMessageType((oldContactMessage.mMessageType == V3_ContactMessage.MessageType.CALL_INFO) ? ContactMessage.MessageType.CALL_INFO : ContactMessage.MessageType.MESSAGE);
										contactMessage.mRead = oldContactMessage.mRead;
										contactMessage.mReceiveTime = oldContactMessage.mReceiveTime;
										bOk = messageTable.addRecord(sdb, contactMessage);
									}
								}while(bOk && oldContactMessageCursor.moveToNext());
								oldContactMessageCursor.close();
							}
						}
					}while(bOk && oldContactCursor.moveToNext());
					oldContactCursor.close();
				}
			}
			mSQLiteDatabase = oldSQLiteDatabase;
		}
		// Old tables are dropped only after every row was copied; any earlier failure leaves them
		// and makes onUpgrade throw.
		if(bOk)
			bOk = dropTables(sdb, oldTables);
		return bOk;
	}
	
	private boolean upgradeDatabaseFromV4(SQLiteDatabase sdb)
	{
		return ContactTable.upgradeFromV4(sdb) && upgradeDatabaseFromV5(sdb);
	}

	private boolean upgradeDatabaseFromV5(SQLiteDatabase sdb)
	{
		// add attachment table
		boolean bOk;
		AbstractTable[] newTables = {
			new AttachmentTable()
		};
		// Creates only the attachment table; the other tables already exist in a v5 file.
		bOk = onCreateDatabase(sdb, newTables);
		return bOk && upgradeDatabaseFromV8(sdb);
	}
	
	private boolean upgradeDatabaseFromV6(SQLiteDatabase sdb)
	{	
		// migrate old messages, moving image data into the attachment table
		boolean bOk;
		V6_ContactMessageTable oldContactMessageTable = new V6_ContactMessageTable();
		AbstractTable[] oldTables = {oldContactMessageTable};
		bOk = oldContactMessageTable.prepareForUpgrade(sdb, 6);
		if(bOk)
		{
			AbstractTable[] newTables = {
					new ContactMessageTable(),
					new AttachmentTable()
			};
			// Fresh message and attachment tables are created with the current columns.
			bOk = onCreateDatabase(sdb, newTables);
		}
		if(bOk)
		{
			SQLiteDatabase oldSQLiteDatabase = mSQLiteDatabase;
			mSQLiteDatabase = sdb;
			AttachmentTable attachmentTable = AttachmentTable.getInstance();
			ContactMessageTable messageTable = ContactMessageTable.getInstance();			
			bOk = attachmentTable != null && messageTable != null;
			if(bOk)
			{
				Cursor oldContactMessageCursor = oldContactMessageTable.findAll();				
				if(oldContactMessageCursor != null)
				{
					do
					{
						V6_ContactMessage oldContactMessage = oldContactMessageTable.getContactMessage(oldContactMessageCursor);
						bOk = oldContactMessage != null;
						if(bOk)
						{
							ContactMessage contactMessage = new ContactMessage();
							boolean bHasAttachment = false;							
							// MESSAGE keeps the default type; ATTACHMENT becomes a message plus an
							// Attachment row; CALL_INFO is kept. Any other type is skipped without
							// failing the upgrade.
							switch(oldContactMessage.mMessageType)
							{
								case MESSAGE:
									break;
								case ATTACHMENT:
									bHasAttachment = true;
									break;
								case CALL_INFO:
									contactMessage.mMessageType = ContactMessage.MessageType.CALL_INFO;
									break;
								default:
									contactMessage = null;
									break;
							}
							if(contactMessage != null)
							{
								contactMessage.mContactId = oldContactMessage.mContactId;
								contactMessage.mPublicKey = oldContactMessage.mPublicKey;
								contactMessage.mMessage = oldContactMessage.mMessage;
								contactMessage.mMessageDate = oldContactMessage.mMessageDate;
								contactMessage.setStatus(ContactMessage.getStatusFromCode(oldContactMessage.getStatusCode()));
								contactMessage.setSource(ContactMessage.getSourceFromCode(oldContactMessage.getSourceCode()));
								contactMessage.setSecurityType(ContactMessage.getSecurityTypeFromCode(oldContactMessage.getSecurityTypeCode()));
								contactMessage.mRead = oldContactMessage.mRead;
								contactMessage.mReceiveTime = oldContactMessage.mReceiveTime;
								bOk = messageTable.addRecord(sdb, contactMessage);
								if(bOk && bHasAttachment)
								{
									Attachment attachment = new Attachment();
									// Uses the key given to the message when it was added just
									// above.
									attachment.mMessageId = contactMessage.getDatabaseKey();
									attachment.mContentSize = oldContactMessage.mImageSize;
									attachment.mSecretKey = oldContactMessage.mImageKey;
									attachment.mUUID = oldContactMessage.mImageUUID;
									bOk = attachmentTable.addRecord(sdb, attachment);
								}
							}
						}
					}while(bOk && oldContactMessageCursor.moveToNext());
					oldContactMessageCursor.close();
				}
			}
			mSQLiteDatabase = oldSQLiteDatabase;
		}

		// drop old message table; the message table was made with the current columns (timeOut
		// included), so the V9 step is not run after the V8 one
		if(bOk)
			bOk = dropTables(sdb, oldTables);
		return bOk && ContactKeyTable.upgradeFromV8(sdb);
	}
	
	private boolean upgradeDatabaseFromV7(SQLiteDatabase sdb)
	{
		// Goes on to the V8 and V9 steps after the attachment table update.
		return AttachmentTable.upgradeFromV7(sdb) && upgradeDatabaseFromV8(sdb);
	}
	
	private boolean upgradeDatabaseFromV8(SQLiteDatabase sdb)
	{
		return ContactKeyTable.upgradeFromV8(sdb) && upgradeDatabaseFromV9(sdb);
	}
	
	private boolean upgradeDatabaseFromV9(SQLiteDatabase sdb)
	{
		return ContactMessageTable.upgradeFromV9(sdb);
	}

	////

	private class Helper extends SQLiteOpenHelper
	{
		public Helper(Context context)
		{
			super(context, DB_FILENAME, null, DB_VERSION);
		}

        @Override
        public void onCreate(SQLiteDatabase sdb)
        {
        	// Throwing makes getWritableDatabase fail; SQLiteOpenHelper then rolls back its
        	// transaction and openDatabase returns false.
        	if(!onCreateDatabase(sdb))
        		throw new SQLiteException("failed to create DB");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sdb, int nOldVersion, int nNewVersion)
        {
        	if(!onUpgradeDatabase(sdb, nOldVersion))
        		throw new SQLiteException("failed to upgrade DB from v" + nOldVersion + " to v" + nNewVersion);
        }
	}
}
