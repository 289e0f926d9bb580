// Stand-in of the RCS service client API: builds a history log uri naming the providers to join.
package com.garvivan.services.rcs.history;

import android.net.Uri;

public class HistoryUriBuilder {

    public final Uri.Builder mUriBuilder;

    public HistoryUriBuilder(Uri uri) {
        mUriBuilder = uri.buildUpon();
    }

    public HistoryUriBuilder appendProvider(int providerId) {
        mUriBuilder.appendQueryParameter("provider", String.valueOf(providerId));
        return this;
    }

    public Uri build() {
        return mUriBuilder.build();
    }
}
