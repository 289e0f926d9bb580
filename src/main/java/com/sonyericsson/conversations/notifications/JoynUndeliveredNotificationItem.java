package com.sonyericsson.conversations.notifications;

import android.content.Context;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;

/**
 * A undelivered notification item, just a text message failed, but the message was undelivered.
 */
public final class JoynUndeliveredNotificationItem extends JoynTextMessageFailedNotificationItem {

    /**
     * Creates a new {@link JoynUndeliveredNotificationItem} instance.
     * <p>
     * Whether the item belongs to a group chat is taken from the conversation id of the
     * undelivered notification.
     *
     * @param context The application context for the created {@link NotificationItem}
     * @param notification the com.velnenor.jms.message.ImUndeliveredNotification notification
     *            to be parsed
     * @param conversation the conversation related to this undelivered message
     * @param forWearable whether the notification should be outputted for wearable
     * @param nextId the next notification id to use
     */
    public JoynUndeliveredNotificationItem(Context context,
            ImUndeliveredNotification notification, Conversation conversation, boolean forWearable,
            int nextId) {
        // The parent constructor runs first, so mIsGroupChat set below overrides whatever the
        // parent chose, based on the undelivered notification rather than the conversation.
        super(context, conversation, forWearable, nextId);

        mIsGroupChat = notification.getImConversationId().isGroupId();
    }

    /**
     * Returns the single-chat delivery failure text even when mIsGroupChat is true, so group chats
     * get the same wording.
     */
    @Override
    public CharSequence getContentText() {
        // TODO add support for group chats
        return mContext.getString(
                R.string.conversation_strings_notification_content_delivery_failed_single_txt);
    }

}
