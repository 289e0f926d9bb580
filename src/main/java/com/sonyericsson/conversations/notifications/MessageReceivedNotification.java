/*
 * Builds the notification for unread incoming messages and keeps widgets, the home badge and a
 * receiver component in step with the unread count. getNotification refreshes the counts from the
 * unread_count column, broadcasts when the count changed or a message arrived, and builds the
 * notification. It shows the count for several messages or the text of the single unread one, and
 * adds an expanded text or picture style when possible. mType and mAddress are set while the
 * ticker is built and are later read by addNotificationAlert for the contact LED colour.
 */
package com.sonyericsson.conversations.notifications;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.android.mms.MmsConfig;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.transaction.SmsUpdateNotificationsReceiver;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.util.ComponmentEnabler;
import com.sonyericsson.conversations.util.ContactLookup;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.provider.MessageProjection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Bidi;

/**
 * This class handles notifications of incoming messages.
 */
class MessageReceivedNotification extends MessageNotification {
    private static final String TAG = "MessageReceivedNotification";

    /**
     * This LED colour is used only when NotificationUtil reports no notification provider.
     */
    private static final int LED_COLOR = 0xffffffff;

    /**
     * These hold the first participant's address and type from the latest ticker, or the values a
     * subclass sets before calling addNotificationAlert.
     */
    protected String mAddress;

    protected int mType;

    public MessageReceivedNotification(final Context context, final int id) {
        super(context, id);
        // This sentinel makes the first getNotification see a changed count, so the first refresh
        // always broadcasts unless the real count is also Integer.MAX_VALUE.
        mNrOfMessages = Integer.MAX_VALUE;
    }

    @Override
    protected android.app.Notification getNotification(final Uri messageUri, final boolean should) {
        android.app.Notification notification = null;

        // The count must be captured before updateIndicatorInfo overwrites mNrOfMessages, because
        // the broadcasts compare the old and new values.
        final int prevUnreadCount = mNrOfMessages;

        updateIndicatorInfo(mContext, "unread_count");

        sendNotificationBroadcasts(prevUnreadCount, mNrOfMessages, messageUri);

        // The update receiver is enabled only while unread messages exist and disabled once the
        // count reaches zero.
        ComponmentEnabler.setComponmentEnabledState(mContext, SmsUpdateNotificationsReceiver.class,
                (mNrOfMessages > 0));

        if (mNrOfMessages > 0) {
            Message unreadMessage = null;
            int iconResId = R.drawable.conv_notify;

            // A null text here marks the single-message case, which then loads the unread message
            // itself.
            String contentText = (mNrOfMessages > 1) ? mContext.getString(
                    R.string.conversation_strings_notification_content_message_received_multiple_txt,
                    mNrOfMessages)
                    : null;

            if (contentText == null) {
                // When exactly one thread has unread messages, updateIndicatorInfo set mThreadId
                // to that thread. Otherwise it is -1 and the lookup may return nothing, which
                // falls back to the generic single text.
                unreadMessage = getUnreadMessage(mContext, mThreadId);
                if (unreadMessage != null) {
                    contentText = unreadMessage.toString();
                    if (unreadMessage.isUrgent()) {
                        iconResId = R.drawable.conv_notify_msg_urgent;
                    }
                } else {
                    contentText = mContext
                            .getString(R.string.conversation_strings_notification_content_message_received_single_txt);
                }
            }
            if (contentText != null) {
                // Carriage returns are removed so the text shows as line breaks only.
                contentText = contentText.replaceAll("\r", "");
            }

            android.app.Notification.Builder nb = createMessageNotificationBuilder(iconResId, contentText);
            updateNotificationBuilder(nb, contentText, unreadMessage);
            notification = nb.getNotification();

            if (messageUri != null) {
                // The ticker is built only for a newly arrived message. It also sets mType and
                // mAddress, which is why it must come before addNotificationAlert.
                notification.tickerText = createAlertTicker(messageUri);
            }

            // The should flag controls only the sound, vibration and LED. Without it the
            // notification is rebuilt silently.
            if (should && notification != null) {
                addNotificationAlert(notification);
            }
        }
        return notification;
    }

    /**
     * A style is added only for a single unread message in one thread. Type 0 gets a big text
     * style, and type 1 is treated as MMS and gets its first image as a big picture with the text
     * as summary. The classes and methods are looked up by reflection, so on a platform lacking
     * them the failure is only logged and the builder keeps its plain layout.
     */
    private void updateNotificationBuilder(android.app.Notification.Builder nb, String contentText,
            Message message) {
        /*
         * Do not add style to notification builder for grouped messages (this
         * means that Message Received Notification can be updated to show one unread message).
         */
        if (mNrOfThreads == 1 && message != null) {
            if (message.type == 0) {
                try {
                    Class BigTextStyleClass = Class.forName("android.app.Notification$BigTextStyle");
                    Object bigTextStyle = BigTextStyleClass.newInstance();
                    Method bigTextMethod = BigTextStyleClass.getMethod("bigText",
                            new Class[] {CharSequence.class});
                    bigTextMethod.invoke(bigTextStyle, contentText);

                    Class builderClass = android.app.Notification.Builder.class;
                    Class notificationStyleClass = Class.forName("android.app.Notification$Style");
                    Method stylMethod = builderClass.getMethod("setStyle",
                            new Class[] {notificationStyleClass});

                    stylMethod.invoke(nb, bigTextStyle);
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "Do not support BigTextStyle notification");
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "Do not support BigTextStyle notification");
                } catch (InstantiationException e) {
                    Log.e(TAG, "Do not support BigTextStyle notification");
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Do not support BigTextStyle notification");
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Do not support BigTextStyle notification");
                }
            } else if (message.type == 1) {
                // If the message has no image, no style is set.
                Bitmap bm = getFirstImageInMessage((MmsMessage)message);
                if (bm != null) {
                    try {
                        Class BigPictureStyleClass =
                                Class.forName("android.app.Notification$BigPictureStyle");
                        Object bigPictureStyle = BigPictureStyleClass.newInstance();
                        Method bigMethod = BigPictureStyleClass.getMethod("bigPicture",
                                new Class[] {Bitmap.class});
                        bigMethod.invoke(bigPictureStyle, bm);

                        Method bigSumaryMethod = BigPictureStyleClass.getMethod("setSummaryText",
                                new Class[] {CharSequence.class});
                        bigSumaryMethod.invoke(bigPictureStyle, contentText);

                        Class builderClass = android.app.Notification.Builder.class;
                        Class notificationStyleClass = Class
                                .forName("android.app.Notification$Style");
                        Method stylMethod = builderClass.getMethod("setStyle",
                                new Class[] {notificationStyleClass});

                        stylMethod.invoke(nb, bigPictureStyle);
                    } catch (ClassNotFoundException e) {
                        Log.e(TAG, "Do not support BigPictureStyle notification");
                    } catch (NoSuchMethodException e) {
                        Log.e(TAG, "Do not support BigPictureStyle notification");
                    } catch (InstantiationException e) {
                        Log.e(TAG, "Do not support BigPictureStyle notification");
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "Do not support BigPictureStyle notification");
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "Do not support BigPictureStyle notification");
                    }
                }
            }
        }
    }

    /**
     * Walks the slides in order and returns the bitmap of the first slide that has an image. It
     * returns null for a missing or empty slideshow, when no slide has an image, or when loading
     * the slideshow throws MmsException.
     */
    private Bitmap getFirstImageInMessage(MmsMessage message) {
        SlideModel slide;
        Bitmap bm = null;
        try {
            SlideshowModel slideShow = message.getSlideshow();
            if (slideShow == null || slideShow.size() <= 0) {
                return bm;
            }
            int i;
            for (i = 0; i < slideShow.size(); i++) {
                slide = slideShow.get(i);
                if (slide.hasImage()) {
                    bm = slide.getImage().getBitmap();
                    break;
                }
            }
        } catch (MmsException e) {
            Log.w(TAG, "create notification - failed to get the slideshow");
            return bm;
        }
        return bm;
    }

    /**
     * Builds "participants:text" for the arriving message, with line breaks turned into spaces. As
     * a side effect it records the first participant's type and address. When the message text
     * cannot be read, it returns only the single-message string, without participants.
     */
    private String createAlertTicker(final Uri messageUri) {
        StringBuilder ticker = new StringBuilder();
        String participants = null;
        String messageText = null;

        if (messageUri != null) {
            long threadId = findThreadId(mContext, messageUri);
            final Conversation conv = Conversation.fromThreadId(mContext, threadId);
            if (conv != null && conv.getParticipants().size() > 0) {
                participants = ParticipantUtils.formatList(mContext, conv.getParticipants());
                mType = conv.getParticipants().get(0).getType();
                mAddress = conv.getParticipants().get(0).getAddress();
            }
            final Message message = Message.fromUri(mContext, messageUri);
            if (message != null) {
                messageText = message.toString().replaceAll("\n", " ").replaceAll("\r", " ");
            }
        }
        Bidi messageTextBidi = null;
        // If Bidi rejects the text, messageTextBidi stays null. The null checks below then skip
        // both the plus move and the space after the colon.
        try {
            messageTextBidi = new Bidi(
                    messageText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        } catch (IllegalArgumentException e) {
            // No text direction available, the ticker is built without it
        }

        if (participants != null) {
            // For right-to-left or mixed text, a leading plus of a global number is moved to the
            // end. For example, "+4612345" becomes "4612345+".
            if (participants.startsWith("+") && PhoneNumberUtils.isGlobalPhoneNumber(participants)
                    && (messageTextBidi != null && (
                    messageTextBidi.isRightToLeft() || messageTextBidi.isMixed()))) {
                participants = participants.replace("+", "") + "+";
            }
            ticker.append(participants);
        } else {
            ticker.append(mContext
                    .getString(R.string.conversation_strings_notification_title_messaging_txt));
        }

        ticker.append(':');
        // A space follows the colon only for purely left-to-right text.
        if (messageTextBidi != null && (
                messageTextBidi.isLeftToRight() && !messageTextBidi.isMixed())) {
            ticker.append(' ');
        }
        if (messageText != null) {
            ticker.append(messageText);
        } else {
            return mContext.getString(R.string.conversation_strings_notification_content_message_received_single_txt);
        }
        return ticker.toString();
    }

    /**
     * Gets the unread message with threadId.
     *
     * @param ctx The context.
     * @param threadId The thread id.
     * @return The first unread message in the specified thread.
     */
    private static Message getUnreadMessage(final Context ctx, final long threadId) {
        // The query keeps only rows with read = 0 and sorts them by normalized_date with no
        // direction, so it is ascending. The first row is therefore the oldest unread message. It
        // returns null when the query gives no row.
        Message msg = null;
        // Query for unread messages in the thread.
        final Uri conversationUri = ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId)
                .buildUpon().appendQueryParameter("semc_ext", "true").build();
        final String where = "read = 0";
        final Cursor cur = ctx.getContentResolver().query(
                conversationUri, MessageProjection.COMMON_PROJECTION,
                where, null, "normalized_date");
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    msg = MessageUtil.fromCursor(ctx, cur,
                            MessageProjection.MessageProjectionType.COMMON);
                }
            } finally {
                cur.close();
            }
        }
        return msg;
    }

    /**
     * Broadcasts new state to widgets and badges.
     *
     * @param prevUnreadCount Previous unread count.
     * @param unreadCount The unread count.
     * @param messageUri The new message, or null.
     */
    private void sendNotificationBroadcasts(final int prevUnreadCount,
            final int unreadCount, final Uri messageUri) {
        // This broadcasts only when the count changed or a new message arrived, so repeated
        // updates with the same count send nothing.
        if (prevUnreadCount != unreadCount || messageUri != null) {

            // Broadcast widget and badge updates

            // Widget
            Intent intent = new Intent("com.sonyericsson.conversations.intent.action.MESSAGE_RECEIVED_NOTIFICATION_UPDATED");
            intent.putExtra("com.sonyericsson.conversations.intent.extra.UNREAD_COUNT", unreadCount);
            if (messageUri != null) {
                intent.putExtra("com.sonyericsson.conversations.intent.extra.NEW_MESSAGE_URI", messageUri);
            }
            // The widget broadcast carries the count and, when present, the new message uri, and
            // only holders of the conversations permission receive it.
            mContext.sendBroadcast(intent, "com.sonyericsson.permission.CONVERSATIONS_RECEIVE_NOTIFICATIONS");

            // Badge
            intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", mContext.getPackageName());
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                    ConversationListActivity.class.getName());
            // The badge is shown only for a positive count and carries the count as text, for
            // example "3".
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", (unreadCount > 0));
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(unreadCount));
            mContext.sendBroadcast(intent, "com.sonyericsson.home.permission.RECEIVE_BADGE");
        }
    }

    /**
     * Adds vibration, sound and LED settings to the notification, and the LED colour depends on
     * mType and mAddress being set beforehand. Assigning DEFAULT_VIBRATE replaces any earlier
     * defaults, and DEFAULT_SOUND is then OR-ed in only when the configured sound file is not
     * accessible.
     */
    protected void addNotificationAlert(final android.app.Notification notification) {
        if (MmsConfig.isNotificationVibrateEnabled()) {
            notification.defaults = android.app.Notification.DEFAULT_VIBRATE;
        }

        final String url = MmsConfig.getTranslatedNotificationSound(mContext);
        if (NotificationUtil.soundFileAccessible(mContext, url)) {
            notification.sound = Uri.parse(url);
        } else {
            notification.defaults |= android.app.Notification.DEFAULT_SOUND;
        }

        if (NotificationUtil.isNotificationProviderAvailable(mContext)) {
            ContactLookup.ContactMatch match = ContactLookup.getInstance().getMatch(
                    mType == 2, mAddress);
            // A match counts only if it has a name. A contact colour of 0 means none is set, so
            // the general incoming-message colour is used instead.
            boolean isValidMatch = match != null && match.name != null;
            if (isValidMatch) {
                int contactColor = ContactLookup.getContactLedColor(mContext,
                        mType == 2, mAddress);
                if (contactColor != 0) {
                    notification.ledARGB = contactColor;
                } else {
                    notification.ledARGB = NotificationUtil.getIncomingMsgLedColor(mContext);
                }
            } else {
                notification.ledARGB = NotificationUtil.getIncomingMsgLedColor(mContext);
            }
        } else {
            notification.ledARGB = LED_COLOR;
        }

        // The LED blinks on for 100 ms and off for 6000 ms. FLAG_SHOW_LIGHTS is needed for these
        // values to take effect.
        notification.ledOnMS = 100;
        notification.ledOffMS = 6000;
        notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;

    }

}
