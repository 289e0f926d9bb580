/*
 * Conversation id that pairs an SMS/MMS thread id (-1 for none) with an IM conversation id
 * (IM_CONVERSATION_ID_NONE for none) and a string key. The two constructors that take a thread
 * derive the key from the type, the thread info and the IM id through ConversationIdKeyFactory.
 * fromKeyOnly stores the key as given, with no thread and no IM id. getType works out the type
 * from which parts are present. equals and hashCode use the thread id and IM id but ignore the
 * key.
 */
package com.sonyericsson.conversations.conversation;

import com.velnenor.jms.ImConversationId;

/**
 * A conversationId that can be created from any combination of thread id, IM conversation id
 * or key.
 */
public class GenericConversationId implements ConversationId {

    /**
     * With thread -1 and no IM id, getType reports NO_CONVERSATION for this shared constant.
     */
    public static final ConversationId CONVERSATION_ID_NONE =
            fromThreadIdAndImConversationId(
                    -1L, ConversationId.IM_CONVERSATION_ID_NONE);
    private static final long serialVersionUID = 1L;

    private final long mThreadId;

    private ImConversationId mImConversationId;

    private final String mKey;

    private GenericConversationId(long threadId, ImConversationId jmsId) {
        mThreadId = threadId;
        mImConversationId = jmsId;
        // Passing null as the second argument selects the String overload of ThreadIdInfo, so the
        // info is never marked as a group.
        ThreadIdInfo threadIdInfo = new ThreadIdInfo(null,
                null, mThreadId);
        // getType reads mThreadId and mImConversationId, so both must be assigned before the key
        // is built.
        mKey = ConversationIdKeyFactory.fromConversationSources(
                getType(), threadIdInfo, mImConversationId);
    }

    private GenericConversationId(ThreadIdInfo threadIdInfo, ImConversationId jmsId) {
        mThreadId = threadIdInfo.mThreadId;
        mImConversationId = jmsId;
        mKey = ConversationIdKeyFactory.fromConversationSources(
                getType(), threadIdInfo, mImConversationId);
    }

    private GenericConversationId(String key) {
        // A key-only id has type NO_CONVERSATION. Because equals and hashCode ignore the key, two
        // key-only ids with different keys compare equal.
        mThreadId = -1L;
        mImConversationId = ConversationId.IM_CONVERSATION_ID_NONE;
        mKey = key;
    }

    public static ConversationId fromKeyOnly(String key) {
        return new GenericConversationId(key);
    }

    public static ConversationId fromThreadIdOnly(long threadId) {
        return new GenericConversationId(threadId, ConversationId.IM_CONVERSATION_ID_NONE);
    }

    public static ConversationId fromThreadIdInfo(ThreadIdInfo threadIdInfo) {
        return new GenericConversationId(threadIdInfo, ConversationId.IM_CONVERSATION_ID_NONE);
    }

    public static ConversationId fromImConversationIdOnly(
            ImConversationId imConversationId) {
        return new GenericConversationId(
                -1L, imConversationId);
    }

    public static ConversationId fromThreadIdAndImConversationId(
            long threadId, ImConversationId imConversationId) {
        return new GenericConversationId(threadId, imConversationId);
    }

    @Override
    public Type getType() {
        // Type table: (-1, none) gives NO_CONVERSATION and (-1, group) gives
        // JOYN_GROUP_CONVERSATION. A real thread with no IM id gives XMS_CONVERSATION. Every other
        // combination, including a thread paired with a group IM id, gives
        // XMS_AND_JOYN_ONE2ONE_CONVERSATION.
        if (mThreadId == -1L) {
            if (mImConversationId == ConversationId.IM_CONVERSATION_ID_NONE) {
                return Type.NO_CONVERSATION;
            }

            if (mImConversationId.isGroupId()) {
                return Type.JOYN_GROUP_CONVERSATION;
            }
        }

        if (mImConversationId == ConversationId.IM_CONVERSATION_ID_NONE) {
            return Type.XMS_CONVERSATION;
        } else {
            return Type.XMS_AND_JOYN_ONE2ONE_CONVERSATION;
        }

    }

    @Override
    public long getThreadId() {
        return mThreadId;
    }

    @Override
    public ImConversationId getImConversationId() {
        return mImConversationId;
    }

    @Override
    public String toString() {
        return "conversationId = '" + mKey + "'" +
                "threadId = " + mThreadId + " " +
                "imConversationId = '" + mImConversationId + "'";
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public int hashCode() {
        final String toHash;
        // Hashes the string form: thread 42 alone hashes "42", and with an IM id it hashes the IM
        // id string followed by "_42", matching the fields equals compares.
        if (mImConversationId == ConversationId.IM_CONVERSATION_ID_NONE) {
            toHash = String.valueOf(mThreadId);
        } else {
            toHash = new StringBuilder(mImConversationId.toString()).append("_")
                    .append(String.valueOf(mThreadId)).toString();
        }
        return toHash.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof GenericConversationId)) {
            return false;
        }

        GenericConversationId other = (GenericConversationId) o;
        if (other.mThreadId != mThreadId) {
            return false;
        }

        // The none marker is compared by reference, and any other IM id is compared with equals.
        if (other.mImConversationId == ConversationId.IM_CONVERSATION_ID_NONE) {
            return mImConversationId == ConversationId.IM_CONVERSATION_ID_NONE;
        }

        return other.mImConversationId.equals(mImConversationId);
    }
}
