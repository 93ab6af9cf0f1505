/*
 * Maps rows of the Attachment table to Attachment records, each tied to its message by messageId.
 * The base table supplies queries and row ids. onGetData reads the columns in the order
 * CREATE_COLUMNS declares them, and onGetContentToUpdate writes them back by name, so both must
 * change together with the schema. Callers reach the table through getInstance and then read or
 * delete attachments by message id.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AttachmentTable extends AbstractTable
{
    private static final String FIELD_MESSAGE_ID = "messageId";
    private static final String FIELD_UUID = "uuid";
    private static final String FIELD_SECRET_KEY = "key";
    private static final String FIELD_CONTENT_SIZE = "contentSize";
    private static final String FIELD_CONTENT_CACHE = "contentCache";

    private static final String TABLE_NAME = "Attachment";

    /**
     * onGetData reads these columns in exactly this order, starting at the index the base class
     * passes in; contentCache comes last because upgradeFromV7 appends it to older tables.
     */
    private static final String CREATE_COLUMNS = FIELD_MESSAGE_ID +" INTEGER, "
                                                + FIELD_UUID +" TEXT, "
                                                + FIELD_SECRET_KEY +" TEXT, "
                                                + FIELD_CONTENT_SIZE +" INTEGER, "
                                                + FIELD_CONTENT_CACHE +" BLOB";

    private static final IndexDef[] INDEX_DEFS =
    {
        new IndexDef(FIELD_MESSAGE_ID)
    };

    private static final IndexDef DEFAULT_ORDER_BY = null;

    public static AttachmentTable getInstance()
    {
        // Returns null when no database is open; the cast assumes the table registered under
        // TABLE_NAME is this class.
        Database db = Database.getInstance(); return((db == null) ? null : (AttachmentTable) db.getTable(TABLE_NAME));
    }

    public AttachmentTable()
    {
        super(TABLE_NAME, CREATE_COLUMNS, INDEX_DEFS, DEFAULT_ORDER_BY);
    }

    public int deleteAttachmentsForMessage(long messageId)
    {
        return(deleteTransaction(whereEquals(FIELD_MESSAGE_ID, messageId)));
    }

    public Attachment getAttachment(long attachmentId)
    {
        return((Attachment) getRecordForKey(attachmentId));
    }

    public List<Attachment> getAttachmentsForMessage(long messageId, boolean bIncludeAll)
    {
        // The list is created only when a row qualifies, so a message with no qualifying
        // attachments yields null, not an empty list, and callers must check for null.
        ArrayList<Attachment> result = null;
        String where = whereEquals(FIELD_MESSAGE_ID, messageId);
        Cursor csr = find(where);
        if(csr != null) {
            // Reads the current row before calling moveToNext, so this relies on find returning
            // either null or a cursor already on its first row.
            do {
                Attachment attachment = (Attachment) getShallowData(csr);
                // Unless bIncludeAll is set, attachments whose isValid is false are skipped; rows
                // getShallowData cannot build are always dropped.
                if((attachment != null) && (bIncludeAll || attachment.isValid())) {
                    if(result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(attachment);
                }
            } while(csr.moveToNext());
            if((result != null) && result.isEmpty()) {
                result = null;
            }
            csr.close();
        }
        return(result);
    }

    public static boolean upgradeFromV7(SQLiteDatabase db)
    {
        // Existing rows get NULL in the new column, which onGetData reads back as a null content
        // cache.
        String sql = "ALTER TABLE "+ TABLE_NAME +" ADD COLUMN "+ FIELD_CONTENT_CACHE +"  BLOB";
        return(Database.runQuery(db, sql));
    }

    protected IDatabaseRecord onGetData(Cursor csr, long id, int column, boolean bShallow)
    {
        Attachment data = new Attachment(id);
        data.mMessageId = csr.getLong(column++);
        data.mUUID = csr.getString(column++);
        data.mSecretKey = csr.getString(column++);
        data.mContentSize = csr.getInt(column++);
        data.mContentCache = csr.getBlob(column++);
        return(data);
    }

    protected void onGetContentToUpdate(IDatabaseRecord record, ContentValues cv)
    {
        Attachment data = (Attachment) record;
        cv.put(FIELD_MESSAGE_ID, data.mMessageId);
        cv.put(FIELD_UUID, data.mUUID);
        cv.put(FIELD_SECRET_KEY, data.mSecretKey);
        cv.put(FIELD_CONTENT_SIZE, data.mContentSize);
        cv.put(FIELD_CONTENT_CACHE, data.mContentCache);
    }
}
