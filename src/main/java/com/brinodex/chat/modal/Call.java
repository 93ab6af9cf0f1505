/*
 * Holds the state of one call with a contact: ids, public key, direction, status, start time,
 * whether the call was ever active, and mute. It also flattens that state into a Parcel and back.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order and
 * with the same widths, so adding a field means changing both. The status travels as its enum
 * ordinal, so both ends need the same CallStatus constant order.
 */
package com.brinodex.chat.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class Call implements Parcelable {
    public static final Parcelable.Creator<Call> CREATOR = new Parcelable.Creator<Call>() {

        @Override
        public Call createFromParcel(final Parcel source) {
            return new Call(source);
        }

        @Override
        public Call[] newArray(final int size) {
            return new Call[size];
        }
    };
    /**
     * Sentinel kept in mStart until setCallStart is called, so getCallStart returns -1 for a call
     * whose start was never recorded.
     */
    private static final long INVALID_START_TIME = -1;
    private final int mCallId;
    private final long mContactId;
    private final String mPublicKey;
    private final boolean mIncoming;
    private CallStatus mStatus;
    private long mStart;
    /**
     * Latches to true when setStatus receives ACTIVE, and setStatus never clears it, so a call
     * that later becomes DISCONNECTED still reports that it occurred.
     */
    private boolean mOccured;
    private boolean mMuted;

    public Call(final int callId, final long contactId, final String publicKey, final boolean bIncoming,
            final CallStatus status) {
        mCallId = callId;
        mContactId = contactId;
        mPublicKey = publicKey;
        mIncoming = bIncoming;
        mStatus = status;
        mStart = INVALID_START_TIME;
        mOccured = false;
        mMuted = false;
    }

    public int getId() {
        return mCallId;
    }

    public long getContactId() {
        return mContactId;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public CallStatus getStatus() {
        return mStatus;
    }

    /**
     * Only ACTIVE touches the occurred flag; every other status leaves it at its current value.
     */
    public void setStatus(final CallStatus status) {
        mStatus = status;
        if (status == CallStatus.ACTIVE) {
            mOccured = true;
        }
    }

    public boolean hasCallOccured() {
        return mOccured;
    }

    public long getCallStart() {
        return mStart;
    }

    public void setCallStart(final long callStart) {
        mStart = callStart;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(final boolean bMuted) {
        mMuted = bMuted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.mCallId);
        dest.writeLong(this.mContactId);
        dest.writeString(this.mPublicKey);
        // Booleans go out as one byte each, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (mIncoming ? 1 : 0));
        // A null status is written as -1, which the reader maps back to null; otherwise the
        // ordinal is written, for example RINGING as 1.
        dest.writeInt(mStatus == null ? -1 : mStatus.ordinal());
        dest.writeLong(mStart);
        dest.writeByte((byte) (mOccured ? 1 : 0));
        dest.writeByte((byte) (mMuted ? 1 : 0));
    }

    private Call(final Parcel in) {
        this.mCallId = in.readInt();
        this.mContactId = in.readLong();
        this.mPublicKey = in.readString();
        this.mIncoming = in.readByte() != 0;
        final int tmpCallStatus = in.readInt();
        // Indexing values() with the stored ordinal works only while CallStatus keeps the same
        // constant order on the writing and reading sides.
        this.mStatus = tmpCallStatus == -1 ? null : CallStatus.values()[tmpCallStatus];
        this.mStart = in.readLong();
        this.mOccured = in.readByte() != 0;
        this.mMuted = in.readByte() != 0;
    }

    public static enum CallStatus {
        CONNECTING, RINGING, ACCEPTING, INCOMING, ACTIVE, DISCONNECTED, REJECTED
    }
}
