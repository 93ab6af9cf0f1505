/*
 * Binds the name AddressBookContactData to AbstractTable with a null second argument; reading a
 * row always yields null, and saving a record puts no column values.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;

public class V3_AddressBookContactDataTable extends AbstractTable {
    public V3_AddressBookContactDataTable() {
        super("AddressBookContactData", null);
    }

    protected IDatabaseRecord onGetData(Cursor csr, long key, int nextColumnIndex, boolean bShallow) {
        return null;
    }

    protected void onGetContentToUpdate(IDatabaseRecord record, ContentValues values) {
    }
}
