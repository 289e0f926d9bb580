/*
 * Immutable Parcelable holding two flags and an int. writeToParcel and CREATOR must agree on the
 * field order: visible byte, enabled byte, then the services int.
 */
package com.velnenor.callwidgetframework;

import android.os.Parcel;
import android.os.Parcelable;

public final class CallWidgetVideoProviderCapabilities implements Parcelable {

    public static final Parcelable.Creator<CallWidgetVideoProviderCapabilities> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object[] newArray(int size) {
            return new CallWidgetVideoProviderCapabilities[size];
        }

        @Override
        public final Object createFromParcel(Parcel parcel) {
            // Reads in the order writeToParcel writes, and any nonzero byte counts as true.
            boolean visible = parcel.readByte() != 0;
            boolean enabled = parcel.readByte() != 0;
            int services = parcel.readInt();
            // The constructor takes services first, unlike the parcel order, so arguments are
            // reordered here; for example bytes 1,0 then int 3 give services 3, visible true,
            // enabled false.
            return new CallWidgetVideoProviderCapabilities(services, visible, enabled);
        }
    };
    private final boolean mEnabled;
    private final boolean mVisible;
    private final int mServices;

    public CallWidgetVideoProviderCapabilities(int services, boolean visible, boolean enabled) {
        mVisible = visible;
        mEnabled = enabled;
        mServices = services;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(mVisible ? (byte) 1 : (byte) 0);
        parcel.writeByte(mEnabled ? (byte) 1 : (byte) 0);
        parcel.writeInt(mServices);
    }
}
