package com.brinodex.chat.database;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brinodex.chat.util.DateUtils;
import com.brinodex.chat.util.EnumEncoder;

import java.util.List;

/**
 * Representation of single message between contacts both incoming and outgoing.
 * 
 */
public class ContactMessage extends AbstractRecord implements Parcelable, Comparable<ContactMessage>
{
	/**
	 * The different types of a message: myself or contact
	 */
	public static enum Source {
		/**
		 * Parcels carry these constants by ordinal, so reordering or inserting constants breaks
		 * parcels already in flight; the database uses the encoder codes instead.
		 */
		CONTACT, MYSELF
	}

	/**
	 * The different types of a message: peer-to-peer or relay 
	 */
	public static enum SecurityType {
		RELAY, P2P
	}
		
	/**
	 * the different types of messages client uses
	 */
	public static enum MessageType {
		MESSAGE,
		CALL_INFO,
		WHISPER
	}
	
	
	/**
	 * The different statuses of a message: sending, sent, received, failed, offline.
	 */
	public static enum Status {
		INIT,
		SENT,
		RECEIVED,
		FAILED,
		OFFLINE
	}
	
	/**
	 * Static encoder instance to convert enum values to codes, and codes to enum values.
	 */
	private static final EnumEncoder<SecurityType> gSecurityTypeEncoder = new EnumEncoder<SecurityType>(SecurityType.class);
	
	/**
	 * Static encoder instance to convert enum values to codes, and codes to enum values. 
	 */
	private static final EnumEncoder<Source> gSourceEncoder = new EnumEncoder<Source>(Source.class);

	/**
	 * Static encoder instance to convert enum values to codes, and codes to enum values. 
	 */
	private static final EnumEncoder<Status> gStatusEncoder = new EnumEncoder<Status>(Status.class);

	/**
	 * Static encoder instance to convert enum values to codes, and codes to enum values. 
	 */
	private static final EnumEncoder<MessageType> gMessageTypeEncoder = new EnumEncoder<MessageType>(MessageType.class);
	
    /**
     * Parcelable creator methods to create object from the parcel
     */
    public static final Parcelable.Creator<ContactMessage> CREATOR = new Parcelable.Creator<ContactMessage>() {
        public ContactMessage createFromParcel(Parcel in) {
        	// The no-arg constructor sets the key to -1; readFromParcel then overwrites it with
        	// the parcelled key.
        	ContactMessage message = new ContactMessage();
        	message.readFromParcel(in);
            return message;
        }

        public ContactMessage[] newArray(int size) {
            return new ContactMessage[size];
        }

    };
	
    public static final int WHISPER_TIMEOUT = 25;

	/**
	 * The id of contact this message is from or to
	 */
	public long mContactId = -1;

	/**
	 * The publid key of contact this message is from
	 */
	public String mPublicKey = null;
	
	/**
	 * Message text
	 */
	public String mMessage = null;
	
	/**
	 * Message timestamp
	 */
	public long mMessageDate = 0;
	
	/**
	 * Message status
	 */
	public Status mStatus = Status.INIT;
	
	/**
	 * Message source
	 */
	public Source mSource = Source.CONTACT;
	
	/**
	 * Security type that was used to send a message
	 */
	public SecurityType mSecurityType = SecurityType.RELAY;
	
	/**
	 * Type of a message
	 */
	public MessageType mMessageType = MessageType.MESSAGE;
	
	/**
	 * Records a message state: has it been read by the user or not
	 */
	public boolean mRead = false;
	
	/**
	 * Time stamp of when we receive this message
	 */
	public long mReceiveTime = 0;
	

	
	/**
	 * time out of how long we should wait while keeping a
	 * whisper message open
	 */
	public int mTimeOut = 0;
	

	/**
	 * Default class constructor.
	 */
	public ContactMessage() {
		// A key of -1 is passed until a real database key is assigned.
		this(-1);
	}
	
	public ContactMessage(long id) {
		super(id);
	}
	
	/**
	 * Returns message receive date as human readable content.
	 * @param context the context
	 * @return the date as string
	 */
	public String getDateAsReadableString(Context context)
	{
		// Formats mMessageDate, which the message table stores as the send time, not mReceiveTime.
		return DateUtils.getDateAsReadableString(context, mMessageDate, true);
	}
	
	/**
	 * Returns message receive date as string formatted for sectiontop views.
	 * @param context the context
	 * @return the date as string
	 */
	public String getDateAsReadableStringForSection(Context context)
	{
		return DateUtils.getDateAsReadableStringForSection(context, mMessageDate);
	}
	
	/**
	 * Gets the date as time formatted.
	 * @return the formatted time
	 */
	public String getFormattedTime()
	{
		return DateUtils.getFormattedTime(mMessageDate);
	}

	/**
	 * Gets MessageType code for this message.
	 * @return the message type code
	 */
	public int getMessageTypeCode() {
		return getMessageTypeCode(mMessageType);
	}
	
	/**
	 * Gets code corresponding to Message Type enum.
	 * @param eType the type enum
	 * @return an integer code
	 */
	public static int getMessageTypeCode(MessageType eType) {
		return gMessageTypeEncoder.toCode(eType);
	}

	/**
	 * Gets Message Type enum corresponding to code.
	 * @param code an integer code
	 * @return the corresponding Message Type enum, or null if code has no matching enum value
	 */
	public static MessageType getMessageTypeFromCode(int code) {
		// The message table treats a null result here as an unreadable row and skips it.
		return gMessageTypeEncoder.fromCode(code);
	}

	/**
	 * Gets SecurityType code for this message.
	 * @return the security type code
	 */
	public int getSecurityTypeCode() {
		return getSecurityTypeCode(mSecurityType);
	}
	
	/**
	 * Gets code corresponding to Security Type enum.
	 * @param eType the Security type enum
	 * @return an integer code
	 */
	public static int getSecurityTypeCode(SecurityType eType) {
		return gSecurityTypeEncoder.toCode(eType);
	}

	/**
	 * Gets SecurityType enum corresponding to code.
	 * @param code an integer code
	 * @return the corresponding SecurityType enum, or null if code has no matching enum value
	 */
	public static SecurityType getSecurityTypeFromCode(int code) {
		return gSecurityTypeEncoder.fromCode(code);
	}

	/**
	 * Gets Source code for this message.
	 * @return the source code
	 */
	public int getSourceCode() {
		return getSourceCode(mSource);
	}
	
	/**
	 * Gets code corresponding to Source enum.
	 * @param eType the source enum
	 * @return an integer code
	 */
	public static int getSourceCode(Source eType) {
		return gSourceEncoder.toCode(eType);
	}

	/**
	 * Gets Source enum corresponding to code.
	 * @param code an integer code
	 * @return the corresponding Source enum, or null if code has no matching enum value
	 */
	public static Source getSourceFromCode(int code) {
		return gSourceEncoder.fromCode(code);
	}

	/**
	 * Gets Status code for this message.
	 * @return the status code
	 */
	public int getStatusCode() {
		return getStatusCode(mStatus);
	}

	/**
	 * Gets code corresponding to Status enum.
	 * @param eType the status enum
	 * @return an integer code
	 */
	public static int getStatusCode(Status eType) {
		return gStatusEncoder.toCode(eType);
	}
	
	/**
	 * Gets Status enum corresponding to code.
	 * @param code an integer code
	 * @return the corresponding Status enum, or null if code has no matching enum value
	 */
	public static Status getStatusFromCode(int code) {
		return gStatusEncoder.fromCode(code);
	}

	
	/**
	 * Gets Attachments for this message DatabaseKey.
	 * @param bIncludeAll passed on to the attachment table query
	 * @return List of Attachments, or null if the attachment table is unavailable
	 */
	public List<Attachment> getAttachments(boolean bIncludeAll) {
		// Returns null, not an empty list, when the attachment table is unavailable.
		AttachmentTable attachmentsTable = 
			AttachmentTable.getInstance();
		
		List<Attachment> attachments = 
				((attachmentsTable == null) ? null : attachmentsTable.getAttachmentsForMessage(
													getDatabaseKey(),bIncludeAll));
		return attachments;
	}
	
	/**
	 * gets contact id
	 * @return the contact id
	 */
	public long getContactId() {
		return mContactId;
	}
	
	/**
	 * sets contact id
	 */
	public void setContactId(long idConversation) {
		// The parameter is stored as the contact id.
		mContactId = idConversation;
	}
	
	
	/**
	 * Gets public key for this message.
	 * @return public key
	 */
	public String getPublicKey()
	{
		return mPublicKey;
	}
	
	/**
	 * Sets public key for this message
	 * @param publicKey string
	 */
	public void setPublicKey(String publicKey)
	{
		mPublicKey = publicKey;
	}
	
	
	/**
	 * Gets message string.
	 * @return message string
	 */
	public String getMessage()
	{
		return mMessage;
	}

	/**
	 * Sets message string
	 * @param message string
	 */
	public void setMessage(String message)
	{
		mMessage = message;
	}
	
	/**
	 * Gets timestamp for message
	 * @return timestamp
	 */
	public long getMessageDate()
	{
		return mMessageDate;
	}
	
	/**
	 * Sets timestamp for message
	 * @param date timestamp
	 */
	public void setMessageDate(long date)
	{
		mMessageDate = date;
	}
	
	/**
	 * Gets Source for message
	 * @return message source (myself or contact)
	 */
	public Source getSource()
	{
		return mSource;
	}
	
	/**
	 * Sets Source for this message
	 * @param source (can be Source.MYSELF or Source.CONTACT)
	 */
	public void setSource(Source source)
	{
		mSource = source;
	}

	/**
	 * Gets SecurityType for message
	 * @return message security type (p2p or relay)
	 */
	public SecurityType getSecurityType()
	{
		return mSecurityType;
	}
	
	/**
	 * Sets SecurityType for this message
	 * @param securityType (can be SecurityType.P2P or SecurityType.RELAY)
	 */
	public void setSecurityType(SecurityType securityType)
	{
		mSecurityType = securityType;
	}
	
	/**
	 * Gets MessageType for message
	 * @return message type 
	 */
	public MessageType getMessageType() {
		return mMessageType;
	}
	
	/**
	 * Sets MessageType for this message
	 * @param messageType can be any of message type options
	 */
	public void setMessageType(MessageType messageType) {
		mMessageType = messageType;
	}
	

	/**
	 * convenience for checking message type
	 * @return true if is CALL_INFO type
	 */
	public boolean isCallInfo() {
		return (mMessageType == MessageType.CALL_INFO);
	}
	

	/**
	 * convenience for checking message type
	 * @return true if is WHISPER type
	 */
	public boolean isWhisper() {
		return (mMessageType == MessageType.WHISPER);
	}
	
	
	/**
	 * Gets read status for message
	 * @return whether message has been read
	 */
	public boolean isRead()
	{
		return mRead;
	}
	
	/**
	 * sets read flag
	 * @param read true was read, false not read
	 */
	public void setRead(boolean read) {
		mRead = read;
	}
	
	/**
	 * Gets status for message.
	 * @return status.
	 */
	public Status getStatus()
	{
		return mStatus;
	}
	
	/**
	 * Sets status for message
	 * @param status the new status
	 */
	public void setStatus(Status status)
	{
		mStatus = status;
	}
	
	
	@Override
	public void onRecordDeleted() {
		
		// The key is read and attachments are removed before the base class handles the deletion.
		long key = getDatabaseKey();
		
		// delete any attachments
		AttachmentTable table = AttachmentTable.getInstance();
		if (table != null) {
			table.deleteAttachmentsForMessage(key);
		}
		
		super.onRecordDeleted();
	}
	
	/*****************************************************************************************
	 * For Parcelable 
	 *****************************************************************************************/
	
	private void readFromParcel(Parcel parcel) {
		// Must read the same fields in the same order and types as writeToParcel writes them; any
		// mismatch shifts every later field.
		setDatabaseKey(parcel.readLong());
		mContactId = parcel.readLong();
		mPublicKey = parcel.readString();
		mMessage = parcel.readString();
		mMessageDate = parcel.readLong();
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, e.g. 5 for
		// Status, which has ordinals 0 to 4.
		mStatus = Status.values()[parcel.readInt()];
		mSource = Source.values()[parcel.readInt()];
		mSecurityType = SecurityType.values()[parcel.readInt()];
		mMessageType = MessageType.values()[parcel.readInt()];
		// The read flag travels as an int, 1 for true and anything else for false.
		mRead = parcel.readInt() == 1;
		mReceiveTime = parcel.readLong();
		mTimeOut = parcel.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here defines the parcel layout that readFromParcel follows.
		dest.writeLong(getDatabaseKey());
		dest.writeLong(mContactId);
		dest.writeString(mPublicKey);
		dest.writeString(mMessage);
		dest.writeLong(mMessageDate);
		dest.writeInt(mStatus.ordinal());
		dest.writeInt(mSource.ordinal());
		dest.writeInt(mSecurityType.ordinal());		
		dest.writeInt(mMessageType.ordinal());		
		dest.writeInt(mRead ? 1 :0);
		dest.writeLong(mReceiveTime);
		dest.writeInt(mTimeOut);
	}
	
	
	/*
	 * implementing the Comparable<> interface
	 */
	public int compareTo(ContactMessage message) {
		// Orders by mMessageDate only, so two messages with the same date compare as 0; a sorted
		// set would keep only one of them. Explicit comparison avoids the overflow a long
		// subtraction could cause.
		int result = 0;
		
		long otherTime = message.getMessageDate();
		
		if (mMessageDate < otherTime) {
			result = -1;
		}
		else if (mMessageDate == otherTime) {
			result = 0;
		}
		else {
			result = 1;
		}
		
		return result;
	}

	
}
