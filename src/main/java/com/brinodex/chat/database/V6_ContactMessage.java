/*
 * Mutable holder for one message row in V6_ContactMessageTable, with public key, image UUID, image
 * key and image size fields alongside the message data. Enums are stored as integer codes. Each
 * enum has one static EnumEncoder, and a static get*Code and get*FromCode pair converts in either
 * direction without an instance. The instance get*Code methods delegate to the static ones for the
 * record's current value.
 */
package com.brinodex.chat.database;

import com.brinodex.chat.util.EnumEncoder;

public class V6_ContactMessage extends AbstractRecord {
    public static enum Status {
        INIT, SENT, RECEIVED, FAILED, OFFLINE
    }

    public static enum Source {
        CONTACT, MYSELF
    }

    public static enum SecurityType {
        RELAY, P2P
    }

    /**
     * The table decodes these through getMessageTypeFromCode and drops any row whose code yields
     * null.
     */
    public static enum MessageType {
        MESSAGE, CALL_INFO, ATTACHMENT, WHISPER, WHISPER_ATTACHMENT
    };

    private static final EnumEncoder<SecurityType> gSecurityTypeEncoder = new EnumEncoder<V6_ContactMessage.SecurityType>(SecurityType.class);
    private static final EnumEncoder<Source> gSourceEncoder = new EnumEncoder<V6_ContactMessage.Source>(Source.class);
    private static final EnumEncoder<Status> gStatusEncoder = new EnumEncoder<V6_ContactMessage.Status>(Status.class);
    private static final EnumEncoder<MessageType> gMessageTypeEncoder = new EnumEncoder<V6_ContactMessage.MessageType>(MessageType.class);

    /**
     * A new message has contact id -1, zero times and image size, INIT status, CONTACT source,
     * RELAY security and MESSAGE type, and it is unread.
     */
    public long mContactId = -1;
    public String mPublicKey;
    public String mMessage;
    public long mMessageDate = 0;
    public Status mStatus = Status.INIT;
    public Source mSource = Source.CONTACT;
    public SecurityType mSecurityType = SecurityType.RELAY;
    public MessageType mMessageType = MessageType.MESSAGE;
    public boolean mRead = false;
    public long mReceiveTime = 0;
    public String mImageUUID;
    public String mImageKey;
    public int mImageSize = 0;

    public V6_ContactMessage() {
        this(-1L);
    }

    public V6_ContactMessage(long key) {
        super(key);
    }

    /**
     * Delegates to the static form, so writing a record and converting a bare value go through one
     * encoder.
     */
    public int getMessageTypeCode() {
        return getMessageTypeCode(mMessageType);
    }

    public static int getMessageTypeCode(MessageType value) {
        return gMessageTypeEncoder.toCode(value);
    }

    /**
     * Used by V6_ContactMessageTable.onGetData, which treats a null result as an undecodable row
     * and returns no record.
     */
    public static MessageType getMessageTypeFromCode(int code) {
        return gMessageTypeEncoder.fromCode(code);
    }

    public int getSecurityTypeCode() {
        return getSecurityTypeCode(mSecurityType);
    }

    public static int getSecurityTypeCode(SecurityType value) {
        return gSecurityTypeEncoder.toCode(value);
    }

    public static SecurityType getSecurityTypeFromCode(int code) {
        return gSecurityTypeEncoder.fromCode(code);
    }

    public int getSourceCode() {
        return getSourceCode(mSource);
    }

    public static int getSourceCode(Source value) {
        return gSourceEncoder.toCode(value);
    }

    public static Source getSourceFromCode(int code) {
        return gSourceEncoder.fromCode(code);
    }

    public int getStatusCode() {
        return getStatusCode(mStatus);
    }

    public static int getStatusCode(Status value) {
        return gStatusEncoder.toCode(value);
    }

    public static Status getStatusFromCode(int code) {
        return gStatusEncoder.fromCode(code);
    }
}
