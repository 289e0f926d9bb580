/*
 * Builds the string key for a conversation from its type, thread info and IM id, with a prefix
 * naming the kind of key. The two special cases, no source at all and SIM messages, are settled
 * before the type switch. xMS one-to-one and joyn one-to-one keys both run addresses through the
 * phone number normalizer.
 */
package com.sonyericsson.conversations.conversation;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.util.PhoneNumberFormatUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.exception.NotAPhoneNumberException;
import com.velnenor.jms.ImConversationId;

import java.util.UUID;

/**
 * Utility class for creating keys for the various conversation types.
 */
public final class ConversationIdKeyFactory {
    public static String fromConversationSources(ConversationId.Type conversationType,
            ThreadIdInfo threadIdInfo, ImConversationId imConversationId) {
        // Neither a thread id nor an IM conversation id: use a random key.
        if (threadIdInfo.mThreadId == ConversationId.THREAD_ID_NONE
                && imConversationId == ConversationId.IM_CONVERSATION_ID_NONE) {
            // A new UUID is made on each call, so repeated calls for the same empty sources give
            // different keys.
            return "indeterminate:" + UUID.randomUUID().toString();
        }

        // This is checked before the type, so thread id 0 gives "sim:all" whatever the
        // conversation type.
        if (threadIdInfo.mThreadId == ConversationId.THREAD_ID_SIM_MESSAGES) {
            return "sim:all";
        }

        switch (conversationType) {
            case XMS_CONVERSATION:
                return createConversationIdKeyXms(threadIdInfo);
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                return createConversationIdKeyJoynOne2One(imConversationId);
            case JOYN_GROUP_CONVERSATION:
                return "chat-group:" + imConversationId.toString();
            default:
                // Any other type, such as NO_CONVERSATION, goes to the error handler; if that
                // returns, the shared invalid key is used.
                ErrorUtil.handleUnsupportedCase("Couldn't create ConversationId for conversation type " + conversationType);
                return "invalid-conversation-id";
        }
    }

    private static String createConversationIdKeyJoynOne2One(ImConversationId imConversationId) {
        String key = imConversationId.asOne2OneId().toString();

        try {
            // If the id is not a phone number, the raw one-to-one id string stays as the key.
            key = PhoneNumberFormatUtil.formatNumberToKey(key);
        } catch (NotAPhoneNumberException e) {
            // Not a phone number, keep the id as it is
        }

        // This uses the same prefix as the xMS one-to-one key.
        return "one2one:" + key;
    }

    private static String createConversationIdKeyXms(ThreadIdInfo threadIdInfo) {
        // Without an address, look up the thread id info from the thread id.
        if (threadIdInfo.mAddress == null) {
            Apis apis = ApiHolder.getApis();
            if (apis != null) {
                // The looked-up info replaces the passed one. Without Apis the original info is
                // kept, and since its address is null it gets keyed by thread id.
                threadIdInfo = apis.getConversationManager().getThreadIdInfoFromThreadId(threadIdInfo.mThreadId);
            }
            if (threadIdInfo == null) {
                return "invalid-conversation-id";
            }
        }

        if (threadIdInfo.mIsGroup) {
            // Groups are keyed by thread id alone; for example, thread 42 gives "xms-group:42".
            return "xms-group:" + Long.toString(threadIdInfo.mThreadId);
        }

        String key;

        if (threadIdInfo.mAddress == null) {
            // This runs only when the lookup was skipped or gave no address.
            key = Long.toString(threadIdInfo.mThreadId);
        } else {
            try {
                key = PhoneNumberFormatUtil.formatNumberToKey(threadIdInfo.mAddress);
            } catch (NotAPhoneNumberException e1) {
                // Not a phone number, use the raw address.
                key = threadIdInfo.mAddress;
            }
        }

        return "one2one:" + key;
    }
}
