package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.ContactManager;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.MessageAndChatCursorComparator;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.provider.MessageProjection;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.SortedMergeCursor;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImTextMessage;
import com.velnenor.jms.message.ImUserMessage;

/**
 * Util methods to build/create/handle expandable notifications
 */
public final class ExpandableNotificationUtil {

    /**
     * Enum describing different action styles.
     */
    public enum ActionStyle {
        /**
         * Handheld style.
         */
        HANDHELD,
        /**
         * Wearable speicfic style.
         */
        WEARABLE
    }

    /**
     * Builds a notification action with a Download button for downloading Mms
     * content.
     *
     * @param context
     *            - the context to use for various operations.
     * @param intent
     *            - the intent to launch with the action.
     * @param requestCode
     *            - the request code to use for the pending intent. This should
     *            be unique for each notification and mms that has notification
     *            items.
     * @param actionStyle
     *            - the intended use area of the action. The difference
     *            being the graphics used for the buttons.
     *
     * @return The constructed action.
     */
    public static NotificationCompat.Action buildDownloadMmsAction(Context context,
            Intent intent, int requestCode, ActionStyle actionStyle) {
        // FLAG_UPDATE_CURRENT means a second call with the same request code and an equal intent
        // replaces the extras of the earlier pending intent, so callers keep request codes unique
        // per message.
        PendingIntent downloadMmsPendingIntent = PendingIntent.getService(context, requestCode,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String downloadMmsText = context.getResources()
                .getString(R.string.conversations_strings_action_message_download_txt);
        // Only the icon differs between styles; the label and pending intent are shared.
        int icon = actionStyle == ActionStyle.WEARABLE
                ? R.drawable.wear_ic_full_download
                : R.drawable.ic_download;
        return new NotificationCompat.Action.Builder(icon, downloadMmsText, downloadMmsPendingIntent).build();
    }

    /**
     * Adds mark as read action to the notification
     *
     * @param context
     *            - the context to use for various operations.
     * @param conversationId
     *            - the id of the conversation.
     * @param requestCode
     *            - the request code to use for the pending intent.
     * @param actionStyle
     *            - the intended use area of the action. The difference
     *            being the graphics used for the buttons.
     *
     * @return The constructed mark as read action
     */
    public static NotificationCompat.Action getMarkAsReadAction(final Context context,
            ConversationId conversationId, int requestCode, ActionStyle actionStyle) {
        // The conversation id travels as an extra, so the service can tell which conversation to
        // mark even when several notifications use this action.
        Intent acceptIntent = new Intent(context, MarkAsReadNotificationActionService.class);
        acceptIntent.setAction(MarkAsReadNotificationActionService.INTENT_ACTION_MARK_AS_READ);
        acceptIntent.putExtra(MarkAsReadNotificationActionService.INTENT_EXTRA_CONVERSATION_ID, conversationId);

        return buildMarkAsReadAction(context, acceptIntent, requestCode, actionStyle);
    }

    /**
     * Build mark as read action.
     *
     * @param context
     *            The context.
     * @param intent
     *            The intent.
     * @param requestCode
     *            The request code for the pending intent to be triggered.
     * @param actionStyle
     *            The style of the action.
     * @return The action to mark as read.
     */
    static NotificationCompat.Action buildMarkAsReadAction(Context context, Intent intent,
                                                           int requestCode, ActionStyle actionStyle) {
        // Immutable, because the system only has to fire the intent and needs no way to add data
        // to it.
        PendingIntent markAsReadPendingIntent = PendingIntent.getService(context,
                requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = context.getResources().getString(
                R.string.conversation_strings_notification_mark_as_read_txt);
        int icon = actionStyle == ActionStyle.WEARABLE
                ? R.drawable.wear_ic_markasread
                : R.drawable.conv_accept_button;
        return new NotificationCompat.Action.Builder(icon, text, markAsReadPendingIntent).build();
    }

    /**
     * Adds a file transfer invitation accept button to the notification builder
     *
     * @param builder
     *            - The notification builder, the button will be added to this
     *            builder.
     * @param context
     *            - the context to use for various operations.
     * @param fileNotification
     *            - A ImFileNotification wrapper object which encapsulates the
     *            model ImFileTransferInvitation.
     */
    public static void addFileTransferInvitationControllers(NotificationCompat.Builder builder, Context context,
            ImFileNotification fileNotification) {
        Bundle extras = new Bundle();
        // createActionIntent reads this key back as the request code, so it must be set before
        // that call or the hashCode lookup throws on null.
        extras.putString(MessageActionService.INTENT_EXTRA_MESSAGE_ID, fileNotification.getId());
        extras.putSerializable(MessageActionService.INTENT_EXTRA_IM_CONVERSATION_ID,
                fileNotification.getImConversationId());
        String acceptLabel = context.getString(R.string.gui_accept_txt);
        // The pending intent is one-shot, so accepting a transfer can be triggered only once per
        // notification.
        PendingIntent acceptPendingIntent = createActionIntent(context,
                MessageActionService.INTENT_ACTION_FILE_TRANSFER_ACCEPT, extras);
        builder.addAction(R.drawable.conv_accept_button, acceptLabel, acceptPendingIntent);
    }

    /**
     * Creates a pending intent for the specific action
     *
     * @param context
     *            - the context to use when creating the pending intent.
     * @param intentAction
     *            - the intent action.
     * @param extras
     *            - the extras to put in the intent.
     * @return The pending intent for the specified action.
     */
    private static PendingIntent createActionIntent(Context context, String intentAction, Bundle extras) {
        Intent intent = new Intent(context, MessageActionService.class);
        intent.setAction(intentAction);
        intent.putExtras(extras);
        // the message id is used as request code to avoid
        // overwriting the intent used for another file transfer.
        PendingIntent actionIntent = PendingIntent.getService(context, extras
                .getString(MessageActionService.INTENT_EXTRA_MESSAGE_ID).hashCode(),
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        return actionIntent;
    }

    /**
     * Adds a progress bar to the notification builder
     *
     * @param builder The notification builder, the button will be added to this builder.
     * @param fileNotification A ImFileNotification wrapper object which encapsulates the model
     * ImFileTransferInvitation.
     */
    public static void addProgress(NotificationCompat.Builder builder, ImFileNotification fileNotification) {
        int progress = fileNotification.getPercentageProgress();
        // The maximum matches ImFileNotification.PERCENTAGE_MAX, so the percentage maps straight
        // onto the bar.
        builder.setProgress(100, progress, false);
    }

    /**
     * Adds a big picture style to the notification builder
     *
     * @param builder       - the notification builder.
     * @param contentTitle  - the content title.
     * @param summaryText   - the summary text.
     * @param bigPicture    - the big bitmap picture.
     */
    public static void addBigPicture(NotificationCompat.Builder builder,
                                     CharSequence contentTitle, CharSequence summaryText, Bitmap bigPicture) {
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                .setBigContentTitle(contentTitle)
                .setSummaryText(summaryText)
                .bigPicture(bigPicture);
        builder.setStyle(style);
    }

    /**
     * Adds a big text style to the notification builder
     *
     * @param builder    - the notification builder.
     * @param expandedText    - the big expanded text.
     */
    public static void addBigTextStyle(NotificationCompat.Builder builder,
            CharSequence expandedText) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(
                expandedText);
        builder.setStyle(style);
    }

    /**
     * Adds reply action to notification
     *
     * @param context
     *            - the context to use for various operations.
     * @param builder
     *            - the notification builder.
     * @param wearableExtender
     *            - the wearable extender.
     * @param conversationId
     *            - the id of the conversation.
     * @param messageUri
     *            - the uri of the message we are replying to.
     * @param requestCode
     *            - the request code to use for the pending intent. This should
     *            be unique for each notification and mms that has notification
     *            items.
     * @param isChat
     *            - true if this is a jms text chat message; false otherwise.
     */
    public static void addReplyAction(Context context, NotificationCompat.Builder builder,
            NotificationCompat.WearableExtender wearableExtender, ConversationId conversationId,
            Uri messageUri, int requestCode, boolean isChat) {
        // Without a conversation id the service could not route the reply, so no action is added
        // at all.
        if (conversationId == null) {
            ErrorUtil.handleUnsupportedCase("conversationId null. Not adding addReplyAction.");
            return;
        }
        Intent intent = new Intent(context, ReplyToFromNotificationActionService.class);
        intent.setAction(ReplyToFromNotificationActionService.INTENT_ACTION_REPLYTO);
        intent.putExtra(ReplyToFromNotificationActionService.INTENT_EXTRA_CONVERSATION_ID, conversationId);
        intent.putExtra(ReplyToFromNotificationActionService.INTENT_REPLY_MESSAGE_URI, messageUri);
        // Mutable is required here: the system has to write the RemoteInput reply text into the
        // intent before it reaches the service.
        PendingIntent replyPendingIntent = PendingIntent.getService(context, requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action.Builder wearableAction = new NotificationCompat.Action.Builder(
                R.drawable.wear_ic_reply,
                context.getResources().getString(R.string.conversations_strings_action_reply_txt),
                replyPendingIntent);
        String[] choices = context.getResources()
                .getStringArray(R.array.conversations_strings_reply_wearable_text);
        RemoteInput.Builder remoteReplyInputBuilder = new RemoteInput.Builder(
                ReplyToFromNotificationActionService.EXTRA_REPLY);
        String replyHint;
        if (isChat) {
            replyHint = context.getResources()
                    .getString(R.string.conversations_strings_chat_input_hint_txt);
        } else {
            replyHint = context.getResources()
                    .getString(R.string.conversations_strings_text_input_hint_txt);
            // With more than one SIM active the hint names the SIM the reply will use, for example
            // "Text message (SIM 1)".
            if (SubscriptionUtil.getInstance().isMultiSimActive()) {
                StringBuilder sb = new StringBuilder();
                sb.append(replyHint);
                sb.append(" (");

                int subscriptionId = MessageUtil.getPreferredSubscriptionIdForReply(
                        context, messageUri);
                int slotId = SubscriptionUtil.getInstance()
                        .getSlotIndexFromSubscriptionId(subscriptionId);

                // Any slot other than 0, including an unknown one, is shown as the second SIM.
                sb.append(context.getResources()
                        .getString(slotId == 0
                                ? R.string.conversations_strings_settings_screen_sim1_settings
                                : R.string.conversations_strings_settings_screen_sim2_settings));
                sb.append(")");
                replyHint = sb.toString();
            }
        }
        remoteReplyInputBuilder.setLabel(replyHint);
        remoteReplyInputBuilder.setChoices(choices);
        RemoteInput remoteReplyInput = remoteReplyInputBuilder.build();
        wearableAction.addRemoteInput(remoteReplyInput);
        // The action is built twice so the phone and the wearable each get their own Action object
        // carrying the same pending intent and input.
        builder.addAction(wearableAction.build());
        wearableExtender.addAction(wearableAction.build());
    }

    /**
     * Adds a page to WearableExtender with a list of messages from the conversation.
     *
     * @param context
     *            The context
     * @param conversation
     *            The conversation.
     * @param wearableExtender
     *            WearableExtender
     */
    public static void addConversationPage(Context context, final Conversation conversation,
            NotificationCompat.WearableExtender wearableExtender) {
        CharSequence pageText = getConversationPageText(context, conversation);
        // Starting the page scrolled to the bottom shows the newest messages first on the watch.
        Notification pageNotification = new NotificationCompat.Builder(context,
                "conversation_messages_channel").setContentText(pageText).extend(new NotificationCompat.WearableExtender()
                .setStartScrollBottom(true))
                .build();
        wearableExtender.addPage(pageNotification);
    }

    /**
     * Merges SMS/MMS and chat history in sorted order and renders the last 20 messages as one
     * styled text, each with a bold sender prefix.
     */
    private static CharSequence getConversationPageText(Context context, Conversation conversation) {
        ConversationId conversationId = conversation.getId();

        Cursor smsMmsCursor = null;
        Cursor chatCursor = null;
        Cursor cursor = null;
        try {
            long threadId = conversationId.getThreadId();
            // A thread id of -1 means there is no SMS/MMS thread, so only chat messages are
            // merged.
            if (-1L == threadId) {
                smsMmsCursor = null;
            } else {
                Uri uri = ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId);
                smsMmsCursor = context.getContentResolver().query(uri, MessageProjection.COMMON_PROJECTION, null, null, null);
            }
            chatCursor = getJoynMessageCursor(conversationId.getImConversationId());
            cursor = new SortedMergeCursor(smsMmsCursor, chatCursor, new MessageAndChatCursorComparator());

            SpannableStringBuilder conversationPageTextBuilder = new SpannableStringBuilder();
            final int maxMessageCount = 20;
            // Places the cursor just before the 20th-last row so moveToNext starts there; with 25
            // rows it moves to position 4 and rows 5 to 24 are read.
            if (cursor.getCount() > maxMessageCount) {
                cursor.moveToPosition(cursor.getCount() - maxMessageCount - 1);
            }
            while (cursor.moveToNext()) {
                Message message = MessageUtil.fromCursor(context, cursor,
                        MessageProjection.MessageProjectionType.COMMON);
                String prefix = null;
                if (message.isSentMessage()) {
                    prefix = context.getString(R.string.conversations_strings_sent_by_me_txt) + " ";
                } else {
                    prefix = getMessageSenderString(context, conversation, message);
                    if (prefix != null) {
                        prefix = prefix + ": ";
                    }
                }
                // A message with no resolvable sender, such as an SMS in a conversation with no
                // participants, is left out entirely, though the blank-line separator is still
                // added.
                if (prefix != null) {
                    int spanPoint = conversationPageTextBuilder.length();
                    conversationPageTextBuilder.append(prefix);
                    conversationPageTextBuilder.setSpan(new StyleSpan(Typeface.BOLD), spanPoint,
                            conversationPageTextBuilder.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (message instanceof SmsMessage) {
                        conversationPageTextBuilder.append(message.toString());
                    } else if (message instanceof MmsMessage) {
                        conversationPageTextBuilder.append("(");
                        conversationPageTextBuilder.append(
                                context.getString(R.string.conversations_strings_message_details_type_mms_txt));
                        conversationPageTextBuilder.append(") ");
                        MmsMessage mms = (MmsMessage) message;
                        conversationPageTextBuilder.append(mms.getAllText());
                    } else if (message instanceof JoynMessage) {
                        JoynMessage joyn = (JoynMessage) message;
                        // Chat types other than text and file add a prefix but no body.
                        switch (joyn.mImMsgType) {
                            case TEXT_MESSAGE:
                                conversationPageTextBuilder.append(((ImTextMessage) joyn.mImMsg).mText);
                                break;
                            case FILE_MESSAGE:
                                conversationPageTextBuilder.append(((ImFileMessage) joyn.mImMsg).mFileName);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Append empty line, except for last item
                if (!cursor.isLast()) {
                    conversationPageTextBuilder.append("\n\n");
                }
            }

            return conversationPageTextBuilder;
        } finally {
            // Only the merged cursor is closed; this relies on it closing the SMS/MMS and chat
            // cursors it wraps.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no sender can be named, which makes the caller skip the message.
     */
    private static String getMessageSenderString(Context context, Conversation conversation,
            Message message) {
        String sender = null;
        if (message instanceof JoynMessage) {
            JoynMessage joynMessage = (JoynMessage) message;
            switch (joynMessage.mImMsgType) {
                case FILE_MESSAGE:
                case TEXT_MESSAGE:
                    final ContactManager contactManager = ApiHolder.getApis().getContactManager();
                    sender = contactManager.getDisplayNameWithFallback(
                            ((ImUserMessage) joynMessage.mImMsg).getContact().toString()).toString();
                    break;
                default:
                    break;
            }
        } else if (message instanceof SmsMessage || message instanceof MmsMessage) {
            // For SMS and MMS the sender is the whole participant list, not the single message
            // author.
            if (!conversation.getParticipants().isEmpty()) {
                sender = ParticipantUtils.getFormattedList(context, conversation.getParticipants()).toString();
            }
        }
        return sender;
    }

    /**
     * Returns null when there is no chat id, no storage API, or storage fails; the merge cursor is
     * then given null for that side.
     */
    private static Cursor getJoynMessageCursor(ImConversationId conversationId) {
        if (conversationId == null) {
            return null;
        }
        ImMessageStorageApi imMessageStorageApi = ApiHolder.getApis().getImMessageStorageApi();
        if (imMessageStorageApi == null) {
            return null;
        }
        try {
            if (conversationId.isGroupId()) {
                return imMessageStorageApi.getMessages(conversationId.asGroupId());
            }
            return imMessageStorageApi.getMessages(conversationId.asOne2OneId());
        } catch (ImPersistentStorageException e) {
            LogUtil.w("Failed to get Joyn cursor for imConversationId " + conversationId);
            return null;
        }
    }
}
