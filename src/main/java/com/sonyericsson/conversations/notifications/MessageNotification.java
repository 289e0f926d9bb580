package com.sonyericsson.conversations.notifications;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.provider.TelephonyExtra;

/**
 * Base class for all notifications that are message related.
 */
abstract class MessageNotification extends Notification {
    /**
     * These fields are filled by updateIndicatorInfo and read by the builders and by subclasses.
     */
    protected int mNrOfThreads;

    protected int mNrOfMessages;

    /**
     * The URI sent with the click intent: the whole threads list when several threads are
     * involved, otherwise the single thread.
     */
    protected Uri mNrOfUri;

    protected long mThreadId;

    /**
     * Constructor.
     *
     * @param context The context (Should be service)
     * @param id The notification id.
     */
    protected MessageNotification(final Context context, final int id) {
        super(context, id);
    }

    /**
     * Creates a notification for one or more messages.
     *
     * @param iconResId The icon used for the notification.
     * @param contentText The notification content text.
     * @return The notification
     */
    protected android.app.Notification createMessageNotification(final int iconResId,
            final String contentText) {
        String contextTitle = null;

        if (mNrOfThreads > 1) {
            contextTitle = mContext
                    .getString(R.string.conversation_strings_notification_title_messaging_txt);
            mNrOfUri = TelephonyExtra.SemcThreads.CONTENT_URI;
        } else {
            final Conversation conv = Conversation.fromThreadId(mContext, mThreadId);
            if (conv != null) {
                contextTitle = ParticipantUtils.formatList(mContext, conv.getParticipants());
            } else {
                contextTitle = mContext
                        .getString(R.string.conversation_strings_notification_title_messaging_txt);
            }
            mNrOfUri = ContentUris.withAppendedId(TelephonyExtra.SemcThreads.CONTENT_URI, mThreadId);
        }

        return createDefaultNotification(iconResId, contextTitle, contentText, createClickIntent());
    }

    /**
     * Creates a notification builder or one or more messages. It is up to the
     * user to call set style on the builder i order to get expandable support.
     *
     * @param iconResId The icon used for the notification.
     * @param contentText The notification content text.
     * @return The notification builder
     */
    protected android.app.Notification.Builder createMessageNotificationBuilder(final int iconResId,
            final String contentText) {
        String contextTitle = null;

        if (mNrOfThreads > 1) {
            contextTitle = mContext
                    .getString(R.string.conversation_strings_notification_title_messaging_txt);
            mNrOfUri = TelephonyExtra.SemcThreads.CONTENT_URI;
        } else {
            final Conversation conv = Conversation.fromThreadId(mContext, mThreadId);
            if (conv != null) {
                contextTitle = ParticipantUtils.formatList(mContext, conv.getParticipants());
            } else {
                contextTitle = mContext
                        .getString(R.string.conversation_strings_notification_title_messaging_txt);
            }
            mNrOfUri = ContentUris.withAppendedId(TelephonyExtra.SemcThreads.CONTENT_URI, mThreadId);
        }

        return createDefaultNotificationBuilder(iconResId, contextTitle, contentText, createClickIntent());
    }


    /**
     * Opens the conversation list as a new task and clears activities above it. The bundle holds
     * the target URI and thread count.
     */
    private Intent createClickIntent() {
        Intent clickIntent = new Intent();
        Bundle bundle = new Bundle();
        clickIntent.setClass(mContext, ConversationListActivity.class);
        clickIntent.setAction(Intent.ACTION_MAIN);
        clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        clickIntent.putExtra("com.sonyericsson.action.back", "com.sonyericsson.conversation.conversationlist");
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bundle.putString("unReadMessageUri", mNrOfUri.toString());
        bundle.putInt("unReadMessageThreads", mNrOfThreads);
        clickIntent.putExtras(bundle);
        return clickIntent;
    }

    /**
     * One aggregate row comes back: the thread count, the summed count and an _id. The _id is used
     * only when exactly one thread matches; otherwise mThreadId is -1. A null sum is read as 0.
     */
    protected void updateIndicatorInfo(Context context, final String countSemcThreadsColumn) {
        // Query threads table for the number of threads with a non-zero count in the given
        // column, the summed count and the thread id.
        final String[] columns = {
                "_id", "COUNT(_id)",
                "SUM(" + countSemcThreadsColumn + ")"
        };
        final String selection = countSemcThreadsColumn + " > 0";
        final Cursor cursor = context.getContentResolver().query(
                TelephonyExtra.SemcThreads.CONTENT_URI,
                columns, selection, null, "date DESC");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mNrOfThreads = cursor.getInt(1);
                    mNrOfMessages = (cursor.isNull(2)) ? 0 : cursor.getInt(2);
                    if (mNrOfThreads == 1) {
                        mThreadId = cursor.isNull(0) ? -1 : cursor.getLong(0);
                    } else {
                        mThreadId = -1;
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns -1 when the message cannot be queried or has no row.
     */
    protected long findThreadId(final Context ctx, final Uri msgUri) {
        long threadId = -1;
        final Cursor cursor = ctx.getContentResolver().query(msgUri,
                new String[] { "thread_id" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return threadId;
    }


}
