package com.sonyericsson.conversations.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Inbox;
import android.provider.Telephony.MmsSms;
import android.provider.Telephony.MmsSms.PendingMessages;
import android.provider.Telephony.Sms;
import android.provider.Telephony.TextBasedSmsColumns;
import android.provider.Telephony.ThreadsColumns;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.mms.MmsConfig;
import com.android.mms.UnsupportContentTypeException;
import com.android.mms.model.AttachmentModel;
import com.android.mms.model.AudioModel;
import com.android.mms.model.ImageModel;
import com.android.mms.model.MediaModel;
import com.android.mms.model.MediaModel.ContentRestrictionType;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.VideoModel;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.provider.MessageProjection;
import com.sonyericsson.provider.MessageProjection.MessageProjectionType;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.exception.ResizeException;
import com.velnenor.conversations.proxy.ProxyManager;
import com.velnenor.conversations.transaction.MmsMessageSender;
import com.velnenor.conversations.util.MediaUtil;
import android.database.sqlite.SqliteWrapper;
import com.velnenor.jms.ImApiHolder;
import com.velnenor.jms.ImApis;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.file.ImFileApi;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImMessageStorageApi.ImFileMessageDeliveryStatus;
import com.velnenor.jms.message.ImMessageStorageApi.ImGeolocMessageDeliveryStatus;
import com.velnenor.jms.message.ImMessageStorageApi.ImMessageType;
import com.velnenor.jms.message.ImMessageStorageApi.ImTextMessageDeliveryStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper class for common message related methods.
 * Implements factory methods for converting from cursor/uri to Message.
 */
public final class MessageUtil {
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;
    private static final String[] COLUMN_READ = new String[] {
        TextBasedSmsColumns.READ
    };
    private static final String[] COLUMN_MMS_ID = new String[] {
        Mms.MESSAGE_ID
    };
    private static final String[] READ_REPORT_ID_COLUMNS = new String[] {
        Inbox.MESSAGE_ID,
        Inbox._ID
    };

    /**
         * Gets the message type ("sms", "mms" or "joyn") of the current cursor row.
         *
         * @param cursor the cursor
         * @param type the cursor projection
         * @return the message type of the row
         */
    private static String getMessageType(Cursor cursor, MessageProjection.MessageProjectionType type){
        String msgType;
        switch (type) {
            case COMMON:
                // Only the complete conversation projection has a transport_type column; a COMMON
                // cursor without it is read as a joyn row.
                int transportColumnIndex = cursor.getColumnIndex("transport_type");
                if (transportColumnIndex != -1) {
                    msgType = cursor.getString(transportColumnIndex);
                } else {
                    msgType = "joyn";
                }
                break;
            case MMS:
                msgType = "mms";
                break;
            case SMS:
                msgType ="sms";
                break;
            default:
                throw new IllegalArgumentException("Unknown projection type: " + type);
        }
        return msgType;
    }

    /**
     * Creates slideshow for the message if it contains a media attachment and saves it
     * in the message
     *
     * @param context the context
     * @param message the message
     */
    private static void putSlideshowIntoMessageIfNeeded(Context context, JoynMessage message){
        if (message.mImMsgType == ImMessageType.FILE_MESSAGE
                && !TextUtils.isEmpty(message.mData)) {
            message.mSlideshowModel = createSlideShow(context, message);
        }
    }

    /**
     * Create a slideshow containing one slide, which represents the attachment of a joyn message
     *
     * @param context the context
     * @param message the joyn message, containing a media attachment
     * @return the slideshow to be used when loading an attachment
     */
    private static com.android.mms.model.SlideshowModel createSlideShow(Context context,
            JoynMessage message) {
        com.android.mms.model.SlideshowModel slideshowModel = com.android.mms.model.
                SlideshowModel.createNew(MmsConfig.getMaxMessageSize(), false);
        ArrayList<MediaModel> mediaModelArrayList = new ArrayList<>();
        if (message.mImMsgType != ImMessageType.FILE_MESSAGE) {
            ErrorUtil.handleUnsupportedCase("Not a file message");
            return slideshowModel;
        }
        ImFileMessage file = (ImFileMessage) message.mImMsg;
        String type = file.getMimeType();
        try {
            Uri uri = file.mFile;
            // A file message without a file uri gets an empty slideshow rather than a slide.
            if (uri == null) {
                return slideshowModel;
            }
            String name = file.mFileName;
            // File sizes above Integer.MAX_VALUE wrap to a wrong int size when cast.
            int size = (int) file.mFileSize;
            MediaModel media;
            if (ContentType.isVideoType(type)) {
                media = new VideoModel(context, type, name, uri, null,
                        size);
            } else if (ContentType.isImageType(type)) {
                media = new ImageModel(context, type, name, uri, size);
            } else if (ContentType.isAudioType(type)) {
                media = new AudioModel(context, type, name, uri, size);
            } else  {
                media = new AttachmentModel(context, type, name, uri, size);
            }
            mediaModelArrayList.add(media);
            // A single slide at index 0 holds the one attachment.
            slideshowModel.add(new SlideModel(0, mediaModelArrayList));
        } catch (UnsupportContentTypeException e) {
            ToastUtil.showToast(context,
                    R.string.conversations_strings_unknownerror_could_not_add_media_txt,
                    Toast.LENGTH_LONG, 0);
        }
        return slideshowModel;
    }
    /**
     * Creates a Message from a cursor.
     * Will create a message from the type specified in the cursors
     * "transport_type" field.
     *
     * @param context the context.
     * @param cursor The cursor. Must not be closed or reset.
     * @param type The type of projection.
     * @return A new Message from one of the message types.
     */
    public static Message fromCursor(Context context, Cursor cursor,
            MessageProjection.MessageProjectionType type) {
        String msgType = getMessageType(cursor, type);
        // SMS and MMS are matched ignoring case, but joyn only as the exact lowercase value, so a
        // differently cased joyn type ends in the exception below.
        if ("sms".equalsIgnoreCase(msgType)) {
            return SmsMessage.fromCursor(context, cursor, type);
        } else if ("mms".equalsIgnoreCase(msgType)) {
            return MmsMessage.fromCursor(context, cursor, type);
        } else if ("joyn".equals(msgType)) {
            // Only joyn file messages that have data get a slideshow, used later to load their
            // attachment.
            JoynMessage message = JoynMessage.fromCursor(context, cursor);
            putSlideshowIntoMessageIfNeeded(context, message);
            return message;
        } else {
            throw new IllegalStateException("Message type not valid: " + msgType);
        }
    }

    /**
     * Creates a Message using the uri.
     *
     * @param context the context
     * @param uri the uri identifying message
     * @return A new Message for the uri.
     */
    public static Message fromUri(Context context, Uri uri) {
        int type = getType(uri);
        // 0, 1 and 2 are the type codes returned by getType; any other value, including -1, gives
        // null.
        switch (type) {
            case 0:
                return SmsMessage.fromUri(context, uri);
            case 1:
                return MmsMessage.fromUri(context, uri);
            case 2:
                JoynMessage message = JoynMessage.fromUri(context, uri);
                // JoynMessage.fromUri may return null here, so a slideshow is only attached to a
                // message that was found.
                if (message != null) {
                    putSlideshowIntoMessageIfNeeded(context, message);
                }
                return message;
            default:
                return null;
        }
    }

    /**
     * Gets the type of the message.
     *
     * @param uri The raw uri from which the Message was loaded.
     * @return the message type: 0 for SMS, 1 for MMS, 2 for IM, -1 if invalid
     */
    public static int getType(final Uri uri) {
        int authorityType = -1;
        if (uri != null) {
            String authority = uri.getAuthority();
            if (authority != null) {
                if ("sms".equals(authority)) {
                    authorityType = 0;
                } else if ("mms".equals(authority)) {
                    authorityType = 1;
                } else {
                    // Any authority other than sms or mms is only accepted as IM when the IM
                    // storage API exists and recognises it; otherwise the result stays -1.
                    ImMessageStorageApi imApi = ApiHolder.getApis().getImMessageStorageApi();
                    if (imApi != null && imApi.isJmsAuthority(authority)) {
                        authorityType = 2;
                    } else {
                        LogUtil.d("Invalid message authority " + authority + " or imsApi == null");
                    }
                }
            }
        }
        return authorityType;
    }

    /**
     * Check if a given message is allowed to be forwarded.
     *
     * @param message The Message on which transfer state will be validated
     * @return false only if the message is a received joyn file message whose transfer
     * has not completed
     */
    public static boolean isForwardable(Message message) {
        if (message instanceof JoynMessage) {
            JoynMessage joynMessage = (JoynMessage) message;
            // Only received file messages depend on transfer state; sent files and all other
            // message types can always be forwarded.
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.FILE_MESSAGE
                    && joynMessage.isReceivedMessage()
                    && joynMessage.getImFileMessageStatus() != ImFileMessage.Status.TRANSFERRED){
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if a mime type is supported or unsupported in MMS
     *
     * @param context the context to use
     * @param uri the uri of the content
     * @return true if the type is supported, false if not
     */
    public static boolean isSupportedMmsContent(Context context, Uri uri) {
        String type = MediaUtil.getMimeType(context, uri);
        // Content whose MIME type cannot be determined is treated as unsupported.
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        // Supported image types are accepted without a size check, since createMediaModel resizes
        // images to the MMS limits.
        if (ContentType.isSupportedImageType(type)) {
            return true;
        }
        if (ContentType.isSupportedType(type) || "text/x-vCard".equalsIgnoreCase(type)
                || "text/x-vCalendar".equalsIgnoreCase(type)) {
            // Other supported types, vCard and vCalendar, must be strictly smaller than the
            // maximum message size including overhead.
            if (MediaUtil.getUriFileSize(context, uri) < MmsConfig.getMaxMessageSizeWithOverhead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the thread id for the message, using the uri.
     *
     * @param context the context
     * @param uri the uri identifying the message
     * @return The thread id for the message or -1 if not available
     */
    public static long getThreadId(Context context, Uri uri) {
        long threadId = -1;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ "thread_id" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return threadId;
    }

    /**
     * Gets the newest SMS/MMS message in a thread using the threadId.
     *
     * @param context The context.
     * @param threadId The thread id.
     * @return The newest SMS/MMS message in the thread.
     */
    private static Message getNewestXmsMessageInThread(Context context, long threadId) {
        // A negative thread id, such as the -1 from getThreadId, means there is no SMS/MMS thread
        // to query.
        if (threadId < 0) {
            return null; // Nothing here!
        }
        Uri uri = ContentUris.withAppendedId(MmsSms.CONTENT_CONVERSATIONS_URI, threadId);
        Cursor cursor = context.getContentResolver().query(uri, MessageProjection.COMMON_PROJECTION,
            null, null, "normalized_date DESC LIMIT 1");
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                // fromCursor throws IllegalStateException for an unknown transport type, which the
                // catch below turns into a null result.
                return fromCursor(context, cursor, MessageProjectionType.COMMON);
            }
        } catch (IllegalStateException e) {
            // The cursor could not be read; treated as if no message was found.
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Gets the message box and the subscription id of the newest SMS/MMS message
     * in each thread.
     *
     * @param context The context.
     * @return The message box and subscription id per thread id, or null if the
     * messages could not be read.
     */
    public static HashMap<Long, ArrayList<Integer>>
            getNewestXmsMessageSubIdMsgTypeInThread(Context context) {
        HashMap<Long, ArrayList<Integer>> subIdMsgType = new HashMap<Long, ArrayList<Integer>>();
        Cursor cursor = context.getContentResolver().query(TelephonyExtra.URI_COMPLETE_CONVERSATION,
                MessageProjection.COMMON_PROJECTION, null, null, "normalized_date");
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<Integer> subId = new ArrayList<Integer>();
                    // Index 0 holds the message box and index 1 the sub_id; callers read them by
                    // these positions.
                    subId.add(0, fromCursor(context, cursor, MessageProjectionType.COMMON).box);
                    subId.add(1,
                            cursor.getInt(cursor.getColumnIndex("sub_id")));
                    // Rows are sorted by ascending normalized_date, so a later row for the same
                    // thread overwrites an earlier one and the newest message of each thread
                    // remains.
                    subIdMsgType.put(cursor.getLong(cursor
                            .getColumnIndex("thread_id")), subId);
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
            // The cursor could not be read.
            return null;
        } finally {
            cursor.close();
        }
        return subIdMsgType;
    }

    /**
     * Gets the newest message in a thread using the conversation id.
     *
     * @param context The context.
     * @param id The conversation id.
     * @return The newest message in the conversation.
     */
    public static Message getNewestMessageInThread(Context context, ConversationId id) {
        Message smsMmsMessage = getNewestXmsMessageInThread(context, id.getThreadId());
        Message imMessage = getNewestImUserMessageInConversation(context, id);

        // A missing message counts as date 0, so any existing message on the other side is newer.
        long smsMmsDate = smsMmsMessage != null ? smsMmsMessage.date : 0;
        long imDate = imMessage != null ? imMessage.date : 0;
        // An IM message wins only when strictly newer; on equal dates, or when both are missing
        // (both dates 0), the SMS/MMS result is returned, which may be null.
        return (imDate > smsMmsDate ? imMessage : smsMmsMessage);
    }

    /**
     * Gets the total amount of SMS/MMS messages in a thread using the threadId.
     *
     * @param context The context.
     * @param threadId The thread id.
     * @return The total amount of SMS/MMS messages in the thread.
     */
    public static int getNumberOfXmsMessages(Context context, long threadId) {
        int count = 0;
        ContentResolver resolver = context.getContentResolver();
        // The thread id is built into the selection string instead of using selection arguments.
        String threadName = "_id == " + String.valueOf(threadId);
        Cursor cursor = resolver.query(TelephonyExtra.SIMPLE_THREADS_CONTENT_URI,
                new String[]{ThreadsColumns.MESSAGE_COUNT}, threadName, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Creates a cursor key used to reference a message.
     *
     * @param cursor the cursor
     * @param type the cursor projection
     * @return the key created for a Message based on the cursor
     */
    public static String createKey(Cursor cursor, MessageProjectionType type) {
        String messageType = getMessageType(cursor, type);
        if ("sms".equals(messageType)) {
            Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, getIdFromCursor(cursor));
            return uri.toString();
        } else if ("mms".equals(messageType)) {
            Uri uri = ContentUris.withAppendedId(Mms.CONTENT_URI, getIdFromCursor(cursor));
            return uri.toString();
        } else if ("joyn".equals(messageType)) {
            try {
                // If asUri fails, the error is handed to ErrorUtil and the method falls through to
                // return null.
                return ApiHolder.getApis().getImMessageStorageApi().asUri(cursor).toString();
            } catch (ImPersistentStorageException e) {
                ErrorUtil.handleTerminalCheckedException("Failed to get create key from cursor of type " + messageType, e);
            }
        } else {
            throw new IllegalStateException("Message type not valid: " + messageType);
        }
        // Only reached when a joyn key could not be created.
        return null;
    }

    /**
     * Creates a uri key used to reference a message.
     *
     * @param uri the uri of the message
     * @return the key created for a Message based on the uri
     */
    public static String createKey(Uri uri) {
        return uri.toString();
    }

    /**
     * Gets the type from a message key uri.
     *
     * @param key The key.
     * @return the message type, as returned by {@link #getType(Uri)}
     */
    public static int getTypeFromKey(String key) {
        return getType(Uri.parse(key));
    }


    /**
     * Delete a Message in a conversation
     *
     * @param conversation the conversation
     * @param key the key for the message
     * @throws ImServiceException on error when deleting message
     */
    public static void delete(ConversationId conversation, String key) throws ImServiceException {

        // Only IM messages are deleted here; SMS, MMS and invalid keys are ignored.
        if (getType(Uri.parse(key)) != 2) {
            return;
        }

        final ImApis apis = ImApiHolder.getApis();
        ImMessageStorageApi imApi = apis.getImMessageStorageApi();
        final Uri uri = Uri.parse(key);
        final String id = imApi.asMessageId(uri);
        // Text and geoloc messages share the text delete call; any other type is left as is.
        switch (imApi.asType(uri)) {
            case TEXT_MESSAGE:
            case GEOLOC_MESSAGE:
                apis.getImConversationApi().
                        deleteTextMessage(conversation.getImConversationId(), id);
                break;
            case FILE_MESSAGE:
                apis.getImConversationApi().
                        deleteFileMessage(conversation.getImConversationId(), id);
                break;
            default:
                break;
        }
    }

    /**
     * Create a MediaModel from the given source and type.
     * Images are resized to the MMS limits first.
     *
     * @param context the context
     * @param src the source
     * @param contentType the content type of the source
     * @return MediaModel the model
     */
    public static MediaModel createMediaModel(Context context, Uri src, String contentType)
            throws IOException, MmsException, ResizeException {
        MediaModel media;
        if (ContentType.isImageType(contentType)) {
            int dataSize = (int) MediaUtil.getUriFileSize(context, src);
            int maxSentMessageSize = MmsConfig.getMaxMessageSizeWithOverhead();
            // The resize job size is the file size capped at the MMS limit, e.g. a 900000 byte
            // file with a 600000 byte limit gives 600000.
            int imageFileJobSize = dataSize < maxSentMessageSize ? dataSize : maxSentMessageSize;
            // Resize input image
            Uri resizedMediaUri =
                    MediaUtil.resizeImageWithMemoryChecking(context, src,
                            MmsConfig.getMaxImageHeight(),
                            MmsConfig.getMaxImageWidth(), true, imageFileJobSize, false, true);
            // A null result from the resize means the original source is used, still under MMS
            // content restrictions.
            if (resizedMediaUri != null) {
                media = new ImageModel(context, resizedMediaUri, null, false,
                        ContentRestrictionType.MMS_CONTENT_RESTRICTION,
                        MmsConfig.getMaxImageWidth(),
                        MmsConfig.getMaxImageHeight());
            } else {
                media = new ImageModel(context, src, null, false,
                        ContentRestrictionType.MMS_CONTENT_RESTRICTION,
                        MmsConfig.getMaxImageWidth(),
                        MmsConfig.getMaxImageHeight());
            }

        } else if (ContentType.isVideoType(contentType)) {
            media = new VideoModel(context, src, null,
                    ContentRestrictionType.MMS_CONTENT_RESTRICTION,
                    MmsConfig.getIsMimeTypeFromFileExtension());
        } else if (ContentType.isAudioType(contentType)) {
            media = new AudioModel(context, src,
                    ContentRestrictionType.MMS_CONTENT_RESTRICTION);
        } else {
            media = new AttachmentModel(context, src,
                    ContentRestrictionType.MMS_CONTENT_RESTRICTION);
        }

        return media;
    }

    /**
     * Marks a joyn text, geoloc or file message as read
     *
     * @param conversation the corresponding ImConversationId
     * @param message the message to mark as seen
     * @throws ImServiceException on error when marking message as read
     */
    public static void markMessageAsRead(final ImConversationId conversation,
            JoynMessage message) throws ImServiceException {
        switch (message.mImMsgType) {
            case TEXT_MESSAGE:
            case GEOLOC_MESSAGE:
                ApiHolder.getApis().getImConversationApi().markTextMessageAsRead(conversation,
                        message.getMessageId());
                break;
            case FILE_MESSAGE:
                ApiHolder.getApis().getImConversationApi().markFileMessageAsRead(conversation,
                        message.getMessageId());
                break;
            default:
                // Only text, geoloc and file messages can be marked as read; other types are
                // reported as unsupported and not marked.
                ErrorUtil.handleUnsupportedCase("Can only mark text & file messages '" +
                        message.getMessageId() + "' as read.");
                break;
        }
    }

    /**
     * Gets the message id from the cursor.
     * Will pick the from local "REAL_ID_COLUMN_NAME" if it exsists (when used in "complete conversation"),
     * otherwise use the default "_id" column name
     *
     * @param cursor The cursor of projection {@link MessageProjection.MessageProjectionType#COMMON}.
     * @return The message id from the cursor.
     */
    public static long getIdFromCursor(Cursor cursor) {
        // The complete conversation cursor keeps the real message id in REAL_ID_COLUMN_NAME; other
        // cursors fall back to _id.
        int realIdColumn = cursor.getColumnIndex("REAL_ID_COLUMN_NAME");
        if (realIdColumn == -1) {
            realIdColumn = cursor.getColumnIndex("_id");
        }
        return cursor.getLong(realIdColumn);
    }


   /**
     * Maps the incoming ImTextMessageDeliveryStatus to a common deliverystatus that MMS and
     * SMS also supports
     *
     * @param imTextMessageDeliveryStatus delivery status
     * @return delivery status matching incoming parameter
     */
    public static int imTextMessageDeliveryStatus2DeliveryStatus(
            ImTextMessageDeliveryStatus imTextMessageDeliveryStatus) {
        // Mapping used by all three delivery status methods: 1 not delivered, 2 delivered, 3
        // failed. Display states also count as delivered.
        switch(imTextMessageDeliveryStatus) {
            case NOT_DELIVERED:
                return 1;
            case DELIVERED:
            case DISPLAYED:
            case FAILED_DISPLAY:
                return 2;
            case FAILED_DELIVERY:
                return 3;
            default:
                LogUtil.log("Message status: ").add(imTextMessageDeliveryStatus)
                        .add(" can not be mapped to a delivery status!").flushAsError();
                // Unmapped statuses throw only in debug builds; release builds log the error and
                // report them as failed (3).
                if(DEBUG) {
                    throw new IllegalArgumentException(
                            "Message status: " + imTextMessageDeliveryStatus
                                    + " can not be mapped to a delivery status!");
                }
                return 3;
        }
    }

    /**
     * Maps the incoming ImGeolocMessageDeliveryStatus to a common deliverystatus that MMS and
     * SMS also supports
     *
     * @param imGeolocMessageDeliveryStatus delivery status
     * @return delivery status matching incoming parameter
     */
    public static int imGeolocMessageDeliveryStatus2DeliveryStatus(
            ImGeolocMessageDeliveryStatus imGeolocMessageDeliveryStatus) {
        switch(imGeolocMessageDeliveryStatus) {
            case NOT_DELIVERED:
                return 1;
            case DELIVERED:
            case DISPLAYED:
            case FAILED_DISPLAY:
                return 2;
            case FAILED_DELIVERY:
                return 3;
            default:
                LogUtil.log("Message status: ").add(imGeolocMessageDeliveryStatus)
                        .add(" can not be mapped to a delivery status!").flushAsError();
                if(DEBUG) {
                    throw new IllegalArgumentException(
                            "Message status: " + imGeolocMessageDeliveryStatus
                                    + " can not be mapped to a delivery status!");
                }
                return 3;
        }
    }

    /**
     * Maps the incoming ImFileMessageDeliveryStatus to a common deliverystatus that MMS and
     * SMS also supports
     *
     * @param imFileMessageDeliveryStatus delivery status
     * @return delivery status matching incoming parameter
     */
    public static int imFileMessageDeliveryStatus2DeliveryStatus(
            ImFileMessageDeliveryStatus imFileMessageDeliveryStatus) {
        // A file counts as delivered once its invitation was delivered or it was downloaded;
        // failure of either step counts as failed.
        switch(imFileMessageDeliveryStatus) {
            case NOT_DELIVERED:
                return 1;
            case INVITATION_DELIVERED:
            case DOWNLOADED:
                return 2;
            case FAILED_INVITATION_DELIVERY:
            case FAILED_DOWNLOAD:
                return 3;
            default:
                LogUtil.log("Message status: ").add(imFileMessageDeliveryStatus)
                        .add(" can not be mapped to a delivery status!").flushAsError();
                if(DEBUG) {
                    throw new IllegalArgumentException(
                            "Message status: " + imFileMessageDeliveryStatus
                                    + " can not be mapped to a delivery status!");
                }
                return 3;
        }
    }

    /**
     * Check if a file is above the warning limit
     * @param imFileApi ImFileApi instance
     * @param imageUriSet Uris of the attached files
     * @return true if one or more files are above warning limit
     */
    public static boolean exceedFileSizeWarning(ImFileApi imFileApi, List<Uri> imageUriSet){
        try {
            Iterator<Uri> iterator = imageUriSet.iterator();
            // Returns on the first file over the limit; an empty list gives false.
            while(iterator.hasNext()){
                Uri imageUri = iterator.next();
                if(imFileApi.isFileBiggerThanWarnSize(imageUri)){
                    return true;
                }
            }
            return false;
        } catch (ImServiceException e) {
            LogUtil.log("Could not determine if given file greater than warn size!").flushAsError();
            return false;
        }
    }

    /**
     * Check if a file is exceeding the limit
     * @param imFileApi ImFileApi instance
     * @param imageUriSet Uris of the attached files
     * @return true if one or more files are greater than max size
     */
    public static boolean exceedFileSizeMaximum(ImFileApi imFileApi, List<Uri> imageUriSet){
        try {
            Iterator<Uri> iterator = imageUriSet.iterator();
            while(iterator.hasNext()){
                Uri imageUri = iterator.next();
                if(imFileApi.isFileBiggerThanMaxSize(imageUri)){
                    return true;
                }
            }
            return false;
        } catch (ImServiceException e) {
            LogUtil.log("Could not determine if given file greater than max size!").flushAsError();
            return false;
        }
    }
    public static void updateSubscriptionId(Context context, Uri uri, int subscriptionId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("sub_id", subscriptionId);
        cr.update(uri, values, null, null);
    }

    public static void updateSubscriptionIdForPendingMsg(Context context,
            Uri uri, int subscriptionId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        // The message id is the last path segment of the uri; it selects the pending message row
        // whose pending_sub_id is updated.
        long msgId = ContentUris.parseId(uri);
        values.put("pending_sub_id", subscriptionId);
        SqliteWrapper.update(context, cr, PendingMessages.CONTENT_URI, values,
                PendingMessages.MSG_ID + "=" + msgId, null);
    }

    public static void updateMessageSize(Context context, Uri uri, long totalMessageSize) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put(Mms.MESSAGE_SIZE, totalMessageSize);
        cr.update(uri, values, null, null);
    }

    /**
     * Gets the newest <strong>user</strong> message in a conversation using the conversation id.
     * For one to one conversations the last stored message is used; for group
     * conversations the newest text or file message.
     *
     * @param context The context.
     * @param id The conversation id.
     * @return The newest user message in the conversation.
     */
    private static JoynMessage getNewestImUserMessageInConversation(Context context,
            ConversationId id) {
        Cursor cursor = null;
        JoynMessage message = null;
        try {
            switch (id.getType()) {
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    cursor = ApiHolder.getApis().getImMessageStorageApi()
                            .getMessages(id.getImConversationId().asOne2OneId());
                    // Messages are taken in storage order, so the last row is the newest stored
                    // message.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToLast();
                        message = JoynMessage.fromCursor(context, cursor);
                    }
                    break;
                case JOYN_GROUP_CONVERSATION:
                    cursor = ApiHolder.getApis().getImMessageStorageApi()
                            .getMessages(id.getImConversationId().asGroupId());
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToLast();
                        // Steps backwards from the newest row and stops at the first text or file
                        // message, passing over other message types.
                        do {
                            final ImMessageType type = ApiHolder.getApis()
                                    .getImMessageStorageApi().asMessageType(cursor);
                            if (ImMessageType.TEXT_MESSAGE.equals(type) ||
                                    ImMessageType.FILE_MESSAGE.equals(type)) {
                                message = JoynMessage.fromCursor(context, cursor);
                                break;
                            }
                        } while (cursor.moveToPrevious());
                    }
                    break;
                default:
                    break;
            }
        } catch (OperationCanceledException e) {
            // The query was cancelled; treated as if no message was found.
        } catch (RuntimeException | ImPersistentStorageException e) {
            // The result is here considered as if no message was found.
            ErrorUtil.handleTerminalCheckedException("Terminal " + e.getClass().getSimpleName()
                    + " occurred during execution in background thread!", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Gets the thread id for a message uri.
     * @param context the context to use
     * @param messageUri the uri for the message
     * @return the thread id for the message uri
     */
    public static long getThreadIdForMessage(Context context, Uri messageUri) {
        long threadId = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    messageUri, new String[] { Sms.THREAD_ID }, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return threadId;
            }
            int columnIndex = cursor.getColumnIndex(Sms.THREAD_ID);
            // A cursor without a thread_id column keeps the result at -1.
            if (columnIndex >= 0) {
                threadId = cursor.getLong(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadId;
    }

    /**
     * Moves an MMS message into the thread of its sender, creating that thread if needed.
     * @param context the context to use
     * @param messageUri the uri for the message
     */
    public static void updateMmsThreadId(Context context, Uri messageUri) {
        MmsParticipantsInfo participantsInfo = new MmsParticipantsInfo(context, messageUri);
        Participant from = participantsInfo.mFrom;
        // Without a sender address there is no thread to move the message to, so it stays where it
        // is.
        if (from == null || TextUtils.isEmpty(from.getAddress())) {
            return;
        }
        Set<String> numberSet = new HashSet<>(1);
        numberSet.add(from.getAddress());
        // The thread is looked up or created from the sender address alone.
        long threadId = ProxyManager.ProxyServiceHolder.INSTANCE.getTelephonyProviderProxy()
                .getOrCreateThreadId(context, numberSet);

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put(Mms.THREAD_ID, threadId);
        SqliteWrapper.update(context, cr, messageUri, values, null, null);
    }

    /**
     * When forwarding an MMS we need to ensure that the
     * forwarded MMS is sent over the same subscription id (card) as
     * the original one.
     * @param context the context to use
     * @param messageUri the uri for the message
     * @return vaild subscription id for the message
     */
    public static int getValidSubscriptionIdForMessage(Context context,
            Uri messageUri) {
        // The default SMS subscription is returned when the message cannot be found.
        int defaultSubscriptionId = SmsManager.getDefaultSmsSubscriptionId();
        Cursor cursor = context.getContentResolver().query(
                messageUri, new String[] { Sms.SUBSCRIPTION_ID }, null, null, null);
        if (cursor == null) {
            return defaultSubscriptionId;
        }
        try {
            if (cursor.moveToFirst()) {
                // Fails if the cursor has no subscription id column, since the index would be -1.
                defaultSubscriptionId = cursor.getInt(cursor.getColumnIndex(Sms.SUBSCRIPTION_ID));
                if (DEBUG) {
                    LogUtil.d("subscription id in db: " + defaultSubscriptionId);
                }
            }
        } finally {
            cursor.close();
        }
        return defaultSubscriptionId;
    }

    /**
     * Subscription and message types helper method
     * Method returns the preferred subscription id for a reply on a message
     * Will return same subscription id as for the original message, if the user has both subscriptions
     * present. Otherwise it will return the default sms subscription id.
     *
     * @param context the context
     * @param messageUri the uri for the original message
     * @return subscription id for the reply
     */
    public static int getPreferredSubscriptionIdForReply(Context context, Uri messageUri) {
        // With only one SIM active the default SMS subscription is always used.
        if (!SubscriptionUtil.getInstance().isMultiSimActive()) {
            return SubscriptionUtil.getDefaultSmsSubscriptionId();
        } else {
            return getValidSubscriptionIdForMessage(context, messageUri);
        }
    }

    /**
     * Check if there are any attachments currently added in a conversation
     *
     * @param id the conversation id
     * @return true if there are any attachments
     */
    public static boolean hasDraftWithAttachments(final ConversationId id) {
        if (id == null) {
            return false;
        }
        Draft draft = ApiHolder.getApis().getDraftsManager().getLatestDraft(id);
        // A draft with no uris, or an empty list of uris, counts as having no attachments.
        if (draft != null && draft.getUris() != null) {
            return !draft.getUris().isEmpty();
        }
        return false;
    }

    /**
     * Marks all SMS and MMS messages in a conversation as read
     *
     * @param context the context to use
     * @param id the conversation id
     * @return the number of updated messages
     */
    public static int markXmsMessagesAsRead(Context context, ConversationId id) {
        int rows = 0;
        final ContentResolver cr = context.getContentResolver();
        String threadIdStr = String.valueOf(id.getThreadId());
        String[] selectionArgs = new String[] { threadIdStr };
        ContentValues values = new ContentValues(1);
        values.put(TextBasedSmsColumns.READ, 1);
        String where = TextBasedSmsColumns.THREAD_ID + " = ?" + " AND "
                + TextBasedSmsColumns.READ + " = 0";

        try (Cursor c = cr.query(Sms.CONTENT_URI, COLUMN_READ, where, selectionArgs, null)) {
            // The update runs only when unread rows exist, so an already read thread leaves the
            // provider untouched and adds 0 rows.
            if (c != null && c.getCount() > 0) {
                rows += cr.update(Sms.CONTENT_URI, values, where, selectionArgs);
            }
        }

        // For mms: send read reports if requested, then mark as read.
        // Notification indications (m_type 130) are left untouched.
        where += " AND " + Mms.MESSAGE_TYPE + " <> 130";
        try (Cursor c = cr.query(Mms.CONTENT_URI, COLUMN_READ, where, selectionArgs, null)) {
            if (c != null && c.getCount() > 0) {
                // Read reports are sent before the update, because their query selects only rows
                // that still have read = 0; after the update nothing would match.
                sendReadReport(context, id);
                rows += cr.update(Mms.CONTENT_URI, values, where, selectionArgs);
            }
        }

        return rows;
    }

    /**
     * Sends read reports for the unread received MMS messages in the conversation
     * that requested one, if read reports are enabled.
     * @param context the context to use
     * @param id the ConversationId
     */
    private static void sendReadReport(Context context, ConversationId id) {
        // Send delivery report if MMS read report requested
        if (MmsConfig.getDeliveryReportEnabled() && MmsConfig.getMmsReadReportEnabled()) {
            String[] selectionArgs = new String[] { String.valueOf(id.getThreadId()) };
            // Send read report only for unseen messages
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                    Inbox.CONTENT_URI, READ_REPORT_ID_COLUMNS,
                    "msg_box = 1 AND m_type = 132 AND read = 0 AND rr = 128 AND thread_id = ?",
                    selectionArgs, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        List<String> messageIds = new ArrayList<String>();
                        List<String> recipients = new ArrayList<String>();
                        List<Integer> subscriptionIds = new ArrayList<Integer>();
                        MmsMessage m = null;
                        do {
                            // Column 1 is Inbox._ID and column 0 is Inbox.MESSAGE_ID, following
                            // the order of READ_REPORT_ID_COLUMNS.
                            m = MmsMessage.fromUri(context,
                                    ContentUris.withAppendedId(Mms.CONTENT_URI, c.getLong(1)));
                            if (m != null) {
                                Participant from = m.fetchParticipantsInfo().mFrom;
                                String recipient = from != null ? from.getAddress() : null;
                                if (recipient != null) {
                                    // Spaces are stripped from the sender address before it is
                                    // used as a read report recipient.
                                    recipients.add(recipient.replace(" ", ""));
                                    messageIds.add(c.getString(0));
                                    subscriptionIds.add(m.getSubscriptionId());
                                }
                            }
                        } while(c.moveToNext());
                        // m holds only the last row's message, so reports are sent when that last
                        // row loaded, even if earlier rows were skipped; the three lists stay
                        // index-aligned because they are filled together.
                        if(m != null) {
                            if(LogUtil.DEBUG_LOG) {
                                LogUtil.d("Sending read reports messages " + messageIds.size()
                                        + " subId: " + m.getSubscriptionId() );
                            }
                            // Sends one read report per collected message, each on the
                            // subscription id stored at the same list index.
                            MmsMessageSender.sendReadRec(context, recipients, messageIds,
                                    subscriptionIds);
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

    /**
     * Marks message as read, if message is mms then also sends a read report if requested
     *
     * @param uri the uri for the message
     * @param context the context to use
     */
    public static void markXmsAsReadAndSendReadReport(Uri uri, Context context) {
        ContentValues values = new ContentValues(1);
        int type = getType(uri);
        switch(type) {
            case 0:
                values.put(TextBasedSmsColumns.READ, 1);
                break;
            case 1:
                values.put(TextBasedSmsColumns.READ, 1);
                // Send read report if necessary
                if (MmsConfig.getDeliveryReportEnabled() && MmsConfig.getMmsReadReportEnabled()) {
                    String[] selectionArgs = new String[] { String.valueOf(ContentUris.parseId(
                            uri)) };
                    // Send read report only for unseen messages
                    Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                            Inbox.CONTENT_URI, COLUMN_MMS_ID,
                            "msg_box = 1 AND m_type = 132 AND read = 0 AND rr = 128 AND _id = ?",
                            selectionArgs, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                try {
                                    MmsMessage m = MmsMessage.fromUri(context, uri);
                                    if (m == null) {
                                        // Leaves the switch without sending a report; the finally
                                        // block still closes the cursor and the read flag is still
                                        // written below.
                                        break;
                                    }
                                    String recipient = m.fetchParticipantsInfo().mFrom.getAddress();
                                    if (recipient != null) {
                                        recipient = recipient.replace(" ", "");
                                        MmsMessageSender.sendReadRec(context, recipient,
                                                c.getString(0), m.getSubscriptionId());
                                    }
                                } catch (Exception e) {
                                    LogUtil.e("Error while sending read report for " + uri);
                                }
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
                break;
        }
        // The read flag is written for every uri type, after any read report has been sent; for a
        // uri that is neither SMS nor MMS the values are empty, and an MMS whose message cannot be
        // loaded leaves the switch early with read still set to 1.
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Returns the cursor after having queried the im storage
     * for file messages of a given conversation type.
     * @param id The conversation id used as query selection.
     * @return The cursor from a query, can return null if no cursor could
     * be obtained from the storage.
     */
    public static Cursor getImFileCursor(ConversationId id) {
        Cursor cursor = null;
        try {
            // Conversation types other than these two give a null cursor; the caller owns any
            // cursor returned and must close it.
            switch (id.getType()) {
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    cursor = ApiHolder.getApis().getImMessageStorageApi().getFileMessages(id.getImConversationId().asOne2OneId());
                    break;
                case JOYN_GROUP_CONVERSATION:
                    cursor = ApiHolder.getApis().getImMessageStorageApi().getFileMessages(id.getImConversationId().asGroupId());
                    break;
            }
        } catch (OperationCanceledException e) {
            // The query was cancelled; no cursor is returned.
        } catch (RuntimeException | ImPersistentStorageException e) {
            // The result is here considered as if no message was found.
            ErrorUtil.handleTerminalCheckedException("Terminal " + e.getClass().getSimpleName()
                    + " occurred during execution in background thread!", e);
        }
        return cursor;
    }

    /**
     * Checks if the current cursor row is a joyn message
     *
     * @param cursor the cursor to use, of projection COMMON
     * @return true if the row is a joyn message
     */
    public static boolean isJoynMessageType(Cursor cursor) {
        return "joyn".equalsIgnoreCase(getMessageType(cursor, MessageProjection.MessageProjectionType.COMMON));
    }
}
