/*
 * Represents a phone number or email address, optionally paired with a public key and marked
 * verified or unverified. It converts to and from both a Parcel and a JSONObject. Every instance
 * comes through the private constructor, reached from the static factories, CREATOR or fromJSON.
 * Data and public key stay changeable through setters, while type and the verified flag are fixed.
 * toJSON and fromJSON share the same field names, and JSON errors are logged through the
 * application error hook instead of being thrown.
 */
package com.brinodex.chat.modal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class Identifier implements Parcelable {
    private static final String FIELD_IDENTIFIER_TYPE = "identifierType";
    private static final String FIELD_IS_VERIFIED = "isVerified";
    private static final String FIELD_PUBLIC_KEY = "publicKey";
    /** data = phone or email */
	private static final String FIELD_DATA = "contactId";

    /**
     * Builds an unverified identifier with no public key; bPhone selects PHONE when true and EMAIL
     * otherwise.
     */
    public static Identifier unverified(final String data, final boolean bPhone) {
        return unverified(data, null, bPhone);
    }

    public static Identifier unverified(final String data, final String publicKey,
            final boolean bPhone) {
        return new Identifier(data, publicKey, bPhone ? Type.PHONE : Type.EMAIL, false);
    }

    public static Identifier verified(final String data, final String publicKey, final Type type) {
        return new Identifier(data, publicKey, type, true);
    }

    private String mData;
    private String mPublicKey;
    private final Type mType;
    private final boolean mIsVerified;

    public String getData() {
        return mData;
    }

    public void setData(final String data) {
        mData = data;
    }

    public Type getType() {
        return mType;
    }

    public boolean isVerified() {
        return mIsVerified;
    }

    /**
     * A null key and an empty key both count as absent here.
     */
    public boolean hasPublicKey() {
        return !TextUtils.isEmpty(getPublicKey());
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(final String publicKey) {
        mPublicKey = publicKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        // Writes key, data, type ordinal and verified flag in that order, and CREATOR reads them
        // back in the same sequence.
        parcel.writeString(mPublicKey);
        parcel.writeString(mData);
        parcel.writeInt(mType.ordinal());
        parcel.writeInt(mIsVerified ? 1 : 0);
    }

    public static final Parcelable.Creator<Identifier> CREATOR = new Parcelable.Creator<Identifier>() {
        @Override
        public Identifier createFromParcel(final Parcel parcel) {
            final String publicKey = parcel.readString();
            final String data = parcel.readString();
            // The type is restored by ordinal, so EMAIL is 0 and PHONE is 1 on both sides.
            final Type type = Type.values()[parcel.readInt()];
            final boolean isVerified = parcel.readInt() == 1;
            return new Identifier(data, publicKey, type, isVerified);
        }

        @Override
        public Identifier[] newArray(final int size) {
            return new Identifier[size];
        }
    };

    /**
     * Returns null when a field other than the public key is missing and getString or get throws
     * JSONException.
     */
    public static Identifier fromJSON(final JSONObject obj)  {
    	Identifier result = null;
    	try
    	{
    		final String data = obj.getString(FIELD_DATA);
			// toJSON leaves out a null key, so a missing key reads back as null.
			final String publicKey = obj.optString(FIELD_PUBLIC_KEY, null);
			final String identifierTypeText = obj.getString(FIELD_IDENTIFIER_TYPE);
			// valueOf needs the exact constant name, which toJSON writes through Type.toString,
			// for example "PHONE".
			final Type type = Type.valueOf(identifierTypeText);
			// Only an initial value: every branch below assigns it, and a missing field makes
			// obj.get throw, so the method returns null.
			boolean isVerified = true;
			{
				final Object verifiedValue = obj.get(FIELD_IS_VERIFIED);
				if (verifiedValue instanceof Boolean)
				{
					isVerified = (Boolean) verifiedValue;
				}
				else if (verifiedValue instanceof Integer)
				{
					final int verified = (Integer) verifiedValue;
					isVerified = (verified != 0);
				}
				else
				{
					// Any other value is parsed from its text: the string "1" gives verified,
					// while a non-numeric value such as "yes" or a double's "1.0" is logged and
					// treated as unverified.
					try
					{
						final int verified = Integer.parseInt(verifiedValue.toString());
						isVerified = (verified != 0);
					}
					catch (final NumberFormatException e)
					{
						err(e);
						isVerified = false;
					}
				}
			}
    		result = new Identifier(data, publicKey, type, isVerified);
    	}
    	catch (final JSONException e)
    	{
    		err(e);
    	}
    	
    	return result;
    }
    
    public JSONObject toJSON()
    {
    	final JSONObject obj = new JSONObject();
    	// Stays null if any put throws JSONException, so callers get null instead of a partly
    	// filled object.
    	JSONObject result = null;
    	try
    	{
    		obj.put(FIELD_DATA, getData());
			obj.put(FIELD_PUBLIC_KEY, getPublicKey());
			final Type type = getType();
			final String identifierTypeText = type.toString();
			obj.put(FIELD_IDENTIFIER_TYPE, identifierTypeText);
			// Stored as 1 or 0 rather than a boolean; the Integer branch in fromJSON reads this
			// back.
			obj.put(FIELD_IS_VERIFIED, (isVerified() ? 1 : 0));
			
			result = obj;
    	}
    	catch (final JSONException e)
    	{
    		err(e);
    	}
    	
    	return result;
    }
    
    private static void err(final Throwable ex) {
        BitTorrentChatApplication.err(Identifier.class.getSimpleName(), ex);
    }

    private Identifier(final String data, final String publicKey, final Type type,
            final boolean isVerified) {

        mData = data;
        mType = type;
        mIsVerified = isVerified;
        mPublicKey = publicKey;
    }

    public static enum Type {
        EMAIL, PHONE
    }
}
