/*
 * Immutable summary of one conversation with a contact: the last message text, its timestamp,
 * whether that message is flagged as failed, and separate unread counts for messages and whispers.
 * Every field is set once, either by the public constructor or by the private Parcel constructor
 * that CREATOR calls, and there are no setters. getDateAsReadableString formats the stored
 * timestamp through DateUtils. The Parcel format carries the failure flag as an int rather than a
 * byte.
 */
package com.brinodex.chat.modal;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brinodex.chat.util.DateUtils;

public class ConversationHistory implements Parcelable {
    private final long mContactId;
    private final String mLastMessage;
    private final long mLastMessageDate;
    private final boolean mLastMessageFailed;
    private final int mTotalUnreadMessages;
    private final int mTotalUnreadWhispers;

    public ConversationHistory(final long contactId, final String lastMessage, final long lastMessageDate,
            final boolean bLastMessageFailed, final int totalUnreadMessages, final int totalUnreadWhispers) {
        mContactId = contactId;
        mLastMessage = lastMessage;
        mLastMessageDate = lastMessageDate;
        mLastMessageFailed = bLastMessageFailed;
        mTotalUnreadMessages = totalUnreadMessages;
        mTotalUnreadWhispers = totalUnreadWhispers;
    }

    public long getContactId() {
        return mContactId;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public long getLastMessageDate() {
        return mLastMessageDate;
    }

    public boolean getLastMessageFailed() {
        return mLastMessageFailed;
    }

    public int getTotalUnreadMessages() {
        return mTotalUnreadMessages;
    }

    public int getTotalUnreadWhispers() {
        return mTotalUnreadWhispers;
    }

    /**
     * Formats only mLastMessageDate; the Context is passed through to DateUtils, and the false
     * argument is fixed for every caller.
     */
    public String getDateAsReadableString(final Context context) {
        return DateUtils.getDateAsReadableString(context, mLastMessageDate, false);
    }

    public static final Parcelable.Creator<ConversationHistory> CREATOR = new Parcelable.Creator<ConversationHistory>() {
        @Override
        public ConversationHistory createFromParcel(final Parcel in) {
            return new ConversationHistory(in);
        }

        @Override
        public ConversationHistory[] newArray(final int size) {
            return new ConversationHistory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeLong(this.mContactId);
        parcel.writeString(this.mLastMessage);
        parcel.writeLong(this.mLastMessageDate);
        // The flag is written as the int 1 or 0, and the reader treats only exactly 1 as true.
        parcel.writeInt(this.mLastMessageFailed ? 1 : 0);
        parcel.writeInt(this.mTotalUnreadMessages);
        parcel.writeInt(this.mTotalUnreadWhispers);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (long, string, long, int,
     * int, int). A change to one side must be mirrored in the other, or every later field shifts.
     */
    private ConversationHistory(final Parcel parcel) {
        this.mContactId = parcel.readLong();
        this.mLastMessage = parcel.readString();
        this.mLastMessageDate = parcel.readLong();
        this.mLastMessageFailed = parcel.readInt() == 1;
        this.mTotalUnreadMessages = parcel.readInt();
        this.mTotalUnreadWhispers = parcel.readInt();
    }
}
