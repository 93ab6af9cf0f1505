package com.brinodex.chat.database;

/**
 * Encapsulates a record from the ContactMergeTable - a record association a contact key - phone, public key, email -
 * with a contact id
 */
public class ContactMerge extends AbstractRecord
{
    public long mContactKeyId;  // Id of the record from contact key table that this is associated with
    public long mContactId;     // The contact id that this record is being merged into
    public String mPublicKey;
    public String mName;

    public ContactMerge()
    {
        this(-1L);
    }

    public ContactMerge(long key)
    {
        // Both ids start at -1L, the same value ContactKeyTable.getContactId returns when nothing
        // matches.
        super(key); mContactKeyId = -1L; mContactId = -1L; mPublicKey = null; mName = null;
    }
}
