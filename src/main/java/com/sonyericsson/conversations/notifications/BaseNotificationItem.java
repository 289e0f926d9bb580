package com.sonyericsson.conversations.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ConversationListBubbleActivity;
import com.sonyericsson.conversations.util.ImageHandler;

import java.util.List;

/**
 * Base of the notification items: holds the conversation, the notification id and the group type,
 * and builds what every item shares (intents, persons, contact photos, ticker text).
 */
public abstract class BaseNotificationItem implements NotificationItemApi {

    protected final Context mContext;
    protected final Conversation mConversation;
    protected final String mConversationIdKey;
    protected final boolean mIsSilent;
    protected final int mNotificationId;
    protected NotificationManagerApi.NotificationType mGroupType;
    private Bundle mBundle;

    /**
     * @param context the context
     * @param conversation the conversation the item belongs to
     * @param isSilent true if the item should not alert
     * @param notificationId the id the item is posted under
     */
    protected BaseNotificationItem(Context context, Conversation conversation, boolean isSilent,
            int notificationId) {
        mContext = context;
        mConversation = conversation;
        mConversationIdKey = conversation.getId().getKey();
        mIsSilent = isSilent;
        mNotificationId = notificationId;
    }

    /**
     * Joins a title and a text into one line, e.g. "Anna: Hello".
     */
    static CharSequence getTickerText(CharSequence title, CharSequence text) {
        return new StringBuilder().append(title).append(": ").append(text).toString();
    }

    /**
     * Adds the participants of the conversation as the persons of the notification.
     */
    void addPersons(NotificationCompat.Builder builder) {
        for (Participant participant : mConversation.getParticipants()) {
            builder.addPerson(participant.getAddressUrl());
        }
    }

    /**
     * @param attachmentTypeResourceId icon drawn over the photo, 0 for none
     * @return the photo of the only participant, or a group image for several
     */
    protected Bitmap getContactPhoto(int attachmentTypeResourceId) {
        List<Participant> participants = mConversation.getParticipants();
        if (participants.size() == 1) {
            return ImageHandler.getNotificationContactImage(mContext, participants.get(0),
                    attachmentTypeResourceId);
        }
        return ImageHandler.getNotificationGroupConversationImage(mContext, participants,
                attachmentTypeResourceId);
    }

    /**
     * @return the wearable background of the first participant, null if there is none
     */
    protected Bitmap getWearableContactPhoto() {
        List<Participant> participants = mConversation.getParticipants();
        if (participants.isEmpty()) {
            return null;
        }
        return ImageHandler.getWearableContactImage(mContext, participants.get(0));
    }

    /**
     * Opens the conversation of the item.
     */
    @Override
    public PendingIntent getContentIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mContext, ConversationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("conversation_id", mConversation.getId());
        return PendingIntent.getActivity(mContext, mNotificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the conversation of the item in a bubble; the system fills in the bubble's intent, so
     * it is mutable.
     */
    @Override
    public PendingIntent getBubbleContentIntent() {
        Intent intent = new Intent(mContext, ConversationListBubbleActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("conversation_id", mConversation.getId());
        return PendingIntent.getActivity(mContext, mNotificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public NotificationCompat.WearableExtender getWearableExtender() {
        return new NotificationCompat.WearableExtender();
    }

    /**
     * Items without actions of their own add none.
     */
    @Override
    public void addActions(NotificationCompat.Builder notificationBuilder,
            NotificationCompat.WearableExtender extender) {
    }

    @Override
    public Bitmap getLargeIcon() {
        return getContactPhoto(0);
    }

    @Override
    public String getConversationIdKey() {
        return mConversationIdKey;
    }

    @Override
    public int getNotificationId() {
        return mNotificationId;
    }

    @Override
    public Conversation getConversation() {
        return mConversation;
    }

    @Override
    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    public void setGroupType(NotificationManagerApi.NotificationType notificationType) {
        mGroupType = notificationType;
    }
}
