/*
 * Contract for records that carry a database key and receive add, update and delete callbacks.
 */
package com.brinodex.chat.database;

public interface IDatabaseRecord {
    public long getDatabaseKey();
    public void onRecordAdded(long key);
    public void onRecordUpdated();
    public void onRecordDeleted();
}
