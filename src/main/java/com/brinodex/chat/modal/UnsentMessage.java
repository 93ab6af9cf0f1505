/*
 * Carries a message text together with the contact id it belongs to, so it can be passed through a
 * Parcel. Values are set by the constructor and only read afterwards. writeToParcel writes the
 * contact id before the message, and the private Parcel constructor reads them back in that same
 * order.
 */
package com.brinodex.chat.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class UnsentMessage implements Parcelable {
	private String message;
	private long contactId;

	public long getContactId() {
		return contactId;
	}

	public String getMessage() {
		return message;
	}

	public UnsentMessage(final String message, final long contactId) {
		this.contactId = contactId;
		this.message = message;
	}

	public static final Parcelable.Creator<UnsentMessage> CREATOR = new Parcelable.Creator<UnsentMessage>() {

		@Override
		public UnsentMessage createFromParcel(final Parcel source) {
			return new UnsentMessage(source);
		}

		@Override
		public UnsentMessage[] newArray(final int size) {
			return new UnsentMessage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(this.contactId);
		dest.writeString(this.message);
	}

	private UnsentMessage(final Parcel in) {
		this.contactId = in.readLong();
		this.message = in.readString();
	}
}
