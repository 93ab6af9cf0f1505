/*
 * Round-trips an unverified email identifier and a verified phone identifier through toJSON and
 * fromJSON, checking that data, type, key and verified flag survive; the identifier made without a
 * key comes back with a null public key.
 */
package com.brinodex.chat.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How the user's identifiers are kept: as JSON in the preferences. */
public class IdentifierTest {

    @Test
    public void jsonKeepsIdentifierWithOrWithoutKey() {
        Identifier withoutKey = Identifier.fromJSON(Identifier.unverified("amy@mail.example", false).toJSON());
        assertEquals("amy@mail.example", withoutKey.getData());
        assertEquals(Identifier.Type.EMAIL, withoutKey.getType());
        assertNull(withoutKey.getPublicKey());
        Identifier withKey = Identifier.fromJSON(Identifier.verified("+447911123456", "ab12", Identifier.Type.PHONE).toJSON());
        assertEquals("ab12", withKey.getPublicKey());
        assertEquals(Identifier.Type.PHONE, withKey.getType());
        assertTrue(withKey.isVerified());
    }
}
