package com.brinodex.chat.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brinodex.chat.util.EnumEncoder;

import java.util.Collection;

/**
 * Encapsulates a contact in the contact list.
 */
public class Contact extends AbstractRecord implements Parcelable
{
    /**
     * Defines the contact 'statuses'. In actuality, these refer to the state of our relationship with the contact. But
     * our status with a contact also reflects the contact's presence information (online vs offline). So the relationship
     * status and the 'presence' status are conflated into this single enumerated value
     */
    public enum Status
    {
        // Order is important here (and should not be changed), as the position is used as the status code
        OFFLINE,            // Offline contact
        /**
         * Codes are positions, so removing or moving this entry would shift the stored codes of
         * ONLINE, SUMMONING and SUMMONED, even though nothing here sets or tests it.
         */
        _INVITED,           // Contact has been invited by us, but we haven't sent this other party to them yet
        INVITING,           // Other party has invited us, but we haven't responded yet. This is a 'One-Way Contact'
        ONLINE,             // Online Contact
        SUMMONING,          // Online Contact. We summoned them but they haven't responded yet.
        SUMMONED            // Offline Contact. We've summoned them but they haven't come online yet
    }

    /**
     * Prefixes for email and phone identifiers.
     */
    public static final String EMAIL_PREFIX = "email:";
    public static final String PHONE_PREFIX = "phone:";

    public String mName;                        // User-assigned contact name
    public String mAvatarUri;                   // User-assigned contact avatar URI

    public boolean mIncognito;                  // user-selected setting to make the contact invisible
    public Status mStatus;                      // The contact's current status - ie, online or offline, and what our relationship to this contact is

    /**
     * Converts Status to and from the integer code that writeToParcel writes and readFromParcel
     * reads back.
     */
    private static final EnumEncoder<Status> gStatusEncoder = new EnumEncoder<>(Status.class);

    /**
     * -1L is the key used before one is assigned, the same value ContactKeyTable.getContactId
     * returns for no match.
     */
    public Contact()
    {
        this(-1L);
    }

    public Contact(long key)
    {
        super(key); mIncognito = false; mStatus = Status.OFFLINE;
    }

    /**
     * Falls back in turn to our own name, then the ContactKeyTable name chain (assigned, received,
     * primary identifier), then the primary public key. The result is null if all of these are
     * empty.
     */
    public String getDisplayName()
    {
        String name = getName();
        if(TextUtils.isEmpty(name)) {
            name = getNameToShow(null);
        }
        if(TextUtils.isEmpty(name)) {
            name = getPrimaryPublicKey();
        }
        return(name);
    }

    /**
     * The identifier is an email address or phone number. A public key is used only when
     * bAllowPublicKey is set and no identifier exists. Returns null when the key table is
     * unavailable.
     */
    public String getIdentifierToShow(boolean bAllowPublicKey)
    {
        String identifier = null;
        ContactKeyTable cktbl = ContactKeyTable.getInstance();
        if(cktbl != null) {
            identifier = cktbl.getPrimaryIdentifierForContact(getDatabaseKey());
        }
        if(bAllowPublicKey && TextUtils.isEmpty(identifier)) {
            identifier = getPrimaryPublicKey();
        }
        return(identifier);
    }

    /**
     * Determines the identifier (if any) that the given remote public key has summoned us with
     */
    public String getSummonedIdentifier(String publicKey)
    {
        ContactKeyTable cktbl = ContactKeyTable.getInstance();
        return((cktbl == null) ? null : cktbl.getSummonedIdentifierForContactAndPublicKey(getDatabaseKey(), publicKey));
    }

    /**
     * Unlike getDisplayName, this never falls back to a public key; defaultName is returned when
     * no name is found.
     */
    public String getNameToShow(String defaultName)
    {
        String name = getName();
        if(TextUtils.isEmpty(name)) {
            ContactKeyTable cktbl = ContactKeyTable.getInstance();
            if(cktbl != null) {
                name = cktbl.getNameForContact(getDatabaseKey());
            }
        }
        return(!TextUtils.isEmpty(name) ? name : defaultName);
    }

    public String getPrimaryPublicKey()
    {
        String pubkey = null;
        ContactKeyTable cktbl = ContactKeyTable.getInstance();
        if(cktbl != null) {
            pubkey = cktbl.getPrimaryPublicKeyForContact(getDatabaseKey());
        }
        return(pubkey);
    }

    /**
     * Gets the public key that we should send to this contact: the public key of the last message received from
     * them, or the primary public key if there is none.
     */
    public String getPrimaryPublicKeyToSend(boolean bWhisper)
    {
        String pubkey = null;
        ContactMessage cmsg;
        ContactMessageTable cmsgtbl = ContactMessageTable.getInstance();
        // bWhisper is passed through to choose which received messages count as the last one.
        cmsg = (cmsgtbl == null) ? null : cmsgtbl.getLastMessageReceivedForContact(getDatabaseKey(), bWhisper);
        if(cmsg != null) {
            pubkey = cmsg.getPublicKey();
        }
        if(TextUtils.isEmpty(pubkey)) {
            pubkey = getPrimaryPublicKey(); // We've never received a message, so just use our primary key
        }
        return(pubkey);
    }

    /**
     * Returns null when the key table is unavailable or the contact has no non-empty public keys.
     */
    public Collection<String> getPublicKeys()
    {
        ContactKeyTable cktbl = ContactKeyTable.getInstance();
        return((cktbl == null) ? null : cktbl.getPublicKeysForContact(getDatabaseKey()));
    }

    public String getAvatarUri()
    {
        return(mAvatarUri);
    }

    public void setAvatarUri(String avatarUri)
    {
        mAvatarUri = avatarUri;
    }

    public String getName()
    {
        return(mName);
    }

    public void setName(String name)
    {
        mName = name;
    }

    public boolean isIncognito()
    {
        return(mIncognito);
    }

    public void setIncognito(boolean bIncognito)
    {
        mIncognito = bIncognito;
    }

    public boolean isInviting()
    {
        return(mStatus == Status.INVITING);
    }

    public boolean isOffline()
    {
        return(mStatus == Status.OFFLINE);
    }

    public boolean isOnline()
    {
        return(mStatus == Status.ONLINE);
    }

    public boolean isSummoned()
    {
        return (mStatus == Status.SUMMONED);
    }

    public boolean isSummoning()
    {
        return (mStatus == Status.SUMMONING);
    }

    /**
     * INVITING, SUMMONING and _INVITED contacts cannot take messages; SUMMONED can, although the
     * contact is offline.
     */
    public boolean canAddMessages()
    {
        return(isOnline() || isOffline() || isSummoned());
    }

    /**
     * Narrower than canAddMessages: SUMMONED contacts are excluded.
     */
    public boolean canSubscribe()
    {
        return(isOnline() || isOffline());
    }

    /**
     * True exactly for the two statuses where the other party is waiting on our answer.
     */
    public boolean needsAcceptOrReject()
    {
        return(isInviting() || isSummoning());
    }

    public void makeInviting()
    {
        mStatus = Status.INVITING;
    }

    public void makeOffline()
    {
        mStatus = Status.OFFLINE;
    }

    public void makeOnline()
    {
        mStatus = Status.ONLINE;
    }

    public void makeSummoned()
    {
        mStatus = Status.SUMMONED;
    }

    public void makeSummoning()
    {
        mStatus = Status.SUMMONING;
    }

    public int getStatusCode()
    {
        return(getStatusCode(mStatus));
    }

    public static int getStatusCode(Status status)
    {
        return(gStatusEncoder.toCode(status));
    }

    public static Status getStatusFromCode(int code)
    {
        return(gStatusEncoder.fromCode(code));
    }

    /**
     * Dependent keys, merges and messages are removed before the base record handling runs. Any
     * table that is unavailable is skipped silently.
     */
    public void onRecordDeleted()
    {
        // The contact has been deleted, so we have to also delete associated items
        long contactId = getDatabaseKey();
        ContactKeyTable cktbl = ContactKeyTable.getInstance();
        ContactMergeTable cmrgtbl = ContactMergeTable.getInstance();
        ContactMessageTable cmsgtbl = ContactMessageTable.getInstance();
        if(cktbl != null) {
            cktbl.deletePublicKeysForContact(contactId);
        }
        if(cmrgtbl != null) {
            cmrgtbl.deleteMergesForContact(contactId);
        }
        if(cmsgtbl != null) {
            cmsgtbl.deleteMessagesForContact(contactId);
        }
        super.onRecordDeleted();
    }

    public int describeContents()
    {
        return(0);
    }

    /**
     * Write order must match readFromParcel exactly: key, incognito flag as 1 or 0, status code,
     * name, avatar URI.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(getDatabaseKey());
        out.writeInt(mIncognito ? 1 : 0);
        out.writeInt(getStatusCode());
        out.writeString(mName);
        out.writeString(mAvatarUri);
    }

    public static final Parcelable.Creator<Contact> CREATOR
            = new Parcelable.Creator<Contact>()
    {
        public Contact createFromParcel(Parcel in)
        {
            // The -1L key from the default constructor is overwritten by readFromParcel.
            Contact contact = new Contact();
            contact.readFromParcel(in);
            return(contact);
        }

        public Contact[] newArray(int size)
        {
            return new Contact[size];
        }
    };

    private void readFromParcel(Parcel in)
    {
        setDatabaseKey(in.readLong());
        mIncognito = in.readInt() == 1;
        mStatus = getStatusFromCode(in.readInt());
        mName = in.readString();
        mAvatarUri = in.readString();
    }
}
