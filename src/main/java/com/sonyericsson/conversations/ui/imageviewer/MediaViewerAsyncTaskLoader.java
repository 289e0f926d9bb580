/*
 * Builds, off the main thread, the list of images the viewer pages through. With a scheduled draft
 * id other than -1, it lists the image URIs of that draft. Otherwise, it gathers image parts of
 * the thread's MMS messages and image files from the conversation's RCS cursor, then sorts the two
 * by timestamp when both are present. Results are cached in mData: a restart redelivers the cache
 * and reloads only on a content change or an empty cache. An empty result is returned as null.
 */
package com.sonyericsson.conversations.ui.imageviewer;

import android.annotation.SuppressLint;
import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.model.MessageUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class MediaViewerAsyncTaskLoader extends AsyncTaskLoader<List<MediaViewerData>> {
    /**
     * The MMS content URI with a part segment appended; used both to query parts and as the base
     * of each image URI.
     */
    private static final Uri MMS_PART_URI = Telephony.Mms.CONTENT_URI.buildUpon().appendPath("part").build();
    private ConversationId mConversationId;
    /**
     * Last delivered result, reused by onStartLoading and cleared on reset.
     */
    private List<MediaViewerData> mData;
    private long mScheduledDraftId;
    private final long mThreadId;

    /**
     * Per-message date in milliseconds and sent flag, kept by MMS id so part rows can be matched
     * to their message.
     */
    static final class MessageDetails {
        final boolean mIsSentMessage;
        final long mMessageDate;

        private MessageDetails(long messageDate, boolean isSentMessage) {
            this.mMessageDate = messageDate;
            this.mIsSentMessage = isSentMessage;
        }
    }

    MediaViewerAsyncTaskLoader(Context context, long threadId, ConversationId conversationId, long scheduledDraftId) {
        super(context);
        this.mThreadId = threadId;
        this.mConversationId = conversationId;
        this.mScheduledDraftId = scheduledDraftId;
    }

    @SuppressLint({"UseSparseArrays"})
    private List<MediaViewerData> getMmsImageList() {
        // Selects the thread's messages, skips msg_box 3 and keeps only the three listed m_type
        // values.
        try (Cursor c = getContext().getContentResolver().query(Telephony.Mms.CONTENT_URI, new String[]{"_id", "msg_box", "date"}, "thread_id = ? AND msg_box != 3 AND (m_type = 128 OR m_type = 132 OR m_type = 130)", new String[]{String.valueOf(this.mThreadId)}, null)) {
            if (c != null && c.moveToFirst()) {
                int idColumnIndex = c.getColumnIndexOrThrow("_id");
                int msgBoxColumnIndex = c.getColumnIndexOrThrow("msg_box");
                int dateColumnIndex = c.getColumnIndexOrThrow("date");
                Map<Long, MessageDetails> map = new HashMap<>();
                // Builds the part filter from the message ids; ids 5 and 9 give "mid IN (5,9) AND
                // ct like 'image/%'".
                StringBuilder builder = new StringBuilder("mid IN (");
                do {
                    long id = c.getLong(idColumnIndex);
                    builder.append(String.valueOf(id));
                    // MMS dates are stored in seconds; message box 1 is the inbox
                    map.put(id, new MessageDetails(TimeUnit.SECONDS.toMillis(c.getLong(dateColumnIndex)), c.getInt(msgBoxColumnIndex) != 1));
                    // The comma goes only between ids, so the list never ends with one.
                    if (!c.isLast()) {
                        builder.append(",");
                    }
                } while (c.moveToNext());
                builder.append(") AND ct like 'image/%'");
                return getImageDetails(builder.toString(), map);
            }
            // No cursor or no rows gives null, which loadInBackground treats like an empty list.
            return null;
        }
    }

    private List<MediaViewerData> getImageDetails(String selection, Map<Long, MessageDetails> msgIdToMsgDetails) {
        // Second query over the parts table; each row's mid is looked up in the map to get its
        // message date and direction.
        try (Cursor data = getContext().getContentResolver().query(MMS_PART_URI, new String[]{"_id", "mid", "ct"}, selection, null, null)) {
            if (data != null && data.moveToFirst()) {
                int idColumnIndex = data.getColumnIndexOrThrow("_id");
                int contentTypeIndex = data.getColumnIndexOrThrow("ct");
                int midColumnIndex = data.getColumnIndexOrThrow("mid");
                List<MediaViewerData> imageList = new ArrayList<>();
                do {
                    // The URI is the part URI plus the part id, so part 42 becomes part/42. The
                    // message id goes in as a string, and the final false marks an MMS item.
                    MediaViewerData imageDetails = new MediaViewerData(ContentUris.withAppendedId(MMS_PART_URI, data.getLong(idColumnIndex)), data.getString(contentTypeIndex), Long.toString(data.getLong(midColumnIndex)), msgIdToMsgDetails.get(data.getLong(midColumnIndex)).mMessageDate, msgIdToMsgDetails.get(data.getLong(midColumnIndex)).mIsSentMessage, false);
                    imageList.add(imageDetails);
                } while (data.moveToNext());
                return imageList;
            }
            return null;
        }
    }

    private List<MediaViewerData> getRcsImageList() {
        List<MediaViewerData> imageList = new ArrayList<>();
        try (Cursor cursor = MessageUtil.getImFileCursor(this.mConversationId)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 for a missing column instead of throwing, unlike the
                // MMS queries.
                int columnMimeType = cursor.getColumnIndex("mime_type");
                int columnContent = cursor.getColumnIndex("content");
                int columnTimeStamp = cursor.getColumnIndex("timestamp");
                int columnMsgDirection = cursor.getColumnIndex("direction");
                int columnIndex = cursor.getColumnIndex("id");
                do {
                    String mimeType = cursor.getString(columnMimeType);
                    // Rows that are not images are skipped, so a cursor with rows but no images
                    // yields an empty list, not null.
                    if (ContentType.isImageType(mimeType)) {
                        // Direction 1 is taken as a sent message; the final true marks an RCS
                        // item.
                        MediaViewerData imageFileData = new MediaViewerData(Uri.parse(cursor.getString(columnContent)), mimeType, cursor.getString(columnIndex), cursor.getLong(columnTimeStamp), cursor.getInt(columnMsgDirection) == 1, true);
                        imageList.add(imageFileData);
                    }
                } while (cursor.moveToNext());
                return imageList;
            }
            return null;
        }
    }

    @Override
    public void deliverResult(List<MediaViewerData> data) {
        // Results arriving after a reset or while stopped are dropped and not cached.
        if (!isReset() && isStarted()) {
            this.mData = data;
            super.deliverResult(data);
        }
    }

    @Override
    protected final void onStartLoading() {
        // A cached list is sent at once; a fresh load runs only if content changed or nothing is
        // cached.
        if (this.mData != null) {
            deliverResult(this.mData);
        }
        if (takeContentChanged() || this.mData == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        super.onReset();
        // Cancels any running load and drops the cache, so the next start reloads from scratch.
        onStopLoading();
        this.mData = null;
    }

    @Override
    public final List<MediaViewerData> loadInBackground() {
        // -1 selects the normal thread path; any other id reads the scheduled draft instead.
        if (this.mScheduledDraftId != -1L) {
            Draft draft = ApiHolder.getApis().getDraftsManager().getScheduledDraft(this.mScheduledDraftId);
            if (draft == null) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("Can't find the scheduled draft in db");
                }
                // A missing draft yields null, just as an empty result does.
                return null;
            }
            List<MediaViewerData> scheduledMessageImageList = new ArrayList<>();
            for (Uri uri : draft.getUris()) {
                String mimeType = MediaUtil.getMimeType(getContext(), uri);
                if (ContentType.isImageType(mimeType)) {
                    // Every image shares the draft's id and scheduled time and is marked as sent.
                    scheduledMessageImageList.add(new MediaViewerData(uri, mimeType, String.valueOf(draft.getId()), draft.getScheduledTime(), true, false));
                }
            }
            return scheduledMessageImageList;
        }
        List<MediaViewerData> imageList = new ArrayList<>();
        // Both sources are always queried; either may return null.
        List<MediaViewerData> mmsImageDetailsList = getMmsImageList();
        List<MediaViewerData> rcsImageDetailsList = getRcsImageList();
        int mmsImageDetailsCount = 0;
        int rcsImageDetailsCount = 0;
        if (mmsImageDetailsList != null && !mmsImageDetailsList.isEmpty()) {
            imageList.addAll(mmsImageDetailsList);
            mmsImageDetailsCount = mmsImageDetailsList.size();
        }
        if (rcsImageDetailsList != null && !rcsImageDetailsList.isEmpty()) {
            imageList.addAll(rcsImageDetailsList);
            rcsImageDetailsCount = rcsImageDetailsList.size();
        }
        // An empty combined list becomes null, so callers see null rather than an empty list.
        if (imageList.size() <= 0) {
            return null;
        }
        // Both sources are present, so merge them by message time
        if (mmsImageDetailsCount > 0 && rcsImageDetailsCount > 0) {
            // Ascending by timestamp: an RCS image at 500 sorts before an MMS image at 1000.
            Collections.sort(imageList, new Comparator<MediaViewerData>() {
                @Override
                public final int compare(MediaViewerData mediaViewerData, MediaViewerData otherMediaViewerData) {
                    return Long.compare(mediaViewerData.mMessageTimestamp, otherMediaViewerData.mMessageTimestamp);
                }
            });
        }
        // With a single source, the list keeps that source's cursor order.
        return imageList;
    }
}
