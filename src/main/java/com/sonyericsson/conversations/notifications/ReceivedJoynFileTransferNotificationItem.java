/*
 * Builds the Android notification for one received file transfer in a chat, choosing its text,
 * progress or invitation controls, thumbnail and actions from the transfer's current state.
 * getSingleNotification and getWearableNotification both go through getNotificationBuilder, which
 * takes the title from getTitle and the text from getSummaryNotificationLineSingleConversation. It
 * then attaches a wearable extender that carries a thumbnail or contact photo and the reply and
 * mark-as-read actions. Whether the chat is a group is fixed in the constructor and decides
 * between group and one-to-one titles, a bold sender prefix and contact photos. The transfer state
 * is read again from the held notification on every call, so a later rebuild reflects a changed
 * state.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.message.ImMessageStorageApi;

import java.util.HashSet;
import java.util.Set;

public final class ReceivedJoynFileTransferNotificationItem extends BaseNotificationItem {
    private ImFileNotification mImFileNotification;
    /**
     * Computed once from the conversation id in the constructor; it selects group titles and
     * sender prefixes and suppresses contact photos for group chats.
     */
    private boolean mIsGroupChat;
    /**
     * Used only by addActions to look up the read flag; getThumbnail fetches its own storage API
     * through ApiHolder instead.
     */
    private ImMessageStorageApi mImMessageStorageApi;

    public ReceivedJoynFileTransferNotificationItem(Context context, ImFileNotification imFileNotification,
            Conversation conversation, boolean silently, int notificationId) {
        super(context, conversation, silently, notificationId);
        mImFileNotification = imFileNotification;
        mIsGroupChat = mImFileNotification.getImConversationId().isGroupId();
        mImMessageStorageApi = ApiHolder.getApis().getImMessageStorageApi();
    }

    @Override
    public final Notification getSingleNotification(boolean shouldIncludeMessage) {
        // The flag is handed to the builder's silently parameter, where true allows a ticker and
        // the switch to the messages channel.
        return getNotificationBuilder(shouldIncludeMessage).build();
    }

    @Override
    public final CharSequence getSummaryNotificationLineSingleConversation() {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        if (mIsGroupChat) {
            // Group chats prefix the sender's display name in bold plus a space; with a
            // 5-character name the bold span covers 0 to 5, the space sits at 5 and the state text
            // starts at 6.
            String name = ApiHolder.getApis().getContactManager().getDisplayNameWithFallback(
                    mImFileNotification.getContact().toString()).toString();
            ret.append(name);
            ret.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret.append(" ");
        }
        String summaryLine;
        // Only INVITED, ACCEPTED, IN_PROGRESS, PAUSED, FINISHED and FILE_ERROR have text. Any
        // other state throws here, and so does every caller that builds the title or content
        // text.
        switch (mImFileNotification.getState()) {
            case INVITED:
                summaryLine = mContext.getString(R.string.conversations_strings_file_invited_txt);
                break;
            // An accepted transfer shows the same text as one in progress.
            case ACCEPTED:
            case IN_PROGRESS:
                summaryLine =
                        mContext.getString(R.string.conversations_strings_file_in_progress_txt);
                break;
            case PAUSED:
                summaryLine =
                        mContext.getString(R.string.conversations_strings_notification_file_paused_txt);
                break;
            case FINISHED:
                summaryLine =
                        mContext.getString(R.string.conversations_strings_file_finished_txt);
                break;
            case FILE_ERROR:
                summaryLine = mContext.getString(
                        R.string.conversations_strings_filetransfer_media_download_failed);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unhandled status " + mImFileNotification.getState());
        }
        ret.append(summaryLine);
        return ret;
    }

    @Override
    public final long getWhen() {
        return mImFileNotification.getWhen();
    }

    @Override
    public final Notification getWearableNotification() {
        // Passing false keeps the default channel and sets no ticker; the group key taken from
        // mGroupType lets the wearable bundle this item with others.
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    @Override
    public final void addActions(NotificationCompat.Builder builder,
            NotificationCompat.WearableExtender wearableExtender) {
        // The reply action is added unconditionally; only mark-as-read depends on the stored
        // message below.
        ExpandableNotificationUtil.addReplyAction(mContext, builder,
                wearableExtender, mConversation.getId(), null, mNotificationId, true);
        try {
            String messageId = mImFileNotification.getId();
            boolean markAsReadActionRequired = false;
            if (messageId != null) {
                Set<String> messageIds = new HashSet<>();
                messageIds.add(messageId);
                // Try-with-resources closes the cursor. Mark-as-read is offered only if the
                // message row exists, is still unread and the transfer is FINISHED; a null id or
                // an empty cursor leaves the flag false.
                try(Cursor resultCursor = mImMessageStorageApi.getMessages(messageIds)) {
                    if (resultCursor != null && resultCursor.moveToFirst() &&
                            !mImMessageStorageApi.isUserMessageRead(resultCursor) &&
                            mImFileNotification.getState() ==
                                    ImFileNotification.FileMessageState.FINISHED) {
                        markAsReadActionRequired = true;
                    }
                }
            }
            if (markAsReadActionRequired) {
                builder.addAction(ExpandableNotificationUtil.getMarkAsReadAction(
                        mContext, mConversation.getId(), mNotificationId,
                        ExpandableNotificationUtil.ActionStyle.HANDHELD));
                wearableExtender.addAction(ExpandableNotificationUtil.getMarkAsReadAction(
                        mContext, mConversation.getId(), mNotificationId,
                        ExpandableNotificationUtil.ActionStyle.WEARABLE));
            }
        } catch (ImPersistentStorageException e) {
            // A storage failure only logs, so the notification keeps the reply action but gets no
            // mark-as-read action.
            LogUtil.e("Unable to do add mark as read action in notification :" + e);
        }
    }

    @Override
    public final NotificationCompat.WearableExtender getWearableExtender() {
        return createWearableExtender();
    }

    /**
     * A thumbnail, when one can be made, wins as background; otherwise one-to-one chats use the
     * contact photo, and a group chat without a thumbnail gets no background.
     */
    private NotificationCompat.WearableExtender createWearableExtender() {
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender();
        Bitmap thumb = getThumbnail();
        if (thumb != null) {
            wearableExtender.setBackground(thumb);
        } else if (!mIsGroupChat) {
            wearableExtender.setBackground(getWearableContactPhoto());
        }

        return wearableExtender;
    }

    @Override
    public final CharSequence getContentText() {
        return getSummaryNotificationLineSingleConversation();
    }

    @Override
    public final CharSequence getTitle() {
        if (mIsGroupChat) {
            // Group chats are titled from the group id; one-to-one chats use the formatted
            // participant list, wrapped for bidirectional display.
            return NotificationUtil.getGroupContentTitle(mContext,
                    mImFileNotification.getImConversationId().asGroupId());
        }
        return AddressUtil.formatBidiNumberString( ParticipantUtils.getFormattedList(mContext,
                mConversation.getParticipants()));
    }

    @Override
    public final CharSequence getSummaryNotificationLineMultipleConversations() {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        ret.append(getTitle());
        // The span covers only the title, because the summary is appended after it is set.
        ret.setSpan(new StyleSpan(Typeface.BOLD), 0, ret.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // We show the latest message in the chat as summary only for 1 to 1 messages.
        if (!mIsGroupChat) {
            ret.append(" ");
            ret.append(getSummaryNotificationLineSingleConversation());
        }

        return ret;
    }

    @Override
    public final boolean contains(String messageId) {
        // Matches on this transfer's message id alone.
        return mImFileNotification.getId().equals(messageId);
    }

    @Override
    public final boolean contains(Uri conversationUri) {
        // Items of this type never match a conversation URI.
        return false;
    }

    /**
     * A true silently sets a ticker unless the transfer is IN_PROGRESS, and moves the notification
     * to the messages channel when the item was not created silent.
     */
    private NotificationCompat.Builder getNotificationBuilder(boolean silently) {
        CharSequence contentTitle = getTitle();
        CharSequence contentText = getSummaryNotificationLineSingleConversation();

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(mContext,
                "conversation_default_channel");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setWhen(getWhen());
        builder.setContentIntent(getContentIntent());
        builder.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext, mGroupType,
                mConversation.getId()));
        addPersons(builder);

        if (!mIsGroupChat) {
            builder.setLargeIcon(getContactPhoto(0));
        }

        // In-progress updates get no ticker, whatever the flag says.
        if (ImFileNotification.FileMessageState.IN_PROGRESS !=
                mImFileNotification.getState() &&
                silently) {
            builder.setTicker(getTickerText(contentTitle, contentText));
        }

        makeNotificationExpandable(contentTitle, contentText, builder);

        if (!mIsSilent && silently) {
            // Overrides the default channel given to the builder's constructor.
            builder.setChannelId("conversation_messages_channel");
        }

        NotificationCompat.WearableExtender wearableExtender = createWearableExtender();
        // The actions go onto the extender before extend() copies it into the builder, so the
        // wearable gets them too.
        addActions(builder, wearableExtender);
        builder.extend(wearableExtender);

        NotificationUtil.updateNotificationCategory(builder);

        return builder;
    }

    private void makeNotificationExpandable(CharSequence contentTitle, CharSequence contentText,
            NotificationCompat.Builder builder) {
        // INVITED gets the invitation controllers and IN_PROGRESS gets a progress bar; every other
        // state gets neither, but any state may still get a big picture.
        if (mImFileNotification.getState().equals(ImFileNotification.FileMessageState.INVITED)) {
            ExpandableNotificationUtil.addFileTransferInvitationControllers(builder, mContext,
                    mImFileNotification);
        } else if (mImFileNotification.getState().equals(ImFileNotification.FileMessageState.IN_PROGRESS)) {
            ExpandableNotificationUtil.addProgress(builder, mImFileNotification);
        }
        // createWearableExtender calls getThumbnail again, so each build loads the thumbnail
        // twice.
        Bitmap thumb = getThumbnail();
        if (thumb != null) {
            ExpandableNotificationUtil.addBigPicture(builder, contentTitle, contentText, thumb);
        }
    }


    private Bitmap getThumbnail() {
        // Before the file is local (INVITED, PAUSED, FILE_ERROR) the stored file icon is used, and
        // a storage exception or missing icon gives null. FINISHED uses the received file itself.
        // ACCEPTED, IN_PROGRESS and any other state fall through to null.
        switch (mImFileNotification.getState()) {
            case INVITED:
            case PAUSED:
            case FILE_ERROR:
                try {
                    Uri uri = ApiHolder.getApis().getImMessageStorageApi()
                            .getFileIcon(mImFileNotification.getId());
                    if (uri == null) {
                        return null;
                    }
                    return ImageHandler.getNotificationImageThumbnail(mContext, uri);
                } catch (ImPersistentStorageException e) {
                    return null;
                }
            case FINISHED:
                Uri uri = mImFileNotification.getFileUri();
                if (uri == null) {
                    return null;
                }
                // The check is a substring match, so "image/png" takes the image path and
                // "video/mp4" the video path; any other type, such as audio, yields null.
                if (mImFileNotification.getMimeType().contains("image/")) {
                    return ImageHandler.getNotificationImageThumbnail(mContext, uri);
                } else if (mImFileNotification.getMimeType().contains("video/")) {
                    return ImageHandler.getNotificationVideoThumbnail(mContext, uri);
                }
        }
        return null;
    }
}
