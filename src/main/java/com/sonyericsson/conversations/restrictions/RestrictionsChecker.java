package com.sonyericsson.conversations.restrictions;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.mms.MmsConfig;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.SmsCounterInfo;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.sonyericsson.conversations.util.DrmUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImSettingApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class to check the content status of a MMS message and to
 * get the recommended action(s)
 */
public final class RestrictionsChecker {
    /**
     * Content status.
     */
    public enum ContentStatus {
        /**
         * Content ok. Can send message.
         */
        OK,

        /**
         * Content is DRM protected.
         */
        DRM_PROTECTED,


        /**
         * Video too large. Need to remove video to send message.
         */
        VIDEO_TOO_LARGE,

        /**
         * Video resolution is not supported.
         */
        VIDEO_RESOLUTION_UNSUPPORTED,

        /**
         * Video content is not supported.
         */
        VIDEO_NOT_SUPPORTED,

        /**
         * Audio too large. Need to remove audio to send message.
         */
        AUDIO_TOO_LARGE,


        /**
         * Text too long. Need to allow user to shorten text.
         */
        TEXT_TOO_LONG,

        /**
         * Message too large. Need to at least remove a media item to send message.
         */
        MESSAGE_TOO_LARGE,

        /**
         * Cannot add the content to the message.
         */
        CANNOT_ADD_CONTENT,

        /**
         * Cannot add all content to the message.
         */
        CANNOT_ADD_ALL_CONTENT
    }

    /**
     * Public and mutable; getContentStatus trims it to the items that fit when sending as XMS.
     */
    public List<ContentItem> mContentItems = new ArrayList<>();

    private ContentStatus mMessageContentStatus = ContentStatus.OK;

    private ContentStatus mTextContentStatus = ContentStatus.OK;

    private ContentStatus mDefaultContentStatus = ContentStatus.OK;

    private final MmsRestrictionsChecker mMmsRestrictionsChecker = new MmsRestrictionsChecker();

    private final ImRestrictionsChecker mImRestrictionsChecker = new ImRestrictionsChecker();

    private Context mContext;

    public Composer.SendingTechnology mSendingTechnology;

    /**
     * Constructor.
     *
     * @param messageUri the message URI
     * @param messageId the unique ID of the message, or -1 if unknown
     * @param context a Context object
     */
    public RestrictionsChecker(Uri messageUri, long messageId, Context context) {
        mContext = context;
        Message messageToCheck = null;
        // -1 means unknown ID, so the cache is skipped and the message is loaded from its URI.
        if (messageId != -1L) {
            messageToCheck = ModelCache.getInstance().getMessage(messageId, messageUri);
        }
        if (messageToCheck == null) {
            messageToCheck = MessageUtil.fromUri(mContext, messageUri);
        }
        // Only this constructor sets the message status; the others leave it OK.
        mMessageContentStatus = checkMessage(messageToCheck);
        mSendingTechnology = Composer.SendingTechnology.XMS;
    }

    /**
     *
     * Constructor.
     *
     * @param uri a Uri to check sendability for
     * @param context a Context object
     * @param allowedSendTechnology the allowed send technology
     */
    public RestrictionsChecker(Uri uri, Context context, Composer.SendingTechnology allowedSendTechnology) {
        mContext = context;
        List<Uri> uris = new ArrayList<>(1);
        uris.add(uri);
        mSendingTechnology = allowedSendTechnology;

        createContentItemListFromUris(uris);
    }

    /**
     *
     * @param text to be sent
     */
    public RestrictionsChecker(String text) {
        mTextContentStatus = isXmsTextTooLong(text);
        mSendingTechnology = Composer.SendingTechnology.XMS;
    }

    /**
     * Constructor.
     *
     * @param uris a list of Uri's to check sendability for
     * @param context a Context object
     * @param allowedSendTechnology  the allowed send technology
     */
    public RestrictionsChecker(List<Uri> uris, Context context, Composer.SendingTechnology allowedSendTechnology) {
        mContext = context;
        mSendingTechnology = allowedSendTechnology;

        createContentItemListFromUris(uris);
    }

    /**
     * Returns the status of the message.
     * <p>
     * Note: Checks all parts of the message. If the message contained more than one part,
     * {@link ContentStatus#CANNOT_ADD_CONTENT} can be returned if none of the parts
     * could be added, {@link ContentStatus#CANNOT_ADD_ALL_CONTENT} if some parts could
     * be added, or {@link ContentStatus#OK} if all parts could be added.
     * Only {@link ContentStatus#MESSAGE_TOO_LARGE}, {@link ContentStatus#TEXT_TOO_LONG}
     * and {@link ContentStatus#DRM_PROTECTED} results in that no parts of the message could
     * be added.
     * </p>
     *
     * @param isMms true if the message is MMS, false otherwise
     * @return the message status
     */
    public ContentStatus getContentStatus(boolean isMms) {
        // Despite the name, counts items that are OK for the current technology.
        int numberOfBigItems;

        // With no items, the message, text and default statuses are reported in that order of
        // priority.
        switch (mContentItems.size()) {
            case 0:
                if (mMessageContentStatus != ContentStatus.OK) {
                    return mMessageContentStatus;
                }

                if (mTextContentStatus != ContentStatus.OK) {
                    return mTextContentStatus;
                }

                return mDefaultContentStatus;

            case 1:
                return mContentItems.get(0).getStatus(mSendingTechnology);

            default:
                // XMS also trims mContentItems: keeps at most getMaxNbrMmsObjects OK items, then
                // drops items until the total size fits.
                if (mSendingTechnology == Composer.SendingTechnology.XMS) {
                    int maxSlideTag = MmsConfig.getMaxNbrMmsObjects(isMms);

                    List<ContentItem> contentItemList = new ArrayList<>();

                    int itemNumber = 0;
                    for (ContentItem item : mContentItems) {
                        if (item.getStatus(Composer.SendingTechnology.XMS) == ContentStatus.OK) {
                            contentItemList.add(item);

                            itemNumber++;
                            // Stops once the object limit is reached, so further OK items count as
                            // not added.
                            if (itemNumber == maxSlideTag){
                                break;
                            }
                        }
                    }

                    if (contentItemList.size() == 0) {
                        return ContentStatus.CANNOT_ADD_CONTENT;
                    }

                    removeToFit(contentItemList);

                    int canAdd = contentItemList.size();
                    // Compared against the original count, so rejected items and trimmed items
                    // both give CANNOT_ADD_ALL_CONTENT.
                    int wantAdd = mContentItems.size();

                    mContentItems.clear();
                    mContentItems.addAll(contentItemList);

                    if (canAdd == 0) {
                        return ContentStatus.CANNOT_ADD_CONTENT;
                    } else if (canAdd < wantAdd) {
                        return ContentStatus.CANNOT_ADD_ALL_CONTENT;
                    } else {
                        return ContentStatus.OK;
                    }
                }

                numberOfBigItems = 0;

                for (ContentItem item : mContentItems) {
                    if (item.getStatus(mSendingTechnology) == ContentStatus.OK) {
                        numberOfBigItems++;
                    }
                }

                if (numberOfBigItems == 0) {
                    return ContentStatus.CANNOT_ADD_CONTENT;
                } else if (numberOfBigItems < mContentItems.size()) {
                    return ContentStatus.CANNOT_ADD_ALL_CONTENT;
                } else {
                    return ContentStatus.OK;
                }
        }
    }

    /**
     * The URIs of the content items the sending technology can send, once getContentStatus has
     * trimmed the items.
     */
    public List<Uri> getAcceptedContentUris() {
        List<Uri> accepted = new ArrayList<>();
        for (ContentItem item : mContentItems) {
            if (item.getStatus(mSendingTechnology) == ContentStatus.OK) {
                accepted.add(item.mUri);
            }
        }
        return accepted;
    }

    private void createContentItemListFromUris(List<Uri> uris) {
        if (uris.isEmpty()) {
            // An empty URI list is reported as CANNOT_ADD_CONTENT once getContentStatus sees no
            // items.
            mDefaultContentStatus = ContentStatus.CANNOT_ADD_CONTENT;
        } else {
            for (Uri mediaUri : uris) {
                // Defaults cover the technology not checked, so XMS items are never OK for IM and
                // the reverse.
                ContentStatus mmsContentStatus = ContentStatus.CANNOT_ADD_CONTENT;
                ContentStatus messageContentStatus = ContentStatus.CANNOT_ADD_CONTENT;

                switch (mSendingTechnology) {
                    case UNKNOWN:
                        ContentStatus mmsStatus = mMmsRestrictionsChecker.checkUri(mediaUri, mContext);
                        ContentStatus joynStatus = mImRestrictionsChecker.checkUri(mediaUri, mContext);

                        // A too large video is still accepted for IM
                        if (joynStatus == ContentStatus.VIDEO_TOO_LARGE) {
                            joynStatus = ContentStatus.OK;
                        }

                        mmsContentStatus = mmsStatus;
                        messageContentStatus = joynStatus;
                        break;
                    case XMS:
                        mmsContentStatus = mMmsRestrictionsChecker.checkUri(mediaUri, mContext);
                        break;
                    case JOYN:
                        messageContentStatus = mImRestrictionsChecker.checkUri(mediaUri, mContext);
                        break;
                }

                ContentItem contentItem = new ContentItem(mediaUri, mmsContentStatus, messageContentStatus);
                mContentItems.add(contentItem);
            }
        }
    }

    private static ContentStatus checkMessage(Message message) {
        if (message instanceof MmsMessage) {
            try {
                SlideshowModel slideshow = ((MmsMessage) message).getSlideshow();

                // A message without a slideshow, and any non-MMS message, is treated as sendable.
                if (slideshow == null) {
                    return ContentStatus.OK;
                }

                int maxMessageSize = MmsConfig.getMaxMessageSize();

                // Uses the limit without overhead, unlike the per-item checks.
                if (slideshow.getCurrentMessageSize() > maxMessageSize) {
                    return ContentStatus.MESSAGE_TOO_LARGE;
                }

                if (MmsMessage.hasNonForwardableDrmContent(slideshow)) {
                    return ContentStatus.DRM_PROTECTED;
                }
            } catch (MmsException e) {
                return ContentStatus.CANNOT_ADD_CONTENT;
            }
        }

        return ContentStatus.OK;
    }

    /**
     * Keeps the leading items whose cumulative non-resizeable size stays within the limit;
     * resizeable media adds nothing. With a limit of 300 and sizes 200, 150, 50 the first item
     * stays and the other two are removed, even though 50 alone would fit.
     */
    private void removeToFit(List<ContentItem> contentItems) {
        long maxMessageSize = MmsConfig.getMaxMessageSizeWithOverhead();
        long totalMediaSize = 0;

        int i = 0;
        while (i < contentItems.size()){
            Uri mediaUri = contentItems.get(i).mUri;
            if (!MediaUtil.isResizeableMediaMms(mContext, mediaUri)) {
                totalMediaSize += MediaUtil.getUriFileSize(mContext, mediaUri);
                if (totalMediaSize > maxMessageSize) {
                    break;
                }
            }
            i++;
        }

        while (i < contentItems.size()) {
            contentItems.remove(i);
        }
    }

    /**
     * this is a promise to any future developers that the provided string(s) params will be encoded
     * in UTF-8. Please do not change
     */
    public static ContentStatus isImTextTooLong(String text, ConversationId.Type conversationType) {

        if (TextUtils.isEmpty(text)) {
            return ContentStatus.OK;
        }
        final int numberOfBytes = text.getBytes(StandardCharsets.UTF_8).length;
        // Assumes the APIs and the setting API are present; a failure while reading a limit is
        // logged and the text accepted.
        final ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();

        try {
            // Other conversation types have no limit and return OK.
            switch (conversationType) {
                case JOYN_GROUP_CONVERSATION:
                    if (numberOfBytes > imSettingApi.getMaxGroupConversationMessageLength()) {
                        return ContentStatus.TEXT_TOO_LONG;
                    }
                    break;
                // Same limits on new and existing joyn 1:1 conversations
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                case NO_CONVERSATION:
                    if (numberOfBytes > imSettingApi.getMaxOne2OneConversationMessageLength()) {
                        return ContentStatus.TEXT_TOO_LONG;
                    }
                    break;
            }
        } catch (ImServiceException exception) {
            LogUtil.log("Unable to determine maximum joyn conversation message length limit").flushAsError(exception);
        }

        return ContentStatus.OK;
    }

    /**
     * this is a promise to any future developers that the provided string(s) params will be encoded
     * in UTF-8. Please do not change
     */
    public static ContentStatus isXmsTextTooLong(String text) {
        if (TextUtils.isEmpty(text)) {
            return ContentStatus.OK;
        }
        if (MmsConfig.getMmsEnabled()) {
            // The limit is in UTF-8 bytes, so 10000 bytes is about 3333 characters of a three-byte
            // script.
            final int mmsLimit = 10000; // yes, this is hardcoded
            final int numberOfBytes = text.getBytes(StandardCharsets.UTF_8).length;

            if (numberOfBytes > mmsLimit) {
                return ContentStatus.TEXT_TOO_LONG;
            }
        } else {
            // Without MMS, the SMS counter decides, in place of the byte limit.
            SmsCounterInfo smsCounterInfo = SmsCounterInfo.fromText(text);

            if (smsCounterInfo.isTextTooLong()) {
                return ContentStatus.TEXT_TOO_LONG;
            }
        }

        return ContentStatus.OK;
    }

    /**
     * Checks if a media is sendable.
     *
     * @param mediaUri   Uri for the media to be checked.
     * @param irrelevantMediaSize  the size of the irrelevant media (in bytes)
     * @param context    a Context object.
     * @return The content status of the media.
     */
    public static ContentStatus checkMediaSendability(Uri mediaUri, int irrelevantMediaSize, Context context) {
        // A null URI is treated as sendable here, unlike checkUri which refuses it.
        if (mediaUri == null) {
            return ContentStatus.OK;
        }

        long mediaSize = 0;
        long maxMessageSize = MmsConfig.getMaxMessageSizeWithOverhead();
        boolean forMms = false;

        String contentType = MediaUtil.getMimeType(context, mediaUri);
        if (contentType != null && (ContentType.isVideoType(contentType) ||
                ContentType.isAudioType(contentType) || ContentType.AUDIO_OGG.equalsIgnoreCase(contentType))) {
            // True only for video; audio and ogg report AUDIO_TOO_LARGE when oversized.
            forMms = ContentType.isVideoType(contentType);
            // Only audio, video and ogg are sized; other types keep size 0 and so never fail the
            // size check. The irrelevant size is added to the media size, so a 290 byte video plus
            // 20 exceeds a limit of 300.
            mediaSize = MediaUtil.getUriFileSize(context, mediaUri) + irrelevantMediaSize;
        }

        // A video already stored as MMS content is accepted without the later checks.
        final boolean isAttachment = forMms && MediaModel.isMmsUri(mediaUri);
        if (isAttachment) {
            return ContentStatus.OK;
        } else if (mediaSize > maxMessageSize) {
            if (forMms) {
                return ContentStatus.VIDEO_TOO_LARGE;
            } else {
                return ContentStatus.AUDIO_TOO_LARGE;
            }
        } else if (!DrmUtil.isForwardable(context, mediaUri)) {
            return ContentStatus.DRM_PROTECTED;
        } else if (forMms && MediaUtil.isUriVideoContainerInvalid(context, mediaUri,
                MmsConfig.getVideoContainerFormat())) {
            return ContentStatus.VIDEO_NOT_SUPPORTED;
        } else if (contentType != null && ContentType.TEXT_PLAIN.equals(contentType)) {
            return ContentStatus.CANNOT_ADD_CONTENT;
        }

        return ContentStatus.OK;
    }

    public static final class ContentItem {
        public final Uri mUri;

        private final ContentStatus mMmsStatus;
        private final ContentStatus mImStatus;

        public ContentItem(Uri uri, ContentStatus mmsStatus, ContentStatus messagingStatus) {
            mUri = uri;
            mMmsStatus = mmsStatus;
            mImStatus = messagingStatus;
        }

        public ContentStatus getStatus(Composer.SendingTechnology allowedSendTechnology) {
            switch (allowedSendTechnology) {
                case UNKNOWN:
                    // Any technology may send it, so it is OK if either status is OK; the exact
                    // reason is lost.
                    return mMmsStatus == ContentStatus.OK || mImStatus == ContentStatus.OK ? ContentStatus.OK : ContentStatus.CANNOT_ADD_CONTENT;
                case XMS:
                    return mMmsStatus;
                case JOYN:
                    return mImStatus;
                default:
                    ErrorUtil.handleUnsupportedCase("Unknown allowed send technology detected '" + allowedSendTechnology + "'");
                    return ContentStatus.CANNOT_ADD_CONTENT;
            }
        }
    }
}
