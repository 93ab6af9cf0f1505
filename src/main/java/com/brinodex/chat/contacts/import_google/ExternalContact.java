/*
 * Describes one device contact: its provider id, display name, avatar URI, flags for chat account,
 * selection and summoning, and separate sets of email and phone identifiers. AddressBookEntry
 * creates these, and the public constructor marks them selected by default. Instances cross
 * Android components as Parcelables, written and read field by field in one fixed order.
 * getPrimaryIdentifier and setPrimaryIdentifier treat the first identifier of a set as primary,
 * checking emails before phones, and compareTo orders contacts by name.
 */
package com.brinodex.chat.contacts.import_google;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinodex.chat.modal.Identifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Identifies a device contact with emails/phone numbers.
 */
public class ExternalContact implements Comparable<ExternalContact>, Parcelable {

  /**
   * Lets Android rebuild contacts from a Parcel by delegating to readFromParcel; newArray supplies
   * typed arrays of the requested size.
   */
  public final static Creator<ExternalContact> CREATOR = new Creator<ExternalContact>() {
    @Override
    public ExternalContact createFromParcel(Parcel in) {
      return readFromParcel(in);
    }

    @Override
    public ExternalContact[] newArray(int size) {
      return new ExternalContact[size];
    }
  };

  /**
   * Indexes contacts by id in iteration order. A later contact with a repeated id replaces the
   * earlier value but keeps its position, and a null collection yields null rather than an empty
   * map.
   */
  public static Map<Long, ExternalContact> toMap(Collection<ExternalContact> contacts) {
    Map<Long, ExternalContact> result = null;
    if (contacts != null) {
      result = new LinkedHashMap<Long, ExternalContact>();
      for (ExternalContact contact : contacts) {
        result.put(contact.getExternalContactId(), contact);
      }
    }
    return result;
  }

  public ExternalContact() {
    this(-1);
  }

  /**
   * Starts with no name or avatar, no chat account, selected, not summoned, and empty identifier
   * sets.
   */
  public ExternalContact(long externalContactId) {
    this(externalContactId, null, null, false, true, false, new HashSet<Identifier>(),
           new HashSet<Identifier>());
  }

  public long getExternalContactId() {
    return mExternalContactId;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
      mName = name;
  }

  public String getAvatarUri() {
    return mAvatarUri;
  }

  public void setAvatarUri(String avatarUri) {
      mAvatarUri = avatarUri;
  }

  public boolean hasChatAccount() {
    return mHasChatAccount;
  }

  public void setHasChatAccount(boolean hasChatAccount) {
      mHasChatAccount = hasChatAccount;
  }

  public boolean isSelected() {
    return mSelected;
  }

  public void setSelected(boolean selected) {
    mSelected = selected;
  }

  public boolean isSummoned() {
    return mSummoned;
  }

  public void setSummoned(boolean summoned) {
    mSummoned = summoned;
  }

  /**
   * Returns the first email identifier in set iteration order, else the first phone identifier,
   * else null; a null set counts as empty.
   */
  public Identifier getPrimaryIdentifier() {
    if (mEmailIdentifiers != null) {
      for (Identifier identifier : mEmailIdentifiers) {
        return identifier;
      }
    }
    if (mPhoneIdentifiers != null) {
      for (Identifier identifier : mPhoneIdentifiers) {
        return identifier;
      }
    }
    return null;
  }

  /**
   * A null identifier clears both sets to null. Otherwise the identifier goes first into a new
   * LinkedHashSet, followed by the existing identifiers of its kind, so iteration yields it first
   * and a duplicate is not added twice. A phone identifier becomes primary only when the email set
   * is null or empty.
   */
  public void setPrimaryIdentifier(Identifier identifier) {
    if (identifier == null) {
      mEmailIdentifiers = null;
      mPhoneIdentifiers = null;
      return;
    }
    LinkedHashSet<Identifier> identifiers = new LinkedHashSet<Identifier>();
    identifiers.add(identifier);
    if (identifier.getType() == Identifier.Type.PHONE) {
      if (mPhoneIdentifiers != null)
        identifiers.addAll(mPhoneIdentifiers);
      mPhoneIdentifiers = identifiers;
    } else {
      if (mEmailIdentifiers != null)
        identifiers.addAll(mEmailIdentifiers);
      mEmailIdentifiers = identifiers;
    }
  }

  /**
   * Returns the stored set itself, so changes through it affect this contact; it is null after
   * setPrimaryIdentifier(null).
   */
  public Set<Identifier> getEmailIdentifiers() {
    return mEmailIdentifiers;
  }

  public void setEmailIdentifiers(Set<Identifier> identifiers) {
    mEmailIdentifiers = identifiers;
  }

  public Set<Identifier> getPhoneIdentifiers() {
    return mPhoneIdentifiers;
  }

  public void setPhoneIdentifiers(Set<Identifier> identifiers) {
    mPhoneIdentifiers = identifiers;
  }

  /**
   * Orders by name only, so two contacts with the same name compare equal. A contact without a
   * name sorts after the named ones.
   */
  @Override
  public int compareTo(ExternalContact other) {
    int compare;
    if (getName() == null)
      compare = (other.getName() == null) ? 0 : 1;
    else if (other.getName() == null)
      compare = -1;
    else
      compare = getName().compareTo(other.getName());
    return compare;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them: id, name, avatar, three ints
   * where 1 means true, then the email list and the phone list. Identifiers land in HashSets, so
   * the order set by setPrimaryIdentifier is not kept.
   */
  protected static ExternalContact readFromParcel(Parcel in) {
    long externalContactId = in.readLong();
    String name = in.readString();
    String avatarUri = in.readString();
    boolean hasChatAccount = 1 == in.readInt();
    boolean selected = 1 == in.readInt();
    boolean summoned = 1 == in.readInt();
    HashSet<Identifier> emailIdentifiers = new HashSet<Identifier>();
    HashSet<Identifier> phoneIdentifiers = new HashSet<Identifier>();
    List<Identifier> identifiers = new ArrayList<Identifier>();
    in.readTypedList(identifiers, Identifier.CREATOR);
    emailIdentifiers.addAll(identifiers);
    identifiers = new ArrayList<Identifier>();
    in.readTypedList(identifiers, Identifier.CREATOR);
    phoneIdentifiers.addAll(identifiers);
    ExternalContact result = new ExternalContact(externalContactId, name, avatarUri, hasChatAccount,
        selected, summoned, emailIdentifiers, phoneIdentifiers);
    return result;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no special contents are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(mExternalContactId);
    out.writeString(mName);
    out.writeString(mAvatarUri);
    out.writeInt(mHasChatAccount ? 1 : 0);
    out.writeInt(mSelected ? 1 : 0);
    out.writeInt(mSummoned ? 1 : 0);
    // The sets are copied into lists because Parcel writes typed lists. A set cleared to null is
    // written as an empty list.
    ArrayList<Identifier> identifiers = new ArrayList<Identifier>();
    if (mEmailIdentifiers != null)
      identifiers.addAll(mEmailIdentifiers);
    out.writeTypedList(identifiers);
    identifiers = new ArrayList<Identifier>();
    if (mPhoneIdentifiers != null)
      identifiers.addAll(mPhoneIdentifiers);
    out.writeTypedList(identifiers);
  }

  /**
   * Stores the passed sets as they are, without copying them.
   */
  private ExternalContact(long externalContactId, String name, String avatarUri,
      boolean hasChatAccount, boolean selected, boolean summoned, Set<Identifier> emailIdentifiers,
      Set<Identifier> phoneIdentifiers) {
    super();
    this.mExternalContactId = externalContactId;
    this.mName = name;
    this.mAvatarUri = avatarUri;
    this.mHasChatAccount = hasChatAccount;
    this.mSelected = selected;
    this.mSummoned = summoned;
    this.mEmailIdentifiers = emailIdentifiers;
    this.mPhoneIdentifiers = phoneIdentifiers;
  }

  /**
   * Provider contact id, fixed for the life of the object and used as the key in toMap.
   */
  private final long mExternalContactId;
  private String mName;
  private String mAvatarUri;
  private boolean mHasChatAccount;
  private boolean mSelected;
  private boolean mSummoned;
  private Set<Identifier> mEmailIdentifiers;
  private Set<Identifier> mPhoneIdentifiers;
}
