/*
 * Stores the keys that identify contacts: one row per public key, email address or phone number,
 * each tied to a contact id, with optional assigned and received names, a primary flag, an update
 * time and the identifier a contact summoned us with. Lookups build WHERE clauses with the
 * base-class helpers, run find or findOne, and then either read single columns from the cursor or
 * build ContactKey records through onGetData. Contact's name, identifier and public-key lookups go
 * through this table, and its deletion removes rows here through deletePublicKeysForContact.
 */
package com.brinodex.chat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brinodex.chat.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Contains associates that relate names and public keys to contact records
 */
public class ContactKeyTable extends AbstractTable
{
    /**
     * These column names are persisted in existing databases, so renaming one leaves older tables
     * with a column the queries no longer name.
     */
    private static final String FIELD_CONTACT_ID = "contactId";
    private static final String FIELD_PUBLIC_KEY = "publicKey";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_UPDATE_TIME = "updateTime";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_IS_PRIMARY = "isPrimary";
    private static final String FIELD_NAME_ASSIGNED = "nameAssigned";
    private static final String FIELD_NAME_RECEIVED = "nameReceived";
    private static final String FIELD_SUMMONED_DATA = "summonedData";

    private static final String TABLE_NAME = "ContactKey";

    /**
     * onGetData reads these columns in exactly this order, and summonedData is last because
     * upgradeFromV8 appends it to tables created without it.
     */
    private static final String CREATE_COLUMNS = FIELD_CONTACT_ID +" INTEGER, "
                                                + FIELD_PUBLIC_KEY +" TEXT, "
                                                + FIELD_TYPE +" SMALLINT, "
                                                + FIELD_UPDATE_TIME +" INTEGER, "
                                                + FIELD_DATA +" TEXT, "
                                                + FIELD_IS_PRIMARY +" SMALLINT, "
                                                + FIELD_NAME_ASSIGNED +" TEXT, "
                                                + FIELD_NAME_RECEIVED +" TEXT, "
                                                + FIELD_SUMMONED_DATA + " TEXT";


    private static final String INDEX_UPDATE_TIME = "byUpdateTime";

    private static final IndexDef[] INDEX_DEFS =
    {
        new IndexDef(INDEX_UPDATE_TIME, FIELD_UPDATE_TIME +" DESC"),
        new IndexDef(FIELD_CONTACT_ID),
        new IndexDef(FIELD_PUBLIC_KEY),
        new IndexDef(FIELD_DATA),
    };

    /**
     * Index zero is the updateTime descending index, so reordering INDEX_DEFS changes the default
     * ordering passed to the base class.
     */
    private static final IndexDef DEFAULT_ORDER_BY = INDEX_DEFS[0];

    public static ContactKeyTable getInstance()
    {
        Database db = Database.getInstance(); return((db == null) ? null : (ContactKeyTable)db.getTable(TABLE_NAME));
    }

    public ContactKeyTable()
    {
        super(TABLE_NAME, CREATE_COLUMNS, INDEX_DEFS, DEFAULT_ORDER_BY);
    }

    public int deletePublicKeysForContact(long contactId)
    {
        return(deleteTransaction(whereEquals(FIELD_CONTACT_ID, contactId)));
    }

    /**
     * Finds the contact ids whose data, names or public key match the given expression
     */
    public List<Long> findContactIds(String text)
    {
        List<Long> result = null;
        // The same wildcard expression is tested against the identifier, both names and the public
        // key, ORed together, so a contact matches when any one of its key rows matches in any of
        // those columns.
        text = makeWildExpr(text);
        String[] args =
        {
            whereLike(FIELD_DATA, text),
            whereLike(FIELD_NAME_ASSIGNED, text),
            whereLike(FIELD_NAME_RECEIVED, text),
            whereLike(FIELD_PUBLIC_KEY, text)
        };
        String where = whereOr(args);
        // When whereOr returns null no query runs and null is returned; otherwise only contactId
        // is fetched and getKeyList turns the rows into ids.
        if(where != null) {
            String[] columns = { FIELD_CONTACT_ID };
            Cursor csr = find(where, columns, LIMIT_NONE);
            result = getKeyList(csr);
        }
        return(result);
    }

    /**
     * Returns the contact ids for the given public key
     */
    public Collection<Long> getContactIds(String publicKey)
    {
        List<Long> result = null;
        String where = whereEquals(FIELD_PUBLIC_KEY, publicKey);
        // Only the contactId column is fetched; a null where clause returns null without querying.
        if(where != null) {
            String[] columns = { FIELD_CONTACT_ID };
            Cursor csr = find(where, columns, LIMIT_NONE);
            result = getKeyList(csr);
        }
        return(result);
    }

    /**
     * Gets the contact id associated with the given data. This can be a public key string, or an email address, or...
     * May return -1 if unknown
     */
    public long getContactId(String data, ContactKey.Type type)
    {
        long contactId = -1L;
        String where;
        // A public key is matched on the publicKey column alone, whatever the row's type; an email
        // or phone must match both the type code and the data column, so an address stored as an
        // email does not match a phone lookup.
        if(type == ContactKey.Type.PUBLIC_KEY) {
            where = whereEquals(FIELD_PUBLIC_KEY, data);
        } else {
            String[] args = new String[] {
                whereEquals(FIELD_TYPE, ContactKey.getTypeCode(type)),
                whereEquals(FIELD_DATA, data)
            };
            where = whereAnd(args);
        }
        if(where != null) {
            String[] columns = { FIELD_CONTACT_ID };
            // Only the first matching row is read, and column 0 is contactId because it is the
            // only column requested; no match or a null where clause leaves -1.
            Cursor csr = findOne(where, columns);
            if(csr != null) {
                contactId = csr.getLong(0);
                csr.close();
            }
        }
        return(contactId);
    }

    public boolean hasContactId(String data, ContactKey.Type type)
    {
       // Relies on -1 meaning not found, which getContactId returns both for no match and for an
       // unusable where clause.
       return(getContactId(data, type) != -1L);
    }

    public ContactKey getKey(long keyId)
    {
        return((ContactKey) getRecordForKey(keyId));
    }

    public Collection<Long> getKeysForContact(long contactId)
    {
        return(getKeys(whereEquals(FIELD_CONTACT_ID, contactId)));
    }

    public Collection<Long> getKeysForData(String data, boolean bPhone)
    {
        String[] args = new String[] {
            whereEquals(FIELD_TYPE, ContactKey.getTypeCode(bPhone ? ContactKey.Type.PHONE : ContactKey.Type.EMAIL)),
            whereEquals(FIELD_DATA, data)
        };
        // Type and data must both match, so a string stored as a phone number is found only when
        // bPhone is true.
        return(getKeys(whereAnd(args)));
    }

    public Collection<Long> getKeysForPublicKey(String pubkey)
    {
        return(getKeys(whereEquals(FIELD_PUBLIC_KEY, pubkey)));
    }

    public boolean hasPublicKey(String pubkey)
    {
        boolean has = false;
        // An existence test only: any row with this public key, belonging to any contact, counts.
        Cursor csr = findOne(whereEquals(FIELD_PUBLIC_KEY, pubkey));
        if((csr != null)) {
            has = true;
            csr.close();
        }
        return(has);

    }

    /**
     * Returns the name associated with the given contact.
     *
     * First, the records are searched for an assigned name. If none is found, then they are searched for a received
     * name. If that fails, then the primary identifier is used.
     */
    public String getNameForContact(long contactId)
    {
        // Falls back in three steps; for example, a contact with no assigned name but a received
        // name gets the received name, and one with neither gets its email or phone, which may
        // still be null.
        String name = getNameForContact(contactId, true);
        if(TextUtils.isEmpty(name)) {
            name = getNameForContact(contactId, false);
        }
        if(TextUtils.isEmpty(name)) {
            name = getPrimaryIdentifierForContact(contactId);
        }
        return(name);
    }

    private String getNameForContact(long contactId, boolean bAssigned)
    {
        String name = null;
        String[] args = new String[] {
            whereEquals(FIELD_CONTACT_ID, contactId),
            whereNotEquals(bAssigned ? FIELD_NAME_ASSIGNED : FIELD_NAME_RECEIVED, "")
        };
        String where = whereAnd(args);
        Cursor csr = findOne(where);
        if(csr != null) {
            ContactKey ckey = (ContactKey) getShallowData(csr);
            csr.close();
            if(ckey != null) {
                name = bAssigned ? ckey.mNameAssigned : ckey.mNameReceived;
            }
        }
        return(name);
    }

    /**
     * Returns the primary identifier (ie, email address or phone number, not public key) for the given contact
     *
     */
    public String getPrimaryIdentifierForContact(long contactId)
    {
        String identifier = null;
        String[] args = new String[] {
            whereEquals(FIELD_CONTACT_ID, contactId),
            whereNotEquals(FIELD_TYPE, ContactKey.getTypeCode(ContactKey.Type.PUBLIC_KEY))
        };
        String where = whereAnd(args);
        Cursor csr = findOne(where);
        if(csr != null) {
            ContactKey ckey = (ContactKey) getShallowData(csr);
            csr.close();
            if(ckey != null) {
                identifier = ckey.mData;
            }
        }
        return(identifier);
    }

    /**
     * Attempts to get the primary public key for the contact
     */
    public String getPrimaryPublicKeyForContact(long contactId)
    {
        String pubkey = null;
        String similar = whereEquals(FIELD_CONTACT_ID, contactId);
        // First looks for a row flagged primary; isPrimary is written through ContentValues as a
        // boolean, which Android stores as 1 or 0, matching this test.
        String[] args = new String[] { similar, whereEquals(FIELD_IS_PRIMARY, 1) };
        String where = whereAnd(args);
        String[] columns = { FIELD_CONTACT_ID, FIELD_PUBLIC_KEY };
        Cursor csr = find(where, columns, LIMIT_ONE);
        // With no primary row, any row of the contact is used instead.
        if(csr == null) {
            csr = find(similar, columns, LIMIT_ONE);
        }
        if(csr != null) {
            // Index 1 is publicKey because the columns array lists contactId first.
            pubkey = csr.getString(1);
            csr.close();
        }
        return(pubkey);
    }

    public ArrayList<String> getPublicKeys()
    {
        String[] columns = { FIELD_PUBLIC_KEY };
        return(getPublicKeys(findAll(columns), 0));
    }

    private ArrayList<String> getPublicKeys(Cursor csr, int index)
    {
        ArrayList<String> result = null;
        if(csr != null) {
            result = new ArrayList<>();
            // Reads the current row before moveToNext, so the cursor must arrive positioned on a
            // row; null or empty public keys are skipped, and a list left empty becomes null.
            do {
                String pubkey = csr.getString(index);
                if(!TextUtils.isEmpty(pubkey)) {
                    result.add(pubkey);
                }
            } while(csr.moveToNext());
            csr.close();
            if(result.isEmpty()) {
                result = null;
            }
        }
        return(result);
    }

    /**
     * Returns the public keys for the given contact
     */
    public ArrayList<String> getPublicKeysForContact(long contactId)
    {
        String where = whereEquals(FIELD_CONTACT_ID, contactId);
        // contactId is requested first, so getPublicKeys reads the key from column 1.
        String[] columns = { FIELD_CONTACT_ID, FIELD_PUBLIC_KEY };
        Cursor csr = find(where, columns, LIMIT_NONE);
        return(getPublicKeys(csr, 1));
    }

    public String getSummonedIdentifierForContactAndPublicKey(long contactId, String pubkey)
    {
        String summonedData = null;
        String[] args = new String[] {
                whereEquals(FIELD_CONTACT_ID, contactId), whereEquals(FIELD_PUBLIC_KEY, pubkey)
        };
        String where = whereAnd(args);
        // Only the first row matching both the contact and the key is read; no match gives null.
        Cursor csr = findOne(where);
        if(csr != null) {
            ContactKey ckey = (ContactKey) getShallowData(csr);
            csr.close();
            if(ckey != null) {
                summonedData = ckey.mSummonedData;
            }
        }
        return(summonedData);
    }

    /**
     * Updates the update time to 'now' for all public key records with the given public key
     */
    public boolean updateTimeForPublicKey(String publicKey)
    {
        long now = DateUtils.now();
        String where = whereEquals(FIELD_PUBLIC_KEY, publicKey);
        // A null where clause fails at once, while no matching rows leaves ok true.
        boolean ok = (where != null);
        if(ok) {
            Cursor csr = find(where);
            if(csr != null) {
                // Each matching row is rewritten with the same now value; a row that cannot be
                // built or saved sets ok to false, but the loop still updates the rest.
                do {
                    ContactKey ckey = (ContactKey) getShallowData(csr);
                    if(ckey == null) {
                        ok = false;
                    } else {
                        ckey.mUpdateTime = now;
                        if(!updateRecord(ckey)) {
                            ok = false;
                        }
                    }
                } while(csr.moveToNext());
                csr.close();
            }
        }
        return(ok);
    }

    public static boolean upgradeFromV8(SQLiteDatabase db)
    {
        // Existing rows get NULL in summonedData, so their mSummonedData reads back as null.
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_SUMMONED_DATA + "  TEXT";
        return(Database.runQuery(db, sql));
    }

    protected IDatabaseRecord onGetData(Cursor csr, long id, int column, boolean bShallow)
    {
        ContactKey data = null;
        // The read order must match CREATE_COLUMNS; type and isPrimary are SMALLINT columns read
        // as shorts.
        long contactId = csr.getLong(column++);
        String pubkey = csr.getString(column++);
        int type = csr.getShort(column++);
        long updateTime = csr.getLong(column++);
        String identifier = csr.getString(column++);
        int bIsPrimary = csr.getShort(column++);
        String nameAssigned = csr.getString(column++);
        String nameReceived = csr.getString(column++);
        String summonedData = csr.getString(column++);

        // A type code the encoder cannot map yields a null record; updateTimeForPublicKey treats
        // that as failure, and the name and identifier lookups treat it as nothing found.
        ContactKey.Type ktype = ContactKey.getTypeFromCode(type);
        if(ktype != null) {
            data = new ContactKey(id);
            data.mContactId = contactId;
            data.mPublicKey = pubkey;
            data.mType = ktype;
            data.mUpdateTime = updateTime;
            data.mData = identifier;
            data.mIsPrimary = (bIsPrimary != 0);
            data.mNameAssigned = nameAssigned;
            data.mNameReceived = nameReceived;
            data.mSummonedData = summonedData;
        }
        return(data);
    }

    protected void onGetContentToUpdate(IDatabaseRecord record, ContentValues cv)
    {
        ContactKey data = (ContactKey) record;
        cv.put(FIELD_CONTACT_ID, data.mContactId);
        cv.put(FIELD_PUBLIC_KEY, data.mPublicKey);
        // The type is stored as its encoded code, which onGetData turns back into a type with
        // getTypeFromCode.
        cv.put(FIELD_TYPE, data.getTypeCode());
        cv.put(FIELD_UPDATE_TIME, data.mUpdateTime);
        cv.put(FIELD_DATA, data.mData);
        cv.put(FIELD_IS_PRIMARY, data.mIsPrimary);
        cv.put(FIELD_NAME_ASSIGNED, data.mNameAssigned);
        cv.put(FIELD_NAME_RECEIVED, data.mNameReceived);
        cv.put(FIELD_SUMMONED_DATA, data.mSummonedData);
    }
}
