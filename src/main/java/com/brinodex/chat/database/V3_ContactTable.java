/*
 * Maps V3_Contact records to the Contact table, with id as its key column. onGetContentToUpdate
 * copies every public field of a contact into ContentValues. onGetData builds a new contact from
 * the current cursor row, using the key it is given, and getContact is the typed entry point for
 * that read. The four flags are written as booleans and read back as nonzero shorts, and the
 * routing method is written by name and parsed back with valueOf.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;

public class V3_ContactTable extends AbstractTable {
    // Contact table definitions
    private static final String TABLE_NAME = "Contact";
    private static final String COL_KEY = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_EMAIL = "email";
    private static final String FIELD_PHONE = "phone";
    private static final String FIELD_PUBLIC_KEY = "public_key";
    private static final String FIELD_GOOGLE_ID = "id_google";
    private static final String FIELD_GOOGLE_AVATAR = "avatar_google";
    private static final String FIELD_ISPENDING = "pending_invitation";
    private static final String FIELD_ISINVITED = "invited";
    private static final String FIELD_ISINCOGNITO = "incognito";
    private static final String FIELD_ONLINE = "online";
    private static final String FIELD_ROUTING_METHOD = "routing_method";

    /**
     * This column order fixes how onGetData reads the row: name first, routing_method last, with
     * the four flags as SMALLINT in between. A new column must go at the same place in both lists.
     */
    private static final String CREATE_COLUMNS =   FIELD_NAME + " VARCHAR"
                                                 + ", " + FIELD_EMAIL + " VARCHAR"
                                                 + ", " + FIELD_PHONE + " VARCHAR"
                                                 + ", " + FIELD_PUBLIC_KEY + " VARCHAR"
                                                 + ", " + FIELD_GOOGLE_ID + " VARCHAR"
                                                 + ", " + FIELD_GOOGLE_AVATAR + " VARCHAR"
                                                 + ", " + FIELD_ISPENDING + " SMALLINT"
                                                 + ", " + FIELD_ISINVITED + " SMALLINT"
                                                 + ", " + FIELD_ISINCOGNITO + " SMALLINT"
                                                 + ", " + FIELD_ONLINE + " SMALLINT"
                                                 + ", " + FIELD_ROUTING_METHOD + " VARCHAR";

    public V3_ContactTable() {
        super(TABLE_NAME, COL_KEY, CREATE_COLUMNS, null, null, null);
    }

    // Data access
    // -----------
    public V3_Contact getContact(Cursor csr) {
        // Returns the contact that getShallowData builds for the cursor's current row, cast to
        // V3_Contact.
        return (V3_Contact) getShallowData(csr);
    }

    @Override
    protected IDatabaseRecord onGetData(Cursor csr, long key, int nextColumnIndex, boolean bShallow) {
        // Read the content of the current row of the cursor into a record
        int i = nextColumnIndex;
        // Locals are read in CREATE_COLUMNS order starting at nextColumnIndex, and i moves one
        // column per call.
        String _name = csr.getString(i++);
        String _email = csr.getString(i++);
        String _phone = csr.getString(i++);
        String _public_key = csr.getString(i++);
        String _google_id = csr.getString(i++);
        String _google_avatar = csr.getString(i++);
        // A flag is true for any nonzero stored value, which matches the booleans written by
        // onGetContentToUpdate.
        boolean _is_pending = csr.getShort(i++) != 0;
        boolean _is_invited = csr.getShort(i++) != 0;
        boolean _is_incognito = csr.getShort(i++) != 0;
        boolean _is_online = csr.getShort(i++) != 0;
        String _routing_method = csr.getString(i++);

        // _key is reused from the parameter
        V3_Contact contact = new V3_Contact(key);
        contact.mName = _name;
        contact.mEmail = _email;
        contact.mPhone = _phone;
        contact.mPublicKey = _public_key;
        contact.mGoogleContactId = _google_id;
        contact.mGoogleAvatarUri = _google_avatar;
        contact.mPendingInvitation = _is_pending;
        contact.mInvited = _is_invited;
        contact.mIncognito = _is_incognito;
        contact.mOnline = _is_online;
        // routing_method must hold an exact constant name such as "RELAY"; a null or any other
        // text makes valueOf throw, so no contact is returned for that row.
        contact.mRoutingMethod = V3_Contact.RoutingMethod.valueOf(_routing_method);

        return contact;
    }

    @Override
    protected void onGetContentToUpdate(IDatabaseRecord record, ContentValues values) {
        V3_Contact contact = (V3_Contact) record;
        values.put(FIELD_NAME, contact.mName);
        values.put(FIELD_EMAIL, contact.mEmail);
        values.put(FIELD_PHONE, contact.mPhone);
        values.put(FIELD_PUBLIC_KEY, contact.mPublicKey);
        values.put(FIELD_GOOGLE_ID, contact.mGoogleContactId);
        values.put(FIELD_GOOGLE_AVATAR, contact.mGoogleAvatarUri);
        values.put(FIELD_ISPENDING, contact.mPendingInvitation);
        values.put(FIELD_ISINVITED, contact.mInvited);
        values.put(FIELD_ISINCOGNITO, contact.mIncognito);
        values.put(FIELD_ONLINE, contact.mOnline);
        // toString gives the constant name, for example DIRECT, which is what valueOf expects when
        // the row is read back.
        values.put(FIELD_ROUTING_METHOD, contact.mRoutingMethod.toString());
    }
}
