/*
 * Holds the names, avatar URIs, email addresses and phone numbers gathered for one contact id, and
 * lets AddressBook search, compare and combine such entries. matches and isSubset look only at the
 * email and phone sets, while merge takes the union of all four sets. compareTo orders by names,
 * emails, phones and then id, so distinct contacts with equal data stay separate in a TreeSet.
 * toExternalContact turns an entry with a name and at least one email or phone into an
 * ExternalContact.
 */
package com.brinodex.chat.contacts.import_google;

import android.text.TextUtils;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.ComparableTreeSet;

import java.util.HashSet;

public class AddressBookEntry implements Comparable<AddressBookEntry> {

  public AddressBookEntry(long addressBookId) {
    mAddressBookId = addressBookId;
    mAvatarUris = new HashSet<String>();
    mNames = new ComparableTreeSet<String>();
    mEmailAddresses = new ComparableTreeSet<String>();
    mPhoneNumbers = new ComparableTreeSet<String>();
  }

  public boolean contains(String search) {
    return contains(search, true);
  }

  /**
   * Searches for a substring in names, then emails, then phones, stopping at the first hit. With
   * ignoreEmpty true, a null or empty search returns false without scanning.
   */
  public boolean contains(String search, boolean ignoreEmpty) {

    boolean contained = false;
    if (!ignoreEmpty || !TextUtils.isEmpty(search)) {
      for (String name : mNames) {
        if (name.contains(search)) {
          contained = true;
          break;
        }
      }
      if (!contained) {
        for (String emailAddress : mEmailAddresses) {
          if (emailAddress.contains(search)) {
            contained = true;
            break;
          }
        }
      }
      if (!contained) {
        for (String phoneNumber : mPhoneNumbers) {
          if (phoneNumber.contains(search)) {
            contained = true;
            break;
          }
        }
      }
    }
    return contained;
  }

  public boolean hasMatch(String search) {
    return hasMatch(search, true);
  }

  /**
   * Works like contains, but a value must equal the search exactly, as compared by contentEquals.
   */
  public boolean hasMatch(String search, boolean ignoreEmpty) {

    boolean matches = false;
    if (!ignoreEmpty || !TextUtils.isEmpty(search)) {
      for (String name : mNames) {
        if (name.contentEquals(search)) {
          matches = true;
          break;
        }
      }
      if (!matches) {
        for (String emailAddress : mEmailAddresses) {
          if (emailAddress.contentEquals(search)) {
            matches = true;
            break;
          }
        }
      }
      if (!matches) {
        for (String phoneNumber : mPhoneNumbers) {
          if (phoneNumber.contentEquals(search)) {
            matches = true;
            break;
          }
        }
      }
    }
    return matches;
  }

  /**
   * Returns null unless the entry has a name and at least one email or phone. The name is the
   * first in mNames' order, and the avatar is whichever URI the HashSet yields first. Each value
   * becomes an unverified Identifier, with true passed for phone numbers and false for emails.
   */
  public ExternalContact toExternalContact() {

    ExternalContact externalContact = null;
    boolean      hasName = !mNames.isEmpty();
    boolean hasEmailAddr = !mEmailAddresses.isEmpty();
    boolean  hasPhoneNum =  !mPhoneNumbers.isEmpty();

    if (hasName && (hasEmailAddr || hasPhoneNum)) {
      externalContact = new ExternalContact(mAddressBookId);
      externalContact.setName(mNames.first());
      for (String avatarUri : mAvatarUris) {
        externalContact.setAvatarUri(avatarUri);
        break;
      }
      if (hasEmailAddr) {
        HashSet<Identifier> emailIdentifiers = new HashSet<Identifier>();
        for (String emailAddress : mEmailAddresses) {
          Identifier identifier = Identifier.unverified(emailAddress, false);
          emailIdentifiers.add(identifier);
        }
        externalContact.setEmailIdentifiers(emailIdentifiers);
      }
      if (hasPhoneNum) {
        HashSet<Identifier> phoneIdentifiers = new HashSet<Identifier>();
        for (String phoneNumber : mPhoneNumbers) {
          Identifier identifier = Identifier.unverified(phoneNumber, true);
          phoneIdentifiers.add(identifier);
        }
        externalContact.setPhoneIdentifiers(phoneIdentifiers);
      }
    }

    return externalContact;
  }

  private void info(String msg) {
    BitTorrentChatApplication.info(AddressBookEntry.class.getSimpleName(), msg);
  }

  /**
   * Logs each non-empty set of the entry on its own line.
   */
  public void dump() {

    info("AddressEntry ID: " + mAddressBookId);
    String items;
    if (!mAvatarUris.isEmpty()) {
        items = mAvatarUris.toString();
        info("  avatars:  " + items);
    }
    if (!mNames.isEmpty()) {
        items = mNames.toString();
        info("  names:    " + items);
    }
    if (!mEmailAddresses.isEmpty()) {
        items = mEmailAddresses.toString();
        info("  emails:   " + items);
    }
    if (!mPhoneNumbers.isEmpty()) {
        items = mPhoneNumbers.toString();
        info("  phones:   " + items);
    }
  }

  /**
   * True for the same object, or when both the email and phone sets compare equal through
   * ComparableTreeSet; names and avatars are ignored.
   */
  public boolean matches(AddressBookEntry other) {
    boolean matches = (other == this);
    if ((null != other) && !matches) {
        matches =  (mEmailAddresses.compareTo(other.mEmailAddresses) == 0) &&
                   (mPhoneNumbers.compareTo(other.mPhoneNumbers) == 0);
    }
    return matches;
  }

  /**
   * True when every email and phone of this entry is in other's sets. An entry with no emails and
   * no phones counts as a subset of any entry, even null.
   */
  public boolean isSubset(AddressBookEntry other) {
    boolean isSubset = ((other == this) || mEmailAddresses.isEmpty() && mPhoneNumbers.isEmpty());
    if ((null != other) && !isSubset) {
        isSubset =  (other.mEmailAddresses.containsAll(mEmailAddresses)) &&
                    (other.mPhoneNumbers.containsAll(mPhoneNumbers));
    }
    return isSubset;
  }

  /**
   * Null or this itself changes nothing. A caller holding the entry in a sorted set must take it
   * out first, since the added values can change its order.
   */
  public void merge(AddressBookEntry other) {

    if ((null != other) && (other != this)) {
      mAvatarUris.addAll(other.mAvatarUris);
      mNames.addAll(other.mNames);
      mEmailAddresses.addAll(other.mEmailAddresses);
      mPhoneNumbers.addAll(other.mPhoneNumbers);
    }
  }

  /**
   * Each step runs only while the result is still zero and this entry's set is non-empty, so two
   * distinct entries compare 0 only if their ids are equal.
   */
  @Override
  public int compareTo(AddressBookEntry other) {

    int compare = 0;
    if (other != this) {
        if (null == other)
            compare = -1;   // null sorts after everything
        else if (!mNames.isEmpty())
            compare = mNames.compareTo(other.mNames);
        if ((compare == 0) && !mEmailAddresses.isEmpty())
            compare = mEmailAddresses.compareTo(other.mEmailAddresses);
        if ((compare == 0) && !mPhoneNumbers.isEmpty())
            compare = mPhoneNumbers.compareTo(other.mPhoneNumbers);
        if (compare == 0) {
            if (mAddressBookId < other.mAddressBookId)
            compare = -1;
            else if (mAddressBookId > other.mAddressBookId)
            compare = 1;
        }
    }

    return compare;
  }

  /**
   * Provider contact id, used as the final tiebreak in compareTo.
   */
  public final long mAddressBookId;
  public final HashSet<String> mAvatarUris;
  public final ComparableTreeSet<String> mNames;
  public final ComparableTreeSet<String> mEmailAddresses;
  public final ComparableTreeSet<String> mPhoneNumbers;
}
