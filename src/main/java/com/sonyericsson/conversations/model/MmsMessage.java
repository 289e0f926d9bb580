/*
 * Wraps one MMS row from the telephony provider as a Message: the cursor constructor maps provider
 * columns (box, message type, subject, subscription, delivery report, priority) onto fields, and
 * the static factories build instances from a cursor, a URI or a draft slideshow. Heavier data,
 * namely the full slideshow, the brief slideshow and the participants, is loaded on first request
 * and kept on the instance, with ModelCache.getInstance() consulted so that lookups by the same
 * URI can reuse earlier results. Display helpers such as getDetails, getSizeString and
 * getAttachmentType build on these loaders, so their first call may query the provider and load
 * the message body.
 */
package com.sonyericsson.conversations.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.android.mms.DownloadManager;
import com.android.mms.MmsConfig;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduHeaders;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.conversations.util.TextUtil;
import com.sonyericsson.provider.MessageProjection;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.debug.LogUtil;

import java.util.Iterator;

/**
 * Holds the data of a MMS message.
 */
public final class MmsMessage extends Message {

    /**
     * Decoded with the stored subject charset in the cursor constructor; getSize adds its
     * character count and getDetails prints it as is.
     */
    public String mSubject = null;

    /**
     * Raw PDU message type from the provider; isDownloaded, getSize and getDetails all compare it
     * against the PduHeaders message type constants.
     */
    private int mMessageType = 0;

    /**
     * Full slideshow, filled once by getSlideshow or directly by createDraft and reused
     * afterwards.
     */
    private SlideshowModel mSlideshow;

    /**
     * Brief slideshow, filled once by getBriefSlideshow; it is separate from mSlideshow and is
     * never derived from it.
     */
    private SlideshowModel mBriefSlideshow;

    /**
     * Filled lazily by fetchParticipantsInfo; getDetails reads it directly after calling that
     * method.
     */
    public MmsParticipantsInfo mParticipantsInfo;

    /**
     * Used only by createDraft, which sets the box and slideshow itself, so no cursor columns are
     * read here.
     */
    private MmsMessage(Context context) {
        super(context);
        type = 1;
    }

    /**
     * 2 when the message body is present, otherwise 1 or 0 depending on the DownloadManager state
     * checked in the cursor constructor.
     */
    public int mRetrievalStatus = 0;

    /**
     * Only assigned for messages that are not yet downloaded; it is -1 when the projection has no
     * message size column, and getSize returns it as is for notifications.
     */
    private int mDownloadMessageSize;

    /**
     * Constructor for creating MmsMessageItem from cursor.
     * @param context The context
     * @param cursor Cursor containing one item
     * @param projectionType MmsProjectionType used to generate cursor
     */
    private MmsMessage(Context context, Cursor cursor,
            MessageProjection.MessageProjectionType projectionType) {
        // The superclass reads the shared columns first; everything below reads MMS-specific
        // columns from the same cursor row, which must already be positioned.
        super(context, cursor, projectionType);

        type = 1;

        // The provider stores MMS dates in seconds, so multiplying by 1000 gives milliseconds; for
        // example 1700000000 becomes 1700000000000.
        long timestamp = cursor.getLong(cursor.getColumnIndex(Telephony.Mms.DATE)) * 1000L;
        date = timestamp;

        // Provider box values are remapped to this class's own box codes: inbox 0, drafts 1, sent
        // 3, and outbox to 2, 4 or 5 depending on error or response state and connectivity.
        int msgBox = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.MESSAGE_BOX));
        switch (msgBox) {
            // inbox and drafts
            case Telephony.Mms.MESSAGE_BOX_INBOX:
                box = 0;
                break;

            case Telephony.Mms.MESSAGE_BOX_DRAFTS:
                box = 1;
                break;

            // outbox/queued
            case Telephony.Mms.MESSAGE_BOX_OUTBOX:
                try {
                    boolean isNetWorkConnected =
                            ApiHolder.getApis().getNetworkApi().isNetworkConnected();
                    // Settings.Global.getInt without a default throws SettingNotFoundException
                    // when the setting is absent, which the catch below maps to box 5.
                    int airplaneMode = Settings.Global.getInt(context.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON) == 1 ? 1 : 0;
                    // The error type column is only read for the COMMON projection, and response
                    // status only for the MMS projection, so each branch reads just the column its
                    // projection carries.
                    if (projectionType == MessageProjection.MessageProjectionType.COMMON) {
                        int errorType = cursor.getInt(cursor.getColumnIndex(
                                Telephony.MmsSms.PendingMessages.ERROR_TYPE));
                        // A permanent error wins over connectivity; a zero or negative error type
                        // only yields 2 when airplane mode is off and the network is up, and any
                        // other case, such as a transient error, gives 5.
                        if (errorType >= Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT) {
                            box = 4;
                        } else if (errorType <= 0
                                && airplaneMode == 0 && isNetWorkConnected) {
                            box = 2;
                        } else {
                            box = 5;
                        }
                    } else if (projectionType == MessageProjection.MessageProjectionType.MMS) {
                        int respStatus = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.Outbox
                                .RESPONSE_STATUS));
                        // Only these two response status values count as not failed; they then
                        // give 2 or 5 exactly as in the COMMON branch, while any other status
                        // gives 4.
                        if (respStatus == 0 || respStatus == 128) {
                            if (airplaneMode == 0 && isNetWorkConnected) {
                                box = 2;
                            } else {
                                box = 5;
                            }
                        } else {
                            box = 4;
                        }
                    } else {
                        // Any other projection type cannot tell a failure apart from a pending
                        // message, so the box is left unhandled.
                        box = -1;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    box = 5;
                }
                break;

            // outgoing
            case Telephony.Mms.MESSAGE_BOX_SENT:
                box = 3;
                break;

            default:
                // unhandled
                box = -1;
                break;
        }

        // Must be read before isDownloaded, which depends on this value.
        mMessageType = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.MESSAGE_TYPE));
        if (isDownloaded()) {
            mRetrievalStatus = 2;
        } else {
            int colIndex = cursor.getColumnIndex(Telephony.Mms.MESSAGE_SIZE);
            // getColumnIndex returns -1 for a column absent from the projection, so the size falls
            // back to -1, which getSize and getSizeString treat as unknown.
            mDownloadMessageSize = colIndex < 0 ? -1 : cursor.getInt(colIndex);
            // Needs getUri, which builds the URI from mId; the download state is looked up per
            // message URI.
            if (DownloadManager.DownloadManagerHolder.INSTANCE.getState(getUri()) == 129) {
                mRetrievalStatus = 1;
            } else {
                mRetrievalStatus = 0;
            }
        }
        // The subject is stored raw together with its charset, so both columns are needed to
        // decode it.
        mSubject = TextUtil.decodeRawString(
                cursor.getString(cursor.getColumnIndex(Telephony.Mms.SUBJECT)),
                cursor.getInt(cursor.getColumnIndex(Telephony.Mms.SUBJECT_CHARSET)));

        // Taken from the row first and replaced below when it is not a valid subscription ID.
        setSubscriptionId(cursor.getInt(
                cursor.getColumnIndex(Telephony.Mms.SUBSCRIPTION_ID)));
        // Use the default subscription if the stored one is not valid
        if (!SubscriptionUtil.getInstance().isValidSubscriptionId(getSubscriptionId())) {
            setSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
        }

        // A requested delivery report without a status yet
        int status = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.DELIVERY_REPORT));
        if (deliveryStatus == -2
                && status == PduHeaders.VALUE_YES) {
            deliveryStatus = 1;
        }

        // mPriority: 0 high, 1 normal, 2 low
        status = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.PRIORITY));
        if (status == PduHeaders.PRIORITY_HIGH) {
            mPriority = 0;
        } else if (status == PduHeaders.PRIORITY_LOW) {
            mPriority = 2;
        } else {
            // Normal or unknown priority
            mPriority = 1;
        }
    }

    /**
     * Stores the model even when it is null, in which case the method returns at once; a null
     * value here makes the next getSlideshow call load it again.
     */
    private void setSlideshow(SlideshowModel slideshow) {
        mSlideshow = slideshow;
        if (mSlideshow == null) {
            return;
        }
        for (SlideModel s : slideshow) {
        }
    }

    @Override
    public void setRead() {
        // Besides marking the row read, sets the read report flag to no in the same update, then
        // mirrors the read state in mRead.
        ContentValues values = new ContentValues(2);
        values.put(Telephony.Mms.READ, 1);
        values.put(Telephony.Mms.READ_REPORT, PduHeaders.VALUE_NO);
        mContext.getContentResolver().update(getUri(), values, null, null);
        mRead = true;
    }

    /**
     * Looks first at the instance field, then at the shared brief slideshow cache keyed by URI,
     * and only builds a new brief model from the provider when both miss.
     */
    public SlideshowModel getBriefSlideshow() throws MmsException {
        if (mBriefSlideshow == null) {
            Uri uri = getUri();
            ModelCache modelCache = ModelCache.getInstance();
            SlideshowModel briefSlideshow = modelCache.mBriefSlideshowCache.get(uri);
            // The cached entry is only valid for the same message date
            if (briefSlideshow != null && briefSlideshow.getTag() != date) {
                if (MmsConfig.DEBUG) {
                    LogUtil.d("Invalid brief slideshow in cache, expected tag " + date
                            + " but found tag " + briefSlideshow.getTag());
                }
                briefSlideshow = null;
            }
            if (briefSlideshow == null) {
                // The brief model is limited to MmsConfig.getMaxMessageSize(); it is tagged with
                // the date before being cached so that the check above can later validate it.
                briefSlideshow = SlideshowModel.createBriefFromMessageUri(mContext, uri,
                        MmsConfig.getMaxMessageSize());
                briefSlideshow.setTag(date);
                if (MmsConfig.DEBUG) {
                    LogUtil.d("Cache miss for brief slideshow (URI = " + uri + ", tag = " + date
                            + ")");
                }
                modelCache.mBriefSlideshowCache.put(uri, briefSlideshow);
            }
            mBriefSlideshow = briefSlideshow;
        }

        return mBriefSlideshow;
    }

    /**
     * Loads once through ModelCache, passing the date so that the cache can check its entry, and
     * returns the stored model on later calls.
     */
    public SlideshowModel getSlideshow() throws MmsException {
        if (mSlideshow == null) {
            Uri uri = getUri();
            try {
                SlideshowModel slideshowModel = ModelCache.getInstance().getSlideshow(mContext,
                        uri, date);
                setSlideshow(slideshowModel);
            } catch (IllegalStateException e) {
                throw new MmsException(e);
            }
        }
        return mSlideshow;
    }

    @Override
    public Uri getUri() {
        // Built lazily and kept; when mId is negative no URI is built, so this returns null and
        // getKey returns null too.
        if (mUri == null) {
            if (mId >= 0) {
                mUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mId);
            }
        }
        return mUri;
    }

    public boolean isDownloaded() {
        // Only an unretrieved notification counts as not downloaded; every other message type,
        // including the 0 default of a draft, counts as downloaded.
        return (mMessageType != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
    }

    @Override
    public String getKey() {
        // A message without an ID has no key, so callers must handle null.
        if (getUri() == null) {
            return null;
        }
        return getUri().toString();
    }

    public static MmsMessage createDraft(Context context, SlideshowModel model) {
        MmsMessage mmsMessageItem = new MmsMessage(context);
        // Uses the same draft box value that the cursor constructor gives to provider drafts.
        mmsMessageItem.box = 1;
        // Setting the slideshow directly means getSlideshow returns this model without touching
        // ModelCache.
        mmsMessageItem.setSlideshow(model);
        return mmsMessageItem;
    }

    public static MmsMessage fromCursor(Context context, Cursor cursor,
            MessageProjection.MessageProjectionType projectionType) {
        return new MmsMessage(context, cursor, projectionType);
    }

    /**
     * Returns null when the query fails or finds no row; only the first row is used.
     */
    public static MmsMessage fromUri(Context context, Uri uri) {
        Cursor cursor = null;
        MmsMessage mmsMessageItem = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            cursor = contentResolver.query(uri, MessageProjection.getMmsProjection(),
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Always uses the MMS projection, so an outbox message here takes the response
                // status branch of the constructor.
                mmsMessageItem = new MmsMessage(context, cursor,
                        MessageProjection.MessageProjectionType.MMS);
            }
        } finally {
            // The cursor is closed in finally, so it is released even when the constructor throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return mmsMessageItem;
    }

    /**
     * Returns true at the first slide holding an attachment that may not be forwarded; a slideshow
     * with no slides returns false.
     */
    public static boolean hasNonForwardableDrmContent(SlideshowModel slideshow) {
        for (SlideModel slideModel : slideshow) {
            if (slideModel.hasAttachment()
                    && !slideModel.getAttachment().isAllowedToForward()) {
                return true;
            }
        }
        return false;
    }

    public MmsParticipantsInfo fetchParticipantsInfo() {
        // Loaded once per instance through ModelCache and kept in the public field that getDetails
        // also reads.
        if (mParticipantsInfo == null) {
            Uri uri = getUri();
            mParticipantsInfo = ModelCache.getInstance().getParticipantInfo(mContext, uri);
        }
        return mParticipantsInfo;
    }


    /**
     * For a notification this returns the announced download size; otherwise it returns the loaded
     * slideshow size plus the subject length in characters, or -1 when the slideshow cannot be
     * loaded.
     */
    private int getSize() {
        int messageSize = -1;
        if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == mMessageType) {
            messageSize = mDownloadMessageSize;
        }  else {
            SlideshowModel slideshow = null;
            try {
                slideshow = getSlideshow();
            } catch (MmsException e) {
                LogUtil.w("get the mms size failed");
            }
            if (slideshow != null) {
                messageSize = slideshow.getCurrentMessageSize();
                final String subject = mSubject;
                if (!TextUtils.isEmpty(subject)) {
                    // For example a slideshow size of 2000 with a subject of 5 characters gives
                    // 2005.
                    messageSize += subject.length();
                }
            }
        }
        return messageSize;
    }

    public String getSizeString() {
        StringBuilder sizeStringBuilder = new StringBuilder();
        int size = getSize();
        if (-1 != size) {
            // Rounds up to whole kilobytes: 1024 gives 1023 / 1024 + 1 = 1, 1025 gives 1024 / 1024
            // + 1 = 2, and 0 gives -1 / 1024 + 1 = 1 because integer division truncates toward
            // zero.
            size = size - 1;
            size = size / 1024 + 1;
            String unit = mContext.getResources().getString(
                    R.string.conversation_strings_unit_kilobyte_text);
            sizeStringBuilder.append(String.valueOf(size)).append(" ").append(unit);
        } else {
            // An unknown size yields an empty string rather than a number.
            LogUtil.w("can not get the mms size");
        }
        return sizeStringBuilder.toString();
    }

    @Override
    public String getDetails() {
        StringBuilder detailsString = new StringBuilder();
        final String[] PROJECTION_EXPIRE = new String[] {
                Telephony.Mms.EXPIRY
        };
        // Stays -1 when the row is missing, which later suppresses the expiry date.
        long exipireDate = -1;
        final ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(getUri(), PROJECTION_EXPIRE, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The expiry column is in seconds and is converted to milliseconds for the
                // formatter.
                long seconds = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.EXPIRY));
                exipireDate = seconds * 1000L;
            } else {
                LogUtil.w("invalid cursor");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fetched before the From and To lines, which read both this local and the
        // mParticipantsInfo field it fills.
        MmsParticipantsInfo participantsInfo = fetchParticipantsInfo();
        // smsType: Type: MMS
        detailsString.append(mContext.getString(R.string.conversations_strings_message_details_type_txt))
            .append(" ").append(mContext.getString(
                    R.string.conversations_strings_message_details_type_mms_txt));
        // smsFrom
        if (isReceivedMessage()) {
            detailsString.append("\n").append(mContext.getString(
                    R.string.conversations_strings_message_details_from_txt));
            String fromString = Participant.createAddressStringForMessageDetails(
                    participantsInfo.mFrom);
            detailsString.append(" ").append(fromString);
        }
        // smsTo
        if (isSentMessage() && !mParticipantsInfo.mHasMultipleRecipiants) {
            detailsString.append("\n").append(mContext.getString(
                    R.string.conversations_strings_message_details_to_txt));
            String  toString = Participant.createAddressStringForMessageDetails(
                    participantsInfo.mToList);
            detailsString.append(" ").append(toString);
        }

        DateFormatter formatter = DateFormatter.getFormatter(mContext);
        // smsSentDate
        if (isSentMessage()) {
            detailsString.append("\n").append(mContext.getString(
                    R.string.conversations_strings_message_details_sent_txt));
            detailsString.append(" ").append(formatter.format(date, true));
        }

        if (isReceivedMessage()) {
            // A second query on the same URI; the server sent date is shown only when it is
            // positive.
            long sentDateOnServer = getSentDateOnServer();
            if (sentDateOnServer > 0) {
                detailsString.append("\n")
                        .append(mContext.getString(R.string.conversations_strings_message_details_sent_txt))
                        .append(" ")
                        .append(formatter.format(sentDateOnServer, true));
            }
            // smsReceivedDate
            detailsString.append("\n")
                    .append(mContext.getString(R.string.conversations_strings_message_details_received_txt))
                    .append(" ")
                    .append(formatter.format(date, true));
        }
        // The Expires label is always added for notifications, but the date follows only when a
        // positive expiry was read above.
        if (PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == mMessageType) {
            detailsString.append("\n");
            detailsString.append(mContext.getString(
                    R.string.conversations_strings_message_details_expires_txt));
            if (0 < exipireDate) {
                detailsString.append(" ").append(formatter.format(exipireDate, true));
            }
        }
        detailsString.append("\n").append(mContext.getString(
                R.string.conversations_strings_message_details_mms_subject_txt)).append(" ")
                .append(mSubject);
        int msgType = mMessageType;
        // Priority appears only for retrieved messages and send requests, so notifications show
        // none.
        if (PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF == msgType
                || PduHeaders.MESSAGE_TYPE_SEND_REQ == msgType) {
            //smsPriority
            detailsString.append("\n")
                    .append(mContext.getString(R.string.conversations_strings_message_details_priority_txt));
            String priorityString;
            // Uses the constructor's mapping of 0 high, 1 normal and 2 low; any other value is
            // shown as normal.
            switch (mPriority) {
                case 2:
                    priorityString = mContext.getString(R.string.conversations_strings_message_details_mms_priority_low_txt);
                    break;
                case 0:
                    priorityString = mContext.getString(R.string.conversations_strings_message_details_mms_priority_high_txt);
                    break;
                case 1:
                default:
                    priorityString = mContext.getString(R.string.conversations_strings_message_details_priority_normal_txt);
                    break;
            }
            detailsString.append(" ").append(priorityString);
        }
        // smsSize
        detailsString.append("\n").append(mContext.getString(
                R.string.conversations_strings_message_details_mms_size_txt)).append(" ")
                .append(getSizeString());
        // smsStatus
        if (isDownloaded()) {
            detailsString.append("\n")
                    .append(mContext.getString(R.string.conversations_strings_message_details_status_txt));
            // Status text is skipped for sent messages with several recipients, leaving only the
            // label.
            if (!isSentMessage() || !mParticipantsInfo.mHasMultipleRecipiants) {
                detailsString.append(" ").append(getStatus());
            }
        }
        return detailsString.toString();
    }

    @Override
    public int getRawPriority() {
        int rawPriority;
        // Reverses the constructor's mapping back to PduHeaders priority values, with any
        // unexpected value treated as normal.
        switch(mPriority) {
            case 2:
                rawPriority = PduHeaders.PRIORITY_LOW;
                break;
            case 1:
                rawPriority = PduHeaders.PRIORITY_NORMAL;
                break;
            case 0:
                rawPriority = PduHeaders.PRIORITY_HIGH;
                break;
            default:
                rawPriority = PduHeaders.PRIORITY_NORMAL;
                break;
        }
        return rawPriority;
    }

    @Override
    public AttachmentSummary getAttachmentType() {
        AttachmentSummary attachmentSummary = new AttachmentSummary();
        try {
            SlideshowModel slideshow = getSlideshow();
            // attachment counter, such as image, video, ect
            int imageCount = 0;
            int videoCount = 0;
            int audioCount = 0;
            int vcardCount = 0;
            int calendarCount = 0;
            int otherCount = 0;
            // Each slide is counted under only the first matching kind, in this order: image,
            // video, audio, vCard, calendar, other attachment; only images, videos and audio add
            // their URI and content type to the summary.
            for (SlideModel slide : slideshow) {
                if (slide.hasImageExcludingLocationImage()) {
                    imageCount++;
                    attachmentSummary.addUrisAndContentTypes(slide.getImage()
                            .getUri(), slide.getImage().getContentType());
                } else if (slide.hasVideo()) {
                    videoCount++;
                    attachmentSummary.addUrisAndContentTypes(slide.getVideo()
                            .getUri(), slide.getVideo().getContentType());
                } else if (slide.hasAudio()) {
                    audioCount++;
                    attachmentSummary.addUrisAndContentTypes(slide.getAudio()
                            .getUri(), slide.getAudio().getContentType());
                } else if (slide.hasContactVCard(mContext)) {
                    vcardCount++;
                } else if (slide.hasCalendarEvent()) {
                    calendarCount++;
                } else if (slide.hasAttachment()) {
                    otherCount++;
                }
            }
            // Counts distinct kinds, not slides; other attachments and calendar events share one
            // slot, and calendar events count only when there are no other attachments.
            int attachmentType = 0;
            if (imageCount > 0) {
                attachmentType++;
            }
            if (videoCount > 0) {
                attachmentType++;
            }
            if (audioCount > 0) {
                attachmentType++;
            }
            if (vcardCount > 0) {
                attachmentType++;
            }
            if (otherCount > 0) {
                attachmentType++;
            } else if (calendarCount > 0) {
                attachmentType++;
            }
            // For example two images give one kind with no others, so the type is picture, while
            // one image and one audio clip give two kinds and the type is combination; any other
            // attachment forces combination too.
            if (otherCount == 0 && attachmentType <= 1) {
                // Only one media file is present
                if (imageCount != 0) {
                    attachmentSummary.mAttachmentType = 1; // picture
                } else if (audioCount != 0) {
                    attachmentSummary.mAttachmentType = 7; // audio
                } else if (videoCount != 0) {
                    attachmentSummary.mAttachmentType = 3; // video
                } else if (vcardCount != 0) {
                    attachmentSummary.mAttachmentType = 5; // vCard
                } else if (calendarCount != 0) {
                    attachmentSummary.mAttachmentType = 8; // calendar
                }
            } else {
                attachmentSummary.mAttachmentType = 10; // combination
            }
            // The total counts slides in every category, so two images and one vCard give 3.
            attachmentSummary.mAttachmentCounter = imageCount + videoCount + audioCount
                    + vcardCount + otherCount + calendarCount;
            // Attached body text
            String mText = getAllText();
            if (mText != null) {
                attachmentSummary.mAttachedBodyText = mText;
            } else {
                attachmentSummary.mAttachedBodyText = "";
            }
            // Loaded through the same cached path as getDetails; a message with several recipients
            // is marked as a group thread.
            MmsParticipantsInfo participantsInfo = fetchParticipantsInfo();
            if (participantsInfo.mHasMultipleRecipiants) {
                // Attach the group icon
                attachmentSummary.mIsGroupThread = true;
            }
            int iDirection = 0;
            iDirection = getDirection();
            // 1 is an incoming message
            if (iDirection == 1) {
                Participant participant = participantsInfo.mFrom;
                if (participant != null) {
                    attachmentSummary.setSenderString(participant.toString());
                }
            }
        } catch (MmsException e) {
            // return the empty summary
        }
        return attachmentSummary;
    }

    /**
     * Gets all the body text of the MMS message.
     *
     * @return final string
     */
    public String getAllText() {
        // Joins the non-empty text of every slide in order with no separator; if the slideshow
        // cannot be loaded, an empty string is returned.
        StringBuilder finalTextString = new StringBuilder();
        try {
            SlideshowModel slideshowModel = getSlideshow();
            Iterator<SlideModel> iterator = slideshowModel.iterator();
            while (iterator.hasNext()) {
                SlideModel slideModel = iterator.next();
                if (slideModel.hasText() && !TextUtils.isEmpty(slideModel.getText().getText())) {
                    finalTextString.append(slideModel.getText().getText());
                }
            }
        } catch (MmsException e) {
            LogUtil.w("Failed to get slideShowModel");
        }
        return finalTextString.toString();
    }

    @Override
    public void refreshDeliveryStatusField(Context context) {
        Cursor cursor = null;
        try {
            // Queries the extra message content URI for this ID and reads only the status column.
            cursor = context.getContentResolver().query(
                    TelephonyExtra.getContentUriForMmsMessage(mId),
                    new String[] { "st" },
                    null, null, null);
            if (cursor != null) {
                // The field is left unchanged when there is no row or the status is null.
                if (cursor.moveToFirst() &&
                        !cursor.isNull(
                                cursor.getColumnIndex("st"))) {
                    int columnIndex =
                            cursor.getColumnIndex("st");
                    // One specific status value maps to 2 and every other non-null value maps to
                    // 3.
                    deliveryStatus =
                            cursor.getInt(columnIndex) == 129
                                    ? 2 : 3;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private long getSentDateOnServer() {
        // Stays 0 when no row is found, which getDetails treats as no server date.
        long timeSentOnServer = 0;

        final ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(getUri(), new String[]{
            Telephony.Mms.DATE_SENT
        }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(Telephony.Mms.DATE_SENT);
                // The column is in seconds, so it is scaled to milliseconds as for the message
                // date.
                timeSentOnServer = cursor.getLong(columnIndex) * 1000L;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return timeSentOnServer;
    }


}
