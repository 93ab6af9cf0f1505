/*
 * Keeps one process-wide snapshot of device contacts that have a valid email address or phone
 * number, and rebuilds it on a background thread. startAsyncScanning starts a ScanThread that
 * rescans when the snapshot is stale, calls every registered IMonitor, then waits on
 * gScanThreadLock until onAddressBookChanged, addMonitor, startAsyncScanning or
 * terminateAsyncScanning wakes it. A scan reads provider Data rows into one AddressBookEntry per
 * contact id. It merges entries with identical email and phone sets, folds entries whose values
 * are contained in another, and publishes the sorted result as mEntries. Wherever both locks are
 * held at once, gScanThreadLock is taken before the instance lock.
 */
package com.brinodex.chat.contacts.import_google;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.util.DateUtils;
import com.brinodex.chat.util.Utils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.regex.Matcher;

public class AddressBook {

  /**
   * Called on the scan thread after each pass of its loop, whether or not that pass rescanned,
   * with the instance holding the current snapshot.
   */
  public interface IMonitor {
    void onAddressBookScanComplete(AddressBook addressBook);
  }

  /**
   * Creates the single instance lazily under gLock, so concurrent first calls get the same object.
   */
  public static AddressBook getInstance() {
    synchronized (gLock) {
      if (gAddressBook == null)
        gAddressBook = new AddressBook();
      return gAddressBook;
    }
  }

  private static AddressBook gAddressBook;
  private static final Object gLock = new Object();
  private static final boolean LOG_SCAN_DURATION = true;

  /**
   * Ignores null, then wakes the scan thread if it is running, so it makes another pass and
   * reports the current entries to every monitor, the new one included.
   */
  public void addMonitor(IMonitor monitor) {
    if (monitor != null) {
      synchronized (this) {
        if (null == mMonitors)
          mMonitors = new HashSet<IMonitor>();
        mMonitors.add(monitor);
      }
      synchronized (gScanThreadLock) {
        gScanThreadLock.notifyAll();
      }
    }
  }

  /**
   * The set is reset to null once it is empty, which notifyMonitors treats as having no monitors.
   */
  public synchronized void dropMonitor(IMonitor monitor) {
    if (null != monitor) {
      if (null != mMonitors) {
        mMonitors.remove(monitor);
        if (mMonitors.isEmpty())
          mMonitors = null;
      }
    }
  }

  /**
   * Returns null before the first successful scan or when the last scan found no entries; the
   * field's array itself is returned, not a copy.
   */
  public synchronized AddressBookEntry[] getEntries() {
      return mEntries;
  }

  /**
   * The time is written before the notify, so the woken thread sees the new value and isStale
   * reports true.
   */
  public void onAddressBookChanged() {
      synchronized (this) {
          mTimeAddressBookChanged = DateUtils.now();
      }
      synchronized (gScanThreadLock) {
        gScanThreadLock.notifyAll();
      }
  }

  private class ScanThread extends Thread {

    public ScanThread(Context context) {

      super("ScanThread");
      mContext = context;
    }

    @Override
    public void run() {

      // The loop runs only while this thread is the one stored in mScanThread; clearing it in
      // terminateAsyncScanning ends the loop at the next check.
      boolean ok = (getScanThread() == this);
      while (ok) {
        // The change time is read before scanning, so a change recorded during the scan no longer
        // equals the current value and forces another pass instead of a wait.
        long timeChanged;
        synchronized (AddressBook.this) {
          timeChanged = mTimeAddressBookChanged;
        }
        if (isStale())
          scanAddressBook(mContext);
        notifyMonitors();
        // The check and the wait happen while holding gScanThreadLock, and every waker takes that
        // lock to notify, so a wake-up sent after the check cannot slip in before wait starts.
        synchronized (gScanThreadLock) {
          boolean waitForChange;
          synchronized (AddressBook.this) {
            waitForChange = (timeChanged == mTimeAddressBookChanged) && (mScanThread == this);
          }
          if (waitForChange) {
            try {
              // An interrupt is swallowed; the loop just rechecks whether it should continue.
              gScanThreadLock.wait();
            } catch (InterruptedException e) {
            }
          }
        }
        ok = (getScanThread() == this);;
        }
      }

      private final Context mContext;
  }

  /**
   * Uses the application context so the thread keeps no shorter-lived context. It starts a thread
   * only if none is registered, and otherwise wakes the existing one for another pass.
   */
  public void startAsyncScanning(Context context) {

      context = context.getApplicationContext();

      synchronized (gScanThreadLock) {
        synchronized (this) {
          if (null == mScanThread) {
            mScanThread = new ScanThread(context);
            mScanThread.start();
          }
        }
        gScanThreadLock.notifyAll();
      }
  }

  /**
   * Wakes the thread so it sees mScanThread cleared and leaves its loop; a scan already in
   * progress finishes first.
   */
  public void terminateAsyncScanning() {

      synchronized (gScanThreadLock) {
        synchronized (this) {
          mScanThread = null;
        }
        gScanThreadLock.notifyAll();
      }
  }

  /**
   * Both times start at zero, so isStale is true until the first successful scan.
   */
  private AddressBook() {
      mTimeAddressBookInspected = 0;
      mTimeAddressBookChanged = 0;
  }

  /**
   * Monitors are called on a copy taken under the lock, so callbacks run without holding it and
   * may add or drop monitors.
   */
  private void notifyMonitors() {

      Collection<IMonitor> monitors = null;
      synchronized (this) {
          if (mMonitors != null) {
              monitors = new ArrayList<IMonitor>(mMonitors);
          }
      }
      if (monitors != null) {
          for (IMonitor monitor : monitors) {
              monitor.onAddressBookScanComplete(this);
          }
      }
  }

  /**
   * For example, last inspected at 100 and changed at 150 gives true, while a change at 90 gives
   * false.
   */
  private synchronized boolean isStale() {

      return ((0 == mTimeAddressBookInspected) ||
              (mTimeAddressBookInspected < mTimeAddressBookChanged)
             );
  }

  private synchronized ScanThread getScanThread() {
      return mScanThread;
  }

  /**
   * Guards the waiting and waking of the scan thread.
   */
  private static final Object gScanThreadLock = new Object();
  private ScanThread mScanThread;

  private HashSet<AddressBook.IMonitor> mMonitors;

  private void scanAddressBook(Context context) {

    long timeStart = System.currentTimeMillis();

    final HashMap<Long, AddressBookEntry> entriesByContactId = new HashMap<Long, AddressBookEntry>();

    // Only email and phone rows are requested; DATA1 holds the address or the number for both
    // kinds.
    String   whereClause = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";
    String[] whereParams = { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                             ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                           };

    String[] projection = { ContactsContract.Data._ID,
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.PHOTO_URI,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DATA1};

    // Uses the local international code from Utils, else the app's selected code with '+' removed,
    // so '+44' becomes '44'.
    String defaultAreaCode;
    if (context == null)
      defaultAreaCode = null;
    else
       defaultAreaCode = Utils.getLocalInternationalCode(context);
    if (defaultAreaCode == null) {
      BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
      defaultAreaCode = app.getSelectedAreaCode();
      if (null != defaultAreaCode) {
        defaultAreaCode = defaultAreaCode.replace("+", "");
      }
    }
    ContentResolver contentResolver = context.getContentResolver();
    // The inspection time is taken before the query, so a change recorded while rows are read is
    // later than it and keeps the book stale.
    long timeInspected = DateUtils.now();
    Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, whereClause, whereParams, null);
    if (c != null) {
        while (c.moveToNext()) {
        scanAddressRecord(context, defaultAreaCode, c, entriesByContactId);
        }
        c.close();
        // Only a non-null cursor counts as an inspection; a failed query leaves the previous time
        // and entries in place.
        synchronized (this) {
            mTimeAddressBookInspected = timeInspected;
        }
    }

    TreeSet<AddressBookEntry> merged = new TreeSet<AddressBookEntry>();
    TreeSet<AddressBookEntry> reduced = new TreeSet<AddressBookEntry>();

    // First pass: an entry whose email and phone sets equal those of an already merged entry is
    // folded into it. The target is removed and re-added around merge because merge changes fields
    // that compareTo reads. The break stops iterating merged right after it is modified.
    for (AddressBookEntry e0 : entriesByContactId.values()) {
      boolean has = true;
      for (AddressBookEntry e1 : merged) {
        if (e1.matches(e0)) {
          has = false;
          merged.remove(e1);
          e1.merge(e0);
          merged.add(e1);
          break;
        }
      }
      if (has)
        merged.add(e0);
    }
    // Second pass: an entry whose emails and phones all appear in another contact's entry is
    // merged into every such entry and left out of reduced. For example, A {a@x} and B {a@x, 555}
    // puts A's names into B and keeps only B. An entry with no emails or phones is a subset of
    // every other entry.
    for (AddressBookEntry e0 : merged) {
      boolean has = true;
      for (AddressBookEntry e1 : merged) {
        if (e0.mAddressBookId != e1.mAddressBookId) {
          if (e0.isSubset(e1)) {
            has = false;
            e1.merge(e0);
          }
        }
      }
      if (has)
        reduced.add(e0);
    }

    // An empty result is stored as null rather than a zero-length array.
    int n = reduced.size();
    AddressBookEntry[] entries = null;
    if (n > 0)
      entries = new AddressBookEntry[n];
    if (entries != null)
      entries = reduced.toArray(entries);

    synchronized (this) {
      if (c != null)
        mEntries = entries;
    }

    long timeEnd = System.currentTimeMillis();

    if (LOG_SCAN_DURATION) {
        long duration = timeEnd - timeStart;
        n = (entries == null ? 0 : entries.length);
        BitTorrentChatApplication.info(AddressBook.class.getSimpleName(),
            "address book scan took " + duration + "ms., " + n + " entries");
    }
  }

  /**
   * A phone row is kept only if libphonenumber parses it, with the local country as default
   * region, into a valid number. An email row is kept only if it matches Patterns.EMAIL_ADDRESS,
   * and rows with an empty mimetype or value are skipped.
   */
  private static void scanAddressRecord(Context context, String defaultAreaCode,
    Cursor c, HashMap<Long, AddressBookEntry> entriesByContactId) {

  boolean ok = true;

  int index = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
  String mimeType = c.getString(index);
  ok = !TextUtils.isEmpty(mimeType);
  String dataValue = null;
  if (ok) {
    index = c.getColumnIndex(ContactsContract.Data.DATA1);
    dataValue = c.getString(index);
    ok = !TextUtils.isEmpty(dataValue);
  }
  boolean isPhoneNumber = false;
  if (ok) {
    isPhoneNumber = (mimeType.contentEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
    if (isPhoneNumber) {
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      Phonenumber.PhoneNumber phoneNumber = null;
      String defaultRegionCode = Utils.getLocalCountryCode(context);
      try {
        phoneNumber = phoneUtil.parse(dataValue, defaultRegionCode);
      } catch (NumberParseException e) {
        phoneNumber = null;
      }
      ok = ((phoneNumber != null) && phoneUtil.isValidNumber(phoneNumber));
    } else {
      ok = mimeType.contentEquals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
      if (ok) {
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(dataValue);
        ok = matcher.matches();
      }
    }
  }
  if (ok) {
    index = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
    long contactId = c.getLong(index);
    // The new entry absorbs the previous one for this contact and replaces it in the map, so all
    // rows of one contact accumulate into one entry.
    AddressBookEntry thisEntry = new AddressBookEntry(contactId);
    AddressBookEntry thatEntry = entriesByContactId.get(contactId);
    thisEntry.merge(thatEntry);
    entriesByContactId.put(contactId, thisEntry);
    index = c.getColumnIndex(ContactsContract.Data.PHOTO_URI);
    String avatarUri = c.getString(index);
    if (!TextUtils.isEmpty(avatarUri))
      thisEntry.mAvatarUris.add(avatarUri);
    index = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
    String name = c.getString(index);
    if (!TextUtils.isEmpty(name))
      thisEntry.mNames.add(name);
    // A number that normalizes to empty is dropped, but the entry with its name and avatar stays.
    if (isPhoneNumber) {
      String normalizedNumber = Utils.normalizePhoneNumber(context, dataValue, defaultAreaCode, true);
      if (!TextUtils.isEmpty(normalizedNumber)) {
        thisEntry.mPhoneNumbers.add(normalizedNumber);
      }
    } else {
      String emailAddress = dataValue;
      thisEntry.mEmailAddresses.add(emailAddress);
    }
  }
  }

  /**
   * Time of the last successful query; zero until then.
   */
  private long mTimeAddressBookInspected;
  /**
   * Time of the last reported change; zero until onAddressBookChanged is called.
   */
  private long mTimeAddressBookChanged;
  private AddressBookEntry[] mEntries;
}
