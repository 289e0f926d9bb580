package com.sonyericsson.conversations.conversation;

import android.text.SpannableStringBuilder;

import com.sonyericsson.conversations.model.Participant;

import java.util.List;

/**
 * API for getting information about ConversationItems.
 */
public interface ConversationItemApi {

    /**
     * Let clients subscribe for changes to conversation items.
     */
    public interface ContentChangedListener {

        /**
         * Called when any conversation item has changed.
         */
        void onConversationItemChanged();
    }

    /**
     * Listeners are told through onConversationItemChanged when any conversation item changes.
     */
    void addContentChangedListener(ContentChangedListener listener);

    /**
     * Removes a listener added with addContentChangedListener.
     */
    void removeContentChangedListener(ContentChangedListener listener);

    /**
     * Returns whether or not the conversation items have been loaded.
     */
    boolean isConversationItemsLoaded();

    /**
     * Gets all joyn conversation items.
     */
    List<ConversationItem> getImItems();

    /**
     * Gets all xms conversation items.
     */
    List<ConversationItem> getXmsItems();

    /**
     * Gets all draft conversation items.
     */
    List<ConversationItem> getDraftItems();


    /**
     * Returns whether or not there are any known conversations.
     *
     * @return true if a conversation is detected.
     */
    boolean haveConversations();

    /**
     * Returns the projection used for the xms query.
     *
     * @return the projection used for the xms query.
     */
    String[] getXmsProjection();

    /**
     * Initiates a reload of all conversation item lists.
     */
    void reloadAllConversationItems();

    /**
     * Get conversation name.
     *
     * @param conversationId the id of the conversation item to work with.
     * @param recipients the list of recipients for that conversation.
     * @param name the name of the conversation.
     * @param flags flags for building the name.
     * @return The conversation name.
     */
    SpannableStringBuilder getConversationName(ConversationId conversationId,
            List<Participant> recipients, String name, int flags);
}
