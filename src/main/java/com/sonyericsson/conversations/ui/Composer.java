package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.databinding.ObservableArrayMap;
import androidx.databinding.ObservableMap;

import com.android.mms.ContentRestrictionException;
import com.android.mms.ExceedMessageSizeException;
import com.android.mms.MmsConfig;
import com.android.mms.UnsupportContentTypeException;
import com.android.mms.model.AttachmentModel;
import com.android.mms.model.AudioModel;
import com.android.mms.model.ImageModel;
import com.android.mms.model.MediaModel;
import com.android.mms.model.RegionMediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.TextModel;
import com.android.mms.model.VideoModel;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.capabilites.ConversationCapabilitiesUtil;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.restrictions.RestrictionsChecker;
import com.sonyericsson.conversations.ui.attachments.AttachmentTarget;
import com.sonyericsson.conversations.ui.attachments.actions.Attachment;
import com.sonyericsson.conversations.ui.util.MediaContentRestrictionException;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.ComposerUtil;
import com.sonyericsson.conversations.util.ImageUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.exception.ResizeException;
import com.sonyericsson.conversations.util.DrmUtil;
import com.velnenor.conversations.util.FileUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.jms.ImApiHolder;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImGenericException;
import com.velnenor.jms.permission.ImPermissionApi;
import com.velnenor.jms.setting.ImSettingApi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contains message contents while editing and also is used to compose messages.
 * A main component of the message editor and holds almost all state relating
 * to editing message content.
 */
public final class Composer implements AttachmentTarget {

    private static final boolean DEBUG = LogUtil.DEBUG_LOG;
    /**
     * No message type determined.
     */
    private static final int MESSAGE_TYPE_NONE = -1;

    private static final int MESSAGE_TYPE_SMS = 0;

    private static final int MESSAGE_TYPE_MMS = 1;

    private static final int MESSAGE_TYPE_JOYN = 2;

    private static final int MESSAGE_PRIORITY_NORMAL = 1;

    private static final int MAX_SUBJECT_LENGTH = 40;

    /**
     * The technologies a message can be sent with.
     */
    public enum SendingTechnology {

        /**
         * The sending technology is not decided.
         */
        UNKNOWN,

        /**
         * Use Conversations SMS/MMS sending process.
         */
        XMS,

        /**
         * Use joyn sending process.
         */
        JOYN
    }

    /**
     * One shared thread serves all composers; it is started once when the class loads and never
     * stopped.
     */
    private final static HandlerThread BACKGROUND_THREAD = new HandlerThread(
            "Background handler thread.");
    static {
        BACKGROUND_THREAD.start();
    }

    private final Context mContext;

    private final MessageEncodingListener mEncodingListener;

    /**
     * Media content, such as image or videos.
     */
    private SlideshowModel mSlideshow;

    ObservableArrayMap mFileUriMap;
    /**
     * Subject of the message, if any.
     */
    private String mSubject;

    /**
     * Message text content, if any.
     */
    private String mText;

    private boolean mDirty;

    private ComposerListener mListener;

    private final ConversationManager mConversationManager;

    private Conversation mConversation;

    private ImComposerHelper mImComposerHelper;

    private boolean mHoldsUnhandleableContent = false;

    private int mMessageTypeBasedOnComposerType = MESSAGE_TYPE_NONE;

    private int mForcedMessageType = MESSAGE_TYPE_NONE;

    private EditorFragmentListener mEditorfragmentListener;

    /**
     * Priority of the message, default equals normal.
     */
    private int mMessagePriority = MESSAGE_PRIORITY_NORMAL;

    private Draft mDraft;

    private Handler mBackgroundHandler;

    /**
     * Starts with the counter for empty text so comparisons in updateMessageType have a value from
     * the start.
     */
    private SmsCounterInfo mSmsCounterInfo = SmsCounterInfo.fromText("");

    /**
     * -1 means no scheduled time.
     */
    private long mScheduledTime = -1L;

    /**
     * Recalculates the message type and notifies the listeners.
     */
    private final Runnable mUpdateMessageTypeRunnable = new Runnable() {
        @Override
        public void run() {
            updateMessageType(true);
        }
    };

    /**
     * Creates a Composer, a container for a message to compose.
     *
     * @param context The application context
     * @param conversation The conversation to create the composer for
     * @param encodingListener The encoding listener
     */
    public Composer(Context context, Conversation conversation,
            MessageEncodingListener encodingListener) {
        mContext = context.getApplicationContext();
        mFileUriMap = new ObservableArrayMap<>();
        mConversation = conversation;
        mConversationManager = ApiHolder.getApis().getConversationManager();
        mImComposerHelper = new ImComposerHelper(mConversation);
        mEncodingListener = encodingListener;
        Looper looper = BACKGROUND_THREAD.getLooper();
        // getLooper returns null if the thread is not alive, in which case setText always updates
        // on the caller's thread.
        if (looper != null) {
            mBackgroundHandler = new Handler(looper);
        }
    }

    /**
     * Sets the listener for the composer, so it can be notified of the state changes.
     *
     * @param l The listener
     */
    public synchronized void setComposerListener(ComposerListener l) {
        mListener = l;
    }

    /**
     * Set the listener for the Editor Fragment
     *
     * @param listener The editor fragment listener
     */
    public synchronized void setEditorFragmentListener(EditorFragmentListener listener) {
        mEditorfragmentListener = listener;
        mImComposerHelper.setEditorFragmentListener(listener);
    }

    /**
     * Add an image attachment to the message.
     *
     * @param src The uri of the attachment to be added
     * @throws MmsException Gets thrown if cannot add media for some reason
     * @throws SecurityException Gets thrown if the content of the URI is not
     *             forwardable
     * @throws MediaContentRestrictionException Gets thrown if media content is
     *             not allowed
     * @throws ResizeException Gets thrown if an image is to large for resizing
     */
    private synchronized void addImage(Uri src) throws MmsException, SecurityException,
            MediaContentRestrictionException, ResizeException {
        addImage(src, true, false);
    }

    /**
     * Resizes all resizeable images in the slideshow that are larger than the given size.
     *
     * @param referenceLength The size available
     * @throws IOException gets thrown if an image cannot be read
     * @throws SecurityException gets thrown if an image is not accessible
     * @throws MmsException gets thrown if resizing fails
     * @throws ResizeException Gets thrown if an image is to large for resizing
     */
    private void resizeAllMmsAddedImages(int referenceLength)
            throws MmsException, SecurityException, IOException, ResizeException {
        // Only resizeable images larger than the reference size are replaced; each new model is
        // added to the same slide, replacing the old image there.
        for (SlideModel slide : mSlideshow) {
            if (slide.hasImage() && slide.getImage().isResizeable() && slide.getImage().getMediaSize() > referenceLength) {
                Uri src;
                boolean mapped = slide.getImage().isLocation();
                src = slide.getImage().getUri();
                // The key is looked up before resizing so the original pick can be re-pointed at
                // the resized file.
                Uri key = getKeyFromValue(src);
                Uri uri = MediaUtil.resizeImageWithMemoryChecking(mContext, src,
                        MmsConfig.getMaxImageHeight(), MmsConfig.getMaxImageWidth(),
                        true, referenceLength, mapped, true);
                // A null result keeps the original image in place.
                if (uri != null) {
                    ImageModel model = new ImageModel(mContext, uri, null,
                            mapped, MediaModel.ContentRestrictionType.MMS_CONTENT_RESTRICTION,
                            MmsConfig.getMaxImageWidth(), MmsConfig.getMaxImageHeight());
                    slide.add(model);
                    updateFileUriMap(key, model.getUri());
                }
            }
        }
    }

    /**
     * Reverse lookup by value is a linear scan; the first matching key wins if several keys map to
     * the same value.
     */
    private Uri getKeyFromValue(Uri value) {
        for (Object entry : mFileUriMap.keySet()) {
            Object mapped = mFileUriMap.get(entry);
            if (mapped != null && mapped.equals(value)) {
                return (Uri) entry;
            }
        }
        return null;
    }

    private void updateFileUriMap(Uri src, Uri dest) {
        // Only content scheme sources are tracked; file URIs and null keys are ignored, and a URI
        // without a scheme throws here.
        if (src != null && src.getScheme().startsWith(ContentResolver.SCHEME_CONTENT)) {
            mFileUriMap.put(src, dest);
        }
    }

    /**
     * This method is used to get the original file uri selected for gallery, voice note, attach
     * file, take picture and Video
     *
     * @return Map containing id as the original/primary file Uri and
     *         value as the selected file Uri for a conversation
     */
    public synchronized HashMap getFileUriMap() {
        // A copy is returned so callers cannot change the observable map without going through
        // this class.
        HashMap fileUriMap = new HashMap<>();
        fileUriMap.putAll(mFileUriMap);
        return fileUriMap;
    }

    /**
     * This method is used to update the selected files uri during sending/forwarding/drafting.
     *
     * @param fileUriMap Map of original file path and selected file path
     */
    public synchronized void updateSelectedFileUris(HashMap<Uri, Uri> fileUriMap) {
        mFileUriMap.clear();
        mFileUriMap.putAll(fileUriMap);
    }

    /**
     * This method is used to clear the file uri map.
     */
    public synchronized void clearFileUriMap() {
        mFileUriMap.clear();
    }

    /**
     * Checks for media added more than once and adds a copy of the file for each duplicate.
     */
    private void createDuplicateFiles() throws MmsException {
        List<String> paths = new ArrayList<String>();
        // Media whose source path was already seen is copied to a temporary file so each slide
        // owns its own file; the first use keeps the original.
        for (SlideModel slide : mSlideshow) {
            for (MediaModel mediaModel : slide) {
                String srcPath = mediaModel.getSrc();
                if (!paths.contains(srcPath)) {
                    paths.add(srcPath);
                } else {
                    String path = MediaUtil.getFilePathFromUri(mContext, mediaModel.getUri());
                    // A duplicate whose file path cannot be resolved is left as it is.
                    if (path == null) {
                        LogUtil.w("Failed to copy the file " + mediaModel.getUri());
                        continue;
                    }
                    Pair<Uri, String> pair = getTempFileUriAndName(path);
                    String src = pair.second;
                    Uri uri = pair.first;
                    paths.add(src);
                    // If copying failed the duplicate is skipped, but its null name was still
                    // added to the seen list.
                    if (uri != null) {
                        if (mediaModel.isImage()) {
                            slide.add(new ImageModel(mContext, mediaModel.getContentType(),
                                    src, uri, null));
                        } else if (mediaModel.isVideo()) {
                            slide.add(new VideoModel(mContext, mediaModel.getContentType(),
                                    src, uri, null));
                        } else if (mediaModel.isAudio()) {
                            slide.add(new AudioModel(mContext, mediaModel.getContentType(),
                                    src, uri));
                        } else if (mediaModel.isAttachment()) {
                            slide.add(new AttachmentModel(mContext, mediaModel.getContentType(),
                                    src, uri));
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the given file to a temporary file.
     *
     * @param path path of the file to copy
     * @return the uri and name of the copy, both null if copying failed
     */
    private Pair<Uri, String> getTempFileUriAndName(String path) {
        File srcFile = new File(path);
        int extensionIndex = path.lastIndexOf(".");
        // The extension keeps its dot, so a path ending in photo.jpg gives a temp file ending in
        // .jpg; with no dot the temp file takes the default suffix.
        String srcFileExt = extensionIndex >= 0 ? path.substring(extensionIndex) : null;
        String src = null;
        Uri uri = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile("mms", srcFileExt, MediaUtil.getImgTempDir(mContext));
            src = tempFile.getName();
            FileUtil.copyFile(srcFile, tempFile);
            uri = Uri.fromFile(tempFile);
        } catch (IOException e) {
            // On failure the pair holds whatever was set before the error, so the name may be set
            // while the URI is null.
            LogUtil.w("Failed to rename the file " + e);
        }
        return new Pair<Uri, String>(uri, src);
    }

    private boolean hasSlideshow() {
        return mSlideshow != null;
    }

    /**
     * Add an image attachment to the message.
     *
     * @param src The uri of the attachment to be added
     * @param showToast passed on as the notify flag when the image is added
     * @param fromMediaStore passed on to the copy and resize of the image
     * @throws MmsException Gets thrown if cannot add media for some reason
     * @throws SecurityException Gets thrown if the content of the URI is not
     *            forwardable
     */
    public synchronized void addImage(Uri src, boolean showToast, boolean fromMediaStore)
            throws MmsException, SecurityException, MediaContentRestrictionException,
                ResizeException {
        if (!DrmUtil.isForwardable(mContext, src)) {
            throw new SecurityException("Content must not be sent");
        }

        // The size limit comes from the IM file size setting when joyn is used or may be used for
        // files, otherwise from the MMS limit; it stays 0 if reading the IM setting fails.
        int maxFileSize = 0;
        ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();
        SendingTechnology sendingTech = mImComposerHelper.getSendingTechnology();
        // When the technology is UNKNOWN the IM limit is used only if file transfer over IM is
        // possible in this conversation.
        if (imSettingApi != null && (sendingTech == SendingTechnology.JOYN
                || sendingTech == SendingTechnology.UNKNOWN
                && mImComposerHelper.isImFileTransferCapable())) {
            try {
                maxFileSize = (int) imSettingApi.getFileMaxSize();
            } catch (ImGenericException sie) {
                LogUtil.e("Exception while getting max file size : ", sie);
            }
        } else {
            maxFileSize = MmsConfig.getMaxMessageSizeWithOverhead();
        }
        Uri originalSrc = src;
        int length = 0;

        length = ImageUtil.calculateImageSize(mContext, src);
        // A negative size means the image could not be measured, so a cached copy within the size
        // limits is used as the source instead.
        if (length < 0) {
            // The image size could not be determined, copy the image into the MMS cache.
            src = MediaUtil.copyUriToCache(mContext, src, MmsConfig.getMaxImageHeight(),
                    MmsConfig.getMaxImageWidth(), maxFileSize, false, fromMediaStore);
            if (src == null) {
                throw new MmsException("Could not copy image");
            }
        }

        // The map keeps the URI the user originally picked as key; if this source is already a
        // mapped value, the existing key is reused so the chain stays linked to the original.
        Uri key = getKeyFromValue(originalSrc);
        if (key == null) {
            key = originalSrc;
        }
        updateFileUriMap(key, src);

        Uri dst = null;
        try {

            SendingTechnology currentSendingTech = mImComposerHelper.getSendingTechnology();
            // Images are resized only for XMS sending, since joyn sends the file as it is.
            boolean shouldResize = currentSendingTech == SendingTechnology.XMS;

            if (shouldResize) {
                // GIFs are never resized, which would drop animation; other images already in the
                // slideshow are shrunk instead to make room.
                if (!"image/gif".equals(MediaUtil.getMimeType(mContext, src))) {
                    int maxSize = 0;
                    if (hasSlideshow()) {
                        // With an existing slideshow the size is shared among all images, and
                        // those already added are resized to fit before the new one.
                        maxSize  = ImageUtil.reCalculateImageSize(1, 0, mSlideshow);
                        resizeAllMmsAddedImages(maxSize);
                    } else {
                        maxSize = ImageUtil.calculateImageSize(mContext, src);
                    }
                    dst = MediaUtil.resizeImageWithMemoryChecking(mContext, src,
                            MmsConfig.getMaxImageHeight(), MmsConfig.getMaxImageWidth(),
                                    true, maxSize, false, fromMediaStore);
                    // The mapping is moved from the pre-resize source to the resized copy so the
                    // original key points at the file that will be sent.
                    updateFileUriMap(getKeyFromValue(src), dst);

                } else {
                    // If we have slide show and image size is lesser than
                    // available resources , use the available resources
                    if (hasSlideshow()) {
                        int maxMMsSize  = ImageUtil.reCalculateImageSize(0,
                                ImageUtil.calculateImageSize(mContext, src), mSlideshow);
                        resizeAllMmsAddedImages(maxMMsSize);
                    }
                }
            }

            MediaModel.ContentRestrictionType restrictionType = getContentRestrictionType(
                    currentSendingTech);

            MediaModel imageModel = dst != null ? new ImageModel(mContext, dst, null,
                    false, restrictionType, MmsConfig.getMaxImageWidth(),
                    MmsConfig.getMaxImageHeight()) : new ImageModel(mContext, src, null,
                    false, restrictionType, MmsConfig.getMaxImageWidth(),
                    MmsConfig.getMaxImageHeight());

            addMediaModel(imageModel, shouldResize, showToast);

            // After adding, the key is re-mapped to the URI the model actually holds, which can
            // differ from both src and dst.
            key = getKeyFromValue(src);
            if (key != null) {
                updateFileUriMap(key, imageModel.getUri());
            }
        } catch (IOException e) {
            throw new MmsException("Could not add image");
        } catch (UnsupportContentTypeException e) {
            String type = MediaUtil.getMimeType(mContext, src);
            throw new MmsException("Unsupported image type: " + type);
        } catch (ExceedMessageSizeException e) {
            throw e;
        } catch (ContentRestrictionException e) {
            throw new MmsException("Image content restrictions: " + src.toString());
        }
    }

    /**
     * Add a media attachment to the message.
     *
     * @param src The uri of the attachment to be added
     * @throws MmsException Gets thrown if cannot add media for some reason
     * @throws SecurityException Gets thrown if the content of the URI is not
     * forwardable
     * @throws MediaContentRestrictionException Gets thrown if media
     * content is not allowed
     */
    public synchronized void addMedia(Uri src) throws MmsException, SecurityException,
            MediaContentRestrictionException {
        addMedia(src, true);
    }

    /**
     * Add a media attachment to the message.
     *
     * @param src The uri of the attachment to be added
     * @param notify set if need to notify the listener.
     * @throws MmsException Gets thrown if cannot add media for some reason
     * @throws SecurityException Gets thrown if the content of the URI is not
     * forwardable
     * @throws MediaContentRestrictionException Gets thrown if media
     * content is not allowed
     */
    public synchronized void addMedia(Uri src, boolean notify) throws MmsException,
            SecurityException, MediaContentRestrictionException {
        // The URI is mapped to itself before the DRM check, so a non-forwardable URI stays in the
        // map after the SecurityException.
        updateFileUriMap(src,src);
        if (!DrmUtil.isForwardable(mContext, src)) {
            throw new SecurityException("Content must not be sent");
        }
        try {
            SendingTechnology sendingTech = mImComposerHelper.getSendingTechnology();
            MediaModel mediaModel;
            // Convert it to a MediaModel.
            boolean shouldUseMms = sendingTech == SendingTechnology.XMS;

            MediaModel.ContentRestrictionType restrictionType =
                    getContentRestrictionType(sendingTech);

            String contentType = MediaUtil.getMimeType(mContext, src);
            if (ContentType.isAudioType(contentType)) {
                mediaModel = new AudioModel(mContext, src, restrictionType);
            } else if (ContentType.isVideoType(contentType)) {
                mediaModel = new VideoModel(mContext, src, null, restrictionType,
                        MmsConfig.getIsMimeTypeFromFileExtension());
            } else {
                mediaModel = new AttachmentModel(mContext, src, restrictionType);
            }
            addMediaModel(mediaModel, shouldUseMms, notify);
        } catch (UnsupportContentTypeException e) {
            String type = MediaUtil.getMimeType(mContext, src);
            throw new MmsException("Unsupported media type: " + type);
        } catch (ContentRestrictionException e) {
            throw new MmsException("Media content restrictions: " + src.toString());
        }
    }

    /**
     * Updates composer capabilities.
     */
    public synchronized void updateCapabilities() {
        ImComposerHelper helper = mImComposerHelper;
        Conversation conversation = helper.mConversation;
        helper.mIsComposerImTextCapable = ConversationCapabilitiesUtil
                .isConversationImTextMessageCapable(conversation.getId(),
                        conversation.getParticipants());
        helper.mIsComposerImFileTransferCapable = isImFileTransferAllowed(conversation.getId(),
                conversation.getParticipants());
        updateMessageType(false);
        checkForUnhandleableContent(mSlideshow);
    }

    /**
     * Checks whether files may be sent as IM in the given conversation.
     *
     * @param conversationId the conversation id
     * @param participants the participants of the conversation
     * @return true if IM file transfer is allowed
     */
    private static boolean isImFileTransferAllowed(ConversationId conversationId,
            List<Participant> participants) {
        Apis apis = ApiHolder.getApis();
        ImPermissionApi imPermissionApi = apis.getImPermissionApi();
        ImEnvironmentApi imEnvironmentApi = apis.getImEnvironmentApi();
        if (imPermissionApi == null || imEnvironmentApi == null) {
            return false;
        }
        switch (imEnvironmentApi.getConnectionStatus()) {
            case SERVICE_DISABLED:
            case SERVICE_DISCONNECTED:
                return false;
            default:
                break;
        }
        switch (conversationId.getType()) {
            case JOYN_GROUP_CONVERSATION:
                return imPermissionApi.isAllowedToSendGroupFileMessageTo(
                        conversationId.getImConversationId().asGroupId());
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                return imPermissionApi.isAllowedToSendOne2OneFileMessageTo(
                        conversationId.getImConversationId().asOne2OneId());
            case NO_CONVERSATION:
                if (!ConversationCapabilitiesUtil.isValidImNumbers(participants)) {
                    return false;
                }
                if (participants.size() == 1) {
                    ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();
                    return imPermissionApi.isAllowedToSendOne2OneFileMessageTo(ApiHolder.getApis()
                            .getImConversationApi()
                            .asOne2OneConversationId(imContactApi.asContactId(
                                    participants.iterator().next().getAddress())));
                }
                if (participants.size() > 1) {
                    for (Object contact : ConversationCapabilitiesUtil
                            .getImContactNumbers(participants)) {
                        if (!imPermissionApi.isAllowedToSendGroupFileMessageTo(
                                (ImContactId) contact)) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Check if the current conversation supports instant messaging text only. Takes a
     * forced sending technology into account.
     *
     * @return {@code true} if a text only message can be sent as an IM.
     */
    public synchronized boolean isImTextCapable() {
        ImComposerHelper helper = mImComposerHelper;
        return helper.mForceSendingTechnology == SendingTechnology.JOYN
                || helper.mIsComposerImTextCapable;
    }

    /**
     * Check if the current conversation supports instant messaging file transfer. Takes composer
     * input and (maybe forced) message type into account.
     *
     * @return {@code true} if a message with attachments can be sent as an IM.
     */
    public synchronized boolean isImFileTransferCapable() {
        return mImComposerHelper.isImFileTransferCapable();
    }

    /**
     * Determines if the current message can be sent as an IM & Joyn.
     *
     * @return True if the current message can be sent as an IM, false otherwise.
     */
    @Override
    public synchronized boolean isComposingImMessage() {
        ImComposerHelper helper = mImComposerHelper;
        boolean hasSubject = ComposerUtil.hasSubject(mSubject);
        String text = mText;
        boolean hasMedia = hasMedia();
        // A forced technology decides before any capability or content checks.
        if (helper.mForceSendingTechnology == SendingTechnology.JOYN) {
            return true;
        }
        if (helper.mForceSendingTechnology == SendingTechnology.XMS) {
            return false;
        }
        // With no IM text capability, the message can only be IM when it has media and file
        // transfer is possible.
        if (!helper.mIsComposerImTextCapable
                && (!helper.mIsComposerImFileTransferCapable || !hasMedia)) {
            return false;
        }
        // A subject in a one-to-one conversation rules out IM, and text or media each need the
        // matching IM capability.
        return (!hasSubject || !helper.mConversation.hasParticipants()
                || helper.mConversation.getParticipants().size() != 1)
                && (TextUtils.isEmpty(text) || helper.mIsComposerImTextCapable)
                && (!hasMedia || helper.mIsComposerImFileTransferCapable);
    }

    private int getXmsMessageType() {
        // Verify that the message really needs to be sent as MMS.
        if (MmsConfig.getMmsEnabled() && determineIfNeedsMms()) {
            return MESSAGE_TYPE_MMS;
        }
        return MESSAGE_TYPE_SMS;
    }

    /**
     * Composes the Message according to the composers type.
     *
     * @throws MmsException If the composing went wrong.
     * @throws ResizeException
     * @throws MediaContentRestrictionException
     * @throws SecurityException
     */
    @SuppressLint("MissingPermission")
    public synchronized Message composeAndGetMessage(int currentSubId) throws MmsException,
            SecurityException, MediaContentRestrictionException, ResizeException {
        int messageTypeBasedOnImCapabilitiesAndComposerCapabilities =
                getMsgTypeBasedOnSendingTechAndComposerCapabilities();
        int messageTypeToUse = messageTypeBasedOnImCapabilitiesAndComposerCapabilities;
        // Joyn is given up for XMS when the second SIM slot is selected on a multi-SIM device, so
        // joyn is only used from the first slot.
        if (messageTypeToUse == MESSAGE_TYPE_JOYN
                && SubscriptionUtil.getInstance().isMultiSimActive()
                && SubscriptionUtil.getInstance().getSlotIndexFromSubscriptionId(currentSubId)
                == 1) {
            messageTypeToUse = getXmsMessageType();
        }
        Message message = null;
        switch (messageTypeToUse) {
            case MESSAGE_TYPE_SMS:
                // Sending as SMS drops the slideshow, so only the text goes into the message.
                mSlideshow = null;
                mMessageTypeBasedOnComposerType = MESSAGE_TYPE_SMS;
                // Empty text yields a null message for SMS.
                if (!TextUtils.isEmpty(mText)) {
                    message = SmsMessage.createDraft(mContext);
                    mDirty = true;
                    ((SmsMessage) message).bodyText = mText;
                }
                break;
            case MESSAGE_TYPE_MMS:
                // The MMS and joyn branches make an empty slideshow when none exists, so a
                // text-only message still gets a model.
                if (mSlideshow == null) {
                    mSlideshow = SlideshowModel.createNew(MmsConfig.getMaxMessageSize(), true);
                }
                // Always convert to MMS model, so we are sure all are of the type we expect.
                mSlideshow = convertSlideshowBasedOnMessageType(mSlideshow,
                        SendingTechnology.XMS, mContext);

                message = MmsMessage.createDraft(mContext, mSlideshow);
                mDirty = true;
                ComposerUtil.addTextModel(mContext, mSlideshow, mText);
                mMessageTypeBasedOnComposerType = MESSAGE_TYPE_MMS;
                // Restrictions for the whole content are checked after composing, and any status
                // other than OK aborts with an exception.
                if (!mSlideshow.getMediaModelUriList().isEmpty()) {
                    List<Uri> uriList = mSlideshow.getMediaModelUriList();
                    RestrictionsChecker checker = new RestrictionsChecker(
                            uriList, mContext, SendingTechnology.XMS);
                    RestrictionsChecker.ContentStatus status
                            = checker.getContentStatus(mSlideshow.hasLocationContent());
                    if (status != RestrictionsChecker.ContentStatus.OK) {
                        throw new MediaContentRestrictionException(status);
                    }
                }

                break;
            case MESSAGE_TYPE_JOYN:
                if (mSlideshow == null) {
                    mSlideshow = SlideshowModel.createNew(MmsConfig.getMaxMessageSize(), false);
                }

                mSlideshow = convertSlideshowBasedOnMessageType(mSlideshow,
                        SendingTechnology.JOYN, mContext);

                message = JoynMessage.createDraft(mContext, mSlideshow);
                mDirty = true;
                ((JoynMessage) message).mData = mText;
                ComposerUtil.addTextModel(mContext, mSlideshow, mText);
                mMessageTypeBasedOnComposerType = MESSAGE_TYPE_JOYN;
                break;
            default:
                // MESSAGE_TYPE_NONE, returned for empty content, falls here and throws.
                throw new InvalidParameterException("Unknown message type : "
                        + messageTypeToUse);
        }
        return message;
    }

    /**
     * Convert the slideshow to either MMS or joyn depending on the sending technology,
     * adding/removing limitations.
     *
     * @param srcSM The slideshow to convert
     * @param type The sending technology to convert to. Either XMS or JOYN
     * @param context The context to use for file handling
     * @return A converted slideshow
     * @throws MmsException
     * @throws SecurityException
     * @throws MediaContentRestrictionException
     * @throws ResizeException
     */
    private SlideshowModel convertSlideshowBasedOnMessageType(SlideshowModel srcSM,
            SendingTechnology type, Context context) throws MmsException, SecurityException,
            MediaContentRestrictionException, ResizeException {
        boolean toMms = type == SendingTechnology.XMS;
        MediaModel.ContentRestrictionType restrictionType = getContentRestrictionType(type);
        // A new slideshow is built and the source media removed afterwards, so a failure part way
        // leaves the old slideshow intact.
        SlideshowModel sm = SlideshowModel.createNew(MmsConfig.getMaxMessageSize(), toMms);
        for (SlideModel srcSlide : srcSM) {
            Uri uriToBeDeleted = null;
            try {
                MediaModel mediaModel = null;
                if (srcSlide.hasImage()) {
                    ImageModel image = srcSlide.getImage();
                    Uri srcImage = image.getUri();
                    boolean mapped = image.isLocation();
                    Uri imageUri;
                    if (toMms && image.isResizeable()) {
                        int referenceLength = ImageUtil.calculateImageSize(mContext, srcImage);
                        // With several slides the size limit is shared across all images of the
                        // current slideshow rather than taken from this image alone.
                        if (hasSlideshow() && mSlideshow.size() > 1) {
                            referenceLength = ImageUtil.reCalculateImageSize(0, 0, mSlideshow);
                        }
                        imageUri = MediaUtil.resizeImageWithMemoryChecking(context, srcImage,
                                MmsConfig.getMaxImageHeight(),
                                MmsConfig.getMaxImageWidth(), true, referenceLength, mapped, true);
                        // When resizing gives nothing the original image is kept.
                        if (imageUri == null) {
                            imageUri = srcImage;
                        }
                    } else {
                        imageUri = srcImage;
                    }
                    mediaModel = new ImageModel(context, imageUri,
                            null, mapped, restrictionType,
                            MmsConfig.getMaxImageWidth(), MmsConfig.getMaxImageHeight());
                } else if (srcSlide.hasVideo()) {
                    uriToBeDeleted = srcSlide.getVideo().getUri();
                    mediaModel = new VideoModel(context, uriToBeDeleted,
                            null, restrictionType,
                            MmsConfig.getIsMimeTypeFromFileExtension());
                } else if (srcSlide.hasAudio()) {
                    uriToBeDeleted = srcSlide.getAudio().getUri();
                    mediaModel = new AudioModel(context, uriToBeDeleted,
                            restrictionType);
                } else if (srcSlide.hasAttachment()) {
                    uriToBeDeleted = srcSlide.getAttachment().getUri();
                    // Attachments and text are moved over as they are, without building new
                    // models.
                    mediaModel = srcSlide.getAttachment();
                } else if (srcSlide.hasText()) {
                    mediaModel = srcSlide.getText();
                }

                if (mediaModel != null) {

                    // Video is not checked against joyn restrictions, matching addMediaModel.
                    if (toMms || !(mediaModel instanceof VideoModel)) {
                        //do not check the restrictions for video content
                        checkMediaContentRestriction(mediaModel, sm, toMms);
                    }

                    addMediaToSlideModel(mediaModel, sm);

                }
            } catch (IOException e) {
                throw new MmsException("Could not add media");
            } catch (UnsupportContentTypeException e) {
                String type1 = MediaUtil.getMimeType(mContext, uriToBeDeleted);
                throw new MmsException("Unsupported media type: " + type1);
            } catch (ContentRestrictionException e) {
                String e_text = "Media content restrictions: ";
                if (uriToBeDeleted != null) {
                    e_text += uriToBeDeleted.toString();
                }
                throw new MmsException(e_text);
            }
        }
        // Media is removed from the old slideshow only after all slides converted without error.
        deleteAllMedia();
        return sm;
    }

    /**
     * Add the media model post checking the restrictions
     * If all restrictions satisfy, adds the media to slide model
     *
     * @param mediaModel The media Model
     * @param useMms true if the media is added for MMS
     * @param notify to state if need to notify the listener
     * @throws MmsException for any media restriction
     */
    private void addMediaModel(MediaModel mediaModel, boolean useMms, boolean notify)
            throws SecurityException, MediaContentRestrictionException, MmsException {
        if (mSlideshow == null) {
            mSlideshow = SlideshowModel.createNew(MmsConfig.getMaxMessageSize(), useMms);
        }

        // Video is not checked when adding for joyn.
        if (useMms || !(mediaModel instanceof VideoModel)) {
            //do not check the restrictions for video content
            checkMediaContentRestriction(mediaModel, mSlideshow, useMms);
        }

        addMediaToSlideModel(mediaModel, mSlideshow);

        //Moves all location on MMS messages to the last slide.
        moveLocationToLastSlide();
        //Moves all text on MMS messages to the last slide.
        moveTextToLastSlide();

        mDirty = true;
        // Adding media clears any forced type so the new content decides between SMS and MMS.
        mForcedMessageType = MESSAGE_TYPE_NONE;

        updateMessageType(notify);

        // checking the duplicate file
        if (ComposerUtil.hasMultipleSlides(mSlideshow)) {
            createDuplicateFiles();
        }
    }

    /**
     * Checks for the media content restriction and throws exception if not allowed
     *
     * @param mediaModel
     * @param sm
     * @param shouldUseMms
     * @throws MediaContentRestrictionException
     */
    private void checkMediaContentRestriction(MediaModel mediaModel, SlideshowModel sm,
            boolean shouldUseMms) throws MediaContentRestrictionException {
        if (mediaModel instanceof TextModel) {
            //do not check the restrictions for text content
            return;
        }
        RestrictionsChecker.ContentStatus contentStatus;
        if (shouldUseMms) {
            contentStatus = RestrictionsChecker.checkMediaSendability(mediaModel.getUri(),
                    sm.getCurrentMessageSize(), mContext);
        } else {
            contentStatus = new RestrictionsChecker(mediaModel.getUri(), mContext,
                            SendingTechnology.JOYN).getContentStatus(false);
        }
        if (contentStatus != RestrictionsChecker.ContentStatus.OK) {
            throw new MediaContentRestrictionException(contentStatus);
        }
    }

    /**
     * Add the given mediaModel to the slideshow to the last slide as mentioned for various content type
     *
     * @param mediaModel
     * @param sm
     */
    private static void addMediaToSlideModel(MediaModel mediaModel, SlideshowModel sm) {
        SlideModel slide = ComposerUtil.getOrAddSlideForMedia(sm);
        if (mediaModel instanceof AudioModel) {
            slide.setDuration(mediaModel.getDuration());
        }
        if (mediaModel instanceof VideoModel) {
            slide.setDuration(mediaModel.getDuration());
        }

        if (mediaModel instanceof RegionMediaModel) {
            ((RegionMediaModel) mediaModel).setRegion(sm.getLayout().getImageRegion());
        }
        slide.add(mediaModel);
    }

    /**
     * Moves the IM location image to the last slide in an MMS message.
     */
    private void moveLocationToLastSlide() {
        if (mSlideshow == null) {
            return;
        }
        final int numberOfSlides = mSlideshow.size();
        // Only the first location slide found before the last one is moved to the end; the last
        // slide is not examined.
        for (int i = 0; i < numberOfSlides - 1; i++) {
            SlideModel slide = mSlideshow.get(i);
            if (!slide.hasImage() || !slide.getImage().isLocation()) {
                continue;
            }
            mSlideshow.remove(i);
            mSlideshow.add(slide);
            return;
        }
    }

    /**
     * Checks if the IM location image is loaded for an MMS message.
     */
    public synchronized boolean hasLocationImage() {
        if (mSlideshow == null) {
            return false;
        }
        for (SlideModel slide : mSlideshow) {
            if (!slide.hasImage() || !slide.getImage().isLocation()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the text to the last slide in an MMS message.
     */
    private void moveTextToLastSlide() {
        if (mSlideshow == null) {
            return;
        }
        final int numberOfSlides = mSlideshow.size();
        // Text from the first earlier slide holding text is moved to the last slide; later earlier
        // text stays put.
        for (int i = 0; i < numberOfSlides - 1; i++) {
            SlideModel slide = mSlideshow.get(i);
            if (!slide.hasText()) {
                continue;
            }
            TextModel textModel = slide.getText();
            slide.removeText();
            mSlideshow.get(numberOfSlides - 1).add(textModel);
            return;
        }
    }

    /**
     * Loads the slideshow of the given joyn message into the composer.
     *
     * @param joynMessage the message to load the slideshow from
     */
    public synchronized void loadSlideShowModelFromJoynMessageUri(JoynMessage joynMessage) {
        mSlideshow = joynMessage.mSlideshowModel;
    }

    /**
     * Try to load Message from the given URI. Message loaded will be used for
     * forwarding by Composer.
     *
     * @param context
     * @param message
     * @throws MmsException
     */
    public synchronized void loadSlideShowModelFromMmsMessageUri(Context context, Message message)
            throws MmsException {
        // The source slideshow is read at the MMS size limit, and a message above that limit is
        // rejected before any composer state changes.
        SlideshowModel srcSlideshow = SlideshowModel.createFromMessageUri(context, message.getUri(),
                MmsConfig.getMaxMessageSize());

        if (srcSlideshow.getCurrentMessageSize() > MmsConfig.getMaxMessageSize()) {
            LogUtil.e("loadSlideshowModelFromMessageUri: message too large to be forwarded");
            return;
        }

        mSlideshow = SlideshowModel.createNew(MmsConfig.getMaxMessageSize());
        mSlideshow.getLayout().changeTo(srcSlideshow.getLayout().getLayoutType());

        // Slides are moved into the new slideshow and reparented so they belong to the composer's
        // model and not the source.
        for (int i = 0; i < srcSlideshow.size(); i++) {
            SlideModel slideModel = srcSlideshow.get(i);
            mSlideshow.add(slideModel);
            slideModel.setParent(mSlideshow);
        }

        if (!mSlideshow.isEmpty()) {
            // Add the last text message
            int ii = mSlideshow.size();
            SlideModel slideModel = mSlideshow.get(ii - 1);
            if (slideModel != null) {
                TextModel textModel = slideModel.getText();
                if (textModel != null) {
                    mText = textModel.getText();
                }
            }
        }

        if (MmsConfig.getMmsSubjectEnabled()
                && message instanceof MmsMessage) {
            MmsMessage mMessage = (MmsMessage) message;
            if (!TextUtils.isEmpty(mMessage.mSubject)) {
                mSubject = mMessage.mSubject;
            }
        }

        // MMS is forced before the unhandleable content check, because that check only inspects
        // content when the type is MMS.
        forceMessageType(MESSAGE_TYPE_MMS);
        checkForUnhandleableContent(mSlideshow);

        if (hasSlideshow() && !mSlideshow.isEmpty()) {
            final int lastSlideIndex = mSlideshow.size() - 1;
            final TextModel textModel = mSlideshow.get(lastSlideIndex).getText();
            // Text is read from the last slide only when the content is handleable, since alien
            // content keeps the forced MMS type.
            if (!holdsAlienContent() && textModel != null) {
                mText = textModel.getText();
            }
        }

        if (!mHoldsUnhandleableContent) {
            if (DEBUG) {
                LogUtil.d("No unhandleable content found");
            }
            // Handleable content releases the forced type so it is recalculated from the loaded
            // content; alien content stays forced to MMS.
            forceMessageType(MESSAGE_TYPE_NONE);
        } else {
            if (DEBUG) {
                LogUtil.d("unhandleable content found");
            }
        }
    }

    /**
     * True if the composer contains alien content.
     *
     * @return true if the composer contains unknown or too many elements of
     *         certain type (e.g. audio, video, attachments)
     */
    public synchronized boolean holdsAlienContent() {
        return mHoldsUnhandleableContent;
    }

    /**
     * Forces the composer to be of certain message type (MMS, SMS) regardless
     * of current state (mediatype, addresses present etc) and settings.
     *
     * @param messageType the type to be forced
     */
    public synchronized void forceMessageType(int messageType) {
        mForcedMessageType = messageType;
        updateMessageType(true);
    }

    /**
     * @return true if group mms should be used
     */
    public synchronized boolean shouldUseGroupMms() {
        return ComposerUtil.shouldUseGroupMms(mConversation);
    }

    /**
     * Gets the message type based on whether the content contains text,
     * mediatype or message type or not and the configuration
     * To choose between MMS or SMS
     *
     * @return message type
     */
    private int getMsgTypeBasedOnSendingTechAndComposerCapabilities() {
        // Empty text, no media and no subject give MESSAGE_TYPE_NONE, which composeAndGetMessage
        // rejects.
        boolean hasText = !TextUtils.isEmpty(getText());
        boolean hasMedia = hasMedia();
        boolean hasSubject = ComposerUtil.hasSubject(mSubject);
        if (!hasText && !hasMedia && !hasSubject) {
            return MESSAGE_TYPE_NONE;
        }
        int messageType = MESSAGE_TYPE_SMS;
        switch (mImComposerHelper.getSendingTechnology()) {
            case XMS:
                messageType = getXmsMessageType();
                break;
            case JOYN:
                messageType = MESSAGE_TYPE_JOYN;
                break;
            default:
                // With an unknown technology the helper chooses from capabilities and content,
                // given whether MMS is needed.
                messageType = mImComposerHelper.getMsgTypeBasedOnComposerCapabilities(
                        hasText, hasMedia, hasSubject, determineIfNeedsMms());
                break;
        }

        return messageType;
    }

    /**
     * Check to see if this message can be sent as a pure SMS message. If not, it needs to be sent
     * as MMS. Checks if the composer is forced to some message type, if that's not the case it
     * checks if there are MMS objects or group messages. If either is true the message will need to
     * be sent as MMS.
     *
     * @return true if the message needs to be sent as MMS, false if it is possible to send it as
     *         SMS
     */
    private boolean determineIfNeedsMms() {
        // A forced type overrides the content-based decision in both directions.
        if (mForcedMessageType == MESSAGE_TYPE_MMS) {
            return true;
        } else if (mForcedMessageType == MESSAGE_TYPE_SMS) {
            return false;
        }
        return ComposerUtil.determineIfNeedsMms(mConversation, mSlideshow, mText, mSubject);
    }

    /**
     * Returns the content restriction type based on the sending technology
     *
     * @param sendingTechnology
     * @return the content restriction type
     */
    private static MediaModel.ContentRestrictionType getContentRestrictionType(
            SendingTechnology sendingTechnology) {

        switch (sendingTechnology) {
            case XMS:
                return MediaModel.ContentRestrictionType.MMS_CONTENT_RESTRICTION;
            case JOYN:
                return MediaModel.ContentRestrictionType.JOYN_CONTENT_RESTRICTION;
            default:
                return MediaModel.ContentRestrictionType.NO_CONTENT_RESTRICTION;
        }
    }

    /**
     * Sets message type based on whether the content contains text,
     * mediatype or message type or not and the configuration
     * To choose between MMS or SMS
     * @param notify notifies the listeners if true
     */
    public synchronized void updateMessageType(boolean notify) {
        int oldMessageTypeBasedOnComposerType = mMessageTypeBasedOnComposerType;

        mMessageTypeBasedOnComposerType = getMsgTypeBasedOnSendingTechAndComposerCapabilities();

        SmsCounterInfo oldCounterInfo = mSmsCounterInfo;

        // When the text is empty a new counter object for empty text is made and zeroed, so
        // oldCounterInfo keeps the previous values for the equality and encoding checks below.
        if (TextUtils.isEmpty(mText)) {
            mSmsCounterInfo = SmsCounterInfo.fromText("");
            mSmsCounterInfo.mNumberOfSegments = 0;
            mSmsCounterInfo.mNumberOfUsedCharsInSegment = 0;
            mSmsCounterInfo.mNumberOfRemainingCharsInSegment = 0;
        } else {
            // A fresh SmsCounterInfo is built for non-empty text, which leaves oldCounterInfo
            // holding the previous values for the comparisons that follow.
            mSmsCounterInfo = SmsCounterInfo.fromText(mText);
        }

        // JOYN and MMS both keep the slideshow and mirror the text into it, while SMS and any
        // other type, including MESSAGE_TYPE_NONE for empty content, drop the slideshow entirely.
        switch (mMessageTypeBasedOnComposerType) {
            case MESSAGE_TYPE_JOYN:
            case MESSAGE_TYPE_MMS:
                // Add text to the current slide if we're in MMS mode and
                // have a slideshow, otherwise wait until we're in MMS mode.
                if (mSlideshow != null && !TextUtils.isEmpty(mText)) {
                    SlideModel slide = ComposerUtil.getOrAddSlideForText(mSlideshow);
                    TextModel textModel = slide.getText();
                    // The text model is replaced only when its text differs, so repeated updates
                    // with the same text do not mark the composer dirty.
                    if (textModel == null || !mText.equals(textModel.getText())) {
                        mDirty = true;
                        slide.removeText();
                        textModel = new TextModel(mContext, ContentType.TEXT_PLAIN,
                                "text_0" + ".txt",
                                mSlideshow.getLayout().getTextRegion());
                        textModel.setText(mText);
                        slide.add(textModel);
                    }
                }
                break;
            case MESSAGE_TYPE_SMS:
            default:
                // Switching to SMS discards all media held in the slideshow, so any path that
                // reaches here loses attachments.
                mSlideshow = null;
                if (!TextUtils.isEmpty(mText)) {
                    mDirty = true;
                }
                break;
        }

        // Without notify or a listener the state above is still updated, but no change events are
        // sent and the encoding listener is skipped too.
        if (!notify || mListener == null) {
            return;
        }

        SmsCounterInfo newCounterInfo = mSmsCounterInfo;
        if (mMessageTypeBasedOnComposerType != oldMessageTypeBasedOnComposerType) {
            int oldMessageType = oldMessageTypeBasedOnComposerType;
            int newMessageType = mMessageTypeBasedOnComposerType;
            mListener.messageTypeChanged(oldMessageType, newMessageType);
        }

        // Counter changes are reported only while the message is SMS, since the counter has no
        // meaning for MMS or joyn.
        if (mMessageTypeBasedOnComposerType == MESSAGE_TYPE_SMS
                && !newCounterInfo.equals(oldCounterInfo)) {
            mListener.smsCounterInfoChanged(newCounterInfo);
        }

        if (mEncodingListener != null &&
                mMessageTypeBasedOnComposerType == MESSAGE_TYPE_SMS
                && newCounterInfo.mEncoding != oldCounterInfo.mEncoding) {
            mEncodingListener.onEncodingChanged(oldCounterInfo.mEncoding,
                    newCounterInfo.mEncoding, newCounterInfo.mNumberOfUsedCharsInSegment
                    + newCounterInfo.mNumberOfRemainingCharsInSegment);
        }

    }

    /**
     * Deletes all the media and triggers update event.
     */
    public synchronized void deleteAllMediaWithRefresh() {
        if (mSlideshow == null || mSlideshow.isEmpty()) {
            return;
        }
        deleteAllMedia();
        updateMessageType(true);
    }

    /**
     * Deletes all the media from shown slide.
     */
    private synchronized void deleteAllMedia() {
        mDirty = true;

        if (mSlideshow != null) {
            for (SlideModel slide : mSlideshow) {
                slide.removeImage();
                slide.removeVideo();
                slide.removeAudio();
                slide.removeAttachment();
            }
        }
    }

    /**
     * Delete the media indicated by the given media model. Will also remove
     * empty slides.
     *
     * @param media The model to be deleted
     * @return true if the supplied model was found and removed
     */
    public synchronized boolean deleteMedia(MediaModel media) {
        if (DEBUG) {
            LogUtil.d("deleteMedia with media model " + media);
        }
        if (mSlideshow == null || mSlideshow.isEmpty()) {
            return false;
        }

        SlideModel slide = findSlideForMedia(media);
        if (slide == null || !slide.remove(media)) {
            return false;
        }

        // With no media left, a subject that is only the reply or forward prefix, ignoring
        // whitespace, is cleared.
        if (!hasMedia() && !TextUtils.isEmpty(mSubject)) {
            // Clear a subject that only holds the reply or forward prefix.
            boolean isReplyOrForward = false;
            String subjectContent = mSubject.replaceAll("\\s", "");
            String replyMessage = mContext
                    .getString(R.string.conversations_strings_mms_subject_prefix_reply_txt);
            String forwardMessage = mContext
                    .getString(R.string.conversations_strings_mms_subject_prefix_forward_txt);
            if (subjectContent.equals(forwardMessage)
                    || subjectContent.equals(replyMessage)) {
                isReplyOrForward = true;
            }
            if (isReplyOrForward) {
                mSubject = "";
            }
        }
        boolean removeEmptySlide = slide.isEmpty();
        if (removeEmptySlide) {
            // Remove empty slide
            mSlideshow.remove(slide);
        }
        mDirty = true;
        updateMessageType(true);

        // The map entry is removed under the original key if the media URI is a mapped value,
        // otherwise under the media URI itself.
        Uri oldUri = getKeyFromValue(media.getUri());
        Uri key = oldUri != null ? oldUri : media.getUri();
        mFileUriMap.remove(key);
        return true;
    }

    /**
     * Deletes all the slides and set dirty to true.
     */
    public synchronized void deleteAllSlides() {
        if (mSlideshow == null || mSlideshow.isEmpty()) {
            return;
        }
        mSlideshow.clear();
        // Clearing slides also clears the unhandleable flag and forced type so the empty composer
        // recalculates freely.
        mHoldsUnhandleableContent = false;
        mForcedMessageType = MESSAGE_TYPE_NONE;
        mText = "";

        if (TextUtils.isEmpty(mSubject)) {
            mDirty = true;
        } else {
            // setSubject marks the composer dirty and notifies, so dirty only needs setting here
            // when there is no subject.
            setSubject("");
        }

        forceMessageType(MESSAGE_TYPE_NONE);

    }

    /**
     * Find the slide containing the given media model.
     *
     * @param mediaModel The model to search for
     * @return The slide containing the media, or null if media cannot be found
     */
    private SlideModel findSlideForMedia(MediaModel mediaModel) {
        if (mSlideshow == null) {
            return null;
        }
        for (SlideModel slide : mSlideshow) {
            for (MediaModel media : slide) {
                if (mediaModel.equals(media)) {
                    return slide;
                }
            }
        }
        return null;
    }

    /**
     * Gets the slideshow currently being composed.
     *
     * @return slideshow
     */
    public synchronized SlideshowModel getSlideshow() {
        return mSlideshow;
    }

    /**
     * Gets message text.
     *
     * @return text
     */
    public synchronized String getText() {
        return mText;
    }

    /**
     * Gets the recipients the message is being composed for.
     *
     * @return recipients
     */
    public synchronized List<Participant> getParticipants() {
        return mConversation.getParticipants();
    }

    /**
     * Sets the recipients for the message being composed.
     */
    public synchronized void setParticipants(List<Participant> participants) {
        if (mConversation != null) {
            mConversation.setParticipants(participants);
            mDirty = true;
        }
    }

    /**
     * Gets list of content URIs attached to the message being composed.
     *
     * @return list of URIs.
     */
    public synchronized List<Uri> getUris() {
        List<Uri> uris = new ArrayList<>();
        if (mSlideshow == null) {
            return uris;
        }

        for (SlideModel slide : mSlideshow) {
            for (MediaModel model : slide) {
                Uri uri = model.getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        return uris;
    }

    /**
     * Returns the Draft that is loaded in composer
     *
     * @return Draft
     */
    public synchronized Draft getDraft() {
        return mDraft;
    }

    /**
     * Ability to set {@link Draft}.
     *
     * @param draft
     * @throws MediaContentRestrictionException
     */
    public synchronized void setDraft(Draft draft) throws MediaContentRestrictionException {
        // All content is cleared first so a null draft leaves the composer empty.
        mText = null;
        mSubject = null;
        mSlideshow = null;
        mDraft = draft;
        if (mDraft != null) {
            mText = mDraft.getBodyText();
            String subject = mDraft.getSubject();
            List<Uri> uris = mDraft.getUris();
            mMessagePriority = mDraft.getPriority();
            mScheduledTime = mDraft.getScheduledTime();
            // The subject is taken from the draft only when the draft has a URI list; a draft with
            // null URIs keeps a null subject.
            if (uris != null) {
                mSubject = subject;

                // Iterate over a copy, uris that cannot be sent are removed from the list
                for (Uri uri : new ArrayList<>(uris)) {
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.d("Draft URI " + uri);
                    }

                    String contentType = MediaUtil.getMimeType(mContext, uri);
                    try {
                        if (ContentType.isImageType(contentType)) {
                            addImage(uri);
                        } else {
                            addMedia(uri);
                        }

                    } catch (ResizeException e) {
                        LogUtil.e("ResizeException, could not attach: ", e);

                    } catch (MmsException e) {
                        LogUtil.e("MmsException, could not attach: ", e);
                        ToastUtil.showToast(mContext,
                                R.string.conversations_strings_attach_failed_toast,
                                0, 0);

                    } catch (SecurityException e) {
                        LogUtil.e("SecurityException, could not attach: ", e);
                        uris.remove(uri);
                        ToastUtil.showToast(mContext,
                                R.string.conversations_strings_attach_removed_toast,
                                0, 0);
                    }
                }
            }
            mDirty = true;
            setConversation(ApiHolder.getApis().getConversationManager()
                    .reuseOrCreateConversation(mDraft.getConversationId()));
        }
        // The forced type is cleared after the attachments were added so the loaded content
        // decides the type.
        mForcedMessageType = MESSAGE_TYPE_NONE;
        checkForUnhandleableContent(mSlideshow);
        if (DEBUG && mHoldsUnhandleableContent) {
            LogUtil.d("unhandleable content found");
        } else if (DEBUG) {
            LogUtil.d("No unhandleable content found");
        }
        updateMessageType(false);
        // The composer is left clean after loading unless the draft carries a scheduled time or a
        // scheduled subscription, in which case it stays dirty so it is saved again.
        if (mDraft == null || mDraft.getScheduledTime() == -1L
                && mDraft.getScheduledSubId() == -1) {
            mDirty = false;
        }

    }

    public synchronized void removeDraft() {
        mDraft = null;
    }

    public synchronized String getSaveDraftSubject() {
        int subjectType = getComposerContentType();

        return subjectType == MESSAGE_TYPE_MMS
                && MmsConfig.getMmsSubjectEnabled() && !TextUtils.isEmpty(mSubject)
                ? mSubject : null;
    }

    /**
     * Creates and returns draft from conversation data
     *
     * @return draft
     */
    public synchronized Draft getDraftFromContent() {
        String subject = getSaveDraftSubject();

        return new Draft(mConversation.getId(), subject, getText(), getParticipants(),
                getUris(), System.currentTimeMillis(), getMessagePriority());
    }

    /**
     * Resets the composer.
     */
    public synchronized void resetConversation() {
        List<Participant> participants = new ArrayList<Participant>();
        mConversation = mConversationManager.reuseOrCreateConversation(-1L, participants);
        mImComposerHelper.setConversation(mConversation);
        mMessagePriority = MESSAGE_PRIORITY_NORMAL;
        resetMessage();
    }

    /**
     * invalidate mMessageTypeBasedOnComposerType and mMessagePriority
     */
    private synchronized void resetMessage() {
        mMessageTypeBasedOnComposerType = MESSAGE_TYPE_NONE;
        mMessagePriority = MESSAGE_PRIORITY_NORMAL;
    }

    /**
     * Sets the text of the message.
     *
     * @param text text
     * @param postToBackground true if the message type calculation should run on the
     * background thread
     */
    public synchronized void setText(String text, boolean postToBackground) {
        // An empty string is treated as equal to a null text so clearing an untouched composer
        // causes no update; a null argument throws here because of text.equals.
        if ("".equals(text) && mText == null || text.equals(mText)) {
            return;
        }
        mText = text;
        mDirty = true;
        // The background path runs updateMessageType on the shared handler thread, where it still
        // takes this object's lock through the synchronized method.
        if (postToBackground && mBackgroundHandler != null) {
            mBackgroundHandler.post(mUpdateMessageTypeRunnable);
        } else {
            updateMessageType(true);
        }
    }

    /**
     * Gets the subject of the message being composed, if any.
     *
     * @return subject
     */
    public synchronized String getSubject() {
        return mSubject;
    }

    /**
     * Sets the subject for the message composed, if the conversation supports
     * it.
     *
     * @param subject The subject to set
     */
    public synchronized void setSubject(String subject) {
        // Empty and null subjects count as the same, so switching between them is not a change.
        if (TextUtils.isEmpty(mSubject) && TextUtils.isEmpty(subject) ||
                (!TextUtils.isEmpty(mSubject) && mSubject.equals(subject))) {
            return; // nothing changed, do nothing
        } else {
            mSubject = subject;
            // Subjects are cut to MAX_SUBJECT_LENGTH characters; a 50 character subject keeps its
            // first 40.
            if (subject.length() > MAX_SUBJECT_LENGTH) {
                mSubject = subject.substring(0, MAX_SUBJECT_LENGTH);
            }
            mDirty = true;
            updateMessageType(true);
        }
    }

    /**
     * Sets the scheduled time for the message composed
     *
     * @param millis time at which the scheduled message is to be sent
     */
    public synchronized void setScheduledTime(long millis) {
        mScheduledTime = millis;
    }

    /**
     * Gets the scheduled time for the message composed
     *
     * @return millis time at which the message is to be scheduled
     */
    public synchronized long getScheduledTime() {
        return mScheduledTime;
    }

    /**
     * Determines whether the content, slideshow, text and subject, should be considered
     * to be empty.
     *
     * @return true is content shall be considered empty
     */
    public synchronized boolean isEmpty() {
        return ComposerUtil.isContentEmpty(getSlideshow(), getText(), getSubject());
    }

    /**
     * Determines whether the current content has media or not.
     *
     * @return true if content has media
     */
    public synchronized boolean hasMedia() {
        SlideshowModel slideshow = getSlideshow();
        if (slideshow == null) {
            return false;
        }
        // The slides are copied to an array before the scan, so the loop does not iterate the
        // slideshow directly.
        for (SlideModel slide : slideshow.toArray(new SlideModel[slideshow.size()])) {
            if (ComposerUtil.slideHasMedia(slide)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the current message type.
     *
     * @return current message type
     */
    public synchronized int getComposerContentType() {
        return mMessageTypeBasedOnComposerType;
    }

    /**
     * Returns the SMS counter info of the message composed
     *
     * @return smsCounterInfo
     */
    public synchronized SmsCounterInfo getSmsCounterInfo() {
        return mSmsCounterInfo;
    }

    /**
     * Various operations on content need to know how much media items are
     * currently in the slideshow.
     *
     * @return supported media items
     */
    public synchronized List<MediaModel> getSupportedMediaItems() {
        List<Pair<String, MediaModel>> mediaModels = getSupportedMediaItemsWithSlideId();
        List<MediaModel> items = new ArrayList<MediaModel>();
        for (Pair<String, MediaModel> mediaModelPair : mediaModels) {
            items.add(mediaModelPair.second);
        }
        return items;
    }

    public synchronized Uri getMappedUri(Uri src) {
        return (Uri) mFileUriMap.get(src);
    }

    /**
     * Returns the slideId where the media exists and also the media that are
     * currently supported.
     *
     * @return A list of pairs, slide id to media
     */
    public synchronized List<Pair<String, MediaModel>> getSupportedMediaItemsWithSlideId() {
        List<Pair<String, MediaModel>> items = new ArrayList<Pair<String, MediaModel>>();
        if (mSlideshow == null || mSlideshow.isEmpty()) {
            return items;
        }
        for (int i = 0; i < mSlideshow.size(); i++) {
            SlideModel slide = mSlideshow.get(i);
            if (slide == null) {
                continue;
            }
            if (slide.hasImage()) {
                items.add(Pair.create(slide.getId(), slide.getImage()));
            }
            if (slide.hasVideo()) {
                items.add(Pair.create(slide.getId(), slide.getVideo()));
            }
            if (slide.hasAudio()) {
                items.add(Pair.create(slide.getId(), slide.getAudio()));
            }
            if (slide.hasAttachment()) {
                items.add(Pair.create(slide.getId(), slide.getAttachment()));
            }
        }
        return items;
    }

    /**
     * @return the total number of media items
     */
    public synchronized int getCurrentMediaItemNbr() {
        return getSupportedMediaItems().size();
    }

    /**
     * Look for multimedia, attachment, and non-sms objects in the content and
     * update mHoldsUnhandleableContent.
     *
     * @param slideshow The slideshow to check
     */
    private void checkForUnhandleableContent(SlideshowModel slideshow) {
        // Content only counts as unhandleable in MMS mode; any other type or a missing slideshow
        // clears the flag.
        if (mMessageTypeBasedOnComposerType != MESSAGE_TYPE_MMS || slideshow == null) {
            mHoldsUnhandleableContent = false;
            return;
        }

        boolean holdsLocation = slideshow.hasLocationContent();

        boolean ok = true;
        if (slideshow.size() > MmsConfig.getMaxNbrMmsObjects(holdsLocation)) {
            ok = false;
        }

        final int numberOfSlides = slideshow.size();
        // Text on any slide except the last marks the content unhandleable, because the composer
        // keeps text on the last slide only.
        if (ok && numberOfSlides > 1) {
            for (int i = 0; i < numberOfSlides - 1; i++) {
                SlideModel slide = slideshow.get(i);
                if (slide.hasText()) {
                    ok = false;
                    break;
                }
            }
        }

        if (ok) {
            // The PDU body is built from mSlideshow, not the slideshow argument; callers pass
            // mSlideshow so both are the same.
            PduBody body = mSlideshow.toPduBody();
            mHoldsUnhandleableContent = !bodyIsHandleable(body, holdsLocation);
        } else {
            mHoldsUnhandleableContent = true;
        }
    }

    /**
     * Check if the body is handleable, i.e. contains only what we want it to
     * contain.
     *
     * @param body The body to check
     * @param holdsLocation true if the body contains a location
     * @return true if the body is handleable, false otherwise
     */
    @SuppressWarnings("ValueOfIncrementOrDecrementUsed")
    private boolean bodyIsHandleable(PduBody body, boolean holdsLocation) {
        boolean ok = true;
        boolean alien = false;
        int nbrParts = body.getPartsNum();

        int nbrObjects = 0;
        int nbrTextObjects = 0;
        // Up to two text-like parts are allowed, which covers the SMIL part and one plain text
        // part.
        int maxNbrTextObjects = 2;
        int maxNbrMediaObjects = MmsConfig.getMaxNbrMmsObjects(holdsLocation);
        // More parts than media plus text objects fail at once; with 10 media objects the limit is
        // 12 parts.
        if (nbrParts > maxNbrMediaObjects + maxNbrTextObjects) {
            ok = false;
        }

        int i = 0;

        while (ok && i < nbrParts) {
            PduPart part = body.getPart(i);
            // The content type is decoded from its PDU bytes as UTF-8 before being compared with
            // known types.
            String contentType = new String(part.getContentType(), StandardCharsets.UTF_8);
            if (isSupportedType(contentType)) {
                if (!holdsLocation) {
                    ++nbrObjects;
                }
                if (holdsLocation) {
                    ++nbrObjects;
                }
                // A location may take one object more
                if (nbrObjects > maxNbrMediaObjects + (holdsLocation ? 1 : 0)) {
                    ok = false;
                    alien = true;
                }

            } else if (contentType.equalsIgnoreCase(ContentType.APP_SMIL) ||
                    contentType.equalsIgnoreCase(ContentType.TEXT_PLAIN)) {
                ++nbrTextObjects;
                if (nbrTextObjects > maxNbrTextObjects) {
                    ok = false;
                }
            } else {
                ok = false;
                alien = true;
            }

            // Once alien is set the loop ends on the next check because ok is false as well, so
            // this logs at most once.
            if (alien && DEBUG) {
                LogUtil.d("Alien content found: " + contentType);
            }
            ++i;
        }
        return ok;
    }

    private static boolean isSupportedType(String contentType) {
        return isImageOrVideoType(contentType) || isVCardOrVCalendar(contentType)
                || isAudio(contentType);
    }

    private static boolean isVCardOrVCalendar(String contentType) {
        return contentType.equalsIgnoreCase("text/x-vCard")
                || contentType.equalsIgnoreCase("text/x-vCalendar");
    }

    private static boolean isImageOrVideoType(String contentType) {
        return ContentType.isSupportedImageType(contentType)
                || ContentType.isSupportedVideoType(contentType);
    }

    private static boolean isAudio(String contentType) {
        return ContentType.isSupportedAudioType(contentType)
                || contentType.equalsIgnoreCase("application/ogg")
                || contentType.equalsIgnoreCase("audio/ogg");
    }

    /**
     * Returns the dirty flag value
     *
     * @return dirty flag
     */
    public synchronized boolean isDirty() {
        return mDirty;
    }

    /**
     * Sets the dirty flag true or false
     *
     * @param dirty flag true or false
     */
    public synchronized void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    /**
     * Gets the currently set message priority.
     *
     * @return message priority
     */
    public synchronized int getMessagePriority() {
        return mMessagePriority;
    }

    /**
     * Sets message priority.
     *
     * @param priority message priority
     */
    public synchronized void setMessagePriority(int priority) {
        mDirty = true;
        mMessagePriority = priority;
    }

    /**
     * Returns the current conversation.
     *
     * @return the current conversation.
     */
    public synchronized Conversation getConversation() {
        return mConversation;
    }

    /**
     * Sets the current conversation.
     *
     * @param conversation the conversation.
     */
    public synchronized void setConversation(Conversation conversation) {
        // A null conversation throws here; an equal one leaves the state and dirty flag untouched.
        if (conversation.equals(mConversation)) {
            return;
        }
        mConversation = conversation;
        mImComposerHelper.setConversation(mConversation);
        updateMessageType(true);
        mDirty = true;
    }

    /**
     * Returns the sending technology override.
     *
     * @return Forced sending technology.
     */
    public synchronized SendingTechnology getForcedSendingTechnology() {
        return mImComposerHelper.mForceSendingTechnology;
    }

    /**
     * Forces the sending technology and updates the message type.
     *
     * @param sendingTech messaging technology to force.
     */
    public synchronized void forceSendingTechAndRefresh(SendingTechnology sendingTech) {
        // Forcing the technology recalculates the type without notifying listeners.
        mImComposerHelper.mForceSendingTechnology = sendingTech;
        updateMessageType(false);
    }

    /**
     * Register for provisioning changed events.
     */
    public synchronized void registerProvisioningChangeListener() {
        ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();
        if (imSettingApi != null) {
            imSettingApi.registerProvisioningChangeListener(mImComposerHelper);
        }
    }

    /**
     * Unregister from provisioning changed events.
     */
    public synchronized void unregisterProvisioningChangeListener() {
        ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();
        if (imSettingApi != null) {
            imSettingApi.unregisterProvisioningChangeListener(mImComposerHelper);
        }
    }

    /**
     * Returns true if adding media is possible in the conversation to which the user is composing
     * messages
     *
     * @return true if adding media is available
     */
    private boolean isAddMediaAvailableInImConversation() {
        ConversationId conversationId = getConversation().getId();
        List<Participant> participants = getConversation().getParticipants();
        // IM file transfer alone is enough; otherwise a fallback to XMS is needed and XMS must
        // accept more media.
        return (isImFileTransferCapable() || ConversationCapabilitiesUtil
                .isConversationAbleToUseFallBackTechnology(conversationId, participants)
                && isAddMediaAvailableInXmsConversation());

    }

    /**
     * Returns true if adding media is possible in the conversation to which the user is composing
     * messages
     *
     * @return true if adding media is available
     */
    private boolean isAddMediaAvailableInXmsConversation() {
        // More media is allowed only when MMS is enabled, the object limit is not reached and no
        // alien content is held.
        return MmsConfig.getMmsEnabled()
                && getCurrentMediaItemNbr() < MmsConfig.getMaxNbrMmsObjects() && !holdsAlienContent();
    }

    @Override
    public final boolean addAttachment(Attachment attachment) {
        // The editor fragment listener must be set before this is called, or a
        // NullPointerException follows.
        if (!canAddMoreAttachments()) {
            mEditorfragmentListener.showCannotAddAttachmentToast();
            return false;
        }
        mEditorfragmentListener.onAddAttachment(attachment);
        return true;
    }

    @Override
    public final void removeAttachment(Uri pileItemKey) {
        mEditorfragmentListener.onRemoveAttachment(pileItemKey);
    }

    @Override
    public final int getCurrentRemainingSize() {

        int currentRemaining = 0;
        try {
            // For IM the remaining size is the IM file warning size regardless of content; for MMS
            // it is the limit minus the current size, and an IM settings error gives 0.
            if (isComposingImMessage()) {
                currentRemaining = (int) ImApiHolder.getApis().getImSettingApi()
                        .getFileWarningSize();
            } else {
                currentRemaining = MmsConfig.getMaxMessageSizeWithOverhead()
                        - getCurrentMessageSize();
            }
        } catch (ImGenericException e) {
            return 0;
        }
        return currentRemaining;
    }

    @Override
    public final int getCurrentMessageSize() {
        SlideshowModel slideshow = getSlideshow();
        return slideshow != null ? slideshow.getCurrentMessageSize() : 0;
    }

    @Override
    public final boolean canAddMoreAttachments() {
        Conversation conversation = getConversation();
        if (conversation == null) {
            return false;
        }

        // Without RCSE configured only XMS rules apply to any conversation type.
        if (UiConfig.isRcseConfigured()) {
            ConversationId.Type conversationType = conversation.getId().getType();
            return canAddMoreAttachments(conversationType);
        } else {
            return isAddMediaAvailableInXmsConversation();
        }
    }

    private boolean canAddMoreAttachments(ConversationId.Type conversationType) {
        switch (conversationType) {
            case XMS_CONVERSATION:
                return isAddMediaAvailableInXmsConversation();
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                return isAddMediaAvailableInXmsConversation() ||
                        isAddMediaAvailableInImConversation();
            case JOYN_GROUP_CONVERSATION:
                return isAddMediaAvailableInImConversation();
            case NO_CONVERSATION:
                // With no conversation yet, attachments are always allowed.
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void addPileItemChangedListener(ObservableMap.OnMapChangedCallback callback) {
        mFileUriMap.addOnMapChangedCallback(callback);
    }

    @Override
    public final boolean galleryMediaExists(Uri fileKey) {
        return mFileUriMap.containsKey(fileKey);
    }

    /**
     * Interface for receiving notification when composer values change.
     */
    public interface ComposerListener {

        /**
         * Invoke when message type changes.
         *
         * @param oldMessageType old message type.
         * @param newMessageType new message type.
         */
        void messageTypeChanged(int oldMessageType, int newMessageType);

        /**
         * Invoked when SMS counter info changes.
         *
         * @param smsCounterInfo The sms counter information
         */
        void smsCounterInfoChanged(SmsCounterInfo smsCounterInfo);


    }

    /**
     * Interface for doing an action when message encoding changes.
     */
    public interface MessageEncodingListener {

        /**
         * Will be called when message encoding changes.
         *
         * @param oldEncoding old encoding.
         * @param newEncoding new encoding.
         * @param charsInSegment number of used and remaining chars in the segment.
         */
        void onEncodingChanged(int oldEncoding, int newEncoding, int charsInSegment);

    }
}
