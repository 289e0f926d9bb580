package com.android.mms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;
import android.database.sqlite.SqliteWrapper;

/**
 * A pdu download manager. Takes care of finding if an incoming MMS should be downloaded or not and
 * then marks the state of download to the pdu given as argument if download should occur.
 */
public final class DownloadManager {

    /**
     * Set only by init. Every other method uses it without a null check, so init must run before
     * any of them.
     */
    private Context mContext;

    /**
     * INSTANCE is created when this holder class is first used, and the JVM's class initialization
     * makes that creation happen once.
     */
    public static final class DownloadManagerHolder {

        public static final DownloadManager INSTANCE = new DownloadManager();
    }

    /**
     * Init method that only binds a context.
     *
     * @param context to bind
     */
    public final void init(final Context context) {
        // Later calls keep the first context and only warn, so the context cannot be replaced.
        if (mContext != null) {
            LogUtil.w("Already initialized.");
        } else {
            mContext = context;
        }
    }

    /**
     * Determine if a pdu should start download automatically.
     *
     * @param subId The slot from which the pdu was received.
     * @return true if a pdu associated with selected slot should be auto-downloaded.
     */
    public final boolean isAuto(final int subId) {
        boolean isAutomatic;
        final boolean isRoaming = SubscriptionUtil.getInstance().isNetworkRoaming(subId);
        final SettingsManager settingsManager = SettingsManager.getInstance(mContext);

        // Use allow automatic data retrieval setting if we want to download at all.
        final boolean wantToDownload =
                settingsManager.isMmsAutoRetrievalEnabled();
        if (Log.isLoggable("Conversations", Log.VERBOSE)) {
            LogUtil.v("Should auto download without roaming: " + wantToDownload);
        }
        // Auto download happens only if retrieval is enabled and the subscription is either not
        // roaming or allows retrieval while roaming.
        if (wantToDownload) {

            // If user wants to download, check the state of the receiving subscription roaming.
            final boolean allowDataRetrievalDuringRoaming =
                    settingsManager.isMmsRetrievalDuringRoamingEnabled();
            if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                LogUtil.v("Should auto download during roaming: "
                        + allowDataRetrievalDuringRoaming);
            }

            // We can auto retrieve, but if we are roaming and do not allow auto retrieval during
            // roaming we cannot auto retrieve. In other cases, we are still OK.
            isAutomatic = !(isRoaming && !allowDataRetrievalDuringRoaming);
        } else {
            isAutomatic = false;
        }
        return isAutomatic;
    }

    /**
     * Marks a pdu either to downloading or not as defined in current configuration.
     *
     * @param uri The uri of pdu to download
     * @param state The state of the pdu
     * @param subId The sub id of pdu to download
     */
    public final void markState(final Uri uri, final int state, final int subId) {
        // Roaming state and settings are read at call time, so two calls may mark differently.
        markState(uri, state, isAuto(subId));
    }

    /**
     * Marks a pdu either to downloading if given param auto is true. Otherwise, unless the state
     * is 135, sets the flag 4 on the current state.
     *
     * @param uri The uri of pdu to download
     * @param state The state of the pdu
     * @param auto should the state be marked as ready to download automatically
     */
    public final void markState(final Uri uri, final int state, final boolean auto) {
        // A state of 135 is stored unchanged. Otherwise flag 4 is added when not auto, so 128
        // becomes 132.
        markState(uri, (state == 135 || auto) ? state
                : (state | 4));
    }

    /**
     * Marks a pdu to state as given as argument.
     *
     * @param uri The uri of pdu to download
     * @param state The state of the pdu
     */
    private void markState(final Uri uri, final int state) {
        final ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.STATUS, state);
        // No selection is given, so every row addressed by uri is updated. The updated-row count
        // is ignored.
        SqliteWrapper.update(mContext, mContext.getContentResolver(),
                uri, values, null, null);
    }

    /**
     * Gets the downloading state of a pdu.
     *
     * @param uri The pdu
     * @return The downloading state as if downloaded or downloading
     */
    public final int getState(final Uri uri) {
        final Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                uri, new String[] {
                    Telephony.Mms.STATUS
                }, null, null, null);
        // A null cursor or an empty result both fall through to the default 128.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(0);
                    // Clears flag 4 set by markState, so a stored 132 reads as 128. Callers cannot
                    // see from this value whether auto download was withheld.
                    status &= ~4;
                    return status;
                }
            } finally {
                // Runs in finally, so the cursor is closed even when returning from inside the
                // try.
                cursor.close();
            }
        }
        // Normally this won't occur, but if no state can be read a default state is returned.
        return 128;
    }

}
