/*
 * Checks ContactManager and MessageManager against the app's database, opened fresh before each
 * test and terminated after it. Fixtures are written straight into the tables through the private
 * helpers; the manager's async calls are then started and the test polls with await, which pumps
 * the main looper, until their callbacks have filled AtomicReference holders. A null holder means
 * the callback has not run yet, which is why the contact search records completion apart from its
 * possibly null result.
 */
package com.brinodex.chat.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactMerge;
import com.brinodex.chat.database.ContactMergeTable;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.database.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules the contact jobs rest on, on the app's database: search by name, id and message
 * text; invitations received, answered and counted for the badge; merges kept per key.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {
    /**
     * Keys are 64 characters; BOB, BOB2 and BOB3 differ only in their last character, giving three
     * distinct keys that can serve as one friend's old and new keys.
     */
    private static final String BOB = "b0b0000000000000000000000000000000000000000000000000000000000001";
    private static final String BOB2 = "b0b0000000000000000000000000000000000000000000000000000000000002";
    private static final String BOB3 = "b0b0000000000000000000000000000000000000000000000000000000000003";
    private static final String CAROL = "ca20000000000000000000000000000000000000000000000000000000000001";

    /**
     * The Robolectric application is the context handed to both the database and the manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContactManager manager = new ContactManager();

    @Before
    public void open() {
        // Initializing before each test and terminating after it keeps each test on the database
        // opened for it.
        Database.initialize(app, null);
    }

    @After
    public void close() {
        Database.terminate();
    }

    @Test
    public void searchFindsNamesIdsAndMessageText() {
        long bob = contact(Contact.Status.ONLINE, "Bob", ContactKey.Type.EMAIL, "bob@mail.example", BOB);
        long carol = contact(Contact.Status.OFFLINE, "Carol", ContactKey.Type.PUBLIC_KEY, null, CAROL);
        contact(Contact.Status.INVITING, "Bobby", ContactKey.Type.PUBLIC_KEY, null, BOB2);
        message(carol, "lunch at noon?");

        // Matching ignores case, so "OB" finds Bob; "Bobby" also contains it but is still
        // inviting, and the result holds only Bob, so inviting contacts are left out.
        assertEquals(ids(bob), contactIds("OB"));
        // Key data is searched too: "mail.example" is only in Bob's email key.
        assertEquals(ids(bob), contactIds("mail.example"));
        assertEquals(ids(carol), contactIds("Carol"));
        // Contact search with no match gives null, not an empty list.
        assertNull(contactIds("zed"));
        // Conversation search looks into message text: "noon" is in Carol's only message.
        assertEquals(ids(carol), conversationIds("noon"));
        // Conversation search with no match ends up empty, as conversationIds turns a null result
        // into an empty collection.
        assertTrue(conversationIds("midnight").isEmpty());
    }

    @Test
    public void invitationWaitsForAnAnswer() {
        // A malformed key is dropped: afterwards only two invitations are counted, Bob's and
        // Carol's.
        manager.handleInvitation(app, "not a key", "Mallory", null, true);
        manager.handleInvitation(app, BOB, "Bob", null, true);
        // Carol's invitation carries an email identifier and false as its last argument, and still
        // counts as an invitation.
        manager.handleInvitation(app, CAROL, "Carol", "email:carol@mail.example", false);
        await(() -> ContactTable.getInstance().countAllInvitations() == 2);
        assertEquals(2, invitations());

        long bob = ContactTable.getInstance().getContactByPublicKey(BOB).getDatabaseKey();
        long carol = ContactTable.getInstance().getContactByPublicKey(CAROL).getDatabaseKey();
        // Bob's row keeps the name from the invitation and is waiting for an answer.
        assertTrue(ContactTable.getInstance().getContact(bob).needsAcceptOrReject());
        assertEquals("Bob", ContactTable.getInstance().getContact(bob).getDisplayName());

        // Accepting lets Bob take messages and clears his pending flag; declining deletes Carol's
        // row, so the count drops to 0.
        answer(bob, true);
        answer(carol, false);
        assertFalse(ContactTable.getInstance().getContact(bob).needsAcceptOrReject());
        assertTrue(ContactTable.getInstance().getContact(bob).canAddMessages());
        assertNull(ContactTable.getInstance().getContact(carol));
        assertEquals(0, invitations());
    }

    @Test
    public void summonsWaitingForAnAnswerCountAsInvitations() {
        // A SUMMONING contact inserted directly counts on the badge alongside Carol's received
        // invitation, giving 2.
        contact(Contact.Status.SUMMONING, "Bob", ContactKey.Type.EMAIL, "bob@mail.example", BOB);
        manager.handleInvitation(app, CAROL, "Carol", null, true);
        await(() -> ContactTable.getInstance().getContactByPublicKey(CAROL) != null);
        assertEquals(2, invitations());
    }

    @Test
    public void newKeysForAFriendWithHistoryAreOneMergeRequest() {
        long bob = contact(Contact.Status.ONLINE, "Bob", ContactKey.Type.EMAIL, "bob@mail.example", BOB);
        message(bob, "hi");

        // Bob already has a message, so a new key under his email becomes a merge request rather
        // than a new contact.
        manager.handleInvitation(app, BOB2, "Bob", "email:bob@mail.example", false);
        await(() -> ContactMergeTable.getInstance().hasMergeForContact(bob));
        // A second new key adds a second ContactMerge row, yet the badge counts 1 and the primary
        // key stays BOB, so requests for one contact count once.
        manager.handleInvitation(app, BOB3, "Bob", "email:bob@mail.example", false);
        await(() -> mergeRows() == 2);
        assertEquals(BOB, ContactKeyTable.getInstance().getPrimaryPublicKeyForContact(bob));
        assertEquals(1, invitations());
    }

    @Test
    public void deletingAKeyDropsItsMergesOnly() {
        long bob = contact(Contact.Status.ONLINE, "Bob", ContactKey.Type.PUBLIC_KEY, null, BOB);
        ContactKey bobsEmail = key(bob, ContactKey.Type.EMAIL, "bob@mail.example", BOB2);
        long carol = contact(Contact.Status.ONLINE, "Carol", ContactKey.Type.PUBLIC_KEY, null, CAROL);
        // the key's id is the other contact's id
        assertEquals(carol, bobsEmail.getDatabaseKey());
        // With the key id equal to Carol's contact id, deleting Bob's email key must remove the
        // merge naming that key for Bob and keep Carol's merge, whose contact id is the same
        // number.
        merge(bob, bobsEmail.getDatabaseKey(), BOB3);
        // Carol's merge points at her own first key row.
        merge(carol, ContactKeyTable.getInstance().getKeysForContact(carol).iterator().next(), BOB3);

        ContactKeyTable.getInstance().deleteTransaction(bobsEmail);

        assertFalse(ContactMergeTable.getInstance().hasMergeForContact(bob));
        assertTrue(ContactMergeTable.getInstance().hasMergeForContact(carol));
    }

    @Test
    public void removingAFriendTakesItsKeysMessagesAndMerges() {
        long bob = contact(Contact.Status.ONLINE, "Bob", ContactKey.Type.PUBLIC_KEY, null, BOB);
        long carol = contact(Contact.Status.ONLINE, "Carol", ContactKey.Type.PUBLIC_KEY, null, CAROL);
        message(bob, "hi");
        message(carol, "hey");
        merge(bob, ContactKeyTable.getInstance().getKeysForContact(bob).iterator().next(), BOB2);

        AtomicReference<Long> removed = new AtomicReference<>();
        // removeContactAsync is static; only onSuccessMessage is overridden, and it passes back
        // the removed contact's key.
        ContactManager.removeContactAsync(app, bob, new SuccessFailListener<Long>() {
            @Override
            public void onSuccessMessage(Long key) {
                removed.set(key);
            }
        });
        await(() -> removed.get() != null);

        // Removal takes Bob's row, keys, messages and merges while Carol's message stays; a search
        // for "b" then finds no one, Carol's name having no b.
        assertEquals(bob, (long) removed.get());
        assertNull(ContactTable.getInstance().getContact(bob));
        assertNull(ContactKeyTable.getInstance().getContactIds(BOB));
        assertFalse(ContactMessageTable.getInstance().hasMessageForContact(bob));
        assertFalse(ContactMergeTable.getInstance().hasMergeForContact(bob));
        assertTrue(ContactMessageTable.getInstance().hasMessageForContact(carol));
        assertNull(contactIds("b"));
    }

    /**
     * Inserts a contact with the given status and name, then one key row for it, using the id read
     * back from the contact after addRecord.
     */
    private long contact(Contact.Status status, String name, ContactKey.Type type, String data, String publicKey) {
        Contact contact = new Contact();
        contact.mName = name;
        contact.mStatus = status;
        assertTrue(ContactTable.getInstance().addRecord(contact));
        key(contact.getDatabaseKey(), type, data, publicKey);
        return contact.getDatabaseKey();
    }

    /**
     * Returns the key row so a test can read the id it was given.
     */
    private ContactKey key(long contactId, ContactKey.Type type, String data, String publicKey) {
        ContactKey key = new ContactKey();
        key.mContactId = contactId;
        key.mType = type;
        key.mData = data;
        key.mPublicKey = publicKey;
        assertTrue(ContactKeyTable.getInstance().addRecord(key));
        return key;
    }

    /**
     * Adds a merge request tying a contact and one of its key rows to a further public key.
     */
    private void merge(long contactId, long keyId, String publicKey) {
        ContactMerge merge = new ContactMerge();
        merge.mContactId = contactId;
        merge.mContactKeyId = keyId;
        merge.mPublicKey = publicKey;
        assertTrue(ContactMergeTable.getInstance().addTransaction(merge));
    }

    /**
     * Dates the message with the current time.
     */
    private void message(long contactId, String text) {
        ContactMessage message = new ContactMessage();
        message.mContactId = contactId;
        message.mMessage = text;
        message.mMessageDate = System.currentTimeMillis();
        assertTrue(ContactMessageTable.getInstance().addRecord(message));
    }

    /**
     * Waits until either callback fires and fails unless it was onSuccess.
     */
    private void answer(long contactId, boolean bAccept) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        manager.acceptOrDeclineContactRequestAsync(app, contactId, bAccept, new SuccessFailListener<String>() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFailure(String reply) {
                done.set(false);
            }
        });
        await(() -> done.get() != null);
        assertTrue(done.get());
    }

    /** The badge's count of pending invitations and merge requests. */
    private int invitations() {
        // getInvitationsAsync hands its count to result::set; a null holder means nothing
        // delivered yet.
        AtomicReference<Integer> result = new AtomicReference<>();
        manager.getInvitationsAsync(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Counts every ContactMerge row with SQL, apart from how many requests the badge reports.
     */
    private static int mergeRows() {
        try (android.database.Cursor c = Database.getInstance().getSQLiteDatabase().rawQuery("SELECT COUNT(*) FROM ContactMerge", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Returns null when the search gives null, otherwise the set of matched ids; done is kept
     * apart from result so a null result still ends the wait.
     */
    private Collection<Long> contactIds(String text) {
        AtomicReference<List<Contact>> result = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        manager.searchContactsAsync(text, contacts -> {
            result.set(contacts);
            done.set(true);
        });
        await(() -> done.get() != null);
        if (result.get() == null) {
            return null;
        }
        HashSet<Long> ids = new HashSet<>();
        for (Contact contact : result.get()) {
            ids.add(contact.getDatabaseKey());
        }
        return ids;
    }

    private Collection<Long> conversationIds(String text) {
        AtomicReference<Collection<Long>> result = new AtomicReference<>();
        // A null result becomes an empty list here, or the wait below could not end.
        new MessageManager().searchConversationsAsync(text, ids -> result.set(ids == null ? new ArrayList<>() : ids));
        await(() -> result.get() != null);
        return new HashSet<>(result.get());
    }

    private static Collection<Long> ids(long... ids) {
        HashSet<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    /** Runs the main looper while the app's background tasks finish, until the condition holds. */
    private static void await(java.util.function.BooleanSupplier condition) {
        // Up to 200 rounds of about 20 ms, some 4 s in all, each idling the main looper so posted
        // callbacks run; the final idle and assert fail the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
