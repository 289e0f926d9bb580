// Stand-in of the RCS service client API: a contact's identity, its number in international form.
package com.garvivan.services.rcs.contact;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class ContactId implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String mContact;

    public ContactId(String contact) {
        mContact = contact;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactId && mContact.equals(((ContactId) o).mContact);
    }

    @Override
    public int hashCode() {
        return mContact.hashCode();
    }

    @Override
    public String toString() {
        return mContact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContact);
    }

    public static final Creator<ContactId> CREATOR = new Creator<ContactId>() {
        @Override
        public ContactId createFromParcel(Parcel source) {
            return new ContactId(source.readString());
        }

        @Override
        public ContactId[] newArray(int size) {
            return new ContactId[size];
        }
    };
}
