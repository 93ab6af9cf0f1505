package com.brinodex.chat.database;

import static org.junit.Assert.assertTrue;

import com.brinodex.chat.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts on a database an older version wrote (version 4, upgraded through 5, 8
 * and 9 to 10) and lists its contact, whose keys and messages are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseStartTest {

    @Test
    public void theAppStartsOnAnOlderDatabaseAndListsItsContacts() {
        Host host = new Host();
        DatabaseTest.writeOld(host.app, 4);
        host.onboard("Ann");
        assertTrue(host.texts().contains("Bob"));
        DatabaseTest.assertKept(host.app);
    }
}
