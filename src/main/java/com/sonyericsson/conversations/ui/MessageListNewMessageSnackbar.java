package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.notifications.NotificationUtil;
import com.sonyericsson.conversations.view.Snackbar;

import java.util.Set;

/**
 * Snackbar notifying about new messages in the message list.
 */
public class MessageListNewMessageSnackbar extends Snackbar {

    /** Key of the last unread message seen on a previous update. */
    private String mLastMsgKey;

    public MessageListNewMessageSnackbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Remember the last message key on a document update, and check if it was read.
     * Show snackbar if it was.
     */
    public final void checkLastMessageOnDataSetChanged(Message lastMessage,
            Set<String> scrolledOffMessageKeys) {
        String lastMsgKey = lastMessage.getKey();

        // An unread last message either repeats the alert while the snackbar shows or remembers
        // its key; the user's own messages (a sent MMS is stored unread) are not new to them.
        if (!lastMessage.mRead && !lastMessage.isSentMessage()) {
            // Last message is not read yet.
            if (mIsShowing) {
                NotificationUtil.playNotificationSoundAndVibrate(getContext());
            } else {
                // Remember this message for next time.
                mLastMsgKey = lastMsgKey;
            }
            return;
        }
        // Shown only when the message noted as unread earlier is now read, is still the last one,
        // and was not scrolled off screen.
        if (!mIsShowing && lastMsgKey.equals(mLastMsgKey)
                && !scrolledOffMessageKeys.contains(lastMsgKey)) {
            NotificationUtil.playNotificationSoundAndVibrate(getContext());
            setSnackbarVisible(true);
        }
        // The key is cleared once the message is read, so the same message alerts at most once.
        mLastMsgKey = null;
    }
}
