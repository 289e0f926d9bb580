package com.sonyericsson.conversations.ui;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationId.Type;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.ui.Composer.SendingTechnology;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.environment.ImEnvironmentApi.ConnectionStatus;
import com.velnenor.jms.setting.ImProvisioningChangeListener;

import java.security.InvalidParameterException;

/**
 * Class that holds the IM sending state of a Composer: its IM capabilities, the conversation
 * and the sending technology to use.
 */
public final class ImComposerHelper implements ImProvisioningChangeListener {

    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Internal message type codes returned by getMsgTypeBasedOnComposerCapabilities.
     */
    private static final int MESSAGE_TYPE_XMS = 0;
    private static final int MESSAGE_TYPE_MMS = 1;
    private static final int MESSAGE_TYPE_IM = 2;

    Conversation mConversation;

    /**
     * Editor fragment listener that is notified when provisioning data has changed.
     */
    private EditorFragmentListener mEditorfragmentListener;

    boolean mIsComposerImFileTransferCapable;
    boolean mIsComposerImTextCapable;
    /**
     * UNKNOWN means no override; getSendingTechnology then falls back to the conversation type.
     */
    SendingTechnology mForceSendingTechnology = SendingTechnology.UNKNOWN;

    ImComposerHelper(Conversation conversation) {
        setConversation(conversation);
    }

    /**
     * Sets the conversation; a joyn group conversation forces joyn as sending technology.
     */
    protected final void setConversation(Conversation newConversation) {
        mConversation = newConversation;
        // Only ever sets JOYN; switching to a non-group conversation does not reset an earlier
        // forced JOYN.
        if (newConversation.getId().getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION) {
            mForceSendingTechnology = SendingTechnology.JOYN;
        }
    }

    /**
     * Sets the editor fragment listener that is notified on provisioning change.
     * @param editorFragmentListener newly created editor fragment listener.
     */
    public final synchronized void setEditorFragmentListener(EditorFragmentListener editorFragmentListener) {
        mEditorfragmentListener = editorFragmentListener;
    }

    /**
     * Returns the message type based on the given content, the capabilities of the composer
     * and the used conversation.
     *
     * @param hasText is true if the message has text
     * @param hasMedia is true if the message has media
     * @param hasSubject is true if the message has a subject
     * @param needsMms is true if the content needs mms
     * @return MESSAGE_TYPE_IM, MESSAGE_TYPE_MMS or MESSAGE_TYPE_XMS.
     *         A message with a subject in a conversation with a single participant never gives
     *         MESSAGE_TYPE_IM.
     */
    final int getMsgTypeBasedOnComposerCapabilities(boolean hasText,
            boolean hasMedia,
            boolean hasSubject,
            boolean needsMms) {
        int messageType;
        // A message with a subject to exactly one participant is decided between MMS and XMS
        // only, before any IM capability is checked.
        if (hasSubject && mConversation.hasParticipants() && mConversation.getParticipants().size() == 1) {
            if (MmsConfig.getMmsEnabled() && needsMms) {
                messageType = MESSAGE_TYPE_MMS;
            } else {
                // mms disabled or not available
                messageType = MESSAGE_TYPE_XMS;
            }
        } else if ((mIsComposerImTextCapable && hasText && !hasMedia)
                || (mIsComposerImFileTransferCapable && hasMedia && !hasText)
                || (mIsComposerImTextCapable && hasSubject && !hasText && !hasMedia)
                || (mIsComposerImTextCapable && mIsComposerImFileTransferCapable && hasText && hasMedia)) {
            messageType = MESSAGE_TYPE_IM;
        } else if (MmsConfig.getMmsEnabled() && needsMms) {
            messageType = MESSAGE_TYPE_MMS;
        } else {
            // mms disabled or not available
            messageType = MESSAGE_TYPE_XMS;
        }
        return messageType;
    }

    /**
     * Reports if the editor is capable of sending Im file transfers taking into account if the conversation is a joyn one.
     * @return true if the editor is capable of sending Im file transfers.
     */
    final boolean isImFileTransferCapable() {
        // it can send file transfers if joyn is forced OR the composer is IM file transfer capable.
        return (mForceSendingTechnology == SendingTechnology.JOYN) || mIsComposerImFileTransferCapable;
    }

    /**
     * Query if this conversation should be rendered as a XMS, Joyn or Joyn, XMS conversation.
     */
    final SendingTechnology getSendingTechnology() {
        // A forced technology wins over the conversation type.
        if (mForceSendingTechnology == SendingTechnology.XMS) {
            return SendingTechnology.XMS;
        } else if (mForceSendingTechnology == SendingTechnology.JOYN) {
            return SendingTechnology.JOYN;
        }

        final Type conversationType = mConversation.getId().getType();

        switch (conversationType) {
            case XMS_CONVERSATION:
                return SendingTechnology.XMS;

            case JOYN_GROUP_CONVERSATION:
                return SendingTechnology.JOYN;

            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();
                // A missing contact API is treated the same as a contact who is not a joyn user.
                if (imContactApi == null || !imContactApi.isContact(mConversation.getId().getImConversationId().asOne2OneId())) {
                    // Contact is non-Joyn user
                    return SendingTechnology.XMS;
                }
                // Falls through
            case NO_CONVERSATION: {
                final ImEnvironmentApi imEnvironmentApi = ApiHolder
                        .getApis().getImEnvironmentApi();
                // UNKNOWN is returned while joyn might still work, so the choice is left open; a
                // missing environment API counts as disabled.
                if (imEnvironmentApi != null && imEnvironmentApi.getConnectionStatus() != ConnectionStatus.SERVICE_DISABLED) {
                    // Joyn not disabled and thus perhaps possible
                    return SendingTechnology.UNKNOWN;
                } else {
                    return SendingTechnology.XMS;
                }
            }
            default:
                // Any new conversation type must be added here or this throws at render time.
                throw new InvalidParameterException("Unknown conversation type : " + conversationType);
        }
    }

    /**
     * Called when provisioning data has changed.
     * Replaces the conversation with a newly created one for the same id and notifies the
     * editor fragment listener.
     */
    @Override
    public final void onProvisioningDataChanged() {
        final ConversationId conversationId = mConversation.getId();

        ConversationManager conversationManager = ApiHolder.getApis().getConversationManager();
        // The cached entry is dropped first so reuseOrCreateConversation builds a fresh
        // conversation with the new provisioning data.
        conversationManager.removeConversationFromCache(conversationId);
        Conversation conversation = conversationManager.reuseOrCreateConversation(conversationId);

        if (DEBUG) {
            LogUtil.log("Old conversation id: ").add(mConversation.getId())
                   .add(", updated conversation id: ").add(conversation.getId())
                   .flushAsDebug();
        }
        // setConversation may force JOYN if the rebuilt conversation is a joyn group.
        setConversation(conversation);
        // Copied to a local so a concurrent setEditorFragmentListener(null) cannot cause a null
        // call between check and use.
        EditorFragmentListener editorFragmentListener = mEditorfragmentListener;
        if (editorFragmentListener != null) {
            editorFragmentListener.notifyProvisioned();
        }
    }
}
