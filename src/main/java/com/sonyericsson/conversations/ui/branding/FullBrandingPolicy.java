/*
 * Shows the joyn conversation indicator only when the IM environment is available and not disabled
 * or disconnected. It also depends on the conversation type: group chats are always branded, and
 * one-to-one chats only if the peer is a known IM contact. Contacts are always branded, and the
 * full-branding title and setup wizard are enabled.
 */
package com.sonyericsson.conversations.ui.branding;

import android.view.View;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.jms.environment.ImEnvironmentApi;

/**
 * Full branding policy. Conversations are branded with joyn unless the joyn service is
 * unavailable, disabled or disconnected. Contacts are always branded.
 */
public final class FullBrandingPolicy implements BrandingPolicy {
    @Override
    public int getJoynConversationIndicatorVisibility(ConversationId id) {
        ImEnvironmentApi imEnvironmentApi = ApiHolder.getApis().getImEnvironmentApi();
        // With no IM environment, no conversation is branded.
        if (imEnvironmentApi == null) {
            return View.GONE;
        }
        switch (imEnvironmentApi.getConnectionStatus()) {
            case SERVICE_DISABLED:
            case SERVICE_DISCONNECTED:
                return View.GONE;
            default:
                switch (id.getType()) {
                    case JOYN_GROUP_CONVERSATION:
                        return View.VISIBLE;
                    case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                        // A mixed one-to-one conversation is branded only if its IM peer is a
                        // known contact; otherwise it falls back to hidden.
                        if (ApiHolder.getApis()
                                .getImContactApi()
                                .isContact(id.getImConversationId().asOne2OneId())) {
                            return View.VISIBLE;
                        }
                        return View.GONE;
                    case XMS_CONVERSATION:
                    case NO_CONVERSATION:
                        return View.GONE;
                    default:
                        // An unknown type is reported but still treated as hidden, so callers
                        // always get GONE or VISIBLE.
                        ErrorUtil.handleUnsupportedCase("Unknown conversation type " + id.getType());
                        return View.GONE;
                }
        }
    }

    @Override
    public int getJoynContactIndicatorVisibility() {
        return View.VISIBLE;
    }

    @Override
    public int getJoynSettingsPreferenceCategoryTitleResId() {
        return R.string.conversations_strings_settings_fully_branded_rcs_title_txt;
    }

    @Override
    public boolean isSetupWizardEnabled() {
        // Always enabled for full branded devices
        return true;
    }
}
