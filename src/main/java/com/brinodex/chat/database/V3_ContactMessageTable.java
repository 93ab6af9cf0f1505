/*
 * Maps V3_ContactMessage records to the ContactMessage table, with id_message as its key column.
 * onGetContentToUpdate turns a record into ContentValues, and onGetData rebuilds one from the
 * current cursor row, so the two must agree on columns and encodings. The four enums go in as
 * their names and come back through valueOf, and the read flag goes in as a boolean and comes back
 * as a nonzero short. findMessagesForContact returns a cursor that getContactMessage then reads
 * row by row.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;

public class V3_ContactMessageTable extends AbstractTable {
    private static final String TABLE_NAME = "ContactMessage";
    private static final String COL_KEY = "id_message";
    private static final String FIELD_CONTACT_ID = "id_contact";
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_MESSAGE_DATE = "message_date";
    private static final String FIELD_MESSAGE_STATUS = "message_status";
    private static final String FIELD_MESSAGE_SOURCE = "source";
    private static final String FIELD_SECURITY_TYPE = "security_type";
    private static final String FIELD_MESSAGE_TYPE = "message_type";
    private static final String FIELD_HAS_BEEN_READ = "message_read";
    private static final String FIELD_MESSAGE_RECEIVE_TIME = "message_receive_time";

    /**
     * This column order matches the order in which onGetData reads from nextColumnIndex, so adding
     * or moving a column means changing both. The four VARCHAR enum columns hold names such as
     * SENT or MYSELF.
     */
    private static final String CREATE_COLUMNS =   FIELD_CONTACT_ID      + " BIGINT"
                                                 + ", " + FIELD_MESSAGE           + " VARCHAR"
                                                 + ", " + FIELD_MESSAGE_DATE      + " BIGINT"
                                                 + ", " + FIELD_MESSAGE_STATUS    + " VARCHAR"
                                                 + ", " + FIELD_MESSAGE_SOURCE    + " VARCHAR"
                                                 + ", " + FIELD_SECURITY_TYPE     + " VARCHAR"
                                                 + ", " + FIELD_MESSAGE_TYPE      + " VARCHAR"
                                                 + ", " + FIELD_HAS_BEEN_READ     + " SMALLINT"
                                                 + ", " + FIELD_MESSAGE_RECEIVE_TIME     + " BIGINT";

    public V3_ContactMessageTable() {
        super(TABLE_NAME, COL_KEY, CREATE_COLUMNS, null, null, null);
    }

    // Queries
    // -------
    public Cursor findMessagesForContact(long contactId) {
        // Filters on id_contact equal to contactId and returns find's cursor; the caller moves
        // through it and reads each row with getContactMessage.
        return find(whereEquals(FIELD_CONTACT_ID, contactId));
    }

    // Data access
    // -----------
    public V3_ContactMessage getContactMessage(Cursor csr) {
        // Casts the record that getShallowData builds for the cursor's current row to a message.
        return (V3_ContactMessage) getShallowData(csr);
    }

    @Override
    protected IDatabaseRecord onGetData(Cursor csr, long key, int nextColumnIndex, boolean bShallow) {
        // Read the content of the current row of the cursor into a record
        int i = nextColumnIndex;
        // i starts where the caller says this table's own columns begin, and it advances one
        // column per read.
        long _contact_id = csr.getLong(i++);
        String _message = csr.getString(i++);
        long _message_date = csr.getLong(i++);
        String _message_status = csr.getString(i++);
        String _message_source = csr.getString(i++);
        String _security_type = csr.getString(i++);
        String _message_type = csr.getString(i++);
        boolean _read = csr.getShort(i++) != 0;
        long _receive_time = csr.getLong(i++);

        // _key is reused from the parameter
        V3_ContactMessage message = new V3_ContactMessage(key);
        message.mContactId = _contact_id;
        message.mMessage = _message;
        message.mMessageDate = _message_date;
        // valueOf needs the exact stored name: "SENT" becomes Status.SENT, while a null or unknown
        // string throws instead of yielding a record.
        message.mStatus = V3_ContactMessage.Status.valueOf(_message_status);
        message.mSource = V3_ContactMessage.Source.valueOf(_message_source);
        message.mSecurityType = V3_ContactMessage.SecurityType.valueOf(_security_type);
        message.mMessageType = V3_ContactMessage.MessageType.valueOf(_message_type);
        message.mRead = _read;
        message.mReceiveTime = _receive_time;

        return message;
    }

    @Override
    protected void onGetContentToUpdate(IDatabaseRecord record, ContentValues values) {
        V3_ContactMessage message = (V3_ContactMessage) record;
        values.put(FIELD_CONTACT_ID, message.mContactId);
        values.put(FIELD_MESSAGE, message.mMessage);
        values.put(FIELD_MESSAGE_DATE, message.mMessageDate);
        // Enums are written with toString, which for these enums without overrides is the constant
        // name, so valueOf in onGetData reads them back exactly.
        values.put(FIELD_MESSAGE_STATUS, message.mStatus.toString());
        values.put(FIELD_MESSAGE_SOURCE, message.mSource.toString());
        values.put(FIELD_SECURITY_TYPE, message.mSecurityType.toString());
        values.put(FIELD_MESSAGE_TYPE, message.mMessageType.toString());
        values.put(FIELD_HAS_BEEN_READ, message.mRead);
        values.put(FIELD_MESSAGE_RECEIVE_TIME, message.mReceiveTime);
    }

}
