/*
 * Builds the app's DrawableMapView with an API key from CredentialManager, or with the fixed test
 * key when test mode is set. It remembers the last result for getMapView.
 */
package com.sonyericsson.conversations.location.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.credentialmanagerservice.CredentialManager;

public final class MapViewFactory {
    private final static String KEY_FOR_TEST = "YOUR_MAPS_API_KEY";
    private final static String TAG = "MapViewFactory";
    /**
     * Holds only the result of the most recent createMapView call, which may be null.
     */
    private static DrawableMapView mMapView;
    private static boolean mIsForTest = false;

    private MapViewFactory() {
    };

    public static DrawableMapView createMapView(Context context) {
        String key = null;
        if (mIsForTest) {
            key = KEY_FOR_TEST;
        } else {
            key = CredentialManager.getKey();
        }

        // With a null or empty key no view is built and the remembered view is cleared too, so
        // both createMapView and getMapView can return null.
        if (key != null && !TextUtils.isEmpty(key)) {
            Log.d(TAG, "Get the key!");
            mMapView = new DrawableMapView(context, key);
        } else {
            mMapView = null;
        }
        return mMapView;
    }

    public static void setIsTestMapView(boolean isForTest) {
        mIsForTest = isForTest;
    }

    public static DrawableMapView getMapView() {
        return mMapView;
    }
}
