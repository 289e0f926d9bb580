package com.sonyericsson.conversations.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;

import com.android.mms.DownloadManager;
import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.util.PduCache;

/**
 * The app's way to the framework's PduPersister: stored messages always get their thread, a
 * received notification keeps its download mode, and a retrieved message takes the place of its
 * notification.
 */
public final class SomcPduPersister {
    public final PduPersister mPduPersister;
    private final Context mContext;

    private SomcPduPersister(Context context) {
        mContext = context;
        mPduPersister = PduPersister.getPduPersister(context);
    }

    public static SomcPduPersister getSomcPduPersister(Context context) {
        return new SomcPduPersister(context);
    }

    public GenericPdu load(Uri uri) throws MmsException {
        return mPduPersister.load(uri);
    }

    public Uri move(Uri from, Uri to) throws MmsException {
        return mPduPersister.move(from, to);
    }

    public Cursor getPendingMessages(long dueTime) throws MmsException {
        return mPduPersister.getPendingMessages(dueTime);
    }

    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        // Takes the group MMS setting from MmsConfig at the time of the call.
        return persist(pdu, uri, MmsConfig.getGroupMmsEnabled());
    }

    /**
     * Stores the PDU in the given box, in the thread of its recipients (all of them when group
     * MMS is enabled).
     */
    public Uri persist(GenericPdu pdu, Uri uri, boolean groupMmsEnabled) throws MmsException {
        // true asks PduPersister to create or find the thread, so every stored message gets one.
        // null passes no pre-opened part files.
        return mPduPersister.persist(pdu, uri, true, groupMmsEnabled, null);
    }

    /**
     * Stores a received notification or report in the inbox. A notification is marked as not yet
     * downloaded, waiting for the automatic or the manual download.
     */
    public Uri persistMmsNotification(GenericPdu pdu, boolean groupMmsEnabled,
            boolean autoDownload) throws MmsException {
        Uri uri = persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, groupMmsEnabled);
        // Only notifications are marked, with state 128; reports are stored without a download
        // state.
        if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            DownloadManager.DownloadManagerHolder.INSTANCE.markState(uri, 128, autoDownload);
        }
        return uri;
    }

    /**
     * Stores a retrieved message in the inbox and deletes the notification it was announced by.
     *
     * @return The uri of the stored message.
     */
    public Uri persistMmsRetrievedContent(GenericPdu pdu, Uri notificationUri,
            boolean groupMmsEnabled) throws MmsException {
        // The message is stored before the notification is deleted. If persist throws, the
        // notification stays. The delete count is ignored.
        Uri uri = persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, groupMmsEnabled);
        SqliteWrapper.delete(mContext, mContext.getContentResolver(), notificationUri, null,
                null);
        return uri;
    }

    /**
     * Drops the cached PDU of the message holding the given part, so that the part's data is not
     * kept in memory once its brief image is shown.
     */
    public void unloadPartForBriefImage(Uri partUri) {
        // Only the part's message id is read. The cache is purged under that message's uri built
        // from the id, not the part's uri. With no matching row, nothing is purged.
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), partUri,
                new String[] { Telephony.Mms.Part.MSG_ID }, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                PduCache.getInstance().purge(
                        ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
    }
}
