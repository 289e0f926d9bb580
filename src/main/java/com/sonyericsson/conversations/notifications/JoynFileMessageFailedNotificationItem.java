/*
 * Models one notification for a failed, aborted or rejected file transfer, and produces its
 * Android notification and summary lines. getContentText maps the event's status, and for several
 * statuses its direction, to a message. For outgoing rejections it inserts the other party's
 * display name, which only one-to-one ids provide. The title ignores the status and names the
 * conversation. One private builder serves both the single and the wearable form, which differ
 * only in alerting and in the group key.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.util.AddressUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.message.ImUserMessage;

/**
 * Represents a notification for a failed joyn file message.
 */
public final class JoynFileMessageFailedNotificationItem extends BaseNotificationItem {

    /**
     * The wrapped failure event. Its status, direction, conversation id and time drive the texts
     * and the reported time.
     */
    private final ImFileMessageFailNotification mImFileMessageFailNotification;
    /**
     * Set once from the event's conversation id. It picks the group title and drops the body from
     * multi-conversation summary lines.
     */
    private boolean mIsGroupChat;

    /**
     * Creates a new notification item for a failed joyn notification.
     * @param context The context to create the notification item in.
     * @param imFileMessageFailNotification The failed notification.
     * @param conversation The conversation for which to create the notification.
     * @param isSilent If it should be a silent notification.
     */
    public JoynFileMessageFailedNotificationItem(Context context,
                                                 ImFileMessageFailNotification imFileMessageFailNotification,
                                                 Conversation conversation,
                                                 boolean isSilent,
                                                 int conversationHash) {
        // conversationHash carries the notification id the aggregate handler derives from the
        // conversation id.
        super(context, conversation, isSilent, conversationHash);
        mImFileMessageFailNotification = imFileMessageFailNotification;
        mIsGroupChat = mImFileMessageFailNotification.getImConversationId().isGroupId();
    }

    @Override
    public Notification getSingleNotification(boolean isAlert) {
        return getNotificationBuilder(isAlert).build();
    }

    @Override
    public Notification getWearableNotification() {
        // Wearable children never alert and use mGroupType as the group key, which must be
        // non-null here.
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    private NotificationCompat.Builder getNotificationBuilder(boolean isAlert) {
        CharSequence contentTitle = getTitle();
        CharSequence contentText = getContentText();
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext, "conversation_default_channel");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify_error);
        builder.setColor(UiConfig.getPrimaryColor());
        // Uses the build time rather than the event time reported by getWhen.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getContentIntent());
        builder.setDeleteIntent(NotificationUtil
                .getDeleteIntent(mContext, mGroupType, mConversation.getId()));
        addPersons(builder);
        // The ticker is set for any alert; moving to the messages channel further requires the
        // item not to be silent.
        if (isAlert) {
            builder.setTicker(getTickerText(contentTitle.toString(), contentText.toString()));
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }
        return builder;
    }

    /**
     * Returns null for group ids, which callers treat like an empty name, so they pick the wording
     * without a name. For one-to-one ids, the contact manager supplies the name from the id's
     * string form.
     */
    private static String getContactDisplayName(ImConversationId imConversationId) {
        if (imConversationId.isGroupId()) {
            return null;
        }
        return ApiHolder.getApis().getContactManager().
                getDisplayNameWithFallback(imConversationId.asOne2OneId().toString()).toString();
    }

    @Override
    public CharSequence getContentText() {
        String text = "";
        // Unhandled statuses fall to default and leave the text empty.
        switch (this.mImFileMessageFailNotification.getStatus()) {
            case REJECTED_BY_USER: {
                // Direction decides the perspective: an incoming file was declined on this device,
                // an outgoing one by the other party. Any direction other than INCOMING, including
                // null, takes the outgoing branch.
                if (ImUserMessage.Direction.INCOMING
                        .equals(mImFileMessageFailNotification.getDirection())) {
                    text = mContext.getString(
                            R.string.conversations_strings_notification_user_declined_incoming_file);
                } else {
                    // For example, an outgoing rejection in a group chat gets null here and shows
                    // the variant without a name; in a one-to-one chat the contact's name is
                    // inserted into the message.
                    String contactName = getContactDisplayName(
                            this.mImFileMessageFailNotification.getImConversationId());
                    if (TextUtils.isEmpty(contactName)) {
                        text = mContext
                                .getString(R.string.conversations_strings_notification_remote_declined_outgoing_file_without_name);
                    } else {
                        text = mContext.getString(
                                R.string.conversations_strings_notification_remote_declined_outgoing_file,
                                contactName);
                    }
                }
                break;
            }
            // An incoming abort reuses the declined-incoming wording. An outgoing abort reads as a
            // cancelled transfer, the same text used for ABORTED and ABORTED_BY_SYSTEM below.
            case ABORTED_BY_USER: {
                if (ImUserMessage.Direction.INCOMING
                        .equals(mImFileMessageFailNotification.getDirection())) {
                    text = mContext.getString(
                            R.string.conversations_strings_notification_user_declined_incoming_file);
                } else {
                    text = mContext.getString(
                            R.string.conversations_strings_notification_user_canceled_filetransfer);
                }
                break;
            }
            case ABORTED:
            case ABORTED_BY_SYSTEM:
                text = mContext.getString(
                            R.string.conversations_strings_notification_user_canceled_filetransfer);
                break;
            case FAILED:
            // Generic failures only distinguish receiving from sending.
            case FAILED_INITIATION: {
                if (ImUserMessage.Direction.INCOMING
                        .equals(mImFileMessageFailNotification.getDirection())) {
                    text = mContext.getString(R.string.conversations_strings_notification_could_not_receive);
                } else {
                    text = mContext.getString(R.string.conversations_strings_notification_could_not_send);
                }
                break;
            }
            case FAILED_SEND:
            // Both statuses map to a general network error, whatever the direction.
            case FAILED_INVITATION_DELIVERY:
                text = mContext.getString(
                        R.string.conversations_strings_notification_general_file_transfer_network_error);
                break;
            case ABORTED_BY_REMOTE:
                text = mContext.getString(R.string.conversations_strings_notification_filetransfer_canceled_by_remote);
                break;
            case REJECTED_MAX_SIZE:
                text = mContext.getString(R.string.conversations_strings_notification_declined_file_due_to_max_size);
                break;
            case REJECTED_LOW_SPACE:
                text = mContext.getString(R.string.conversations_strings_notification_not_enough_storage_space);
                break;
            case REJECTED_BY_INACTIVITY:
            // Incoming means the file was not downloaded. Outgoing means the other party has not
            // accepted it, named when a display name exists, following the same pattern as
            // REJECTED_BY_USER above.
            case REJECTED_BY_REMOTE: {
                if (ImUserMessage.Direction.INCOMING
                        .equals(mImFileMessageFailNotification.getDirection())) {
                    text = mContext.getString(
                            R.string.conversations_strings_notification_filetransfer_status_file_not_downloaded);
                } else {
                    String contactName = getContactDisplayName(
                            this.mImFileMessageFailNotification.getImConversationId());
                    if (TextUtils.isEmpty(contactName)) {
                        text = mContext
                                .getString(R.string.conversations_strings_notification_filetransfer_status_remote_has_not_accepted_without_name);
                    } else {
                        text = mContext.getString(
                                R.string.conversations_strings_notification_filetransfer_status_remote_has_not_accepted,
                                contactName);
                    }
                }
                break;
            }
            case FAILED_FILE_DOWNLOAD:
            // Both statuses map to the download-failure text regardless of direction.
            // FAILED_DATA_TRANSFER below checks direction instead and reports an upload failure
            // for outgoing files.
            case REJECTED_MEDIA_FAILED:
                text = mContext.getString(R.string.conversations_strings_notification_media_download_failed);
                break;
            case FAILED_DATA_TRANSFER:
                if (ImUserMessage.Direction.INCOMING
                        .equals(mImFileMessageFailNotification.getDirection())) {
                    text = mContext.getString(R.string.conversations_strings_notification_media_download_failed);
                } else {
                    text = mContext.getString(R.string.conversations_strings_notification_media_upload_failed);
                }
                break;
            case FAILED_SAVING:
                text = mContext.getString(R.string.conversations_strings_notification_media_saving_failed);
                break;
            case REJECTED_MAX_FILE_TRANSFERS:
                text = mContext.getString(
                        R.string.conversation_strings_notification_decline_file_transfer_too_many_sessions_error);
                break;
            default:
                break;
        }
        return text;
    }

    @Override
    public CharSequence getTitle() {
        // The title depends only on the chat kind, never on the status: the group title for
        // groups, the formatted participant list otherwise.
        if (mIsGroupChat) {
            return NotificationUtil.getGroupContentTitle(mContext,
                    this.mImFileMessageFailNotification.getImConversationId().asGroupId());
        }
        return AddressUtil.formatBidiNumberString(ParticipantUtils
                .getFormattedList(mContext, mConversation.getParticipants()));
    }

    @Override
    public CharSequence getSummaryNotificationLineMultipleConversations() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getTitle());
        // Group lines carry the title only; one-to-one lines append a space and the body.
        if (!mIsGroupChat) {
            ssb.append(" ");
            ssb.append(getContentText());
        }
        return ssb;
    }

    @Override
    public long getWhen() {
        // The event time of the failure, distinct from the build-time timestamp set in the
        // builder.
        return this.mImFileMessageFailNotification.getWhen();
    }

    @Override
    public boolean contains(Uri uri) {
        // False for every URI; the address overload below does the same.
        return false;
    }

    @Override
    public boolean contains(String address) {
        return false;
    }

    @Override
    public CharSequence getSummaryNotificationLineSingleConversation() {
        // The single-conversation summary shows the body text only.
        return getContentText().toString();
    }
}
