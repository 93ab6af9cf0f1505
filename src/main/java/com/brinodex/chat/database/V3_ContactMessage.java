/*
 * Mutable holder for one message row, which V3_ContactMessageTable copies field by field. Each of
 * the four enum fields has a static EnumEncoder shared by all instances, and the matching get*Code
 * method returns that encoder's integer for the current value. The table itself saves and loads
 * these enums by name, so the codes play no part in that table's rows.
 */
package com.brinodex.chat.database;

import com.brinodex.chat.util.EnumEncoder;

public class V3_ContactMessage extends AbstractRecord {
    public static enum Status {
        INIT, SENT, RECEIVED, FAILED, OFFLINE
    }

    public static enum Source {
        CONTACT, MYSELF
    }

    public static enum SecurityType {
        RELAY, P2P
    }

    public static enum MessageType {
        MESSAGE, CALL_INFO, PICTURE
    };

    private static final EnumEncoder<SecurityType> gSecurityTypeEncoder = new EnumEncoder<V3_ContactMessage.SecurityType>(SecurityType.class);
    private static final EnumEncoder<Source> gSourceEncoder = new EnumEncoder<V3_ContactMessage.Source>(Source.class);
    private static final EnumEncoder<Status> gStatusEncoder = new EnumEncoder<V3_ContactMessage.Status>(Status.class);
    private static final EnumEncoder<MessageType> gMessageTypeEncoder = new EnumEncoder<V3_ContactMessage.MessageType>(MessageType.class);

    /**
     * A new message has contact id -1, zero date and receive time, INIT status, CONTACT source,
     * RELAY security and MESSAGE type, and it is unread until a row or a caller sets these fields.
     */
    public long mContactId = -1;
    public String mMessage;
    public long mMessageDate = 0;
    public Status mStatus = Status.INIT;
    public Source mSource = Source.CONTACT;
    public SecurityType mSecurityType = SecurityType.RELAY;
    public MessageType mMessageType = MessageType.MESSAGE;
    public boolean mRead = false;
    public long mReceiveTime = 0;

    public V3_ContactMessage() {
        this(-1L);
    }

    public V3_ContactMessage(long key) {
        super(key);
    }

    public int getMessageTypeCode() {
        return gMessageTypeEncoder.toCode(mMessageType);
    }

    public int getSecurityTypeCode() {
        return gSecurityTypeEncoder.toCode(mSecurityType);
    }

    public int getSourceCode() {
        return gSourceEncoder.toCode(mSource);
    }

    public int getStatusCode() {
        return gStatusEncoder.toCode(mStatus);
    }
}
