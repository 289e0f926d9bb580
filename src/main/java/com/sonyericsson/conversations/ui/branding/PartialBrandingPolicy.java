/*
 * Hides every joyn indicator regardless of conversation, uses the partial-branding settings title,
 * and turns off the setup wizard.
 */
package com.sonyericsson.conversations.ui.branding;

import android.view.View;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;

/**
 * Partial branding policy. Contacts and conversations are never branded.
 */
public final class PartialBrandingPolicy implements BrandingPolicy {

    @Override
    public int getJoynConversationIndicatorVisibility(ConversationId ignored) {
        // The conversation id is not examined; every conversation gets GONE.
        return View.GONE;
    }

    @Override
    public int getJoynContactIndicatorVisibility() {
        return View.GONE;
    }

    @Override
    public int getJoynSettingsPreferenceCategoryTitleResId() {
        return R.string.conversations_strings_settings_partially_branded_rcs_title_txt;
    }

    @Override
    public boolean isSetupWizardEnabled() {
        // Always disabled for partial branded devices.
        return false;
    }
}
