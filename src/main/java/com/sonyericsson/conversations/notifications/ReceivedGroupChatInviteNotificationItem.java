/*
 * Builds the notification for a received group chat invitation and keeps the invitation for its
 * sender, item id and time. The title is the group's subject or its participant list, taken from
 * NotificationUtil.getGroupContentTitle, and the text names the contact who sent the invitation.
 * getNotificationBuilder combines these with icons, intents, big-text style and the wearable
 * extender, and both the single and the wearable notification are built from it.
 */
package com.sonyericsson.conversations.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.ui.UiConfig;

public final class ReceivedGroupChatInviteNotificationItem extends BaseNotificationItem {
    private ImGroupInvitationNotification mImGroupInvitation;

    public ReceivedGroupChatInviteNotificationItem(final Context context,
                                                   final ImGroupInvitationNotification invitation,
                                                   final Conversation conversation,
                                                   final boolean isSilent,
                                                   final int groupType) {
        super(context, conversation, isSilent, groupType);
        mImGroupInvitation = invitation;
    }

    @Override
    public Notification getSingleNotification(final boolean showTicker) {
        NotificationCompat.Builder builder = getNotificationBuilder(showTicker);
        return builder.build();
    }

    @Override
    public Notification getWearableNotification() {
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        // The wearable form is built without a ticker and grouped by the group type.
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    @Override
    public boolean contains(final String itemId) {
        final String invitationId = mImGroupInvitation.getItemId();
        // Matches only when the invitation has an item id equal to the given one; a null
        // invitation id never matches.
        return invitationId != null && invitationId.equals(itemId);
    }

    @Override
    public boolean contains(final Uri messageUri) {
        // Invitations are never found by message URI.
        return false;
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public CharSequence getContentText() {
        return getInviteText();
    }

    @Override
    public CharSequence getTitle() {
        // Tries the group subject first, then the participant list, and falls back to a fixed
        // group chat string when the participants can't be read.
        return NotificationUtil.getGroupContentTitle(mContext, mImGroupInvitation.getImConversationId().asGroupId());
    }

    @Override
    public CharSequence getSummaryNotificationLineSingleConversation() {
        return getInviteText();
    }

    @Override
    public CharSequence getSummaryNotificationLineMultipleConversations() {
        return getTitle();
    }

    @Override
    public long getWhen() {
        // Reports the invitation's own time, while the built notification's when field is set to
        // the current time.
        return mImGroupInvitation.getWhen();
    }

    @SuppressLint("StringFormatInvalid")
    private String getInviteText() {
        // The sender's display name, with a fallback when no contact name is known, is inserted
        // into the localized invite string.
        String name = ApiHolder.getApis().getContactManager()
                .getDisplayNameWithFallback(mImGroupInvitation.getContact().toString()).toString();
        String text = mContext.getString(R.string.conversations_strings_rcs_chat_invite_txt, name);
        return text;
    }

    private NotificationCompat.Builder getNotificationBuilder(final boolean showTicker) {
        final CharSequence contentTitle = getTitle();
        final String contentText = getInviteText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "conversation_default_channel");

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getContentIntent());

        // Uses the conversation-specific overload, so the request code is a hash of the type
        // ordinal and the conversation key, moved out of the 0 to last-type range that the
        // type-only intents use.
        builder.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext,
                NotificationManagerApi.NotificationType.RECEIVED_MESSAGE, mConversation.getId()));
        builder.setLargeIcon(getContactPhoto(0));
        addPersons(builder);

        ExpandableNotificationUtil.addBigTextStyle(builder, contentText);
        // As with quick replies, the ticker is set and the messages channel is chosen only when
        // showTicker is true and the item is not silent.
        if (showTicker) {
            builder.setTicker(getTickerText(contentTitle.toString(), contentText));
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }

        builder.extend(getWearableExtender());
        NotificationUtil.updateNotificationCategory(builder);

        return builder;
    }

    @Override
    public NotificationCompat.WearableExtender getWearableExtender() {
        // Only the background photo is set; unlike the quick reply item, no conversation page or
        // reply action is added.
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        extender.setBackground(getWearableContactPhoto());
        return extender;
    }
}
