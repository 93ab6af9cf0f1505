/*
 * Builds a database file by hand with SQLiteDatabase and stamps it with an older version number.
 * Database.initialize then opens it, so the app's own upgrade runs, and the results are read back
 * through the app's table singletons. For most versions, the current table classes supply the
 * CREATE statements: old() strips the columns that later versions added, and insert() drops values
 * for columns the older table lacks. Versions whose tables differ more are built from the V3_ and
 * V6_ classes. Before each test, setUp clears the Database singleton and deletes the file.
 * assertKept initializes Database only when no instance exists yet, so it also serves callers that
 * have already started the app.
 */
package com.brinodex.chat.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each upgrade step of the database: one written by version 3 to 9 (as that version wrote it,
 * with the V3_ and V6_ classes where its tables differ) opens at version 10 with its contact, keys
 * and messages; a new one is made empty at version 10.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The contact's public key in every old file; assertKept requires it among the upgraded
     * contact's public keys.
     */
    private static final String BOB = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";

    /**
     * The Robolectric application context, fetched again before every test.
     */
    private Context mApp;

    @Before
    public void setUp() {
        // the Database singleton outlives a test method; each one starts on no database file
        Database.terminate();
        mApp = RuntimeEnvironment.getApplication();
        // With the file deleted, create() begins with an empty file and Database.initialize below
        // begins with no file at all.
        mApp.deleteDatabase(AbstractDatabase.DB_FILENAME);
    }

    @Test
    public void aNewDatabaseIsMadeEmptyAtVersion10() {
        assertTrue(Database.initialize(mApp, null));
        // A file made from nothing starts directly at version 10, with every table empty.
        assertEquals(10, Database.getInstance().getSQLiteDatabase().getVersion());
        assertTrue(ContactTable.getInstance().isEmpty() && ContactKeyTable.getInstance().isEmpty()
                && ContactMergeTable.getInstance().isEmpty() && ContactMessageTable.getInstance().isEmpty()
                && AttachmentTable.getInstance().isEmpty());
    }

    @Test
    public void version3ContactsBecomeContactsWithKeysAndKeepTheirMessages() {
        // Version 3 is built from V3_ tables, which include two address-book tables that later
        // versions do not build here.
        SQLiteDatabase sdb = create(mApp, 3, new V3_ContactTable(), new V3_ContactMessageTable(),
                new V3_AddressBookContactTable(), new V3_AddressBookContactDataTable());
        V3_Contact contact = new V3_Contact();
        contact.mName = "Bob";
        contact.mEmail = "bob@example.com";
        contact.mPublicKey = BOB;
        new V3_ContactTable().addRecord(sdb, contact);
        // Stores one message for each MessageType value: a MESSAGE carries "hello" and every other
        // type carries its type name. Each message points at the contact through the database key
        // it has after being added. assertKept expects the first stored message to read "hello".
        for (V3_ContactMessage.MessageType type : V3_ContactMessage.MessageType.values()) {
            V3_ContactMessage message = new V3_ContactMessage();
            message.mContactId = contact.getDatabaseKey();
            message.mMessage = (type == V3_ContactMessage.MessageType.MESSAGE) ? "hello" : type.toString();
            message.mMessageType = type;
            new V3_ContactMessageTable().addRecord(sdb, message);
        }
        sdb.close();

        assertKept(mApp);
        // The email column of the version 3 contact must come out as a ContactKey of type EMAIL
        // for contact 1, the only contact in the new file.
        ContactKey key = ContactKeyTable.getInstance().getKey(ContactKeyTable.getInstance().getKeysForContact(1).iterator().next());
        assertEquals(ContactKey.Type.EMAIL, key.mType);
        assertEquals("bob@example.com", key.mData);
        // a picture of version 3 stays an ordinary message, not a self-destructing whisper
        for (ContactMessage message : messages()) {
            assertFalse(message.getMessage(), message.isWhisper());
        }
    }

    @Test
    public void version4InvitedContactsBecomeOffline() {
        // Every old file from writeOld holds a contact with status _INVITED; after the upgrade
        // that contact must report isOffline.
        writeOld(mApp, 4);
        assertKept(mApp);
        assertTrue(ContactTable.getInstance().getContact(1).isOffline());
    }

    @Test
    public void version5GetsTheAttachmentTable() {
        // writeOld adds the attachment table only from version 7 on, so this version 5 file has
        // none and the upgrade must create it empty.
        writeOld(mApp, 5);
        assertKept(mApp);
        assertTrue(AttachmentTable.getInstance().isEmpty());
    }

    @Test
    public void version6ImageMessagesBecomeMessagesWithAnAttachment() {
        // Version 6 has the current contact tables but the V6 message table, which keeps image
        // fields on the message row itself.
        SQLiteDatabase sdb = create(mApp, 6, new ContactTable(), new ContactKeyTable(), new ContactMergeTable(), new V6_ContactMessageTable());
        addContact(sdb);
        V6_ContactMessage message = new V6_ContactMessage();
        message.mContactId = 1;
        message.mPublicKey = BOB;
        message.mMessage = "hello";
        new V6_ContactMessageTable().addRecord(sdb, message);
        // The second message is of type ATTACHMENT with a uuid, a key and a size of 5. After the
        // upgrade these values must sit in an Attachment that belongs to messages.get(1).
        message = new V6_ContactMessage();
        message.mContactId = 1;
        message.mPublicKey = BOB;
        message.mMessageType = V6_ContactMessage.MessageType.ATTACHMENT;
        message.mImageUUID = "uuid-1";
        message.mImageKey = "secret-1";
        message.mImageSize = 5;
        new V6_ContactMessageTable().addRecord(sdb, message);
        sdb.close();

        assertKept(mApp);
        List<ContactMessage> messages = messages();
        assertEquals(2, messages.size());
        Attachment attachment = AttachmentTable.getInstance().getAttachmentsForMessage(messages.get(1).getDatabaseKey(), true).get(0);
        assertEquals("uuid-1", attachment.mUUID);
        assertEquals("secret-1", attachment.mSecretKey);
        assertEquals(5, attachment.mContentSize);
    }

    @Test
    public void version7AttachmentsGetTheirContentCache() {
        // This file does have the attachment table, but without contentCache, since old() removes
        // that column below version 8.
        writeOld(mApp, 7);
        assertKept(mApp);
        Attachment attachment = AttachmentTable.getInstance().getAttachmentsForMessage(messages().get(0).getDatabaseKey(), true).get(0);
        assertEquals("uuid-1", attachment.mUUID);
    }

    @Test
    public void version8KeysGetTheirSummonedIdentifier() {
        writeOld(mApp, 8);
        assertKept(mApp);
        // summonedData is missing below version 9, so the added column reads null for the existing
        // key.
        assertEquals(null, ContactKeyTable.getInstance().getKey(1).mSummonedData);
    }

    @Test
    public void version9MessagesGetTheirTimeout() {
        writeOld(mApp, 9);
        assertKept(mApp);
        // Every old file lacks timeOut, because old() always strips it; the upgraded message reads
        // a timeout of 0.
        assertEquals(0, messages().get(0).mTimeOut);
    }

    /**
     * Writes the database as version 4, 5, 7, 8 or 9 did: the tables of that version (columns
     * that later versions add left out) and Bob with an email key, a message and, from version 7,
     * its attachment.
     */
    static void writeOld(Context app, int version) {
        List<AbstractTable> tables = new ArrayList<>();
        tables.add(new ContactTable());
        tables.add(new ContactKeyTable());
        tables.add(new ContactMergeTable());
        tables.add(new ContactMessageTable());
        // Versions 4 and 5 are written without an attachment table, and version 7 and later with
        // one.
        if (version >= 7) {
            tables.add(new AttachmentTable());
        }
        SQLiteDatabase sdb = create(app, version, tables.toArray(new AbstractTable[0]));
        addContact(sdb);
        ContactMessage message = new ContactMessage();
        message.mContactId = 1;
        message.mPublicKey = BOB;
        message.mMessage = "hello";
        // Contact id 1 is the contact row that addContact inserted first into the empty table.
        insert(sdb, new ContactMessageTable(), message);
        if (version >= 7) {
            Attachment attachment = new Attachment();
            // Message id 1 is the message inserted just above.
            attachment.mMessageId = 1;
            attachment.mUUID = "uuid-1";
            insert(sdb, new AttachmentTable(), attachment);
        }
        sdb.close();
    }

    private static SQLiteDatabase create(Context app, int version, AbstractTable... tables) {
        // Uses the file name and database path the app itself uses, so Database.initialize later
        // opens this very file.
        SQLiteDatabase sdb = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(AbstractDatabase.DB_FILENAME), null);
        for (AbstractTable table : tables) {
            // Each table's CREATE statement, cut down by old(), is run together with its index
            // statements as a single query, and runQuery must return true.
            assertTrue(Database.runQuery(sdb, old(version, table.getCreateTableCommand()) + table.getCreateIndicesCommand()));
        }
        // The upgrade starts from the version stamped here.
        sdb.setVersion(version);
        return sdb;
    }

    /**
     * A table's columns as the given version had them: versions 8, 9 and 10 each added one (the
     * V3 address-book classes name no columns at all).
     */
    private static String old(int version, String sql) {
        sql = sql.replace(", null)", ")");
        // Example: at version 7 contentCache, summonedData and timeOut are all removed. At version
        // 8 only summonedData and timeOut go, and at version 9 only timeOut.
        if (version < 8) {
            sql = sql.replace(", contentCache BLOB", "");
        }
        if (version < 9) {
            sql = sql.replace(", summonedData TEXT", "");
        }
        // timeOut is stripped whatever the version, since every file built here predates version
        // 10.
        return sql.replace(", timeOut SMALLINT", "");
    }

    /** Bob, invited by the user as version 4 knew it, with his email key. */
    private static void addContact(SQLiteDatabase sdb) {
        Contact contact = new Contact();
        contact.mStatus = Contact.Status._INVITED;
        insert(sdb, new ContactTable(), contact);
        ContactKey key = new ContactKey();
        // Contact 1 is the first row of the empty contact table, the one inserted just above.
        key.mContactId = 1;
        key.mPublicKey = BOB;
        key.mType = ContactKey.Type.EMAIL;
        key.mData = "bob@example.com";
        // The contact row sets no name, so assertKept's display-name check rests on this received
        // name.
        key.mNameReceived = "Bob";
        insert(sdb, new ContactKeyTable(), key);
    }

    /** Inserts the record's values less the columns the older table did not have yet. */
    private static void insert(SQLiteDatabase sdb, AbstractTable table, IDatabaseRecord record) {
        ContentValues values = new ContentValues();
        // Fills the values as the current table would for this record, columns that the older
        // table lacks included.
        table.onGetContentToAdd(record, values);
        // A LIMIT 0 query returns no rows, but its cursor still reports the columns the table has
        // in this file.
        Cursor cursor = sdb.rawQuery("SELECT * FROM " + table.getTableName() + " LIMIT 0", null);
        List<String> columns = Arrays.asList(cursor.getColumnNames());
        cursor.close();
        // Loops over a copy of the keys, since values.remove changes the set the loop would
        // otherwise be walking.
        for (String column : new ArrayList<>(values.keySet())) {
            if (!columns.contains(column)) {
                values.remove(column);
            }
        }
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        assertTrue(sdb.insert(table.getTableName(), null, values) != -1);
    }

    /** Opens the database as the app does and checks that Bob and his "hello" came through. */
    static void assertKept(Context app) {
        // A caller whose app has already opened the database reuses that instance instead of
        // initializing a second one.
        if (Database.getInstance() == null) {
            assertTrue(Database.initialize(app, null));
        }
        assertEquals(10, Database.getInstance().getSQLiteDatabase().getVersion());
        List<Long> contacts = ContactTable.getInstance().getAllKeys();
        // Exactly one contact must remain; the upgrade must not create a duplicate.
        assertEquals(1, contacts.size());
        Contact bob = ContactTable.getInstance().getContact(contacts.get(0));
        assertEquals("Bob", bob.getDisplayName());
        assertTrue(bob.getPublicKeys().contains(BOB));
        assertEquals("hello", messages().get(0).getMessage());
    }

    /**
     * Messages come in the order getAllKeys gives their keys; the get(0) and get(1) calls in the
     * tests rely on that order.
     */
    private static List<ContactMessage> messages() {
        List<ContactMessage> messages = new ArrayList<>();
        for (long key : ContactMessageTable.getInstance().getAllKeys()) {
            messages.add(ContactMessageTable.getInstance().getMessage(key));
        }
        return messages;
    }
}
