/*
 * Checks AddressBook: one scan folds raw address-book rows into one entry per person,
 * ExternalContact survives parcelling and sorting with missing fields, and concurrent change
 * reports and scan start/stop calls do not deadlock. Scanning runs asynchronously, so the first
 * test waits on a monitor callback before reading entries. The last test uses the same singleton
 * from two threads.
 */
package com.brinodex.chat.contacts.import_google;

import com.brinodex.chat.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.brinodex.chat.modal.Identifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The address book the onboarding offers friends from. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    /** Rows are grouped by contact; bad numbers and addresses are left out; duplicates fold. */
    @Test
    public void scanKeepsOneEntryPerPerson() throws Exception {
        // Contact 1 keeps its phone, spaces removed, and its email; 2 and 3 have only a bad number
        // or address and vanish; 4 repeats contact 1's email and folds into it; 5 and 6 are the
        // same Dee and fold into one entry.
        Host.addressBook(
                new Object[] {1L, "Amy", "+44 7911 123456"},
                new Object[] {1L, "Amy", "amy@mail.example"},
                new Object[] {2L, "Bob", "12"},
                new Object[] {3L, "Cat", "cat@"},
                new Object[] {4L, "Amy Work", "amy@mail.example"},
                new Object[] {5L, "Dee", "dee@mail.example"},
                new Object[] {6L, "Dee", "dee@mail.example"});
        AddressBook book = AddressBook.getInstance();
        CountDownLatch scanned = new CountDownLatch(1);
        book.addMonitor(b -> scanned.countDown());
        // The monitor counts down the latch when the scan reports, and the ten-second bound fails
        // the test instead of hanging it.
        book.startAsyncScanning(RuntimeEnvironment.getApplication());
        assertTrue(scanned.await(10, TimeUnit.SECONDS));

        List<String> people = new ArrayList<>();
        for (AddressBookEntry entry : book.getEntries()) {
            ExternalContact contact = entry.toExternalContact();
            StringBuilder ids = new StringBuilder();
            for (Identifier id : contact.getPhoneIdentifiers()) {
                // Each person becomes "name phone… email…" so one string comparison checks names,
                // normalisation and folding together.
                ids.append(' ').append(id.getData());
            }
            for (Identifier id : contact.getEmailIdentifiers()) {
                ids.append(' ').append(id.getData());
            }
            people.add(contact.getName() + ids);
        }
        // Natural order makes the check independent of the order in which entries are returned.
        people.sort(null);
        assertEquals(List.of("Amy +447911123456 amy@mail.example", "Dee dee@mail.example"), people);
    }

    /** A contact whose identifiers were cleared still parcels, and one without a name sorts last. */
    @Test
    public void contactsWithoutIdentifiersOrNameParcelAndSort() {
        ExternalContact cleared = new ExternalContact(7);
        cleared.setName("Amy");
        // A null primary identifier is the case that must still be written to and read from a
        // parcel.
        cleared.setPrimaryIdentifier(null);
        Parcel parcel = Parcel.obtain();
        cleared.writeToParcel(parcel, 0);
        // The position is rewound to the start so the creator reads what was just written.
        parcel.setDataPosition(0);
        ExternalContact copy = ExternalContact.CREATOR.createFromParcel(parcel);
        assertEquals("Amy", copy.getName());
        assertNull(copy.getPrimaryIdentifier());

        ExternalContact unnamed = new ExternalContact();
        List<ExternalContact> contacts = new ArrayList<>(List.of(unnamed, cleared));
        Collections.sort(contacts);
        // The named contact sorts before the one with no name.
        assertEquals(List.of(cleared, unnamed), contacts);
    }

    /** A change reported while the scanning starts and stops never locks either up. */
    @Test
    public void changesDoNotDeadlockScanning() throws Exception {
        AddressBook book = AddressBook.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        // 20000 change reports interleave with 2000 start/terminate pairs, so each scan start and
        // stop races many reports.
        Thread changes = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                book.onAddressBookChanged();
            }
        });
        Thread scanning = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                book.startAsyncScanning(context);
                book.terminateAsyncScanning();
            }
        });
        changes.start();
        scanning.start();
        // Each join waits at most ten seconds, so a deadlock cannot hang the test before the check
        // below.
        changes.join(10000);
        scanning.join(10000);
        // findDeadlockedThreads returns null only when no threads are deadlocked.
        assertNull(ManagementFactory.getThreadMXBean().findDeadlockedThreads());
    }
}
