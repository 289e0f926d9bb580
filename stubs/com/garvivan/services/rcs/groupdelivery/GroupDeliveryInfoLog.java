// Stand-in of the RCS service client API: the group delivery log (RcsLogProvider).
package com.garvivan.services.rcs.groupdelivery;

import android.net.Uri;

import com.garvivan.services.rcs.RcsLogProvider;

public final class GroupDeliveryInfoLog {

    public static final Uri CONTENT_URI = RcsLogProvider.uri("groupdelivery");

    private GroupDeliveryInfoLog() {
    }
}
