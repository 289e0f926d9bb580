// Stand-in of the RCS service client API: what a contact's RCS client can do.
package com.garvivan.services.rcs.capability;

public class Capabilities {

    public final boolean mFileTransfer;

    public final boolean mGeolocPush;

    Capabilities(boolean fileTransfer, boolean geolocPush) {
        mFileTransfer = fileTransfer;
        mGeolocPush = geolocPush;
    }
}
