/*
 * Builds the notification for one incoming message that can be answered from the notification, and
 * holds that message's URI and text. getNotificationBuilder puts together the title, text, icons,
 * intents, big-text style, wearable extender, reply action and mark-as-read action. Both
 * getSingleNotification and getWearableNotification build from it, and the wearable form also sets
 * the group from the group type. getContentText and the summary lines reuse the stored text, while
 * the title comes from the conversation's participants.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.util.AddressUtil;

/**
 * Notification item for quick reply notifications.
 */
public final class QuickReplyNotificationItem extends BaseNotificationItem {

    private Uri mMessageUri; // The message that triggered this notification.
    /**
     * Never null, because the constructor rejects null; it is used as the content text, the big
     * text and the summary lines.
     */
    private String mText;

    public QuickReplyNotificationItem(final Context context,
            final Uri messageUri,
            final String text,
            final Conversation conversation,
            final int notificationGroupType) {
        super(context, conversation, true, notificationGroupType);

        // Only the text is checked; a null messageUri is accepted and later changes the flag
        // passed to addReplyAction.
        if (text == null) {
            throw new IllegalArgumentException("Cannot create notification for a null message.");
        }

        mMessageUri = messageUri;
        mText = text;
    }

    /**
     * Always returns false, so a lookup by participant address never matches this item, and the
     * URI overload below does the same.
     */
    @Override
    public boolean contains(String participantAddress) {
        return false;
    }

    @Override
    public boolean contains(Uri xmsUri) {
        return false;
    }

    @Override
    public Notification getSingleNotification(final boolean showTicker) {
        NotificationCompat.Builder builder = getNotificationBuilder(showTicker);
        return builder.build();
    }

    @Override
    public Notification getWearableNotification() {
        // Built without a ticker, so this form always stays on the default channel whether or not
        // the item is silent.
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    @Override
    public CharSequence getContentText() {
        return mText;
    }

    @Override
    public CharSequence getTitle() {
        return getContentTitle();
    }

    private NotificationCompat.Builder getNotificationBuilder(final boolean showTicker) {
        final CharSequence contentTitle = getContentTitle();
        final CharSequence contentText = mText;
        // Starts on the default channel and switches to the messages channel only when a ticker is
        // shown and the item isn't silent, for example showTicker true with mIsSilent false.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "conversation_default_channel");

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.conv_notify);
        builder.setColor(UiConfig.getPrimaryColor());
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getContentIntent());
        // The type-only overload uses the type ordinal as the request code, so every item of the
        // same group type shares one delete PendingIntent slot.
        builder.setDeleteIntent(NotificationUtil.getDeleteIntent(mContext, mGroupType));
        Bitmap largeIcon = getContactPhoto(0);
        builder.setLargeIcon(largeIcon);
        addPersons(builder);

        // The notification text should always be in the large view.
        ExpandableNotificationUtil.addBigTextStyle(builder, contentText.toString());
        if (showTicker) {
            builder.setTicker(getTickerText(contentTitle, contentText));
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }

        NotificationCompat.WearableExtender extender = getExtender();
        // The reply action is added only when the conversation has valid recipients, and its last
        // flag is always false here.
        if (mConversation.hasValidRecipients()) {
            ExpandableNotificationUtil.addReplyAction(mContext, builder, extender, mConversation.getId(), mMessageUri,
                    mNotificationId, false);
        }
        builder.extend(getExtender());
        NotificationUtil.updateNotificationCategory(builder);
        // The mark-as-read action is added whether or not the conversation has valid recipients.
        builder.addAction(getMarkAsReadAction(ExpandableNotificationUtil.ActionStyle.HANDHELD));

        return builder;
    }

    /**
     * Returns the extender that is only used for WearableNotifications and therefore should not be applied to
     * Notifications directly
     *
     * @return The WearableExtender that contains the vital wearable data
     */
    private NotificationCompat.WearableExtender getExtender() {
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();

        extender.setBackground(getWearableContactPhoto());
        ExpandableNotificationUtil.addConversationPage(mContext, mConversation, extender);
        return extender;
    }

    /**
     * Returns content title for the notification, built from the conversation participants.
     *
     * @return CharSequence
     */
    private CharSequence getContentTitle() {
        // With no participants a generic messaging title is used; otherwise the formatted
        // participant list becomes the title.
        if (mConversation.getParticipants().isEmpty()) {
            return new SpannableStringBuilder(mContext.getString(
                    R.string.conversation_strings_notification_title_messaging_txt));
        } else {
            return AddressUtil.formatBidiNumberString(ParticipantUtils.getFormattedList(mContext,
                    mConversation.getParticipants()));
        }
    }

    private NotificationCompat.Action getMarkAsReadAction(ExpandableNotificationUtil.ActionStyle style) {
        // Targets the mark-as-read service and carries the conversation id, so the service acts on
        // the whole conversation rather than on this one message.
        Intent markAsReadIntent = new Intent(mContext, MarkAsReadNotificationActionService.class);
        markAsReadIntent.setAction(MarkAsReadNotificationActionService.INTENT_ACTION_MARK_AS_READ);
        markAsReadIntent.putExtra(MarkAsReadNotificationActionService.INTENT_EXTRA_CONVERSATION_ID,
                mConversation.getId());
        return ExpandableNotificationUtil.buildMarkAsReadAction(mContext, markAsReadIntent, mNotificationId, style);
    }

    @Override
    public CharSequence getSummaryNotificationLineSingleConversation() {
        return mText;
    }

    @Override
    public CharSequence getSummaryNotificationLineMultipleConversations() {
        // The title is made bold over its full length before the text is appended, so only the
        // title is bold, for example "Anna" in bold followed by " See you".
        SpannableStringBuilder builder = new SpannableStringBuilder(getContentTitle());
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(" ").append(mText);
        return builder;
    }

    @Override
    public long getWhen() {
        // Returns the time of each call rather than a stored time, so two calls can give different
        // values.
        return System.currentTimeMillis();
    }

    @Override
    public void addActions(NotificationCompat.Builder builder, NotificationCompat.WearableExtender extender) {
        if (!mConversation.hasValidRecipients()) {
            return;
        }
        // The last flag is true only when no message URI was given to the constructor.
        ExpandableNotificationUtil.addReplyAction(mContext, builder, extender, mConversation.getId(), mMessageUri,
                mNotificationId, mMessageUri == null);
    }
}
