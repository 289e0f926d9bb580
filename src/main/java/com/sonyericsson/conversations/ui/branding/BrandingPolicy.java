package com.sonyericsson.conversations.ui.branding;

import com.sonyericsson.conversations.conversation.ConversationId;

/**
 * Policy interface which determines the behavior of branding with joyn.
 */
public interface BrandingPolicy {
    /**
     * Get the visibility of the joyn indicator for the given conversation
     * @param conversationId The given conversation id
     * @return The visibility GONE|VISIBLE
     */
    int getJoynConversationIndicatorVisibility(ConversationId conversationId);

    /**
     * Get the visibility of the joyn indicator for contacts
     * @return The visibility GONE|VISIBLE
     */
    int getJoynContactIndicatorVisibility();

    /**
     * Get the id of the settings preference category title when joyn / rcs is enabled
     * @return The resource id of the title
     */
    int getJoynSettingsPreferenceCategoryTitleResId();

    /**
     * Check if the optional setup wizard should be enabled for the user
     * @return true if the user should be able to go through the wizard, false otherwise
     */
    boolean isSetupWizardEnabled();
}
