package com.sonyericsson.conversations.notifications;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony.Mms;

import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.provider.SmsMessageUtil;

/**
 * Shows the number of unread messages as a badge on the launcher icon of the app.
 */
final class BadgeController {

    private final Context mContext;

    BadgeController(Context context) {
        mContext = context;
    }

    /**
     * Counts the unread SMS and MMS messages and sends the count to the launcher.
     */
    void updateIcon() {
        int unreadCount = SmsMessageUtil.getSmsTotalUnreadMessageCount(mContext)
                + getMmsUnreadCount();
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                mContext.getPackageName());
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                ConversationListActivity.class.getName());
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", unreadCount > 0);
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
                String.valueOf(unreadCount));
        mContext.sendBroadcast(intent, "com.sonyericsson.home.permission.RECEIVE_BADGE");
    }

    private int getMmsUnreadCount() {
        Cursor cursor = mContext.getContentResolver().query(Mms.Inbox.CONTENT_URI,
                new String[] { Mms._ID }, Mms.READ + " = ?", new String[] { "0" }, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
