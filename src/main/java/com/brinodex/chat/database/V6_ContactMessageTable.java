/*
 * Maps V6_ContactMessage records to the ContactMessage table, storing each of the four enums as a
 * SMALLINT code rather than a name. onGetContentToUpdate writes a record's fields and turns enums
 * into codes through the record's get*Code methods. onGetData reads the current cursor row,
 * decodes the codes with the static get*FromCode methods, and builds a record only when all four
 * decode. getContactMessage is the typed entry point for reading a row. The base class receives
 * only the table name and the column list.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;

public class V6_ContactMessageTable extends AbstractTable {
    private static final String TABLE_NAME = "ContactMessage";
    private static final String FIELD_CONTACT_ID = "contactId";
    private static final String FIELD_PUBLIC_KEY = "publicKey";
    private static final String FIELD_CONTENT = "content";
    private static final String FIELD_TIME_SENT = "timeSent";
    private static final String FIELD_TIME_RECEIVED = "timeReceived";
    private static final String FIELD_SECURITY_TYPE = "securityType";
    private static final String FIELD_SOURCE = "source";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_MESSAGE_TYPE = "messageType";
    private static final String FIELD_WAS_READ = "wasRead";
    private static final String FIELD_IMAGE_UUID = "imageUUID";
    private static final String FIELD_IMAGE_KEY = "imageKey";
    private static final String FIELD_IMAGE_SIZE = "imageSIze";

    /**
     * The order here must match the reads in onGetData, which walk these columns one by one from
     * nextColumnIndex. timeSent holds mMessageDate and timeReceived holds mReceiveTime.
     */
    private static final String CREATE_COLUMNS =   FIELD_CONTACT_ID + " INTEGER"
                                                 + ", " + FIELD_PUBLIC_KEY + " TEXT"
                                                 + ", " + FIELD_CONTENT + " TEXT"
                                                 + ", " + FIELD_TIME_SENT + " INTEGER"
                                                 + ", " + FIELD_TIME_RECEIVED + " INTEGER"
                                                 + ", " + FIELD_SECURITY_TYPE + " SMALLINT"
                                                 + ", " + FIELD_SOURCE + " SMALLINT"
                                                 + ", " + FIELD_STATUS + " SMALLINT"
                                                 + ", " + FIELD_MESSAGE_TYPE + " SMALLINT"
                                                 + ", " + FIELD_WAS_READ + " SMALLINT"
                                                 + ", " + FIELD_IMAGE_UUID + " TEXT"
                                                 + ", " + FIELD_IMAGE_KEY + " TEXT"
                                                 + ", " + FIELD_IMAGE_SIZE + " INTEGER";

    public V6_ContactMessageTable() {
        super(TABLE_NAME, CREATE_COLUMNS);
    }

    // Data access
    // -----------
    public V6_ContactMessage getContactMessage(Cursor csr) {
        // Casts the record that getShallowData builds for the cursor's current row.
        return (V6_ContactMessage) getShallowData(csr);
    }

    @Override
    protected IDatabaseRecord onGetData(Cursor csr, long key, int nextColumnIndex, boolean bShallow) {
        // Read the content of the current row of the cursor into a record
        int i = nextColumnIndex;
        long _contactId = csr.getLong(i++);
        String _publicKey = csr.getString(i++);
        String _content = csr.getString(i++);
        long _timeSent = csr.getLong(i++);
        long _timeReceived = csr.getLong(i++);
        // Enum codes are stored as SMALLINT and widened to int here before decoding.
        int _securityType = csr.getShort(i++);
        int _source = csr.getShort(i++);
        int _status = csr.getShort(i++);
        int _messageType = csr.getShort(i++);
        // wasRead is kept as an int and turned into a boolean only when the record is built; any
        // nonzero value means read.
        int _wasRead = csr.getShort(i++);
        String _imageUUID = csr.getString(i++);
        String _imageKey = csr.getString(i++);
        int _imageSize = csr.getInt(i++);

        // Convert to enumerations
        V6_ContactMessage.MessageType messageType = V6_ContactMessage.getMessageTypeFromCode(_messageType);
        V6_ContactMessage.SecurityType securityType = V6_ContactMessage.getSecurityTypeFromCode(_securityType);
        V6_ContactMessage.Source source = V6_ContactMessage.getSourceFromCode(_source);
        V6_ContactMessage.Status status = V6_ContactMessage.getStatusFromCode(_status);

        V6_ContactMessage message = null;

        // _key is reused from the parameter
        if (messageType != null && securityType != null && source != null && status != null) {
            message = new V6_ContactMessage(key);
            message.mContactId = _contactId;
            message.mPublicKey = _publicKey;
            message.mMessage = _content;
            message.mMessageDate = _timeSent;
            message.mStatus = status;
            message.mSource = source;
            message.mSecurityType = securityType;
            message.mMessageType = messageType;
            message.mRead = _wasRead != 0;
            message.mReceiveTime = _timeReceived;
            message.mImageUUID = _imageUUID;
            message.mImageKey = _imageKey;
            message.mImageSize = _imageSize;
        }

        return message;
    }

    @Override
    protected void onGetContentToUpdate(IDatabaseRecord record, ContentValues values) {
        V6_ContactMessage message = (V6_ContactMessage) record;
        values.put(FIELD_CONTACT_ID, message.mContactId);
        values.put(FIELD_PUBLIC_KEY, message.mPublicKey);
        values.put(FIELD_CONTENT, message.mMessage);
        values.put(FIELD_TIME_SENT, message.mMessageDate);
        values.put(FIELD_TIME_RECEIVED, message.mReceiveTime);
        // Enums are written as integer codes from the record's get*Code methods, which onGetData
        // decodes with the matching get*FromCode methods.
        values.put(FIELD_SECURITY_TYPE, message.getSecurityTypeCode());
        values.put(FIELD_SOURCE, message.getSourceCode());
        values.put(FIELD_STATUS, message.getStatusCode());
        values.put(FIELD_MESSAGE_TYPE, message.getMessageTypeCode());
        // mRead is put as a boolean and read back by onGetData as a nonzero short.
        values.put(FIELD_WAS_READ, message.mRead);
        values.put(FIELD_IMAGE_UUID, message.mImageUUID);
        values.put(FIELD_IMAGE_KEY, message.mImageKey);
        // mImageSize is always put, so a message whose size was never set stores the default 0.
        values.put(FIELD_IMAGE_SIZE, message.mImageSize);
    }
}
