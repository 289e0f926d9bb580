package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.conversation.ConversationProperties;
import com.sonyericsson.conversations.model.AttachmentSummary;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.conversations.util.TextUtil;
import com.velnenor.conversations.espresso.TextIdlingResource;

import java.util.List;

/**
 * Loads data for the ConversationListAdapter asynchronously.
 */
public final class ConversationListItemTask
        extends AsyncTask {
    /**
     * The context.
     */
    private final Context mContext;

    /**
     * The list item view to update.
     */
    private final ConversationListItemView mListItemView;

    /**
     * The text in the message body.
     */
    private final String mSnippet;

    /**
     * The charset of the snippet text.
     */
    private final int mSnippetCharset;

    /**
     * Type of snippet, for instance draft message. Type should be one of the types in Telephony.TextBasedSmsColumns.
     */
    private final int mSnippetType;

    /**
     * Used to get the snippet prefix strings.
     */
    private Resources mResources;

    /**
     * The attachment summary for the conversation's last message.
     */
    private AttachmentSummary mAttachmentSummary;

    /**
     * The date to be displayed approximated to the best language representation.
     */
    private String mDateString;

    /**
     * The UI representation of the conversation's last message.
     */
    private CharSequence mFormattedSnippet;

    /**
     * The date of the last message in the conversation or draft save date for drafts.
     */
    private long mDate;

    /**
     * true if the conversation (or participant) is blocked, false otherwise.
     */
    private boolean mIsConversationBlocked;

    /**
     * Whether or not a newest message was found in the conversation.
     */
    private boolean mMessageExists;

    /**
     * The conversation properties, used to show the mute status.
     */
    private ConversationProperties mConversationProperties;

    /**
     * The conversation id.
     */
    private final ConversationId mConversationId;

    /**
     * The recipient ids of the thread (used to get the participants).
     */
    private String mRecipientIds;

    /**
     * Only checked for null in onPostExecute; nothing in this class assigns it.
     */
    private static TextIdlingResource sWaitingForMessageTextUpdateIdler;

    /**
     * Creates a new item task.
     *
     * @param context The context to use.
     * @param conversationId The conversation ID.
     * @param listItemView The list item's view.
     * @param snippet The text to use.
     * @param snippetCharset The character set of the text.
     * @param snippetType The type of the text.
     * @param date The date of the last message.
     * @param recipientIds The recipient ids of the thread.
     */
    ConversationListItemTask(Context context, ConversationId conversationId,
            ConversationListItemView listItemView, String snippet,
            int snippetCharset, int snippetType, long date, String recipientIds) {
        mContext = context;
        mConversationId = conversationId;
        mListItemView = listItemView;
        mSnippet = snippet;
        mSnippetCharset = snippetCharset;
        mSnippetType = snippetType;
        // Resources are taken on the creating thread so the background snippet builder can read
        // prefix strings.
        mResources = mContext.getResources();
        mDate = date;
        mRecipientIds = recipientIds;
    }

    /**
     * Shows the cached data before loading in the background.
     */
    @Override
    protected void onPreExecute() {
        final ConversationManager conversationManager = ApiHolder.getApis().getConversationManager();
        // Runs on the UI thread before the background work, so the cached blocked flag,
        // attachments and mute state show at once.
        mIsConversationBlocked = conversationManager.getConversationProperties(mConversationId).mIsBlocked;
        final AttachmentSummary attachmentSummary =
                conversationManager.mAttachmentSummaryCache.get(mConversationId.getKey());
        updateAttachmentPreview(attachmentSummary);

        // A null message skips the MMS-notification branch, so the cached preview always shows the
        // normal snippet.
        final CharSequence text = getConversationSnippet(attachmentSummary, null);
        mListItemView.getMsgView().setText(text);
        updateMuteStatus(conversationManager.mConversationsProperties.get(mConversationId.getKey()));
    }

    private void updateMuteStatus(ConversationProperties properties) {
        if (properties != null && properties.mIsMuted) {
            mListItemView.getMuteIndicator().setVisibility(View.VISIBLE);
        } else {
            mListItemView.getMuteIndicator().setVisibility(View.GONE);
        }
    }

    private void updateAttachmentPreview(AttachmentSummary attachmentSummary) {
        final InboxPreviewLayout previewLayout = mListItemView.getPreviewLayout();
        if (attachmentSummary == null) {
            previewLayout.setVisibility(View.GONE);
        } else {
            final List<Pair<Uri, String>> inboxPreviews = attachmentSummary.mUrisAndContentTypes;
            if (inboxPreviews == null || inboxPreviews.isEmpty()) {
                previewLayout.setVisibility(View.GONE);
            } else {
                previewLayout.setVisibility(View.VISIBLE);
                previewLayout.setupInboxPreview(inboxPreviews, mConversationId);
            }
        }
    }

    /**
     * Whether we should prefix the latest message with the sent-by-me prefix or not.
     * The prefix is used to indicate that the message was sent by the user of the app.
     *
     * @return Boolean with the answer.
     */
    private boolean shouldUseMePrefix() {
        switch (mConversationId.getType()) {
        case JOYN_GROUP_CONVERSATION:
            // In group chats the sent-by-me prefix is only added once a newest message was
            // actually found.
            return mMessageExists;
        default:
            return true;
        }
    }

    /**
     * Creates a string to display as "latest message" in the conversation list.
     * Takes the conversation's latest message attachments into account and if it's empty
     * the body of the message will change to be a relevant string.
     *
     * @param summary The attachment summary.
     * @param latestMessage The latest message of the conversation.
     * @return The string to display.
     */
    private CharSequence getConversationSnippet(AttachmentSummary summary, Message latestMessage) {
        // If the mms is not downloaded we show an MMS notification.
        if (latestMessage instanceof MmsMessage && !((MmsMessage) latestMessage).isDownloaded()) {
            // This is an MMS notification.
            return mContext.getResources().getString(R.string.conversations_strings_messagetext_mmsnotification_txt);
        }

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        if (mIsConversationBlocked) {
            // The blocked marker is sized to the current text size so it lines up with the snippet
            // text.
            final int size = (int) mListItemView.getMsgView().getTextSize();
            builder.append(ViewUtils.createBlockedSpannable(mContext, size));
        } else {
            if (mSnippetType == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT
                    && shouldUseMePrefix()) {
                builder.append(mResources.getString(R.string.conversations_strings_sent_by_me_txt));
                builder.append(" ");
            } else if (mSnippetType == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT) {
                builder.append(
                        mResources.getString(
                                R.string.conversations_strings_conversationlist_conversation_snippet_draftprefix_txt));
                builder.append(" ");
            }
            // The snippet comes raw from the cursor and must be decoded with its charset before
            // display.
            String decodedSnippet = TextUtil.decodeRawString(mSnippet, mSnippetCharset);

            String text = decodedSnippet;
            if (summary != null) {
                builder.append(summary.getSenderString());
                // Empty text falls back first to the attachment body, then to a type-based
                // placeholder, so attachment-only messages never show blank.
                if (TextUtils.isEmpty(text)) {
                    text = summary.mAttachedBodyText;
                }
                if (TextUtils.isEmpty(text)) {
                    text = summary.getSnippetForEmptyMessage(mContext);
                }
            }

            // Only the message text, not the prefix, gets the italic draft style.
            final int spanStart = builder.length();
            builder.append(text);
            if (mSnippetType == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT) {
                builder.setSpan(new StyleSpan(Typeface.ITALIC), spanStart, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    @Override
    protected void onPostExecute(Object object) {
        updateAttachmentPreview(mAttachmentSummary);
        // Cancelled tasks never reach onPostExecute, so a recycled view only receives results from
        // its current task.
        mListItemView.getMsgView().setText(mFormattedSnippet);

        updateMuteStatus(mConversationProperties);

        // mDateString is always set in doInBackground, so this check only matters if that changes.
        if (mDateString != null) {
            mListItemView.getDateView().setText(mDateString);
        }

        if (sWaitingForMessageTextUpdateIdler != null) {
            final String text = mFormattedSnippet.toString();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Message message = null;
        DateFormatter formatter = DateFormatter.getFormatter(mContext);
        // Draft
        if (Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT != mSnippetType) {
            message = MessageUtil.getNewestMessageInThread(mContext, mConversationId);
        }

        // Rows with no conversation keep the blocked flag read in onPreExecute.
        if (ConversationId.Type.NO_CONVERSATION != mConversationId.getType()) {
            mIsConversationBlocked = ParticipantUtils.isConversationBlocked(ParticipantUtils
                    .getParticipants(mContext, mConversationId, mRecipientIds));
        }
        final ConversationManager conversationManager = ApiHolder.getApis().getConversationManager();

        // A found message replaces the cursor date with the message's own date.
        if (message != null) {
            mMessageExists = true;
            mAttachmentSummary = message.getAttachmentType();
            mDateString = formatter.formatConversationListDate(message.date);
            mIsConversationBlocked = ParticipantUtils.isConversationBlocked(ParticipantUtils
                    .getParticipants(mContext, mConversationId, mRecipientIds));
        } else {
            // An empty summary is cached rather than null, so later onPreExecute calls find an
            // entry for this key.
            mAttachmentSummary = new AttachmentSummary();
            mDateString = formatter.formatConversationListDate(mDate);
        }
        mFormattedSnippet = getConversationSnippet(mAttachmentSummary, message);
        // Writing back the blocked flag and summary lets the next bind's onPreExecute show them
        // before loading.
        conversationManager.setConversationBlocked(mConversationId, mIsConversationBlocked);
        conversationManager.mAttachmentSummaryCache.put(mConversationId.getKey(), mAttachmentSummary);
        // Muted
        if (mConversationId.getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION) {
            // Only group conversations refresh mute state; for others mConversationProperties
            // stays null and the indicator is hidden in onPostExecute.
            mConversationProperties = conversationManager.getConversationProperties(mConversationId);
        }
        return null;
    }
}
