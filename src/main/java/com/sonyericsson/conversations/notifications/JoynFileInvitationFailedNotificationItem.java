/*
 * Models one notification for a file-transfer invitation that was declined automatically, and
 * produces its Android notification and summary lines. The status of the wrapped failure event
 * drives both the title and the body text through two parallel switches. Two of the statuses build
 * longer texts from the sender's display name, the file name and a size. One private builder
 * serves both the single and the wearable form, which differ only in alerting and in the group
 * key. The conversation and the notification id come from the aggregate handler through the base
 * constructor.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.FileSize;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.util.AddressUtil;
import com.velnenor.jms.exception.ImServiceException;

/**
 * Represents a notification for a failed incoming joyn file invitation.
 */

public final class JoynFileInvitationFailedNotificationItem extends BaseNotificationItem {

    /**
     * The wrapped failure event. Its status, contact, file name, size and time feed every text and
     * timestamp this item reports.
     */
    private final ImFileInvitationFailNotification mImFileInvitationFailNotification;
    /**
     * Fixed at construction from the event's conversation id. It selects the group title for
     * non-rejection statuses and drops the body from the multi-conversation summary line.
     */
    private boolean mIsGroupChat;

    /**
     * Creates a new notification item for a failed joyn notification.
     * @param context The context to create the notification item in.
     * @param imFileInvitationFailNotification The actual failed notification.
     * @param conversation The conversation for which to create the notification.
     * @param isSilent If it should be a silent notification.
     */

    public JoynFileInvitationFailedNotificationItem(
            Context context,
            ImFileInvitationFailNotification imFileInvitationFailNotification,
            Conversation conversation,
            boolean isSilent,
            int conversationHash) {
        // conversationHash is the id the aggregate handler derives with
        // NotificationUtil.getUniqueId.
        super(context, conversation, isSilent, conversationHash);
        mImFileInvitationFailNotification = imFileInvitationFailNotification;
        mIsGroupChat = mImFileInvitationFailNotification.getImConversationId().isGroupId();
    }


    @Override
    public Notification getSingleNotification(boolean isAlert) {
        return getNotificationBuilder(isAlert).build();
    }

    @Override
    public Notification getWearableNotification() {
        // The wearable child never alerts and is grouped by mGroupType, which must be set
        // beforehand, or toString throws NullPointerException.
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    private NotificationCompat.Builder getNotificationBuilder(boolean isAlert) {
        // Title and text are computed once and reused for the ticker, so the ticker matches what
        // the notification shows.
        CharSequence contentTitle = getTitle();
        CharSequence contentText = getContentText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                "conversation_default_channel");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify_error);
        builder.setColor(UiConfig.getPrimaryColor());
        // The timestamp is the build time, not the failure time returned by getWhen.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getContentIntent());
        builder.setDeleteIntent(
                NotificationUtil.getDeleteIntent(mContext, mGroupType, mConversation.getId()));
        addPersons(builder);
        // A ticker is added for every alert, but moving to the messages channel also requires the
        // item to be non-silent; otherwise the notification stays on the default channel.
        if (isAlert) {
            builder.setTicker(getTickerText(contentTitle.toString(), contentText.toString()));
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }
        return builder;
    }


    @Override
    public CharSequence getContentText() {
        String text = "";
        // Statuses outside the listed cases fall to default and leave the text empty.
        switch (this.mImFileInvitationFailNotification.getStatus()) {
            // Five different rejection reasons share one generic wording.
            case AUTO_REJECTED_UNKNOWN_REASON:
            case AUTO_REJECTED_BY_USER:
            case AUTO_REJECTED_BY_REMOTE:
            case AUTO_REJECTED_BY_SECONDARY_DEVICE:
            case AUTO_REJECTED_MEDIA_FAILED:
                text = mContext.getString(
                        R.string.conversations_strings_rcs_file_transfer_invite_auto_declined_unknown_reason_txt);
                break;
            // The low-storage and oversize cases need extra data, so they build their text in the
            // helper methods below.
            case AUTO_REJECTED_NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE:
                text = getInvitationLowStorageNotificationText();
                break;
            case AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED:
                text = mContext.getString(
                        R.string.conversations_strings_rcs_file_transfer_invite_auto_declined_too_many_sessions_reason_txt);
                break;
            case AUTO_REJECTED_BY_TIMEOUT:
                text = mContext.getString(R.string.conversations_strings_filetransfer_status_timed_out);
                break;
            case AUTO_REJECTED_FILE_EXCEEDS_MAX_SIZE:
                text = getInvitationMaxSizeNotificationText();
                break;
            default:
                break;
        }
        return text;
    }

    @Override
    public CharSequence getTitle() {
        // Every rejection status gets the same fixed title. Only other statuses fall back to a
        // conversation-based title: the group title for group chats, or the formatted participant
        // list otherwise.
        switch (this.mImFileInvitationFailNotification.getStatus()) {
            case AUTO_REJECTED_UNKNOWN_REASON:
            case AUTO_REJECTED_BY_USER:
            case AUTO_REJECTED_BY_REMOTE:
            case AUTO_REJECTED_NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE:
            case AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED:
            case AUTO_REJECTED_BY_SECONDARY_DEVICE:
            case AUTO_REJECTED_MEDIA_FAILED:
            case AUTO_REJECTED_BY_TIMEOUT:
            case AUTO_REJECTED_FILE_EXCEEDS_MAX_SIZE:
                return mContext.getString(R.string.conversation_strings_rcs_notification_title_file_invitation_rejected_txt);
            default:
                if (mIsGroupChat) {
                    return NotificationUtil.getGroupContentTitle(mContext,
                            this.mImFileInvitationFailNotification.getImConversationId().asGroupId());
                }
                return AddressUtil.formatBidiNumberString(ParticipantUtils
                        .getFormattedList(mContext, mConversation.getParticipants()));
        }
    }

    @Override
    public CharSequence getSummaryNotificationLineMultipleConversations() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getTitle());
        // Group chats show the title alone; one-to-one lines read as the title, a space, then the
        // body text.
        if (!mIsGroupChat) {
            ssb.append(" ");
            ssb.append(getContentText());
        }
        return ssb;
    }

    /**
     * Formats the contact name, the file name, the limit's formatted size and its unit name into
     * the oversize message.
     */
    private String getInvitationMaxSizeNotificationText() {
        String contactName = ApiHolder.getApis().getContactManager().
                getDisplayNameWithFallback(this.mImFileInvitationFailNotification.getContact().toString())
                .toString();
        String fileName = this.mImFileInvitationFailNotification.getFilename();
        long maxBytes = 0;
        try {
            // If the settings service throws, maxBytes stays 0 and the message is still built,
            // reporting a zero limit.
            maxBytes = ApiHolder.getApis().getImSettingApi().getFileMaxSize();
        } catch (ImServiceException e) {
            // do nothing.
        }
        FileSize fileSize = FileSize.newInstance(maxBytes);

        // The unit is looked up as a string resource from the FileSize instance and passed as its
        // own format argument.
        String unit = mContext.getString(fileSize.mUnit.getUnitResId());
        return mContext.getString(
                R.string.conversations_strings_rcs_file_transfer_invite_auto_declined_exceeds_max_size_txt,
                contactName, fileName, fileSize.getFormattedSize(), unit);
    }

    private String getInvitationLowStorageNotificationText() {
        String contactName = ApiHolder.getApis().getContactManager().
                getDisplayNameWithFallback(this.mImFileInvitationFailNotification.getContact().toString())
                .toString();
        String fileName = mImFileInvitationFailNotification.getFilename();
        // Here the size is that of the rejected file, not a limit, and unlike the oversize text no
        // unit argument is passed.
        FileSize fileSize = FileSize.newInstance(mImFileInvitationFailNotification.getFileSize());

        return mContext.getString(
                R.string.conversations_strings_rcs_file_transfer_invite_auto_declined_low_storage_txt,
                contactName, fileName, fileSize.getFormattedSize());
    }

    @Override
    public long getWhen() {
        // Reports when the failure event happened, which can differ from the build-time value
        // given to setWhen.
        return mImFileInvitationFailNotification.getWhen();
    }

    @Override
    public boolean contains(Uri uri) {
        // Answers false for every URI; the address overload below does the same.
        return false;
    }

    @Override
    public boolean contains(String address) {
        return false;
    }

    @Override
    public CharSequence getSummaryNotificationLineSingleConversation() {
        // The single-conversation summary line is the body text alone, without the title.
        return getContentText().toString();
    }
}
