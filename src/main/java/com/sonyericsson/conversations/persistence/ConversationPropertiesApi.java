package com.sonyericsson.conversations.persistence;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationProperties;

/**
 * The conversation properties interface
 */
public interface ConversationPropertiesApi {
        /**
         * This method returns the conversation properties for a given conversation Id.
         *
         * @param id The ConversationId
         * @return ConversationProperties for the given conversation Id
         */
        ConversationProperties getProperties(ConversationId id);

        /**
         * Replaces the Properties for a given a set of Properties.
         *
         * @param properties the properties to update
         */
        void replaceProperties(ConversationProperties properties);
}
