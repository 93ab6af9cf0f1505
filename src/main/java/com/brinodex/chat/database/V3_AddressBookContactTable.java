/*
 * Same shape for AddressBookContact: the base table gets the name and a null second argument, row
 * reads return null, and updates add no values.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;

public class V3_AddressBookContactTable extends AbstractTable {
    public V3_AddressBookContactTable() {
        super("AddressBookContact", null);
    }

    protected IDatabaseRecord onGetData(Cursor csr, long key, int nextColumnIndex, boolean bShallow) {
        return null;
    }

    protected void onGetContentToUpdate(IDatabaseRecord record, ContentValues values) {
    }
}
