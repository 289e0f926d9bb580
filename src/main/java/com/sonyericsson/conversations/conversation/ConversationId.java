package com.sonyericsson.conversations.conversation;

import com.velnenor.jms.ImConversationId;

import java.io.Serializable;

/**
 *
 * Interface for a conversation id.
 *
 */
public interface ConversationId extends Serializable {
    /**
     * Enum that specify a conversation type.
     *
     */
    public static enum Type {
        /**
         * Represents an unknown.
         */
        NO_CONVERSATION,

        /**
         * Indicates that the conversation is based on xMS.
         */
        XMS_CONVERSATION,

        /**
         * Indicates that the conversation is based on one-to-one joyn.
         */
        XMS_AND_JOYN_ONE2ONE_CONVERSATION,

        /**
         * Indicates that the conversation is based on group joyn.
         */
        JOYN_GROUP_CONVERSATION
    }

    /**
     * No thread id.
     */
    static final int THREAD_ID_NONE = -1;

    /**
     * Sim messages.
     */
    static final int THREAD_ID_SIM_MESSAGES = 0;

    /**
     * No IM conversation id.
     */
    static final ImConversationId IM_CONVERSATION_ID_NONE = null;

    /**
     * Returns IM_CONVERSATION_ID_NONE, which is null, when there is no IM conversation.
     */
    ImConversationId getImConversationId();

    /**
     * THREAD_ID_NONE (-1) means no thread and THREAD_ID_SIM_MESSAGES (0) means the shared SIM
     * messages thread.
     */
    long getThreadId();

    /**
     * Key of the form "prefix:value", such as "one2one:..." or "sim:all"; caches and
     * ConversationItem.equals compare by it.
     */
    String getKey();

    /**
     * To get the type of the conversation.
     *
     * @return the type of the conversation.
     */
    public Type getType();
}
