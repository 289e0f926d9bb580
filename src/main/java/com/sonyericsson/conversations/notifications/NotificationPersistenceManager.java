/*
 * Stores an aggregate handler's state as a Bundle flattened through a Parcel into Base64 text, in
 * a private SharedPreferences file with one key per notification type name, and reads it back into
 * a handler. Save and restore must use the same type to find each other's entry. An entry the
 * handler throws on while restoring is deleted, so later restores return early.
 */
package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.velnenor.conversations.debug.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Persists notifications into sharedPreferences
 */
final class NotificationPersistenceManager {

    private final SharedPreferences mDataStorage;

    NotificationPersistenceManager(Context context) {
        mDataStorage = context.getSharedPreferences("notification-persistence", Context.MODE_PRIVATE);
    }

    /**
     * Bundle, then Parcel bytes, then Base64. If writing the bytes fails, nothing is stored and
     * any earlier value for the type stays. apply() writes to disk asynchronously.
     */
    final void saveHandler(NotificationManagerApi.NotificationType type, AggregateHandlerApi aggregateHandler) {

        Bundle aggregateBundle = aggregateHandler.convertToBundle();

        Parcel parcel = Parcel.obtain();
        aggregateBundle.writeToParcel(parcel, 0);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(parcel.marshall());
        } catch (IOException e) {
            LogUtil.e("Couldn't save notification aggregation handler", e);
            byteArrayOutputStream = null;
        } finally {
            // Recycled in finally so the pooled Parcel is returned even if marshalling fails.
            parcel.recycle();
        }

        String saveString = null;
        if (byteArrayOutputStream != null) {
            byte[] bytes = byteArrayOutputStream.toByteArray();
            saveString = Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        if (saveString != null) {
            mDataStorage.edit().putString(type.toString(), saveString).apply();
        }
    }

    /**
     * A missing key leaves the handler as it was.
     */
    final void restoreHandlerItemsIfPossible(NotificationManagerApi.NotificationType type,
            AggregateHandlerApi aggregateHandler) {

        String restoreString = mDataStorage.getString(type.toString(), null);
        if (restoreString == null) {
            return;
        }
        byte[] data;
        Parcel parcel = Parcel.obtain();
        Bundle aggregateBundle;
        try {
            data = Base64.decode(restoreString, Base64.DEFAULT);
            parcel.unmarshall(data, 0, data.length);
            // readBundle reads from the current position, so the parcel is rewound to the start of
            // the unmarshalled data.
            parcel.setDataPosition(0);

            // The class loader lets the Bundle resolve this package's Parcelable classes.
            aggregateBundle = parcel.readBundle(getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
        if (aggregateBundle == null) {
            return;
        }
        // Only a RuntimeException from the handler is caught. The bad entry is then removed.
        try {
            aggregateHandler.restoreFromBundle(aggregateBundle);
        } catch (RuntimeException e) {
            LogUtil.d("Couldn't restore notification handler items: "+type);
            mDataStorage.edit().remove(type.toString()).apply();
        }
    }

}
