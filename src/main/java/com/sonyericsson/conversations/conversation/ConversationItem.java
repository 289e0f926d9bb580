package com.sonyericsson.conversations.conversation;

/**
 * Representation of a conversation item.
 * Can be a XMS, JOYN or Draft conversation entity.
 *
 */
public final class ConversationItem implements Comparable {

    /**
     * Conversation id.
     */
    public ConversationId conversationId = GenericConversationId.CONVERSATION_ID_NONE;

    /**
     * Type of snippet.
     */
    public int snippetType = 0;

    /**
     * Snippet of the conversation.
     */
    public String snippet = null;

    /**
     * Snippet charset.
     */
    public int snippetCharset = 0;

    /**
     * Single address of the conversation.
     */
    public String address = null;

    /**
     * Recipient ids of the conversation.
     */
    public String recipientIds = null;

    /**
     * Date of the conversation, used for ordering.
     */
    public long date = 0;

    /**
     * SIM used.
     */
    public int simUsed = 0;

    /**
     * Orders newest first: a later date sorts before an earlier one. Items with the same date
     * compare as 0 even when equals() is false.
     */
    @Override
    public final int compareTo(final Object theOther) {
        // Passing anything other than a ConversationItem throws ClassCastException.
        final ConversationItem other = (ConversationItem) theOther;

        if (this.date < other.date) {
            return 1;
        }

        if (this.date > other.date) {
            return -1;
        }

        return 0;
    }

    /**
     * Creates a new conversation item.
     */
    public ConversationItem() {
        super();
    }

    /**
     * Creates a new conversation item by copying the values from another.
     *
     * @param item The item to copy.
     */
    public ConversationItem(final ConversationItem item) {
        super();

        // Fields are copied by reference; the conversation id object is shared with the source
        // item.
        this.conversationId = item.conversationId;
        this.snippetType = item.snippetType;
        this.snippet = item.snippet;
        this.snippetCharset = item.snippetCharset;
        this.address = item.address;
        this.recipientIds = item.recipientIds;
        this.date = item.date;
        this.simUsed = item.simUsed;
    }

    /**
     * Method to disable hash usage on class.
     *
     * @return Unsupported
     */
    @Override
    public final int hashCode() {
        // equals() compares keys, but this hash is disabled, so items can never be used as HashMap
        // keys or in HashSet.
        throw new UnsupportedOperationException(
                "This class does not support usage in hash based structures");
    }

    @Override
    public final boolean equals(final Object theOther) {
        if (!(theOther instanceof ConversationItem)) {
            return false;
        }

        ConversationItem other = (ConversationItem) theOther;
        // Two items are equal when their conversation ids have the same key, whatever their dates
        // or snippets.
        return this.conversationId.getKey().equals(other.conversationId.getKey());
    }

    @Override
    public final String toString() {
        StringBuilder theResult = new StringBuilder();
        theResult.append("[conversationId=");
        theResult.append(this.conversationId.toString());
        theResult.append(", timestamp=");
        theResult.append(this.date);
        theResult.append(", address=");
        theResult.append(this.address);
        theResult.append(", snippet=");
        theResult.append(this.snippet);
        theResult.append("]");

        return theResult.toString();
    }
}
