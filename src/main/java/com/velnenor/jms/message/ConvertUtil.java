/*
 * Translates RCS message states into the IM storage API's status, delivery-status, direction and
 * group-event values, using fixed lookup tables that the static initializer fills once when the
 * class loads. There are two kinds of table. SparseArray tables are keyed by the int from each RCS
 * constant's toInt() and serve callers that hold raw integers from history or group-delivery
 * records; IdentityHashMap tables are keyed by the RCS enum objects themselves. Every status
 * conversion follows the same path: look up the status, and if that misses look up the reason
 * code, and if both miss report through ErrorUtil.handleUnsupportedCase and return a fixed
 * fallback. Because the status lookup runs first, a reason code matters only for statuses that
 * have no entry in the matching status table. No shown method writes to any table after the static
 * block, so the tables act as shared read-only lookups.
 */
package com.velnenor.jms.message;

import android.util.SparseArray;

import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfo;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.util.ErrorUtil;
import com.velnenor.jms.util.LogUtil;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A utility class that gathers various mapping tables for converting values from RCS API to the API
 * used by JMS, and other conversion-related helper methods.
 */
final class ConvertUtil {

    /**
     * Maps chat message delivery statuses to IM text message statuses.
     */
    private static final SparseArray<ImChatMessage.Status>
            sRcsHistoryEntryStatusToImTextMessageStatus = new SparseArray<>();
    /**
     * Reason-code fallback for text history entries, keyed by ChatLog reason-code ints. It is
     * consulted only when the status int has no entry in
     * sRcsHistoryEntryStatusToImTextMessageStatus, so a reason paired with a mapped status is
     * never read.
     */
    private static final SparseArray<ImChatMessage.Status>
            sRcsHistoryEntryReasonCodeToImTextMessageStatus;

    /**
     * Maps chat message delivery statuses to IM geoloc message statuses.
     */
    private static final SparseArray<ImChatMessage.Status>
            sRcsHistoryEntryStatusToImGeolocMessageStatus;
    /**
     * Reason-code fallback for geoloc entries. It receives the same four reason-to-status pairs as
     * the text reason table, so text and geoloc entries convert identically unless one of the two
     * tables is edited on its own.
     */
    private static final SparseArray<ImChatMessage.Status>
            sRcsHistoryEntryReasonCodeToImGeolocMessageStatus;

    /**
     * Maps file transfer delivery status to IM file message statuses.
     */
    private static final SparseArray<ImFileMessage.Status>
            sRcsHistoryEntryStatusToImFileMessageStatus;
    /**
     * Reason-code fallback for file entries, keyed by FileTransfer.ReasonCode ints. It resolves
     * file entries whose state is PAUSED, ABORTED or REJECTED, because those three states have no
     * key in the file status table.
     */
    private static final SparseArray<ImFileMessage.Status>
            sRcsHistoryEntryReasonCodeToImFileMessageStatus;

    /**
     * Maps chat message delivery status to IM text message delivery status.
     */
    private static final SparseArray<ImMessageStorageApi.ImTextMessageDeliveryStatus>
            sRcsHistoryEntryStatusToImTextMessageDeliveryStatus;
    /**
     * Reason-code fallback for text delivery status. It holds only three codes, so a text entry
     * whose status is unmapped and whose reason is anything else, REJECTED_SPAM included, ends in
     * the unsupported-case path.
     */
    private static final SparseArray<ImMessageStorageApi.ImTextMessageDeliveryStatus>
            sRcsHistoryEntryReasonCodeToImTextMessageDeliveryStatus;

    /**
     * Maps chat message delivery status to IM geoloc message delivery status.
     */
    private static final SparseArray<ImMessageStorageApi.ImGeolocMessageDeliveryStatus>
            sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus;
    /**
     * Reason-code fallback for geoloc delivery status, with the same three reason keys as the text
     * delivery table, mapped to the geoloc delivery enum.
     */
    private static final SparseArray<ImMessageStorageApi.ImGeolocMessageDeliveryStatus>
            sRcsHistoryEntryReasonCodeToImGeolocMessageDeliveryStatus;

    /**
     * Maps file transfer delivery status to IM file message delivery status.
     */
    private static final SparseArray<ImMessageStorageApi.ImFileMessageDeliveryStatus>
            sRcsHistoryEntryStatusToImFileMessageDeliveryStatus;
    /**
     * Reason-code fallback for file delivery status. It has five entries: three failure reasons
     * collapse to NOT_DELIVERED, while FAILED_DELIVERY and FAILED_DISPLAY each get their own
     * value.
     */
    private static final SparseArray<ImMessageStorageApi.ImFileMessageDeliveryStatus>
            sRcsHistoryEntryReasonCodeToImFileMessageDeliveryStatus;

    /**
     * Maps group delivery info status to IM text message delivery status.
     */
    private static final SparseArray<ImMessageStorageApi.ImTextMessageDeliveryStatus>
            sRcsGroupDeliveryInfoLogStatusToImTextMessageDeliveryStatus;
    /**
     * Reason-code fallback for group text delivery. It is keyed by GroupDeliveryInfo.ReasonCode
     * ints rather than the ChatLog codes used by the history-entry tables, and only
     * FAILED_DELIVERY and FAILED_DISPLAY are mapped.
     */
    private static final
            SparseArray<ImMessageStorageApi.ImTextMessageDeliveryStatus>
            sRcsGroupDeliveryInfoLogReasonCodeToImTextMessageDeliveryStatus;

    /**
     * Maps group delivery info status to IM file message delivery status.
     */
    private static final SparseArray<ImMessageStorageApi.ImFileMessageDeliveryStatus>
            sRcsGroupDeliveryInfoLogStatusToImFileMessageDeliveryStatus;
    /**
     * Reason-code fallback for group file delivery. It uses the same two GroupDeliveryInfo reason
     * keys as the group text table, mapped to the file-specific FAILED_INVITATION_DELIVERY and
     * FAILED_DOWNLOAD values.
     */
    private static final SparseArray<ImMessageStorageApi.ImFileMessageDeliveryStatus>
            sRcsGroupDeliveryInfoLogReasonCodeToImFileMessageDeliveryStatus;

    /**
     * Maps RCS chat message status to <code>ImChatMessage</code> status.
     */
    private static final Map<ChatLog.Message.Content.Status, ImChatMessage.Status>
            mRcsChatMessageStatusToImTextMessageStatus;

    /**
     * Maps RCS chat message reason code to <code>ImChatMessage</code> status.
     */
    private static final Map<ChatLog.Message.Content.ReasonCode, ImChatMessage.Status>
            mRcsChatMessageReasonCodeToImChatMessageStatus;

    /**
     * Maps RCS file transfer state to <code>ImFileMessage</code> status.
     */
    private static final Map<FileTransfer.State, ImFileMessage.Status>
            mRcsFileTransferStateToImFileMessageStatus;

    /**
     * Maps RCS file transfer reason code to <code>ImFileMessage</code> status.
     */
    private static final Map<FileTransfer.ReasonCode, ImFileMessage.Status>
            mRcsFileTransferReasonCodeToImFileMessageStatus;

    /**
     * Maps RCS user message direction to <code>ImUserMessage</code> direction.
     */
    private static final SparseArray<ImUserMessage.Direction>
            sRcsDirectionToUserMessageDirection;

    /**
     * Maps RCS group chat events to <code>ImMessageType</code> events.
     */
    private static final SparseArray<ImMessageStorageApi.ImMessageType>
            sRcsGroupChatEventToGroupChatEvent;

    static {
        // This table is created by its own field initializer, which runs before this block because
        // it appears earlier in the class text; every other table is created inside the block just
        // before its first put. Keys come from toInt(), so two constants returning the same int
        // would share one slot, and the later put would replace the earlier one.
        sRcsHistoryEntryStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.DELIVERED.toInt(),
                        ImChatMessage.Status.DELIVERED);
        // On this int-keyed path DISPLAY_REPORT_REQUESTED becomes RECEIVED. The enum-keyed table
        // built further down maps the same RCS status to
        // ImChatMessage.Status.DISPLAY_REPORT_REQUESTED, so the two text conversions return
        // different values for this one status.
        sRcsHistoryEntryStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.DISPLAY_REPORT_REQUESTED.toInt(),
                        ImChatMessage.Status.RECEIVED);
        sRcsHistoryEntryStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.DISPLAYED.toInt(),
                        ImChatMessage.Status.DISPLAYED);
        sRcsHistoryEntryStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.QUEUED.toInt(), ImChatMessage.Status.QUEUED);
        sRcsHistoryEntryStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.RECEIVED.toInt(),
                        ImChatMessage.Status.RECEIVED);
        sRcsHistoryEntryStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.SENDING.toInt(), ImChatMessage.Status.SENDING);
        sRcsHistoryEntryStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.SENT.toInt(), ImChatMessage.Status.SENT);

        // Four ChatLog reason codes map to the ImChatMessage statuses of the same name. Any other
        // reason code makes get return null and sends the caller to the unsupported-case path.
        sRcsHistoryEntryReasonCodeToImTextMessageStatus = new SparseArray<>();
        sRcsHistoryEntryReasonCodeToImTextMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DELIVERY.toInt(),
                        ImChatMessage.Status.FAILED_DELIVERY);
        sRcsHistoryEntryReasonCodeToImTextMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DISPLAY.toInt(),
                        ImChatMessage.Status.FAILED_DISPLAY);
        sRcsHistoryEntryReasonCodeToImTextMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_SEND.toInt(),
                        ImChatMessage.Status.FAILED_SEND);
        sRcsHistoryEntryReasonCodeToImTextMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.REJECTED_SPAM.toInt(),
                        ImChatMessage.Status.REJECTED_SPAM);

        // The geoloc status table repeats the seven text status pairs, including
        // DISPLAY_REPORT_REQUESTED to RECEIVED, which keeps geoloc and text history entries in
        // step.
        sRcsHistoryEntryStatusToImGeolocMessageStatus = new SparseArray<>();
        sRcsHistoryEntryStatusToImGeolocMessageStatus
                .put(ChatLog.Message.Content.Status.DELIVERED.toInt(),
                        ImChatMessage.Status.DELIVERED);
        sRcsHistoryEntryStatusToImGeolocMessageStatus
                .put(ChatLog.Message.Content.Status.DISPLAY_REPORT_REQUESTED.toInt(),
                        ImChatMessage.Status.RECEIVED);
        sRcsHistoryEntryStatusToImGeolocMessageStatus
                .put(ChatLog.Message.Content.Status.DISPLAYED.toInt(),
                        ImChatMessage.Status.DISPLAYED);
        sRcsHistoryEntryStatusToImGeolocMessageStatus
                .put(ChatLog.Message.Content.Status.QUEUED.toInt(), ImChatMessage.Status.QUEUED);
        sRcsHistoryEntryStatusToImGeolocMessageStatus
                .put(ChatLog.Message.Content.Status.RECEIVED.toInt(),
                        ImChatMessage.Status.RECEIVED);
        sRcsHistoryEntryStatusToImGeolocMessageStatus
                .put(ChatLog.Message.Content.Status.SENDING.toInt(), ImChatMessage.Status.SENDING);
        sRcsHistoryEntryStatusToImGeolocMessageStatus
                .put(ChatLog.Message.Content.Status.SENT.toInt(), ImChatMessage.Status.SENT);

        // The same four reason pairs as the text reason table; a reason added to one table must be
        // added here too if the two message kinds are to stay aligned.
        sRcsHistoryEntryReasonCodeToImGeolocMessageStatus = new SparseArray<>();
        sRcsHistoryEntryReasonCodeToImGeolocMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DELIVERY.toInt(),
                        ImChatMessage.Status.FAILED_DELIVERY);
        sRcsHistoryEntryReasonCodeToImGeolocMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DISPLAY.toInt(),
                        ImChatMessage.Status.FAILED_DISPLAY);
        sRcsHistoryEntryReasonCodeToImGeolocMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_SEND.toInt(),
                        ImChatMessage.Status.FAILED_SEND);
        sRcsHistoryEntryReasonCodeToImGeolocMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.REJECTED_SPAM.toInt(),
                        ImChatMessage.Status.REJECTED_SPAM);

        // File states map to ImFileMessage statuses. PAUSED, ABORTED and REJECTED are not put
        // here, so entries in those states are resolved by the reason-code table that follows.
        sRcsHistoryEntryStatusToImFileMessageStatus = new SparseArray<>();
        sRcsHistoryEntryStatusToImFileMessageStatus
                .put(FileTransfer.State.ACCEPTING.toInt(), ImFileMessage.Status.ACCEPTING);
        // Names change across this mapping: RCS DELIVERED is stored as INVITATION_DELIVERED, and
        // on the next entry DISPLAYED is stored as FILE_DOWNLOADED. Code that reads ImFileMessage
        // status must expect these names, not the RCS ones.
        sRcsHistoryEntryStatusToImFileMessageStatus
                .put(FileTransfer.State.DELIVERED.toInt(),
                        ImFileMessage.Status.INVITATION_DELIVERED);
        sRcsHistoryEntryStatusToImFileMessageStatus
                .put(FileTransfer.State.DISPLAYED.toInt(), ImFileMessage.Status.FILE_DOWNLOADED);
        sRcsHistoryEntryStatusToImFileMessageStatus
                .put(FileTransfer.State.INITIATING.toInt(), ImFileMessage.Status.INITIATING);
        sRcsHistoryEntryStatusToImFileMessageStatus
                .put(FileTransfer.State.INVITED.toInt(), ImFileMessage.Status.INVITED);
        sRcsHistoryEntryStatusToImFileMessageStatus
                .put(FileTransfer.State.QUEUED.toInt(), ImFileMessage.Status.QUEUED);
        sRcsHistoryEntryStatusToImFileMessageStatus
                .put(FileTransfer.State.STARTED.toInt(), ImFileMessage.Status.STARTED);
        sRcsHistoryEntryStatusToImFileMessageStatus
                .put(FileTransfer.State.TRANSFERRED.toInt(), ImFileMessage.Status.TRANSFERRED);

        // This table holds 21 reason pairs, and the enum-keyed file reason map further down
        // repeats them one for one. A new reason code therefore needs an entry in both tables, or
        // the int and enum paths will disagree.
        sRcsHistoryEntryReasonCodeToImFileMessageStatus = new SparseArray<>();
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.ABORTED_BY_REMOTE.toInt(),
                        ImFileMessage.Status.ABORTED_BY_REMOTE);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.ABORTED_BY_SYSTEM.toInt(),
                        ImFileMessage.Status.ABORTED_BY_SYSTEM);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.ABORTED_BY_USER.toInt(),
                        ImFileMessage.Status.ABORTED_BY_USER);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_DATA_TRANSFER.toInt(),
                        ImFileMessage.Status.FAILED_DATA_TRANSFER);
        // FAILED_DELIVERY and FAILED_DISPLAY are renamed to the invitation-delivery and
        // file-download failures, in line with the DELIVERED and DISPLAYED state renames above.
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_DELIVERY.toInt(),
                        ImFileMessage.Status.FAILED_INVITATION_DELIVERY);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_DISPLAY.toInt(),
                        ImFileMessage.Status.FAILED_FILE_DOWNLOAD);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_INITIATION.toInt(),
                        ImFileMessage.Status.FAILED_INITIATION);
        // FAILED_NOT_ALLOWED_TO_SEND is folded into the general FAILED_SEND status, so the finer
        // cause is not kept in the IM status.
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_NOT_ALLOWED_TO_SEND.toInt(),
                        ImFileMessage.Status.FAILED_SEND);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_SAVING.toInt(),
                        ImFileMessage.Status.FAILED_SAVING);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.PAUSED_BY_SYSTEM.toInt(),
                        ImFileMessage.Status.PAUSED_BY_SYSTEM);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.PAUSED_BY_USER.toInt(),
                        ImFileMessage.Status.PAUSED_BY_USER);
        // REJECTED_BY_TIMEOUT becomes REJECTED_BY_INACTIVITY. The other rejection codes keep their
        // names.
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_TIMEOUT.toInt(),
                        ImFileMessage.Status.REJECTED_BY_INACTIVITY);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_REMOTE.toInt(),
                        ImFileMessage.Status.REJECTED_BY_REMOTE);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_SECONDARY_DEVICE.toInt(),
                        ImFileMessage.Status.REJECTED_BY_SECONDARY_DEVICE);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_USER.toInt(),
                        ImFileMessage.Status.REJECTED_BY_USER);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_LOW_SPACE.toInt(),
                        ImFileMessage.Status.REJECTED_LOW_SPACE);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_MAX_FILE_TRANSFERS.toInt(),
                        ImFileMessage.Status.REJECTED_MAX_FILE_TRANSFERS);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_MAX_SIZE.toInt(),
                        ImFileMessage.Status.REJECTED_MAX_SIZE);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_SPAM.toInt(),
                        ImFileMessage.Status.REJECTED_SPAM);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_MEDIA_FAILED.toInt(),
                        ImFileMessage.Status.REJECTED_MEDIA_FAILED);
        sRcsHistoryEntryReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_SYSTEM.toInt(),
                        ImFileMessage.Status.REJECTED_BY_SYSTEM);

        // Delivery status is coarser than message status. QUEUED, SENDING and SENT all collapse to
        // NOT_DELIVERED; DISPLAY_REPORT_REQUESTED, DELIVERED and RECEIVED collapse to DELIVERED;
        // only DISPLAYED stays distinct.
        sRcsHistoryEntryStatusToImTextMessageDeliveryStatus = new SparseArray<>();
        sRcsHistoryEntryStatusToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.QUEUED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.SENDING.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.SENT.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.DISPLAY_REPORT_REQUESTED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.DELIVERED);
        sRcsHistoryEntryStatusToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.DELIVERED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.DELIVERED);
        sRcsHistoryEntryStatusToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.RECEIVED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.DELIVERED);
        sRcsHistoryEntryStatusToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.DISPLAYED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.DISPLAYED);

        // Only three of the four text reason codes are keyed here; REJECTED_SPAM has no
        // delivery-status entry.
        sRcsHistoryEntryReasonCodeToImTextMessageDeliveryStatus = new SparseArray<>();
        sRcsHistoryEntryReasonCodeToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DELIVERY.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.FAILED_DELIVERY);
        sRcsHistoryEntryReasonCodeToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DISPLAY.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.FAILED_DISPLAY);
        // A send failure is reported as NOT_DELIVERED rather than as one of the FAILED_ values, so
        // by delivery status alone it cannot be told apart from a message that is still queued.
        sRcsHistoryEntryReasonCodeToImTextMessageDeliveryStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_SEND.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.NOT_DELIVERED);

        // The geoloc delivery tables mirror the text ones key for key and differ only in the
        // target enum type.
        sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus = new SparseArray<>();
        sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.QUEUED.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.SENDING.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.SENT.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.DISPLAY_REPORT_REQUESTED.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.DELIVERED);
        sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.DELIVERED.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.DELIVERED);
        sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.RECEIVED.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.DELIVERED);
        sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.Status.DISPLAYED.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.DISPLAYED);

        // Same three reason keys as the text delivery reason table, including FAILED_SEND mapping
        // to NOT_DELIVERED.
        sRcsHistoryEntryReasonCodeToImGeolocMessageDeliveryStatus = new SparseArray<>();
        sRcsHistoryEntryReasonCodeToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DELIVERY.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.FAILED_DELIVERY);
        sRcsHistoryEntryReasonCodeToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DISPLAY.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.FAILED_DISPLAY);
        sRcsHistoryEntryReasonCodeToImGeolocMessageDeliveryStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_SEND.toInt(),
                        ImMessageStorageApi.ImGeolocMessageDeliveryStatus.NOT_DELIVERED);

        // Seven states read as NOT_DELIVERED, among them PAUSED, ABORTED and REJECTED, which the
        // file message status table leaves out. ACCEPTING and INVITED, which that table does hold,
        // are absent here, so for those two states the reason-code table below decides.
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus = new SparseArray<>();
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.QUEUED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.INITIATING.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.STARTED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        // Because PAUSED, ABORTED and REJECTED are keys here, their reason code is never read for
        // delivery status. In the file message status conversion, by contrast, the reason code is
        // what tells these states apart.
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.PAUSED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.ABORTED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.REJECTED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.TRANSFERRED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        // DELIVERED and DISPLAYED are the only file states that report progress past
        // NOT_DELIVERED, as INVITATION_DELIVERED and DOWNLOADED.
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.DELIVERED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.INVITATION_DELIVERED);
        sRcsHistoryEntryStatusToImFileMessageDeliveryStatus
                .put(FileTransfer.State.DISPLAYED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.DOWNLOADED);

        sRcsHistoryEntryReasonCodeToImFileMessageDeliveryStatus = new SparseArray<>();
        sRcsHistoryEntryReasonCodeToImFileMessageDeliveryStatus
                .put(FileTransfer.ReasonCode.FAILED_INITIATION.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryReasonCodeToImFileMessageDeliveryStatus
                .put(FileTransfer.ReasonCode.FAILED_DATA_TRANSFER.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryReasonCodeToImFileMessageDeliveryStatus
                .put(FileTransfer.ReasonCode.FAILED_NOT_ALLOWED_TO_SEND.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        sRcsHistoryEntryReasonCodeToImFileMessageDeliveryStatus
                .put(FileTransfer.ReasonCode.FAILED_DELIVERY.toInt(),
                        ImMessageStorageApi
                                .ImFileMessageDeliveryStatus.FAILED_INVITATION_DELIVERY);
        sRcsHistoryEntryReasonCodeToImFileMessageDeliveryStatus
                .put(FileTransfer.ReasonCode.FAILED_DISPLAY.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.FAILED_DOWNLOAD);

        // Group delivery info uses its own GroupDeliveryInfo status constants, and four of them
        // are mapped. UNSUPPORTED is among them, so it comes back as an explicit UNSUPPORTED
        // delivery status instead of reaching the error path.
        sRcsGroupDeliveryInfoLogStatusToImTextMessageDeliveryStatus = new SparseArray<>();
        sRcsGroupDeliveryInfoLogStatusToImTextMessageDeliveryStatus
                .put(GroupDeliveryInfo.Status.NOT_DELIVERED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.NOT_DELIVERED);
        sRcsGroupDeliveryInfoLogStatusToImTextMessageDeliveryStatus
                .put(GroupDeliveryInfo.Status.DELIVERED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.DELIVERED);
        sRcsGroupDeliveryInfoLogStatusToImTextMessageDeliveryStatus
                .put(GroupDeliveryInfo.Status.DISPLAYED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.DISPLAYED);
        sRcsGroupDeliveryInfoLogStatusToImTextMessageDeliveryStatus
                .put(GroupDeliveryInfo.Status.UNSUPPORTED.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.UNSUPPORTED);

        // Group text reason codes map only the two post-status failures. Any other group reason
        // with an unmapped status reaches the unsupported path.
        sRcsGroupDeliveryInfoLogReasonCodeToImTextMessageDeliveryStatus = new SparseArray<>();
        sRcsGroupDeliveryInfoLogReasonCodeToImTextMessageDeliveryStatus
                .put(GroupDeliveryInfo.ReasonCode.FAILED_DELIVERY.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.FAILED_DELIVERY);
        sRcsGroupDeliveryInfoLogReasonCodeToImTextMessageDeliveryStatus
                .put(GroupDeliveryInfo.ReasonCode.FAILED_DISPLAY.toInt(),
                        ImMessageStorageApi.ImTextMessageDeliveryStatus.FAILED_DISPLAY);

        sRcsGroupDeliveryInfoLogStatusToImFileMessageDeliveryStatus = new SparseArray<>();
        sRcsGroupDeliveryInfoLogStatusToImFileMessageDeliveryStatus
                .put(GroupDeliveryInfo.Status.NOT_DELIVERED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED);
        // For group file deliveries, DELIVERED and DISPLAYED take the file names
        // INVITATION_DELIVERED and DOWNLOADED, matching the one-to-one file delivery table above.
        sRcsGroupDeliveryInfoLogStatusToImFileMessageDeliveryStatus
                .put(GroupDeliveryInfo.Status.DELIVERED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.INVITATION_DELIVERED);
        sRcsGroupDeliveryInfoLogStatusToImFileMessageDeliveryStatus
                .put(GroupDeliveryInfo.Status.DISPLAYED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.DOWNLOADED);
        sRcsGroupDeliveryInfoLogStatusToImFileMessageDeliveryStatus
                .put(GroupDeliveryInfo.Status.UNSUPPORTED.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.UNSUPPORTED);

        // Group file reason codes map to the file-specific failure names, unlike the group text
        // table, which keeps FAILED_DELIVERY and FAILED_DISPLAY.
        sRcsGroupDeliveryInfoLogReasonCodeToImFileMessageDeliveryStatus = new SparseArray<>();
        sRcsGroupDeliveryInfoLogReasonCodeToImFileMessageDeliveryStatus
                .put(GroupDeliveryInfo.ReasonCode.FAILED_DELIVERY.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.FAILED_INVITATION_DELIVERY);
        sRcsGroupDeliveryInfoLogReasonCodeToImFileMessageDeliveryStatus
                .put(GroupDeliveryInfo.ReasonCode.FAILED_DISPLAY.toInt(),
                        ImMessageStorageApi.ImFileMessageDeliveryStatus.FAILED_DOWNLOAD);

        // IdentityHashMap compares keys by reference, so a lookup succeeds only with the same
        // constant objects that are put here. A null key is legal in get and returns null, which
        // moves a null status on to the reason-code lookup.
        mRcsChatMessageStatusToImTextMessageStatus = new IdentityHashMap<>();
        mRcsChatMessageStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.DELIVERED, ImChatMessage.Status.DELIVERED);
        // Unlike the int-keyed text table, this path keeps DISPLAY_REPORT_REQUESTED under its own
        // name.
        mRcsChatMessageStatusToImTextMessageStatus.put(
                ChatLog.Message.Content.Status.DISPLAY_REPORT_REQUESTED,
                ImChatMessage.Status.DISPLAY_REPORT_REQUESTED);
        mRcsChatMessageStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.DISPLAYED, ImChatMessage.Status.DISPLAYED);
        mRcsChatMessageStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.QUEUED, ImChatMessage.Status.QUEUED);
        mRcsChatMessageStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.RECEIVED, ImChatMessage.Status.RECEIVED);
        mRcsChatMessageStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.SENDING, ImChatMessage.Status.SENDING);
        mRcsChatMessageStatusToImTextMessageStatus
                .put(ChatLog.Message.Content.Status.SENT, ImChatMessage.Status.SENT);

        // The same four reason pairs as the int-keyed text reason table, keyed by enum object
        // instead of by int.
        mRcsChatMessageReasonCodeToImChatMessageStatus = new IdentityHashMap<>();
        mRcsChatMessageReasonCodeToImChatMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DELIVERY,
                        ImChatMessage.Status.FAILED_DELIVERY);
        mRcsChatMessageReasonCodeToImChatMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_DISPLAY,
                        ImChatMessage.Status.FAILED_DISPLAY);
        mRcsChatMessageReasonCodeToImChatMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.FAILED_SEND,
                        ImChatMessage.Status.FAILED_SEND);
        mRcsChatMessageReasonCodeToImChatMessageStatus
                .put(ChatLog.Message.Content.ReasonCode.REJECTED_SPAM,
                        ImChatMessage.Status.REJECTED_SPAM);

        // The eight state pairs match the int-keyed file status table, so PAUSED, ABORTED and
        // REJECTED again fall through to the reason-code map.
        mRcsFileTransferStateToImFileMessageStatus = new IdentityHashMap<>();
        mRcsFileTransferStateToImFileMessageStatus
                .put(FileTransfer.State.ACCEPTING, ImFileMessage.Status.ACCEPTING);
        mRcsFileTransferStateToImFileMessageStatus
                .put(FileTransfer.State.DELIVERED, ImFileMessage.Status.INVITATION_DELIVERED);
        mRcsFileTransferStateToImFileMessageStatus
                .put(FileTransfer.State.DISPLAYED, ImFileMessage.Status.FILE_DOWNLOADED);
        mRcsFileTransferStateToImFileMessageStatus
                .put(FileTransfer.State.INITIATING, ImFileMessage.Status.INITIATING);
        mRcsFileTransferStateToImFileMessageStatus
                .put(FileTransfer.State.INVITED, ImFileMessage.Status.INVITED);
        mRcsFileTransferStateToImFileMessageStatus
                .put(FileTransfer.State.QUEUED, ImFileMessage.Status.QUEUED);
        mRcsFileTransferStateToImFileMessageStatus
                .put(FileTransfer.State.STARTED, ImFileMessage.Status.STARTED);
        mRcsFileTransferStateToImFileMessageStatus
                .put(FileTransfer.State.TRANSFERRED, ImFileMessage.Status.TRANSFERRED);

        // Holds the same 21 reason pairs as the int-keyed file reason table. A reason code added
        // to one table and not the other makes the enum and int paths return different results for
        // that code.
        mRcsFileTransferReasonCodeToImFileMessageStatus = new IdentityHashMap<>();
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.ABORTED_BY_REMOTE,
                        ImFileMessage.Status.ABORTED_BY_REMOTE);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.ABORTED_BY_SYSTEM,
                        ImFileMessage.Status.ABORTED_BY_SYSTEM);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.ABORTED_BY_USER, ImFileMessage.Status.ABORTED_BY_USER);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_DATA_TRANSFER,
                        ImFileMessage.Status.FAILED_DATA_TRANSFER);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_DELIVERY,
                        ImFileMessage.Status.FAILED_INVITATION_DELIVERY);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_DISPLAY,
                        ImFileMessage.Status.FAILED_FILE_DOWNLOAD);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_INITIATION,
                        ImFileMessage.Status.FAILED_INITIATION);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_NOT_ALLOWED_TO_SEND,
                        ImFileMessage.Status.FAILED_SEND);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.FAILED_SAVING, ImFileMessage.Status.FAILED_SAVING);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.PAUSED_BY_SYSTEM,
                        ImFileMessage.Status.PAUSED_BY_SYSTEM);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.PAUSED_BY_USER, ImFileMessage.Status.PAUSED_BY_USER);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_TIMEOUT,
                        ImFileMessage.Status.REJECTED_BY_INACTIVITY);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_REMOTE,
                        ImFileMessage.Status.REJECTED_BY_REMOTE);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_SECONDARY_DEVICE,
                        ImFileMessage.Status.REJECTED_BY_SECONDARY_DEVICE);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_USER, ImFileMessage.Status.REJECTED_BY_USER);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_LOW_SPACE,
                        ImFileMessage.Status.REJECTED_LOW_SPACE);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_MAX_FILE_TRANSFERS,
                        ImFileMessage.Status.REJECTED_MAX_FILE_TRANSFERS);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_MAX_SIZE, ImFileMessage.Status.REJECTED_MAX_SIZE);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_SPAM, ImFileMessage.Status.REJECTED_SPAM);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_MEDIA_FAILED, ImFileMessage.Status.REJECTED_MEDIA_FAILED);
        mRcsFileTransferReasonCodeToImFileMessageStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_SYSTEM,
                        ImFileMessage.Status.REJECTED_BY_SYSTEM);

        // Only INCOMING and OUTGOING are mapped. Any other int takes the unsupported path in
        // asUserMessageDirectionFromRcsServiceDirection.
        sRcsDirectionToUserMessageDirection = new SparseArray<>();
        sRcsDirectionToUserMessageDirection.put(RcsService.Direction.INCOMING.toInt(),
                ImUserMessage.Direction.INCOMING);
        sRcsDirectionToUserMessageDirection.put(RcsService.Direction.OUTGOING.toInt(),
                ImUserMessage.Direction.OUTGOING);

        // JOINED and DEPARTED are the only mapped events, and DEPARTED becomes the type named
        // GROUP_CHAT_EVENT_LEFT.
        sRcsGroupChatEventToGroupChatEvent = new SparseArray<>();
        sRcsGroupChatEventToGroupChatEvent.put(ChatLog.Message.GroupChatEvent.Status.JOINED.toInt(),
                ImMessageStorageApi.ImMessageType.GROUP_CHAT_EVENT_JOINED);
        sRcsGroupChatEventToGroupChatEvent.put(ChatLog.Message.GroupChatEvent.Status.DEPARTED.toInt(),
                ImMessageStorageApi.ImMessageType.GROUP_CHAT_EVENT_LEFT);
    }

    /**
     * Converts the RCS text message delivery status to a suitable IM text message status.
     *
     * @param status the RCS status
     * @param reason the RCS reason code
     * @return the IM status
     */
    static ImChatMessage.Status asTextMessageStatusFromRcsHistoryEntry(int status,
            int reason) {
        // The status lookup wins: if the status int has an entry, the reason is never read.
        // Example: status SENT.toInt() with reason FAILED_SEND.toInt() returns SENT, because the
        // status lookup hits first.
        ImChatMessage.Status status2 = sRcsHistoryEntryStatusToImTextMessageStatus.get(status);
        if (status2 != null) {
            return status2;
        }

        // Reached only when the status has no entry. For instance, an unmapped status with reason
        // REJECTED_SPAM.toInt() returns REJECTED_SPAM.
        status2 = sRcsHistoryEntryReasonCodeToImTextMessageStatus.get(reason);
        if (status2 != null) {
            return status2;
        }

        // Both lookups missed. The message is built by chaining onto LogUtil.log; with status 5
        // and reason 9 it reads "Unmapped chat message delivery status 5/9 detected!". What
        // happens next is up to ErrorUtil.handleUnsupportedCase.
        ErrorUtil.handleUnsupportedCase(LogUtil.log("Unmapped chat message delivery status ")
                .add(status)
                .add("/")
                .add(reason)
                .add(" detected!")
                .toString());
        // If handleUnsupportedCase returns normally, the caller still gets a non-null status, with
        // FAILED as the catch-all.
        return ImChatMessage.Status.FAILED;
    }

    /**
     * Converts the RCS geoloc message delivery status to a suitable IM chat message status.
     *
     * @param status the RCS status
     * @param reason the RCS reason code
     * @return the IM status
     */
    static ImChatMessage.Status asGeolocMessageStatusFromRcsHistoryEntry(int status,
            int reason) {
        // The same two-step lookup as the text conversion, run on the geoloc tables. Since those
        // tables hold identical pairs, the same inputs give the same results.
        ImChatMessage.Status status2 = sRcsHistoryEntryStatusToImGeolocMessageStatus.get(status);
        if (status2 != null) {
            return status2;
        }

        status2 = sRcsHistoryEntryReasonCodeToImGeolocMessageStatus.get(reason);
        if (status2 != null) {
            return status2;
        }

        // The log text names the geoloc path, so an unmapped pair can be traced to this
        // conversion. The fallback below is FAILED, as for text.
        ErrorUtil.handleUnsupportedCase(LogUtil.log("Unmapped geoloc message delivery status ")
                .add(status)
                .add("/")
                .add(reason)
                .add(" detected!")
                .toString());
        return ImChatMessage.Status.FAILED;
    }

    /**
     * Converts the RCS file transfer delivery status to a suitable IM file message status.
     *
     * @param status the RCS status
     * @param reason the RCS reason code
     * @return the IM status
     */
    static ImFileMessage.Status asFileMessageStatusFromRcsHistoryEntry(int status,
            int reason) {
        // Example: a file entry with state PAUSED.toInt() and reason PAUSED_BY_USER.toInt() misses
        // here, because PAUSED has no key, and then resolves to PAUSED_BY_USER in the reason
        // lookup below.
        ImFileMessage.Status status2 = sRcsHistoryEntryStatusToImFileMessageStatus.get(status);
        if (status2 != null) {
            return status2;
        }

        // This lookup is what separates aborted, paused and rejected files by cause; an entry in a
        // mapped state such as STARTED never gets here.
        status2 = sRcsHistoryEntryReasonCodeToImFileMessageStatus.get(reason);
        if (status2 != null) {
            return status2;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log("Unmapped file transfer delivery status ")
                .add(status)
                .add("/")
                .add(reason)
                .add(" detected!")
                .toString());
        // Returned when neither int is mapped and the unsupported-case handler returns.
        return ImFileMessage.Status.FAILED;
    }

    /**
     * Converts the RCS text message delivery status to a suitable IM text message delivery
     * status.
     *
     * @param status the RCS status
     * @param reason the RCS reason code
     * @return the IM status
     */
    static ImMessageStorageApi.ImTextMessageDeliveryStatus asTextMessageDeliveryStatusFromRcsHistoryEntry(
            int status, int reason) throws ImPersistentStorageException {
        // Delivery status for text history entries. Status SENT.toInt() returns NOT_DELIVERED
        // here, while the message-status conversion would return SENT for the same entry.
        ImMessageStorageApi.ImTextMessageDeliveryStatus value =
                sRcsHistoryEntryStatusToImTextMessageDeliveryStatus.get(status);
        if (value != null) {
            return value;
        }

        // Only FAILED_DELIVERY, FAILED_DISPLAY and FAILED_SEND can be found here. FAILED_SEND
        // gives NOT_DELIVERED, the same value as the default below.
        value = sRcsHistoryEntryReasonCodeToImTextMessageDeliveryStatus.get(reason);
        if (value != null) {
            return value;
        }

        ErrorUtil.handleUnsupportedCase(
                LogUtil.log("Unmapped chat message delivery status ")
                        .add(status)
                        .add("/")
                        .add(reason)
                        .add(" detected!")
                        .toString());
        // Unmapped pairs default to NOT_DELIVERED rather than to a failure value, unlike the
        // message-status conversions above, which fall back to FAILED.
        return ImMessageStorageApi.ImTextMessageDeliveryStatus.NOT_DELIVERED;
    }

    /**
     * Converts the RCS geoloc message delivery status to a suitable IM geoloc message delivery
     * status.
     *
     * @param status the RCS status
     * @param reason the RCS reason code
     * @return the IM status
     */
    static ImMessageStorageApi.ImGeolocMessageDeliveryStatus
    asGeolocMessageDeliveryStatusFromRcsHistoryEntry(int status, int reason)
            throws ImPersistentStorageException {
        // Mirrors the text delivery conversion over the geoloc tables and returns
        // ImGeolocMessageDeliveryStatus values.
        ImMessageStorageApi.ImGeolocMessageDeliveryStatus value =
                sRcsHistoryEntryStatusToImGeolocMessageDeliveryStatus.get(status);
        if (value != null) {
            return value;
        }

        value = sRcsHistoryEntryReasonCodeToImGeolocMessageDeliveryStatus.get(reason);
        if (value != null) {
            return value;
        }

        ErrorUtil.handleUnsupportedCase(
                LogUtil.log("Unmapped geoloc message delivery status ")
                        .add(status)
                        .add("/")
                        .add(reason)
                        .add(" detected!")
                        .toString());
        // The same NOT_DELIVERED default as the text delivery path.
        return ImMessageStorageApi.ImGeolocMessageDeliveryStatus.NOT_DELIVERED;
    }

    /**
     * Converts the RCS file message delivery status to a suitable IM file message delivery
     * status.
     *
     * @param status the RCS status
     * @param reason the RCS reason code
     * @return the IM status
     */
    static ImMessageStorageApi.ImFileMessageDeliveryStatus
    asFileMessageDeliveryStatusFromRcsHistoryEntry(int status, int reason)
            throws ImPersistentStorageException {
        // Example: state PAUSED.toInt() returns NOT_DELIVERED at once, whatever the reason. State
        // INVITED.toInt() has no key and moves on to the reason lookup.
        ImMessageStorageApi.ImFileMessageDeliveryStatus value =
                sRcsHistoryEntryStatusToImFileMessageDeliveryStatus.get(status);
        if (value != null) {
            return value;
        }

        // For an INVITED or ACCEPTING state, a reason of FAILED_DISPLAY.toInt() gives
        // FAILED_DOWNLOAD. A reason outside the five mapped codes, such as REJECTED_BY_USER,
        // reaches the unsupported path.
        value = sRcsHistoryEntryReasonCodeToImFileMessageDeliveryStatus.get(reason);
        if (value != null) {
            return value;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log(
                "Unmapped file transfer delivery status ")
                .add(status)
                .add("/")
                .add(reason)
                .add(" detected!")
                .toString());
        // NOT_DELIVERED is the default for unmapped file pairs as well.
        return ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED;
    }

    /**
     * Converts the RCS group message delivery status to a suitable IM text message delivery
     * status.
     *
     * @param status the RCS status
     * @param reason the RCS reason code
     * @return the IM status
     */
    static ImMessageStorageApi.ImTextMessageDeliveryStatus
    asTextMessageDeliveryStatusFromRcsGroupDeliveryInfo(int status, int reason)
            throws ImPersistentStorageException {
        // Group records use GroupDeliveryInfo ints, and the lookup goes by numeric value alone. An
        // int taken from a ChatLog constant is not checked for its source and is matched purely by
        // its number.
        ImMessageStorageApi.ImTextMessageDeliveryStatus value =
                sRcsGroupDeliveryInfoLogStatusToImTextMessageDeliveryStatus.get(status);
        if (value != null) {
            return value;
        }

        // Only FAILED_DELIVERY and FAILED_DISPLAY can be found here; every other reason with an
        // unmapped status is reported below.
        value = sRcsGroupDeliveryInfoLogReasonCodeToImTextMessageDeliveryStatus.get(reason);
        if (value != null) {
            return value;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log(
                "Unmapped group chat message delivery status ")
                .add(status)
                .add("/")
                .add(reason)
                .add(" detected!")
                .toString());
        // The same NOT_DELIVERED default as the history-entry delivery conversions.
        return ImMessageStorageApi.ImTextMessageDeliveryStatus.NOT_DELIVERED;
    }

    /**
     * Converts the RCS group file transfer delivery status to a suitable IM file message
     * delivery status.
     *
     * @param status the RCS status
     * @param reason the RCS reason code
     * @return the IM status
     */
    static ImMessageStorageApi.ImFileMessageDeliveryStatus
    asFileMessageDeliveryStatusFromRcsGroupDeliveryInfo(int status, int reason)
            throws ImPersistentStorageException {
        // Same order for group file deliveries: the GroupDeliveryInfo status first, where
        // DISPLAYED.toInt() gives DOWNLOADED, then the reason.
        ImMessageStorageApi.ImFileMessageDeliveryStatus value =
                sRcsGroupDeliveryInfoLogStatusToImFileMessageDeliveryStatus.get(status);
        if (value != null) {
            return value;
        }

        // FAILED_DELIVERY.toInt() gives FAILED_INVITATION_DELIVERY here, the file counterpart of
        // the group text result.
        value = sRcsGroupDeliveryInfoLogReasonCodeToImFileMessageDeliveryStatus.get(reason);
        if (value != null) {
            return value;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log(
                "Unmapped group chat file transfer delivery status ")
                .add(status)
                .add("/")
                .add(reason)
                .add(" detected!")
                .toString());
        return ImMessageStorageApi.ImFileMessageDeliveryStatus.NOT_DELIVERED;
    }

    /**
     * Converts the RCS chat message status to a suitable <code>ImChatMessage</code> status.
     *
     * @param rcsStatus       the RCS chat message status.
     * @param rcsReasonCode   the RCS chat message reason code.
     * @return the <code>ImChatMessage</code> status
     */
    static ImChatMessage.Status asChatMessageStatus(ChatLog.Message.Content.Status rcsStatus,
            ChatLog.Message.Content.ReasonCode rcsReasonCode) {
        // Enum-keyed counterpart of asTextMessageStatusFromRcsHistoryEntry, for callers that hold
        // the RCS enum objects. A null rcsStatus returns null from the identity map and moves on
        // to the reason lookup.
        ImChatMessage.Status status = mRcsChatMessageStatusToImTextMessageStatus.get(rcsStatus);
        if (status != null) {
            return status;
        }

        // If rcsReasonCode is also null or unmapped, control reaches the unsupported path.
        status = mRcsChatMessageReasonCodeToImChatMessageStatus.get(rcsReasonCode);
        if (status != null) {
            return status;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log("Unmapped chat message status ")
                .add(rcsStatus)
                .add("/")
                .add(rcsReasonCode)
                .add(" detected!").toString());

        // The FAILED fallback matches the int-keyed text conversion.
        return ImChatMessage.Status.FAILED;
    }

    /**
     * Converts the RCS file transfer status to a suitable <code>ImFileMessage</code> status.
     *
     * @param rcsState      the RCS file transfer state.
     * @param rcsReasonCode the RCS file transfer reason code.
     * @return the <code>ImFileMessage</code> status
     */
    static ImFileMessage.Status asFileMessageStatus(FileTransfer.State rcsState,
            FileTransfer.ReasonCode rcsReasonCode) {
        // Example: FileTransfer.State.TRANSFERRED returns TRANSFERRED here.
        // FileTransfer.State.REJECTED has no key, so the reason decides; REJECTED_BY_TIMEOUT, for
        // instance, becomes REJECTED_BY_INACTIVITY.
        ImFileMessage.Status status =
                mRcsFileTransferStateToImFileMessageStatus.get(rcsState);
        if (status != null) {
            return status;
        }

        status = mRcsFileTransferReasonCodeToImFileMessageStatus.get(rcsReasonCode);
        if (status != null) {
            return status;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log("Unmapped file message status ")
                .add(rcsState).add("/").add(rcsReasonCode).add(" detected!").toString());

        // The FAILED fallback matches the int-keyed file conversion.
        return ImFileMessage.Status.FAILED;
    }

    /**
     * Converts the RCS user message direction to a suitable <code>ImUserMessage</code>
     * direction.
     *
     * @param rcsDirection The RCS direction
     * @return An {@link ImUserMessage.Direction} value. Never null.
     * @see ImUserMessage
     * @see RcsService.Direction for possible values.
     */
    static ImUserMessage.Direction asUserMessageDirectionFromRcsServiceDirection(int rcsDirection) {
        // SparseArray.get returns null for an absent key, and the null check below detects exactly
        // that.
        ImUserMessage.Direction result = sRcsDirectionToUserMessageDirection.get(rcsDirection);

        if (null != result) {
            return result;
        }

        // Any int other than the two mapped direction values is reported here before the fallback.
        ErrorUtil.handleUnsupportedCase(
                LogUtil.log("Unmapped rcs service direction ")
                        .add(rcsDirection)
                        .add(" detected!")
                        .toString());

        // Unknown directions fall back to outgoing.
        return ImUserMessage.Direction.OUTGOING;
    }

    /**
     * Converts the RCS group chat event to a suitable
     * {@link ImMessageStorageApi.ImMessageType#GROUP_CHAT_EVENT_JOINED} or
     * {@link ImMessageStorageApi.ImMessageType#GROUP_CHAT_EVENT_LEFT}.
     *
     * @param rcsEvent The RCS group chat event
     * @return An {@link ImMessageStorageApi.ImMessageType} value. Never null.
     */
    static ImMessageStorageApi.ImMessageType asGroupChatEventFromRcsGroupChatEvent(int rcsEvent) {
        // Lookup by int: JOINED.toInt() gives GROUP_CHAT_EVENT_JOINED and DEPARTED.toInt() gives
        // GROUP_CHAT_EVENT_LEFT.
        ImMessageStorageApi.ImMessageType result =
                sRcsGroupChatEventToGroupChatEvent.get(rcsEvent);

        if (null != result) {
            return result;
        }

        // An unmapped event is reported before the fallback, so the returned type is non-null
        // whenever handleUnsupportedCase returns.
        ErrorUtil.handleUnsupportedCase(
                LogUtil.log("Unmapped rcs group chat event ")
                        .add(rcsEvent)
                        .add(" detected!")
                        .toString());

        // Unknown events fall back to the "left" event.
        return ImMessageStorageApi.ImMessageType.GROUP_CHAT_EVENT_LEFT;
    }

}
