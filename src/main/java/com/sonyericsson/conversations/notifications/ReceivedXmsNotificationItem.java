/*
 * Represents one received SMS or MMS message as a notification item. It builds a standalone
 * notification: a MessagingStyle with the one message, a reply action when the conversation has
 * valid recipients, either a download or a mark-as-read action, and a wearable extender. It also
 * exposes the title, content text, summary line, icon, extender and actions, which the aggregate
 * handler uses to build combined notifications. MMS messages get extra handling: the content text
 * comes from the subject, body or attachment summary, the icon from the first slide with media,
 * and the wearable background from the first image. The message is fixed in the constructor, and
 * the rest of the state comes from the base item.
 */
package com.sonyericsson.conversations.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.WearableExtender;

import com.android.mms.DownloadManager.DownloadManagerHolder;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.AttachmentSummary;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.notifications.ExpandableNotificationUtil.ActionStyle;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;

/**
 * Notification item for a received SMS or MMS message.
 */
public final class ReceivedXmsNotificationItem extends BaseNotificationItem {

    /**
     * Never null once construction succeeds, so the other methods dereference it without checks.
     */
    private Message mMessage;

    /**
     * Constructs a {@link ReceivedXmsNotificationItem} for the given message.
     *
     * @param context Current context.
     * @param message The message whose content will be displayed by the notification.
     * @param conversation The conversation which the received message belongs to.
     * @param isSilent If this notification should be silent.
     * @param notificationId The id of the notification.
     */
    public ReceivedXmsNotificationItem(Context context, Message message, Conversation conversation,
            boolean isSilent, int notificationId) {
        // Java requires the super call first, so the base constructor runs even when the message
        // turns out to be null.
        super(context, conversation, isSilent, notificationId);

        // A null message is rejected so that every later method can rely on it.
        if (message == null) {
            throw new IllegalArgumentException("Cannot create notification for a null message.");
        }

        mMessage = message;
    }

    @Override
    public Notification getSingleNotification(boolean withTicker) {
        return getNotificationBuilder(withTicker).build();
    }

    @Override
    public CharSequence getSummaryNotificationLineSingleConversation() {
        return getContentText();
    }

    @Override
    public Notification getWearableNotification() {
        // Built without a ticker and placed in the group named by the item's group type. That type
        // must be set before this is called, or toString on a null value throws.
        NotificationCompat.Builder builder = getNotificationBuilder(false);
        builder.setGroup(mGroupType.toString());
        return builder.build();
    }

    @Override
    public boolean contains(Uri messageUri) {
        // Matching is by URI equality with the wrapped message's own URI.
        return mMessage.getUri().equals(messageUri);
    }

    @Override
    public boolean contains(String processorClassName) {
        // These items come only from message URIs, so a processor class name never matches.
        return false;
    }

    @Override
    public CharSequence getContentText() {
        // For MMS the sender string comes first, followed by the first available of: the
        // not-downloaded placeholder, the subject, the attached body text, or the empty-message
        // snippet. Other messages use their toString. Carriage returns become spaces, so
        // "Hi\r\nthere" becomes "Hi \nthere".
        String contentText;

        if (mMessage instanceof MmsMessage) {
            MmsMessage mmsMessage = (MmsMessage) mMessage;
            StringBuilder sb = new StringBuilder();
            AttachmentSummary attachmentySummary = mmsMessage.getAttachmentType();
            String attachedBodyText = attachmentySummary.mAttachedBodyText;
            sb.append(attachmentySummary.getSenderString());

            // An MMS that is not yet downloaded always shows the placeholder, even if a subject is
            // present.
            if (!mmsMessage.isDownloaded()) {
                sb.append(mContext.getString(
                        R.string.conversations_strings_messagetext_mmsnotification_txt));
            } else if (!TextUtils.isEmpty(mmsMessage.mSubject)) {
                sb.append(mmsMessage.mSubject);
            } else if (!TextUtils.isEmpty(attachedBodyText)) {
                sb.append(attachedBodyText);
            } else {
                sb.append(mmsMessage.getAttachmentType().getSnippetForEmptyMessage(mContext));
            }
            contentText = sb.toString();
        } else {
            contentText = mMessage.toString();
        }

        // TextUtils.isEmpty covers both null and empty text, so either one falls back to the
        // generic "message received" string.
        if (TextUtils.isEmpty(contentText)) {
            contentText = mContext
                    .getString(R.string
                            .conversation_strings_notification_content_message_received_single_txt);
        }
        return contentText.replaceAll("\r", " ");
    }

    @Override
    public CharSequence getTitle() {
        return getContentTitle();
    }

    @Override
    public long getWhen() {
        // Uses the message's own date. The standalone builder instead stamps its notification with
        // the current time.
        return mMessage.date;
    }

    @Override
    public CharSequence getSummaryNotificationLineMultipleConversations() {
        // Only the title is bold. Example: a title "Alice" and text "Hello" give a bold "Alice"
        // followed by " Hello".
        SpannableStringBuilder summaryLine = new SpannableStringBuilder(getContentTitle());
        summaryLine.setSpan(new StyleSpan(Typeface.BOLD), 0,
                summaryLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryLine.append(" ").append(getContentText());

        return summaryLine;
    }

    @Override
    public Bitmap getLargeIcon() {
        // The attachment-type resource is 0 when there is no matching attachment.
        return getContactPhoto(getAttachmentTypeResource());
    }

    @Override
    public WearableExtender getWearableExtender() {
        return getExtender();
    }

    @Override
    public void addActions(NotificationCompat.Builder builder, WearableExtender wearableExtender) {
        // Reply is offered only when the conversation has valid recipients. Mark-as-read is added
        // to both the handset and the wearable.
        if (mConversation.hasValidRecipients()) {
            ExpandableNotificationUtil.addReplyAction(mContext, builder,
                    wearableExtender, mConversation.getId(), mMessage.getUri(), mNotificationId,
                    false);
        }
        builder.addAction(getMarkAsReadAction(ActionStyle.HANDHELD));
        wearableExtender.addAction(getMarkAsReadAction(ActionStyle.WEARABLE));
    }

    /**
     * Slides are scanned in order, and the first slide with any recognised content decides the
     * icon. Within a slide the checks run image, audio, video, vCard, calendar, then generic.
     * Example: a text-only first slide followed by an audio slide gives the audio icon. Plain SMS,
     * a missing slideshow, no match, or an MmsException all give 0.
     */
    private int getAttachmentTypeResource() {
        if (!(mMessage instanceof MmsMessage)) {
            return 0;
        }
        MmsMessage message = (MmsMessage) mMessage;
        try {
            SlideshowModel slideshowModel = message.getSlideshow();
            if (slideshowModel == null) {
                return 0;
            } else {
                for (SlideModel slideModel : slideshowModel) {
                    if (slideModel.hasImage()) {
                        return R.drawable.ic_notification_image;
                    } else if (slideModel.hasAudio()) {
                        return R.drawable.ic_notification_audio;
                    } else if (slideModel.hasVideo()) {
                        return R.drawable.ic_notification_video;
                    } else if (slideModel.hasContactVCard(mContext)) {
                        return R.drawable.ic_notification_vcard;
                    } else if (slideModel.hasCalendarEvent()) {
                        return R.drawable.ic_notification_calendar;
                    } else if (slideModel.hasAttachment()) {
                        return R.drawable.ic_notification_generic;
                    }
                }
            }
        } catch (MmsException e) {
            LogUtil.w("Failed to get slideshow");
        }
        return 0;
    }

    private WearableExtender getExtender() {
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender();

        // The first image in the message is preferred as the wearable background, with the contact
        // photo as the fallback.
        Bitmap backround = getFirstImageInMessage();
        if (backround != null) {
            wearableExtender.setBackground(backround);
        } else {
            wearableExtender.setBackground(getWearableContactPhoto());
        }

        ExpandableNotificationUtil.addConversationPage(mContext, mConversation, wearableExtender);

        return wearableExtender;
    }

    private NotificationCompat.Builder getNotificationBuilder(boolean withTickerIfValid) {
        final CharSequence contentTitle = getContentTitle();
        final CharSequence contentText = getContentText();
        // This icon is used for the bubble and the sender avatar. The notification's own large
        // icon is computed again further down.
        final Bitmap largeIcon = getLargeIcon();
        final boolean showTickerText = withTickerIfValid;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                "conversation_default_channel");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(getSmallIcon());
        builder.setColor(UiConfig.getPrimaryColor());
        // The notification time is the current time, while the MessagingStyle entry below uses the
        // message date.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getContentIntent());
        builder.setDeleteIntent(NotificationUtil
                .getDeleteIntent(mContext, mGroupType, mConversation.getId()));
        builder.setLargeIcon(getContactPhoto(getAttachmentTypeResource()));

        addPersons(builder);

        builder.setBubbleMetadata(NotificationUtil.getBubbleMetadata(mContext, largeIcon,
                getBubbleContentIntent()));
        builder.setShortcutId(ApiHolder.getApis().getShortcutsManager().getShortcutId(
                mConversation));

        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(NotificationUtil.getPerson(
                        mContext.getString(R.string.conversations_quick_gallery_me_contact_name),
                        ImageHandler.getNotificationContactImage(mContext,
                                Participant.MYSELF_PARTICIPANT, 0)
                ));

        messagingStyle.addMessage(contentText,
                mMessage.date,
                NotificationUtil.getPerson(mConversation.getParticipants().toString().replace("[",
                        "").replace("]", ""), largeIcon));
        builder.setStyle(messagingStyle);

        // A ticker is set whenever one is requested, but only a non-silent item switches to the
        // messages channel. A silent item stays on the default channel.
        if (showTickerText) {
            builder.setTicker(getTickerText(contentTitle, contentText));
            if (!mIsSilent) {
                builder.setChannelId("conversation_messages_channel");
            }
        }

        WearableExtender wearableExtender = getExtender();

        if (mConversation.hasValidRecipients()) {
            ExpandableNotificationUtil.addReplyAction(mContext, builder,
                    wearableExtender, mConversation.getId(), mMessage.getUri(), mNotificationId,
                    false);
        }

        NotificationUtil.updateNotificationCategory(builder);

        // The download and mark-as-read actions exclude each other on both the handset and the
        // wearable.
        if (shallShowDownloadMmsAction()) {

            builder.addAction(getDownloadMmsAction(ActionStyle.HANDHELD));
            wearableExtender.addAction(getDownloadMmsAction(ActionStyle.WEARABLE));

        } else {

            builder.addAction(getMarkAsReadAction(ActionStyle.HANDHELD));
            wearableExtender.addAction(getMarkAsReadAction(ActionStyle.WEARABLE));
        }
        // The extender is applied last, after all wearable actions have been added to it.
        builder.extend(wearableExtender);
        return builder;
    }

    private boolean shallShowDownloadMmsAction() {
        // The download action is shown only for an MMS that is not yet downloaded and whose
        // subscription does not auto-download.
        return mMessage instanceof MmsMessage && !((MmsMessage) mMessage).isDownloaded()
                && !DownloadManagerHolder.INSTANCE.isAuto(
                        ((MmsMessage) mMessage).getSubscriptionId());
    }

    private Action getMarkAsReadAction(ActionStyle style) {
        // The intent carries the conversation id, so the service marks the whole conversation
        // rather than this one message.
        Intent intent = new Intent(mContext, MarkAsReadNotificationActionService.class);
        intent.setAction(MarkAsReadNotificationActionService.INTENT_ACTION_MARK_AS_READ);
        intent.putExtra(MarkAsReadNotificationActionService.INTENT_EXTRA_CONVERSATION_ID,
                mConversation.getId());
        return ExpandableNotificationUtil.buildMarkAsReadAction(mContext, intent, mNotificationId,
                style);
    }

    private Action getDownloadMmsAction(ActionStyle style) {
        Intent intent = new Intent(mContext, MmsDownloadNotificationActionService.class);
        intent.setAction(MmsDownloadNotificationActionService.INTENT_ACTION_DOWNLOAD_MMS);
        intent.putExtra(MmsDownloadNotificationActionService.INTENT_EXTRA_MESSAGE_URI,
                mMessage.getUri());
        // The notification id is passed along so the action can be tied to this notification.
        return ExpandableNotificationUtil.buildDownloadMmsAction(mContext, intent, mNotificationId,
                style);
    }

    private int getSmallIcon() {

        // Urgent messages get the error variant of the small icon.
        return mMessage.isUrgent() ? R.drawable.conv_notify_error : R.drawable.conv_notify;
    }

    private CharSequence getContentTitle() {
        // A conversation without participants falls back to the generic messaging title. Otherwise
        // the formatted participant list is wrapped for bidirectional display.
        if (mConversation.getParticipants().isEmpty()) {
            return new SpannableStringBuilder(mContext.getString(
                    R.string.conversation_strings_notification_title_messaging_txt));
        }
        return AddressUtil.formatBidiNumberString(
                ParticipantUtils.getFormattedList(mContext, mConversation.getParticipants()));
    }

    private Bitmap getFirstImageInMessage() {
        if (!(mMessage instanceof MmsMessage)) {
            return null;
        }
        MmsMessage mmsMessage = (MmsMessage) mMessage;
        try {
            SlideshowModel slideshow = mmsMessage.getSlideshow();
            // Returns a thumbnail of the first slide's image, ignoring location images. A missing
            // or empty slideshow, a non-MMS message, or an MmsException gives null.
            if ((slideshow == null) || (slideshow.isEmpty())) {
                return null;
            }
            for (SlideModel slide : slideshow) {
                if (slide.hasImageExcludingLocationImage()) {
                    return slide.getImage().createThumbnail();
                }
            }
        } catch (MmsException e) {
            LogUtil.w("Failed to get slideshow");
        }
        return null;
    }
}
