/*
 * Wraps one instant-messaging record from the IM message storage in the app's generic Message
 * model so conversation screens can show it next to other message kinds. The cursor constructor
 * reads a storage row and branches on the row's message type to fill the inherited box, date, read
 * and delivery fields, plus per-type status, flags and mData. The display methods (status text,
 * details text, attachment summary) later read only those fields and mImMsg. For sent group text
 * and file messages, the details text queries storage again for per-recipient delivery records and
 * groups recipients by state into name lists. Drafts carry only a slideshow and leave the
 * storage-backed fields null.
 */
package com.sonyericsson.conversations.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.mms.model.SlideshowModel;
import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.ContactManager;
import com.sonyericsson.conversations.messages.itemview.file.FileDecorator;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.message.ImChatMessage;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImFileMessageDeliveryInfo;
import com.velnenor.jms.message.ImGeolocMessage;
import com.velnenor.jms.message.ImGroupChatJoinedMessage;
import com.velnenor.jms.message.ImGroupChatLeftMessage;
import com.velnenor.jms.message.ImMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImTextMessage;
import com.velnenor.jms.message.ImTextMessageDeliveryInfo;
import com.velnenor.jms.message.ImUserMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Instances are built only through the static factories, because both constructors are private;
 * one path reads storage and the other makes a draft.
 */
public final class JoynMessage extends Message {

    /**
     * Slideshow model, present when draft.
     */
    public SlideshowModel mSlideshowModel;

    /**
     * Defines whether this message is a group joyn message.
     */
    public boolean mIsGroupMessage;

    /**
     * The {@link ImMessageStorageApi.ImMessageType} which this message represents.
     */
    public ImMessageStorageApi.ImMessageType mImMsgType;

    /**
     * The generic {@link ImMessage} object for this message.
     *
     * @see #mImMsgType
     */
    public ImMessage mImMsg;

    /**
     * Indicates whether a joyn chat messages which has been DISPLAYED by the remote client so that
     * we can show that to the user.
     */
    public boolean mImTextMessageDisplayed;

    /**
     * The status of a joyn text message.
     */
    private ImChatMessage.Status mImTextMsgStatus;

    /**
     * The status of a joyn geoloc message.
     */
    private ImChatMessage.Status mImGeolocMsgStatus;

    /**
     * Indicates whether a geoloc chat messages which has been DISPLAYED by the remote client so that
     * we can show that to the user.
     */
    public boolean mImGeolocMessageDisplayed;

    /**
     * Indicates whether a joyn file messages which has been DOWNLOADED by the remote client so that
     * we can show that to the user.
     */
    private boolean mImFileMessageDownloaded;

    /**
     * The file message status.
     */
    private ImFileMessage.Status mImFileMsgStatus;

    /**
     * Indicate that this is an message that were undelivered.
     */
    public boolean mIsUndeliveredMessage;

    /**
     * The message text, or the file reference for file messages.
     */
    public String mData;

    /**
     * Constructor which creates a new empty Joyn message.
     *
     * @param context the context.
     */
    private JoynMessage(Context context) {
        super(context);
        // Both constructors assign this same type value, so loaded messages and drafts report the
        // same type to the base class.
        type = 2;
    }

    /**
     * Create a {@link Message} of the {@link JoynMessage} type from the {@link ImMessageStorageApi}
     * message {@link Uri}.
     *
     * @param context The {@link android.content.Context} context.
     * @param messageUri The {@link Uri} pointing to the content provider row resembling the
     * message to create an instance.
     * @return The newly created {@link JoynMessage} instance if nothing went wrong. Otherwise
     * <code>null</code>.
     */
    public static JoynMessage fromUri(Context context, Uri messageUri) {
        // Starts as null so the finally block closes the cursor only when getMessage actually
        // returned one.
        Cursor cursor = null;
        try {
            cursor = ApiHolder.getApis().getImMessageStorageApi().getMessage(messageUri);
            // The cursor is handed on without being moved, so the constructor reads whatever row
            // the storage call left it on.
            return fromCursor(context, cursor);
        } catch (ImPersistentStorageException e) {
            // If the error handler returns instead of throwing, execution leaves the try block and
            // the method returns null at the end.
            ErrorUtil.handleTerminalCheckedException(
                    "Failed to get joyn message from cursor '" + messageUri.toString() + "'",
                    e);
        } finally {
            // Closing after the return value is built is fine here, because the constructor does
            // not keep the cursor in any field.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after an ImPersistentStorageException was handled above.
        return null;
    }

    /**
     * Create {@link JoynMessage} from a {@link Cursor}.
     *
     * @param context The {@link Context}.
     * @param cursor The message {@link Cursor}.
     * @return The newly created {@link JoynMessage} instance.
     */
    public static JoynMessage fromCursor(Context context, Cursor cursor) {
        // Unlike fromUri, this does not close the cursor; the caller keeps ownership of it and
        // must close it.
        return new JoynMessage(context, cursor);
    }

    /**
     * Creates a new draft message.
     *
     * @param context The context.
     * @param slideshowModel The slideshow model.
     * @return The new draft Joyn message.
     */
    public static Message createDraft(Context context, SlideshowModel slideshowModel) {
        // Uses the cursor-less constructor, so mUri, mImMsgType, mImMsg and mData stay null and
        // only box and the slideshow are set; getKey therefore returns null for a draft.
        JoynMessage joynMsg = new JoynMessage(context);
        joynMsg.box = 1;
        joynMsg.mSlideshowModel = slideshowModel;
        return joynMsg;
    }

    /**
     * Create a {@link JoynMessage} from a {@link Cursor}.
     *
     * @param context The {@link android.content.Context} context.
     * @param cursor The {@link android.database.Cursor} which references a joyn
     * message.
     */
    private JoynMessage(Context context, Cursor cursor) {
        super(context);
        // The subscription id always comes from slot index 0, whatever the stored row holds.
        setSubscriptionId(SubscriptionUtil.getInstance().getSubscriptionIdFromSlotIndex(0));
        type = 2;
        try {
            ImMessageStorageApi messageStorageApi =
                    ApiHolder.getApis().getImMessageStorageApi();

            // The URI, the group flag and the type are read before the switch, because the switch
            // branches on mImMsgType and getKey/getUri depend on mUri.
            mUri = messageStorageApi.asUri(cursor);
            mIsGroupMessage = messageStorageApi.isGroupMessage(cursor);
            mImMsgType = messageStorageApi.asMessageType(cursor);
            switch (mImMsgType) {
                case TEXT_MESSAGE:
                    // The status is read before direction is checked, so QUEUED and FAILED_SEND
                    // take precedence: an outgoing message that is still queued gets box 5, not
                    // the outgoing box 3.
                    ImTextMessage textMessage = messageStorageApi.asTextMessage(cursor);
                    mImMsg = textMessage;
                    mRead = messageStorageApi.isUserMessageRead(cursor);
                    mImTextMsgStatus = messageStorageApi.asTextMessageStatus(cursor);
                    if (ImChatMessage.Status.QUEUED == mImTextMsgStatus) {
                        // Queued
                        box = 5;
                        // Queued, failed and outgoing messages are dated by the local timestamp;
                        // only the incoming branch below uses the sender's sent timestamp.
                        date = textMessage.getLocalTimestamp();
                    } else if (ImChatMessage.Status.FAILED_SEND == mImTextMsgStatus) {
                        // Failed to send
                        box = 4;
                        date = textMessage.getLocalTimestamp();
                    } else if (ImUserMessage.Direction.INCOMING == textMessage.getDirection()) {
                        // Incoming
                        box = 0;
                        // Incoming messages skip the delivery-status read, so
                        // mImTextMessageDisplayed stays false and the inherited deliveryStatus is
                        // left as the base class set it.
                        date = textMessage.getSentTimestamp();
                    } else {
                        // Outgoing
                        box = 3;
                        date = textMessage.getLocalTimestamp();
                        // Only outgoing messages that are neither queued nor failed reach this
                        // point, so only they get a delivery status and an expired-delivery flag.
                        ImMessageStorageApi.ImTextMessageDeliveryStatus deliveryStatus =
                                messageStorageApi.asTextMessageDeliveryStatus(cursor);
                        if (ImMessageStorageApi.ImTextMessageDeliveryStatus.DISPLAYED
                                == deliveryStatus) {
                            mImTextMessageDisplayed = true;
                        }
                        // The this prefix is needed because the local variable deliveryStatus
                        // hides the inherited field of the same name.
                        this.deliveryStatus =
                                MessageUtil.imTextMessageDeliveryStatus2DeliveryStatus(
                                        deliveryStatus);
                        // Because this sits inside the outgoing branch, queued and failed-send
                        // text messages keep mIsUndeliveredMessage false.
                        mIsUndeliveredMessage = messageStorageApi.asExpiredDelivery(cursor);
                    }
                    // For text messages mData holds the message body, which toString returns.
                    mData = textMessage.mText;
                    break;
                // Follows the text branch step by step, except that mData is not set, so toString
                // returns null for geoloc messages.
                case GEOLOC_MESSAGE:

                    ImGeolocMessage geolocMessage = messageStorageApi.asGeolocMessage(cursor);
                    mImMsg = geolocMessage;
                    mRead = messageStorageApi.isUserMessageRead(cursor);
                    mImGeolocMsgStatus = messageStorageApi.asGeolocMessageStatus(cursor);
                    if (ImChatMessage.Status.QUEUED == mImGeolocMsgStatus) {
                        // Queued
                        box = 5;
                        date = geolocMessage.getLocalTimestamp();
                    } else if (ImChatMessage.Status.FAILED_SEND == mImGeolocMsgStatus) {
                        // Failed to send
                        box = 4;
                        date = geolocMessage.getLocalTimestamp();
                    } else if (ImUserMessage.Direction.INCOMING == geolocMessage.getDirection()) {
                        // Incoming
                        box = 0;
                        date = geolocMessage.getSentTimestamp();
                    } else {
                        // Outgoing
                        box = 3;
                        date = geolocMessage.getLocalTimestamp();
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus deliveryStatus =
                                messageStorageApi.asGeolocMessageDeliveryStatus(cursor);
                        if (ImMessageStorageApi.ImGeolocMessageDeliveryStatus.DISPLAYED
                                == deliveryStatus) {
                            mImGeolocMessageDisplayed = true;
                        }
                        this.deliveryStatus =
                                MessageUtil.imGeolocMessageDeliveryStatus2DeliveryStatus(
                                        deliveryStatus);
                    }
                    // Unlike the text branch, this check is on direction alone, so outgoing geoloc
                    // messages that are queued or failed-send also get the expired-delivery flag.
                    if (ImUserMessage.Direction.OUTGOING == geolocMessage.getDirection()) {
                        mIsUndeliveredMessage = messageStorageApi.asExpiredDelivery(cursor);
                    }
                    break;
                case FILE_MESSAGE:
                    ImFileMessage fileMessage = messageStorageApi.asFileMessage(cursor);
                    mImMsg = fileMessage;
                    mRead = messageStorageApi.isUserMessageRead(cursor);
                    mImFileMsgStatus = messageStorageApi.asFileMessageStatus(cursor);
                    // Set first as the default; only the incoming branch overrides it with the
                    // sender's timestamp, so queued, initiating and outgoing files keep the local
                    // time.
                    date = fileMessage.getLocalTimestamp();
                    // QUEUED and INITIATING are checked before direction, so a file transfer still
                    // being set up gets box 5 or 2 whatever its direction.
                    if (ImFileMessage.Status.QUEUED == mImFileMsgStatus) {
                        // Queued
                        box = 5;
                    } else if (ImFileMessage.Status.INITIATING == mImFileMsgStatus) {
                        // Transfer being initiated
                        box = 2;
                    } else if (ImUserMessage.Direction.INCOMING == fileMessage.getDirection()) {
                        // Incoming
                        box = 0;
                        date = fileMessage.getSentTimestamp();
                    } else {
                        // Outgoing
                        box = 3;

                        // Only outgoing transfers past queueing and initiation read a delivery
                        // status; DOWNLOADED sets the flag that isImFileMessageDownloaded returns.
                        ImMessageStorageApi.ImFileMessageDeliveryStatus deliveryStatus =
                                messageStorageApi.asFileMessageDeliveryStatus(cursor);
                        if (ImMessageStorageApi.ImFileMessageDeliveryStatus.DOWNLOADED
                                == deliveryStatus) {
                            mImFileMessageDownloaded = true;
                        }
                        this.deliveryStatus =
                                MessageUtil.imFileMessageDeliveryStatus2DeliveryStatus(
                                        deliveryStatus);

                        mIsUndeliveredMessage = messageStorageApi.asExpiredDelivery(cursor);
                    }

                    // Must come after mImMsg is assigned above, because getFileUri casts mImMsg to
                    // a file message; when the file reference is null, mData falls back to the
                    // file name.
                    Uri fileUri = getFileUri();
                    mData = fileUri != null ? fileUri.toString() : fileMessage.mFileName;
                    break;

                case GROUP_CHAT_EVENT_JOINED:
                    // The cast relies on asGroupChatEventMessage returning the joined subtype for
                    // a row whose type is GROUP_CHAT_EVENT_JOINED.
                    ImGroupChatJoinedMessage joinMessage = (ImGroupChatJoinedMessage)
                            messageStorageApi.asGroupChatEventMessage(cursor);

                    mImMsg = joinMessage;
                    // Join events take their own timestamp, use box 0 and are always marked read;
                    // their mData stays null.
                    date = joinMessage.mTimestamp;
                    box = 0;
                    mRead = true;
                    break;

                case GROUP_CHAT_EVENT_LEFT:
                    ImGroupChatLeftMessage leftMessage = (ImGroupChatLeftMessage)
                            messageStorageApi.asGroupChatEventMessage(cursor);

                    mImMsg = leftMessage;
                    // Leave events are handled the same way as join events: own timestamp, box 0
                    // and always read.
                    date = leftMessage.mTimestamp;
                    box = 0;
                    mRead = true;
                    break;
                default:
                    // For an unrecognised type, box, date, mImMsg and mData keep their default
                    // values.
                    ErrorUtil.handleUnsupportedCase("Detected unknown message type " + mImMsgType);
                    break;
            }
        } catch (ImPersistentStorageException e) {
            // A storage failure partway through leaves the fields set so far in place; if the
            // handler returns, the constructor completes with a partly filled message.
            ErrorUtil.handleTerminalCheckedException("Failed to " +
                    "extract data from cursor for joyn message!", e);
        }
    }

    /**
     * Get a text that represents the status of the message.
     *
     * @return A {@link String} with the status text.
     */
    private String getImMessageStatusText() {
        // Stays null for any type or status with no mapping below; the check after the switches
        // then picks a sent or received string.
        String status = null;
        if (mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
            // All three failure statuses map to the failed string, and REJECTED and REJECTED_SPAM
            // map to the cancelled string, not the failed one.
            switch (mImTextMsgStatus) {
                case QUEUED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_queued_txt);
                    break;
                case FAILED:
                case FAILED_DELIVERY:
                case FAILED_SEND:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_failed_txt);
                    break;
                case DELIVERED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_delivered_txt);
                    break;
                case RECEIVED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_received_txt);
                    break;
                case DISPLAYED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_displayed_txt);
                    break;
                case REJECTED_SPAM:
                case REJECTED:
                    status = mContext.getString(
                            R.string.conversation_strings_message_details_status_cancelled_txt);
                    break;
            }
        } else if (mImMsgType == ImMessageStorageApi.ImMessageType.GEOLOC_MESSAGE) {
            // Geoloc statuses use the same ImChatMessage.Status enum as text and map to exactly
            // the same strings.
            switch (mImGeolocMsgStatus) {
                case QUEUED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_queued_txt);
                    break;
                case FAILED:
                case FAILED_DELIVERY:
                case FAILED_SEND:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_failed_txt);
                    break;
                case DELIVERED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_delivered_txt);
                    break;
                case RECEIVED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_received_txt);
                    break;
                case DISPLAYED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_displayed_txt);
                    break;
                case REJECTED_SPAM:
                case REJECTED:
                    status = mContext.getString(
                            R.string.conversation_strings_message_details_status_cancelled_txt);
                    break;
            }

        } else if (mImMsgType == ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
            // System-side aborts and rejections, including REJECTED_BY_REMOTE, count as failed,
            // while user or remote aborts and plain REJECTED count as cancelled.
            switch (mImFileMsgStatus) {
                case QUEUED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_queued_txt);
                    break;
                case FAILED:
                case FAILED_DATA_TRANSFER:
                case FAILED_INVITATION_DELIVERY:
                case FAILED_FILE_DOWNLOAD:
                case FAILED_SEND:
                case FAILED_INITIATION:
                case FAILED_SAVING:
                case ABORTED_BY_SYSTEM:
                case REJECTED_BY_SYSTEM:
                case REJECTED_BY_SECONDARY_DEVICE:
                case REJECTED_BY_INACTIVITY:
                case REJECTED_SPAM:
                case REJECTED_LOW_SPACE:
                case REJECTED_MAX_SIZE:
                case REJECTED_MAX_FILE_TRANSFERS:
                case REJECTED_BY_REMOTE:
                case REJECTED_MEDIA_FAILED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_failed_txt);
                    break;
                case ABORTED:
                case REJECTED:
                case REJECTED_BY_USER:
                case ABORTED_BY_USER:
                case ABORTED_BY_REMOTE:
                    status = mContext.getString(
                            R.string.conversation_strings_message_details_status_cancelled_txt);
                    break;
                case INVITATION_DELIVERED:
                    status = mContext.getString(
                            R.string.conversations_strings_message_details_status_delivered_txt);
                    break;
                case TRANSFERRED:
                    // A transferred file reads as displayed when getDirection() returns 0 and as
                    // received for any other value.
                    status = getDirection() == 0
                            ? mContext.getString(
                            R.string.conversations_strings_message_details_status_displayed_txt) :
                            mContext.getString(
                                    R.string.conversations_strings_message_details_status_received_txt);

                    break;
            }
        }
        // Group join and leave events always end here, as do statuses that are not listed, such as
        // a file in INITIATING or QUEUED... no: a file in INITIATING; the choice between sent and
        // received follows isSentMessage.
        if (TextUtils.isEmpty(status)) {
            if (isSentMessage()) {
                status = mContext.getString(
                        R.string.conversations_strings_message_details_status_sent_txt);
            } else {
                status = mContext.getString(
                        R.string.conversations_strings_message_details_status_received_txt);
            }
        }

        return status;
    }

    @Override
    public void setRead() {
        // Read state for this type is changed through MessageUtil instead, so calling this only
        // reports an unsupported case.
        ErrorUtil.handleUnsupportedCase("This method is not implemented for JoynMessage, use " +
                "MessageUtil.markMessageAsRead(ImConversationId, JoynMessage) instead");
    }

    /**
     * Returns id of the message.
     *
     * @return Id.
     */
    public String getMessageId() {
        // The cast needs mImMsg to be an ImUserMessage, which holds for text, geoloc and file
        // messages as set by the constructor.
        return ((ImUserMessage) mImMsg).getId();
    }

    /**
     * Returns mime type of the message.
     *
     * @return Mime type or <code>null</code>.
     */
    public String getMimeType() {
        String mimeType = null;
        // Group events and unknown types leave mimeType null, and getAttachmentType then treats
        // that as type 10.
        switch (mImMsgType) {
            case TEXT_MESSAGE:
            case GEOLOC_MESSAGE:
            case FILE_MESSAGE:
                mimeType = ((ImUserMessage) mImMsg).getMimeType();
                break;
        }
        return mimeType;
    }

    public boolean isImFileMessageDownloaded() {
        // Each per-type getter below throws IllegalStateException when mImMsgType does not match,
        // so callers must check the type first; for example, asking a text message whether it was
        // downloaded throws.
        if (mImMsgType != ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
            throw new IllegalStateException("Message is not ImFileMessage type");
        }
        return mImFileMessageDownloaded;
    }

    public ImChatMessage.Status getImTextMessageStatus() {
        if (mImMsgType != ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
            throw new IllegalStateException("Message is not ImTextMessage type");
        }
        return mImTextMsgStatus;
    }

    public ImChatMessage.Status getImGeolocMessageStatus() {
        if (mImMsgType != ImMessageStorageApi.ImMessageType.GEOLOC_MESSAGE) {
            throw new IllegalStateException("Message is not ImGeolocMessage type");
        }
        return mImGeolocMsgStatus;
    }

    public ImFileMessage.Status getImFileMessageStatus() {
        if (mImMsgType != ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
            throw new IllegalStateException("Message is not ImFileMessage type");
        }
        return mImFileMsgStatus;
    }

    @Override
    public String getKey() {
        // Null for drafts, which are created without a storage URI.
        if (mUri == null) {
            return null;
        }
        return mUri.toString();
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public String getStatus() {
        // Gives the same mapped-or-fallback text that getDetails uses for types without read or
        // group handling.
        return getImMessageStatusText();
    }

    @Override
    public String getDetails() {
        // Builds lines joined by "\n": a type heading, an optional to/from line, a time line, a
        // size line for files, and a status line.
        StringBuilder activity = new StringBuilder();
        activity.append(mContext.getString(R.string.conversations_strings_message_details_type_txt));

        ImContactId contact = null;
        // Join and leave events add no type label after the heading; they only supply the contact
        // for the next line.
        switch (mImMsgType) {
            case TEXT_MESSAGE:
                activity.append(" ");
                activity.append(mContext.getString(
                        R.string.conversations_strings_message_details_type_chat_message_txt));
                contact = ((ImTextMessage) mImMsg).getContact();
                break;
            case GEOLOC_MESSAGE:
                activity.append(" ");
                activity.append(mContext.getString(
                        R.string.conversations_strings_share_my_location_title_txt));
                contact = ((ImGeolocMessage) mImMsg).getContact();
                break;
            case FILE_MESSAGE:
                activity.append(" ");
                activity.append(mContext.getString(
                        R.string.conversations_strings_message_details_type_file_transfer_txt));
                contact = ((ImFileMessage) mImMsg).getContact();
                break;
            case GROUP_CHAT_EVENT_JOINED:
                contact = ((ImGroupChatJoinedMessage) mImMsg).mContact;
                break;
            case GROUP_CHAT_EVENT_LEFT:
                contact = ((ImGroupChatLeftMessage) mImMsg).mContact;
                break;
        }

        // The contact line says "to" for sent messages and "from" otherwise, and it is omitted
        // entirely when no contact was found.
        if (contact != null) {
            if (isSentMessage()) {
                activity.append("\n");
                activity.append(mContext.getString(R.string.conversations_strings_message_details_to_txt));
            } else {
                activity.append("\n");
                activity.append(mContext.getString(R.string.conversations_strings_message_details_from_txt));
            }
            activity.append(" ");
            activity.append(Participant.createAddressStringForMessageDetails(contact.toString()));
        }

        DateFormatter formatter = DateFormatter.getFormatter(mContext);

        // Sent messages show date, which for outgoing rows is the local timestamp; received user
        // messages show the sender's timestamp; group events show date under the received label.
        if (isSentMessage()) {
            activity.append("\n");
            activity.append(mContext.getString(R.string.conversations_strings_message_details_sent_txt));
            activity.append(" ");
            activity.append(formatter.format(date, true));
        } else {
            switch (mImMsgType) {
                case TEXT_MESSAGE:
                case GEOLOC_MESSAGE:
                case FILE_MESSAGE:
                    // Only user message types reach this cast; join and leave events take the
                    // default branch below.
                    long sentTimestamp = ((ImUserMessage) mImMsg).getSentTimestamp();
                    activity.append("\n");
                    activity.append(mContext.getString(
                            R.string.conversations_strings_message_details_sent_txt));
                    activity.append(" ");
                    activity.append(formatter.format(sentTimestamp, true));
                    break;
                default:
                    activity.append("\n");
                    activity.append(mContext.getString(
                            R.string.conversations_strings_message_details_received_txt));
                    activity.append(" ");
                    activity.append(formatter.format(date, true));
            }
        }

        // Only file messages get a size line; FileDecorator formats the size from the file
        // message.
        if (mImMsgType == ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
            activity.append("\n");
            activity.append(mContext.getString(
                    R.string.conversations_strings_message_details_mms_size_txt));
            activity.append(" ");
            activity.append(FileDecorator.getFormattedFileSize(mContext, (ImFileMessage) mImMsg));
        }

        activity.append("\n");
        activity.append(mContext.getString(R.string.conversations_strings_message_details_status_txt));
        activity.append(" ");

        String statusText = "";
        // Set when the per-recipient group breakdown is used, so the single-status switch below is
        // skipped.
        boolean hasDisplayedStatus = false;

        // Only sent group text and file messages get the per-recipient breakdown; sent group
        // geoloc messages fall through to the single status.
        if (mIsGroupMessage && isSentMessage()) {
            if (mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
                hasDisplayedStatus = true;
                // The group builders start each line with "\n", so the recipients appear on lines
                // below the status label itself.
                statusText += getOutgoingImGroupTextMessageStatus().toString();
            } else if (mImMsgType == ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
                hasDisplayedStatus = true;
                statusText += getOutgoingImGroupFileMessageStatus().toString();
            }
        }
        // For sent text and geoloc messages the remote displayed flag overrides the stored status
        // with the read string; for example, a sent chat message marked DISPLAYED shows "read"
        // instead of "delivered".
        if (hasDisplayedStatus == false) {
            switch (mImMsgType) {
                case TEXT_MESSAGE:
                    if (isSentMessage() && mImTextMessageDisplayed) {
                        statusText += mContext.getString(
                                R.string.conversations_strings_message_details_status_read_txt);
                    } else {
                        statusText += getImMessageStatusText();
                    }
                    break;
                case GEOLOC_MESSAGE:
                    if (isSentMessage() && mImGeolocMessageDisplayed) {
                        statusText += mContext.getString(
                                R.string.conversations_strings_message_details_status_read_txt);
                    } else {
                        statusText += getImMessageStatusText();
                    }
                    break;
                case FILE_MESSAGE:
                    // File status text comes from FileDecorator, not from getImMessageStatusText,
                    // so the file mapping above is not used here.
                    statusText += FileDecorator.getStatusText(mContext, this).toString();
                    break;
                default:
                    statusText += getImMessageStatusText();
                    break;
            }
        }
        activity.append(statusText);

        return activity.toString();
    }

    @Override
    public AttachmentSummary getAttachmentType() {
        // The counter is 1 for every result except plain chat text, which resets it to 0 below.
        AttachmentSummary attachmentSummary = new AttachmentSummary();
        String mimeType = getMimeType();
        attachmentSummary.mAttachmentCounter = 1;
        // A null mime type, as returned for group events, or an unspecified one gives type 10.
        if (mimeType == null || ContentType.isUnspecified(mimeType)) {
            attachmentSummary.mAttachmentType = 10;
        } else if (ContentType.isVideoType(mimeType)) {
            attachmentSummary.mAttachmentType = 3;
            // The file URI and mime type are added only once the transfer is TRANSFERRED or the
            // message was sent; incoming files still in progress get the type but no URI.
            if (getImFileMessageStatus() == ImFileMessage.Status.TRANSFERRED || isSentMessage()) {
                attachmentSummary.addUrisAndContentTypes(getFileUri(), mimeType);
            }
        } else if (ContentType.isImageType(mimeType)) {
            attachmentSummary.mAttachmentType = 1;
            // Same rule as the video branch: the URI is attached only for a finished transfer or a
            // sent message.
            if (getImFileMessageStatus() == ImFileMessage.Status.TRANSFERRED || isSentMessage()) {
                attachmentSummary.addUrisAndContentTypes(getFileUri(), mimeType);
            }
        } else if (ContentType.isAudioType(mimeType)) {
            attachmentSummary.mAttachmentType = 7;
            // Same rule as the video and image branches, applied to audio types.
            if (getImFileMessageStatus() == ImFileMessage.Status.TRANSFERRED || isSentMessage()) {
                attachmentSummary.addUrisAndContentTypes(getFileUri(), mimeType);
            }
        } else if (mimeType.equalsIgnoreCase("text/x-vCalendar")
                || mimeType.equalsIgnoreCase("text/vcalendar")) {
            // Both calendar spellings are compared without regard to case, so "TEXT/VCALENDAR"
            // also matches.
            attachmentSummary.mAttachmentType = 8;
        } else if (mimeType.equalsIgnoreCase("text/x-vCard")
                || mimeType.equalsIgnoreCase("text/vcard")) {
            // As with calendars, both vCard spellings match without regard to case.
            attachmentSummary.mAttachmentType = 5;
        } else if (mimeType.equalsIgnoreCase("text/plain")
                && mImMsg instanceof ImTextMessage) {
            // Plain chat text is not counted as an attachment
            attachmentSummary.mAttachmentType = 0;
            // text/plain counts as no attachment only for chat text; a file message with
            // text/plain reaches the else branch and gets type 10.
            attachmentSummary.mAttachmentCounter = 0;
        } else {
            attachmentSummary.mAttachmentType = 10;
        }

        // Copied so the summary can tell group threads apart from one-to-one threads.
        attachmentSummary.mIsGroupThread = mIsGroupMessage;

        // A sender string is set only when getDirection() returns 1 and the message is a user
        // message; the contact's person name is used when found, otherwise the raw address.
        if (getDirection() == 1) {
            if (mImMsg instanceof ImUserMessage) {
                String address = ((ImUserMessage) mImMsg).getContact().toString();
                Participant participant = new Participant(address);
                String name = participant.getPersonName();
                if (TextUtils.isEmpty(name)) {
                    attachmentSummary.setSenderString(address);
                } else {
                    attachmentSummary.setSenderString(name);
                }
            }
        }
        return attachmentSummary;
    }

    @Override
    public String toString() {
        // Returns the text body or file reference; drafts, geoloc messages and group events give
        // null.
        return mData;
    }

    @Override
    public int getRawPriority() {
        // Every joyn message reports the same fixed priority.
        return 1;
    }

    public Uri getFileUri() {
        // The cast requires mImMsg to be a file message; the returned reference may be null, which
        // the constructor handles by using the file name.
        return ((ImFileMessage) mImMsg).mFile;
    }

    /**
     * Turns a set of numbers into one display string: 0 numbers give null, 1 gives a single name,
     * and more use divider between names and lastDivider before the last one.
     */
    private String getNameStringForRecipientNumbers(Set<String> numbers) {
        String nameString = null;
        final int numbersCount = numbers.size();
        if (numbersCount == 0) {
            nameString = null;
        } else {
            final ContactManager contactManager = ApiHolder.getApis().getContactManager();

            if (numbersCount == 1) {
                nameString = contactManager.getDisplayNameWithFallback(
                        numbers.iterator().next()).toString();
            } else {
                StringBuilder strBuilder = new StringBuilder();
                int i = 0;
                String divider =
                        mContext.getString(R.string.conversations_strings_typing_info_divider);
                String lastDivider =
                        mContext.getString(R.string.conversations_strings_typing_info_last_divider);
                // Example with A, B, C: i=0 is below 1 so divider follows A; i=1 equals 1 so
                // lastDivider follows B; i=2 adds nothing, giving "A{divider}B{lastDivider}C".
                // Names come in HashSet iteration order, so their order is not fixed.
                for (String number : numbers) {
                    strBuilder.append(contactManager.getDisplayNameWithFallback(number));
                    if (i < numbersCount - 2) {
                        strBuilder.append(divider);
                    } else if (i == numbersCount - 2) {
                        strBuilder.append(lastDivider);
                    }
                    i++;
                }
                nameString = strBuilder.toString();
            }
        }
        return nameString;
    }

    private StringBuilder getStatusStringForImGroupTextMessageDeliveryStatus(
            Set<ImTextMessageDeliveryInfo> set,
            ImMessageStorageApi.ImTextMessageDeliveryStatus status) {
        // Collects recipients who have the requested status; the set drops duplicates of the same
        // recipient string.
        Set<String> numbers = new HashSet<String>();
        for (ImTextMessageDeliveryInfo info : set) {
            if (info.mStatus == status) {
                numbers.add(info.mRecipient.toString());
            }
        }
        String nameString = getNameStringForRecipientNumbers(numbers);
        // A null name string means no recipient has this status, so an empty builder is returned
        // and no line is added.
        if (nameString == null) {
            return new StringBuilder();
        }
        String out;
        // Each case returns a line that begins with "\n": DELIVERED gives delivered to, DISPLAYED
        // gives read by, the three not-yet states give not yet delivered to, and UNSUPPORTED gives
        // not supported by.
        switch(status) {
            case DELIVERED:
                out = mContext.getString(
                        R.string.conversations_strings_group_chat_message_delivered_to, nameString);
                return new StringBuilder("\n").append(out);

            case DISPLAYED:
                out = mContext.getString(
                        R.string.conversations_strings_group_chat_message_read_by, nameString);
                return new StringBuilder("\n").append(out);

            case NOT_DELIVERED:
            case FAILED_DELIVERY:
            case FAILED_DISPLAY:
                out = mContext.getString(
                        R.string.conversations_strings_group_chat_message_not_yet_delivered_to,
                        nameString);
                return new StringBuilder("\n").append(out);

            case UNSUPPORTED:
                out = mContext.getString(
                        R.string.conversations_strings_group_chat_message_delivery_status_not_supported_by,
                        nameString);
                return new StringBuilder("\n").append(out);
        }
        // Any other status is reported as unsupported and contributes nothing.
        ErrorUtil.handleUnsupportedCase("Unknown group text message delivery status: "
                + status + " from " + nameString);
        return new StringBuilder();
    }


    /**
     * Runs one storage query for each details request; a stored failure is logged instead of
     * propagated.
     */
    private StringBuilder getOutgoingImGroupTextMessageStatus() {
        try {
            final ImMessageStorageApi messageStorageApi =
                    ApiHolder.getApis().getImMessageStorageApi();
            Set<ImTextMessageDeliveryInfo> deliveryInfos =
                    messageStorageApi.getGroupTextMessageDeliveryInfos(getMessageId());
            // With no per-recipient records, the message's own status text is used, with the same
            // leading newline so the layout matches.
            if (deliveryInfos.isEmpty()) {
                return new StringBuilder("\n").append(getImMessageStatusText());
            }

            // Lines are added in a fixed order: read, delivered, not delivered, unsupported,
            // failed delivery, failed display. For example, A displayed and B, C delivered gives
            // "\nread by A\ndelivered to B{lastDivider}C".
            StringBuilder stringBuilder = getStatusStringForImGroupTextMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImTextMessageDeliveryStatus.DISPLAYED);
            stringBuilder.append(getStatusStringForImGroupTextMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImTextMessageDeliveryStatus.DELIVERED));
            stringBuilder.append(getStatusStringForImGroupTextMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImTextMessageDeliveryStatus.NOT_DELIVERED));
            stringBuilder.append(getStatusStringForImGroupTextMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImTextMessageDeliveryStatus.UNSUPPORTED));
            // Failed delivery and failed display reuse the not-yet-delivered wording, so they can
            // give separate lines with the same text.
            stringBuilder.append(getStatusStringForImGroupTextMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImTextMessageDeliveryStatus.FAILED_DELIVERY));
            stringBuilder.append(getStatusStringForImGroupTextMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImTextMessageDeliveryStatus.FAILED_DISPLAY));

            return stringBuilder;
        } catch (ImPersistentStorageException e) {
            // The message id is looked up again for the log entry; an empty builder is then
            // returned, leaving only the status label.
            LogUtil.log("Failed to get group text message delivery status for ").add(getMessageId())
                    .flushAsError(e);
        }
        return new StringBuilder();
    }

    /**
     * Mirrors the text version: DOWNLOADED gives read by and INVITATION_DELIVERED gives delivered
     * to, and each line starts with "\n".
     */
    private StringBuilder getStatusStringForImGroupFileMessageDeliveryStatus(
            Set<ImFileMessageDeliveryInfo> set,
            ImMessageStorageApi.ImFileMessageDeliveryStatus status) {
        Set<String> numbers = new HashSet<String>();
        for (ImFileMessageDeliveryInfo info : set) {
            // The file delivery record keeps its status in mImFileMessageDeliveryStatus, not in
            // mStatus as the text record does.
            if (info.mImFileMessageDeliveryStatus == status) {
                numbers.add(info.mRecipient.toString());
            }
        }
        String nameString = getNameStringForRecipientNumbers(numbers);
        if (nameString == null) {
            return new StringBuilder();
        }
        String out;
        switch(status) {
            case INVITATION_DELIVERED:
                out = mContext.getString(
                        R.string.conversations_strings_group_chat_message_delivered_to, nameString);
                return new StringBuilder("\n").append(out);

            case DOWNLOADED:
                out = mContext.getString(
                        R.string.conversations_strings_group_chat_message_read_by, nameString);
                return new StringBuilder("\n").append(out);

            case NOT_DELIVERED:
                out = mContext.getString(
                        R.string.conversations_strings_group_chat_message_not_yet_delivered_to,
                        nameString);
                return new StringBuilder("\n").append(out);

            case UNSUPPORTED:
                out = mContext.getString(
                        R.string.conversations_strings_group_chat_message_delivery_status_not_supported_by,
                        nameString);
                return new StringBuilder("\n").append(out);
        }
        // Statuses without a case here are reported as unsupported and add no line.
        ErrorUtil.handleUnsupportedCase("Unknown group file message delivery status: "
                + status + " from " + nameString);
        return new StringBuilder();
    }

    private StringBuilder getOutgoingImGroupFileMessageStatus() {
        try {
            final ImMessageStorageApi messageStorageApi =
                    ApiHolder.getApis().getImMessageStorageApi();
            Set<ImFileMessageDeliveryInfo> deliveryInfos =
                    messageStorageApi.getGroupFileMessageDeliveryInfos(getMessageId());
            // With no group records, the single file status from FileDecorator is used, with a
            // leading newline as in the text version.
            if (deliveryInfos.isEmpty()) {
                // No group delivery info, fall back to one-to-one status.
                final String fallbackStatus =
                        FileDecorator.getStatusText(mContext, JoynMessage.this).toString();
                return new StringBuilder("\n").append(fallbackStatus);
            }

            // Only four states are listed, in the order read, delivered, not delivered,
            // unsupported; file recipients in any other state produce no line.
            StringBuilder stringBuilder = getStatusStringForImGroupFileMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImFileMessageDeliveryStatus.DOWNLOADED);
            stringBuilder.append(getStatusStringForImGroupFileMessageDeliveryStatus(
                    deliveryInfos,
                    ImMessageStorageApi.ImFileMessageDeliveryStatus.INVITATION_DELIVERED));
            stringBuilder.append(getStatusStringForImGroupFileMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED));
            stringBuilder.append(getStatusStringForImGroupFileMessageDeliveryStatus(
                    deliveryInfos, ImMessageStorageApi.ImFileMessageDeliveryStatus.UNSUPPORTED));

            return stringBuilder;
        } catch (ImPersistentStorageException e) {
            // On a storage error the failure is logged and an empty builder is returned, so the
            // details show only the status label.
            LogUtil.log("Failed to get group file message delivery status for ").add(getMessageId())
                    .flushAsError(e);
        }
        return new StringBuilder();
    }
}
