package com.brinodex.chat.database;

import android.text.TextUtils;

import com.brinodex.chat.util.EnumEncoder;

/**
 * Encapsulates a contact id and its associated public key, email address or phone number
 */
public class ContactKey extends AbstractRecord
{
    /**
     * Possible types of 'keys'
     */
    public enum Type
    {
        /**
         * The stored type code for each value comes from gTypeEncoder. ContactKeyTable.onGetData
         * returns null for rows whose code does not map back to a Type.
         */
        EMAIL, PHONE, PUBLIC_KEY
    }

    public long mContactId;
    public String mPublicKey;
    public Type mType;
    public long mUpdateTime;
    public String mData;        // The email address that owns this key, or the phone number - whatever is appropriate for the 'type'
    /**
     * Stored as a SMALLINT, and read back as true for any nonzero value.
     */
    public boolean mIsPrimary;  // Per contact, if this is true, this is the 'primary' public key for this contact
    public String mNameAssigned;
    public String mNameReceived;
    public String mSummonedData;// The identifier the contact summoned us with

    private static final EnumEncoder<Type> gTypeEncoder = new EnumEncoder<Type>(Type.class);

    public ContactKey()
    {
        this(-1L);
    }

    public ContactKey(long key)
    {
        // Defaults to a public-key entry that is linked to no contact and is not primary.
        super(key); mContactId = -1L; mPublicKey = null; mType = Type.PUBLIC_KEY; mUpdateTime = 0; mIsPrimary = false;
    }

    /**
     * A non-empty assigned name always wins over the name received from the contact.
     */
    public String getName()
    {
        return(TextUtils.isEmpty(mNameAssigned) ? mNameReceived : mNameAssigned);
    }

    public int getTypeCode()
    {
        return(getTypeCode(mType));
    }

    public static int getTypeCode(Type type)
    {
        return(gTypeEncoder.toCode(type));
    }

    public static Type getTypeFromCode(int code)
    {
        return(gTypeEncoder.fromCode(code));
    }

    public void onRecordDeleted()
    {
        long keyId = getDatabaseKey();
        ContactMergeTable cmrgtbl = ContactMergeTable.getInstance();
        if(cmrgtbl != null) {
            cmrgtbl.deleteMergesForContactKey(keyId);
        }
        super.onRecordDeleted();
    }
}
