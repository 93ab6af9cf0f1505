/*
 * Mutable holder for one contact row: V3_ContactTable copies each public field to and from a
 * column. A new instance starts offline, not invited, not incognito and not pending, with DIRECT
 * routing.
 */
package com.brinodex.chat.database;

public class V3_Contact extends AbstractRecord {
    public static enum RoutingMethod {
        DIRECT, RELAY
    }

    // Identification
    public String mName;
    public String mPublicKey;

    //  Additional information
    public String mEmail;
    public String mPhone;
    public String mGoogleContactId;
    public String mGoogleAvatarUri;

    // Status
    public boolean mOnline = false;
    public boolean mIncognito = false;
    public boolean mInvited = false;
    public boolean mPendingInvitation = false;
    public RoutingMethod mRoutingMethod = RoutingMethod.DIRECT;

    public V3_Contact() {
        this(-1L);
    }

    public V3_Contact(long key) {
        super(key);
    }
}
