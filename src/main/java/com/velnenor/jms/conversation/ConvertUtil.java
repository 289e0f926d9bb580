/*
 * Converts the states and reason codes reported by the RCS library's GroupChat and FileTransfer
 * types into this package's invitation, group conversation and participant status enums. Each
 * mapping is a static table that the class initializer fills once; after that the converters only
 * read from it. The two-argument converters look up the state first and use the reason code only
 * when the state has no entry, so a mapped state always takes precedence over its reason code.
 * When neither table matches, the converter reports the input through ErrorUtil and LogUtil and,
 * if that call returns, returns a fixed default instead of null.
 */
package com.velnenor.jms.conversation;

import com.garvivan.services.rcs.chat.GroupChat;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.velnenor.jms.conversation.ImConversationApi.ImGroupConversationStatus;
import com.velnenor.jms.conversation.ImConversationApi.ImParticipantStatus;
import com.velnenor.jms.conversation.ImConversationReceptionEventListener.ImInvitationStatus;
import com.velnenor.jms.util.ErrorUtil;
import com.velnenor.jms.util.LogUtil;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds only static members and is package-private, so its converters can be called only from code
 * in the conversation package.
 */
final class ConvertUtil {

    /**
     * This table is created at its declaration, and the other tables are created inside the static
     * block. Static initializers run in textual order, so this one already exists when the block
     * starts filling it. Like every table here, it matches keys by reference (==) rather than by
     * equals, because it is an IdentityHashMap.
     */
    private static final Map<GroupChat.State, ImInvitationStatus>
            mGroupChatStateToInvitationStatus = new IdentityHashMap<>();

    /**
     * Consulted only for a group chat state that is not INVITED, ACCEPTING, STARTED or FAILED,
     * because those four states resolve in the table above.
     */
    private static final Map<GroupChat.ReasonCode, ImInvitationStatus>
            mGroupChatReasonCodeToInvitationStatus;

    /**
     * Has six entries. Four of them map to AUTO_ACCEPTED (ACCEPTING, STARTED, PAUSED,
     * TRANSFERRED), so any transfer that is past the invitation counts as accepted.
     */
    private static final Map<FileTransfer.State, ImInvitationStatus>
            mFileTransferStateToInvitationStatus;

    /**
     * Consulted only when the file transfer state is not one of the six in the table above.
     */
    private static final Map<FileTransfer.ReasonCode, ImInvitationStatus>
            mFileTransferReasonCodeToInvitationStatus;

    /**
     * Has no entry for FAILED. A failed group chat is therefore described by its reason code
     * through the next table.
     */
    private static final Map<GroupChat.State, ImGroupConversationStatus>
            mRcsGroupChatStateToGroupChatState;

    /**
     * Values are ImGroupConversationStatus constants, and each key is a GroupChat.ReasonCode.
     */
    private static final Map<GroupChat.ReasonCode, ImGroupConversationStatus>
            mRcsGroupChatReasonCodeToGroupChatReasonCode;

    /**
     * Nine entries, one for each ImParticipantStatus constant, mapped name for name.
     */
    private static final Map<GroupChat.ParticipantStatus, ImParticipantStatus>
            mRcsParticipantStatusToParticipantStatus;

    static {

        //GroupChat.State/GroupChat.ReasonCode -> ImInvitationStatus
        mGroupChatStateToInvitationStatus.put(GroupChat.State.INVITED,
                ImInvitationStatus.PENDING_LOCAL_RESPONSE);
        // An invitation that is still being accepted already reports AUTO_ACCEPTED, the same as a
        // started chat.
        mGroupChatStateToInvitationStatus.put(GroupChat.State.ACCEPTING,
                ImInvitationStatus.AUTO_ACCEPTED);
        mGroupChatStateToInvitationStatus.put(GroupChat.State.STARTED,
                ImInvitationStatus.AUTO_ACCEPTED);
        // FAILED carries no cause here. Because the state table is checked first, a FAILED chat
        // yields AUTO_REJECTED_UNKNOWN_REASON even when its reason code is, say, REJECTED_SPAM.
        mGroupChatStateToInvitationStatus.put(GroupChat.State.FAILED,
                ImInvitationStatus.AUTO_REJECTED_UNKNOWN_REASON);

        mGroupChatReasonCodeToInvitationStatus = new IdentityHashMap<>();
        mGroupChatReasonCodeToInvitationStatus.put(GroupChat.ReasonCode.REJECTED_BY_REMOTE,
                ImInvitationStatus.AUTO_REJECTED_BY_REMOTE);
        mGroupChatReasonCodeToInvitationStatus.put(
                GroupChat.ReasonCode.REJECTED_BY_SECONDARY_DEVICE,
                ImInvitationStatus.AUTO_REJECTED_BY_SECONDARY_DEVICE);
        // This maps to the same status as FileTransfer's REJECTED_MAX_FILE_TRANSFERS below, so
        // both limits reach callers as AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED.
        mGroupChatReasonCodeToInvitationStatus.put(GroupChat.ReasonCode.REJECTED_MAX_CHATS,
                ImInvitationStatus.AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED);
        mGroupChatReasonCodeToInvitationStatus.put(GroupChat.ReasonCode.REJECTED_SPAM,
                ImInvitationStatus.AUTO_REJECTED_SPAM);
        mGroupChatReasonCodeToInvitationStatus
                .put(GroupChat.ReasonCode.REJECTED_BY_TIMEOUT,
                        ImInvitationStatus.AUTO_REJECTED_BY_TIMEOUT);
        mGroupChatReasonCodeToInvitationStatus
                .put(GroupChat.ReasonCode.REJECTED_BY_SYSTEM,
                        ImInvitationStatus.AUTO_REJECTED_BY_SYSTEM);

        //FileTransfer.State/FileTransfer.ReasonCode -> ImInvitationStatus
        mFileTransferStateToInvitationStatus = new IdentityHashMap<>();
        mFileTransferStateToInvitationStatus.put(FileTransfer.State.INVITED,
                ImInvitationStatus.PENDING_LOCAL_RESPONSE);
        mFileTransferStateToInvitationStatus.put(FileTransfer.State.ACCEPTING,
                ImInvitationStatus.AUTO_ACCEPTED);
        mFileTransferStateToInvitationStatus.put(FileTransfer.State.STARTED,
                ImInvitationStatus.AUTO_ACCEPTED);
        mFileTransferStateToInvitationStatus.put(FileTransfer.State.PAUSED,
                ImInvitationStatus.AUTO_ACCEPTED);
        mFileTransferStateToInvitationStatus.put(FileTransfer.State.TRANSFERRED,
                ImInvitationStatus.AUTO_ACCEPTED);
        // As with group chats, a FAILED transfer never reaches the reason-code table, so its
        // specific rejection cause is not used.
        mFileTransferStateToInvitationStatus.put(FileTransfer.State.FAILED,
                ImInvitationStatus.AUTO_REJECTED_UNKNOWN_REASON);

        mFileTransferReasonCodeToInvitationStatus = new IdentityHashMap<>();
        mFileTransferReasonCodeToInvitationStatus.put(FileTransfer.ReasonCode.REJECTED_BY_REMOTE,
                ImInvitationStatus.AUTO_REJECTED_BY_REMOTE);
        mFileTransferReasonCodeToInvitationStatus.put(
                FileTransfer.ReasonCode.REJECTED_BY_SECONDARY_DEVICE,
                ImInvitationStatus.AUTO_REJECTED_BY_SECONDARY_DEVICE);
        mFileTransferReasonCodeToInvitationStatus.put(FileTransfer.ReasonCode.REJECTED_BY_USER,
                ImInvitationStatus.AUTO_REJECTED_BY_USER);
        mFileTransferReasonCodeToInvitationStatus.put(FileTransfer.ReasonCode.REJECTED_LOW_SPACE,
                ImInvitationStatus.AUTO_REJECTED_NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE);
        mFileTransferReasonCodeToInvitationStatus
                .put(FileTransfer.ReasonCode.REJECTED_MAX_FILE_TRANSFERS,
                        ImInvitationStatus.AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED);
        mFileTransferReasonCodeToInvitationStatus
                .put(FileTransfer.ReasonCode.REJECTED_MAX_SIZE,
                        ImInvitationStatus.AUTO_REJECTED_FILE_EXCEEDS_MAX_SIZE);
        mFileTransferReasonCodeToInvitationStatus
                .put(FileTransfer.ReasonCode.REJECTED_MEDIA_FAILED,
                        ImInvitationStatus.AUTO_REJECTED_MEDIA_FAILED);
        mFileTransferReasonCodeToInvitationStatus.put(FileTransfer.ReasonCode.REJECTED_SPAM,
                ImInvitationStatus.AUTO_REJECTED_SPAM);
        mFileTransferReasonCodeToInvitationStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_TIMEOUT,
                        ImInvitationStatus.AUTO_REJECTED_BY_TIMEOUT);
        mFileTransferReasonCodeToInvitationStatus
                .put(FileTransfer.ReasonCode.REJECTED_BY_SYSTEM,
                        ImInvitationStatus.AUTO_REJECTED_BY_SYSTEM);

        //GroupChat.State -> ImGroupConversationStatus
        mRcsGroupChatStateToGroupChatState = new IdentityHashMap<>();
        mRcsGroupChatStateToGroupChatState.put(GroupChat.State.INVITED,
                ImGroupConversationStatus.INVITED);
        mRcsGroupChatStateToGroupChatState.put(GroupChat.State.ACCEPTING,
                ImGroupConversationStatus.ACCEPTING);
        mRcsGroupChatStateToGroupChatState.put(GroupChat.State.STARTED,
                ImGroupConversationStatus.STARTED);
        // INITIATING maps to the constant INITIATED; the names differ.
        mRcsGroupChatStateToGroupChatState.put(GroupChat.State.INITIATING,
                ImGroupConversationStatus.INITIATED);

        //GroupChat.ReasonCode -> ImGroupConversationStatus
        mRcsGroupChatReasonCodeToGroupChatReasonCode = new IdentityHashMap<>();
        // The ABORTED_* and FAILED_INITIATION entries are reachable only when the state is not
        // INVITED, ACCEPTING, STARTED or INITIATING.
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.ABORTED_BY_INACTIVITY,
                        ImGroupConversationStatus.ABORTED_BY_INACTIVITY);
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.ABORTED_BY_REMOTE,
                        ImGroupConversationStatus.ABORTED_BY_REMOTE);
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.ABORTED_BY_USER,
                        ImGroupConversationStatus.ABORTED_BY_USER);
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.FAILED_INITIATION,
                        ImGroupConversationStatus.FAILED_INITIATION);
        // This table turns REJECTED_BY_TIMEOUT into REJECTED_BY_INACTIVITY, while the invitation
        // table turns the same code into AUTO_REJECTED_BY_TIMEOUT.
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.REJECTED_BY_TIMEOUT,
                        ImGroupConversationStatus.REJECTED_BY_INACTIVITY);
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.REJECTED_BY_REMOTE,
                        ImGroupConversationStatus.REJECTED_BY_REMOTE);
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.REJECTED_BY_SECONDARY_DEVICE,
                        ImGroupConversationStatus.REJECTED_BY_SECONDARY_DEVICE);
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.REJECTED_MAX_CHATS,
                        ImGroupConversationStatus.REJECTED_MAX_CHATS);
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.REJECTED_SPAM,
                        ImGroupConversationStatus.REJECTED_SPAM);
        mRcsGroupChatReasonCodeToGroupChatReasonCode
                .put(GroupChat.ReasonCode.REJECTED_BY_SYSTEM,
                        ImGroupConversationStatus.REJECTED_BY_SYSTEM);

        //GroupChat.ParticipantStatus -> ImParticipantStatus
        mRcsParticipantStatusToParticipantStatus = new IdentityHashMap<>();
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.INVITE_QUEUED,
                ImParticipantStatus.INVITE_QUEUED);
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.INVITING,
                ImParticipantStatus.INVITING);
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.INVITED,
                ImParticipantStatus.INVITED);
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.CONNECTED,
                ImParticipantStatus.CONNECTED);
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.DISCONNECTED,
                ImParticipantStatus.DISCONNECTED);
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.DEPARTED,
                ImParticipantStatus.DEPARTED);
        // ImParticipantStatus.FAILED is also asParticipantStatus's fallback for unmapped input, so
        // a FAILED result can come from either path.
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.FAILED,
                ImParticipantStatus.FAILED);
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.DECLINED,
                ImParticipantStatus.DECLINED);
        mRcsParticipantStatusToParticipantStatus.put(GroupChat.ParticipantStatus.TIMEOUT,
                ImParticipantStatus.TIMEOUT);

    }

    /**
     * Tries the state table, then the reason-code table, then reports and falls back. For example,
     * (STARTED, any code) gives AUTO_ACCEPTED. An unmapped state with REJECTED_LOW_SPACE gives
     * AUTO_REJECTED_NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE. A null argument finds no entry, because
     * IdentityHashMap.get returns null for a key that was never put.
     */
    static ImInvitationStatus asInvitationStatus(FileTransfer.State state,
            FileTransfer.ReasonCode reasonCode) {

        ImInvitationStatus status;

        // The assignment inside the condition keeps the looked-up value, so the table is read only
        // once.
        if ((status = mFileTransferStateToInvitationStatus.get(state)) != null) {
            return status;
        }

        if ((status = mFileTransferReasonCodeToInvitationStatus.get(reasonCode)) != null) {
            return status;
        }

        // The reported text reads "Unmapped file transfer invitation status <state>/<reasonCode>
        // detected!".
        ErrorUtil.handleUnsupportedCase(LogUtil.log(
                "Unmapped file transfer invitation status ").add(state).add("/")
                .add(reasonCode).add(" detected!").toString()
        );

        // Reached only if the report call returns; the pair is then treated as accepted.
        return ImInvitationStatus.AUTO_ACCEPTED;

    }

    /**
     * Uses the same order as the file transfer overload. For example, (FAILED, REJECTED_BY_REMOTE)
     * gives AUTO_REJECTED_UNKNOWN_REASON because the state matches first.
     */
    static ImInvitationStatus asInvitationStatus(GroupChat.State state,
            GroupChat.ReasonCode reasonCode) {

        ImInvitationStatus status;

        if ((status = mGroupChatStateToInvitationStatus.get(state)) != null) {
            return status;
        }

        if ((status = mGroupChatReasonCodeToInvitationStatus.get(reasonCode)) != null) {
            return status;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log(
                "Unmapped group chat invitation status ").add(state).add("/")
                .add(reasonCode).add(" detected!").toString()
        );

        // Reached only if the report call returns; an unmapped group chat invitation then reads as
        // accepted.
        return ImInvitationStatus.AUTO_ACCEPTED;

    }

    /**
     * The same (FAILED, REJECTED_BY_REMOTE) pair gives REJECTED_BY_REMOTE here, because FAILED has
     * no entry in the state table and the lookup falls through to the reason code.
     */
    static ImGroupConversationStatus asGroupChatStatus(GroupChat.State state,
            GroupChat.ReasonCode reasonCode) {

        ImGroupConversationStatus status;

        if ((status = mRcsGroupChatStateToGroupChatState.get(state)) != null) {
            return status;
        }

        if ((status = mRcsGroupChatReasonCodeToGroupChatReasonCode.get(reasonCode)) != null) {
            return status;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log(
                "Unmapped group chat status ").add(state).add("/")
                .add(reasonCode).add(" detected!").toString()
        );

        // Reached only if the report call returns; unknown group chat input becomes FAILED.
        return ImGroupConversationStatus.FAILED;

    }

    /**
     * Uses a single lookup with no reason code, so a null or unmapped status goes straight to the
     * report.
     */
    static ImParticipantStatus asParticipantStatus(GroupChat.ParticipantStatus status) {

        ImParticipantStatus imParticipantStatus = mRcsParticipantStatusToParticipantStatus.get(
                status);

        if (imParticipantStatus != null) {
            return imParticipantStatus;
        }

        ErrorUtil.handleUnsupportedCase(LogUtil.log(
                "Unmapped participant status ").add(status).add(" detected!").toString()
        );

        // Reached only if the report call returns.
        return ImParticipantStatus.FAILED;

    }

}
