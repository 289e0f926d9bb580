package com.velnenor.jms.setting;

import android.content.Context;

import com.velnenor.jms.exception.ImGenericException;

import java.nio.charset.Charset;

/**
 * Interface for settings related operations.
 *
 */
public interface ImSettingApi {

    /**
     * The file resize options supported by instant messaging.
     */
    enum FileResizeOption {
        /** Always resize sent images. */
        ALWAYS_RESIZE,
        /** Always ask the user whether to resize sent images. */
        ALWAYS_ASK,
        /** Never resize sent images. */
        NEVER_RESIZE
    }

    /**
     * The messaging methods used by the different components of software.
     */
    enum MessagingMethod {
        /** Automatically choose messaging method. */
        AUTOMATIC,
        /** Always use RCS as messaging method. */
        RCS,
        /** Always use a non-RCS messaging method. */
        NON_RCS
    }

    /**
     * The client modes supported by instant messaging.
     */
    enum ClientMode {
        /** Client mode when instant messaging is not available. */
        NO_CLIENT,
        /**
         * Integrated client mode.
         * <p>
         * The 'telephony' mode for the client.
         * <p>
         * The UI will not show RCS presentation of a contact. Telephony experience
         * is the focus and any application UI may only show a contact by the
         * non-RCS presentation, if at all.
         * </p>
         */
        INTEGRATED,
        /**
         * Converged client mode.
         * <p>
         * The 'chat' mode for the client.
         * <p>
         * The UI will only show RCS presentation of a contact. Non-RCS (e.g. SMS)
         * encounters may be shown together with the contact.
         * </p>
         */
        CONVERGED,
        /**
         * Seamless client mode.
         * <p>
         * The 'hybrid' mode for the client.
         * <p>
         * The UI will show both RCS and non-RCS presentation of a contact.
         * The two instances of the contact may be accessible from the same
         * application UI.
         * </p>
         */
        SEAMLESS
    }

    /**
     * Get the minimum allowed number of participants in a group conversation,
     * not counting the user.
     * @return Number of participants.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    int getMinGroupConversationParticipants() throws ImGenericException;

    /**
     * Get the maximum allowed number of participants in a group conversation,
     * not counting the user.
     * @return Number of participants.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    int getMaxGroupConversationParticipants() throws ImGenericException;

    /**
     * Get the maximum message length in characters allowed for one one one
     * conversations.
     * @return Maximum message length in characters.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    int getMaxOne2OneConversationMessageLength() throws ImGenericException;

    /**
     * Get the maximum message length in characters allowed for group
     * conversations.
     * @return Maximum message length in characters.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    int getMaxGroupConversationMessageLength() throws ImGenericException;

    /**
     * Get the maximum subject length in characters for group conversations.
     * @return Maximum subject length in characters.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    int getMaxGroupConversationSubjectLength() throws ImGenericException;

    /**
     * Get the maximum size of files, in bytes.
     * @return Size in bytes.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    long getFileMaxSize() throws ImGenericException;

    /**
     * Get the warning size of files in bytes. When this threshold is reached,
     * the user will be notified about a large file transfer.
     * @return Size in bytes.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    long getFileWarningSize() throws ImGenericException;

    /**
     * Tells if the auto-accept mode can be changed by the user application.
     * @return <code>true</code> if autoAccept Mode is changeable, <code>false</code> otherwise
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    boolean isFileTransferAutoAcceptModeChangeable() throws ImGenericException;

    /**
     * Sets the auto-accept mode in the configuration.
     * @param value <code>true</code> if autoAccept Mode is true, <code>false</code> otherwise
     * @throws ImGenericException if it was not possible to update the setting. See cause
     *             for further details.
     */
    void setFileTransfersAutoAccepted(boolean value) throws ImGenericException;

    /**
     * Get the behavior to apply when a picture is about to be sent.
     * @return The resizing behavior.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    FileResizeOption getFileResizeOption() throws ImGenericException;

    /**
     * Set the behavior to apply when a picture is about to be sent.
     * @param option The resizing behavior.
     * @throws ImGenericException if it was not possible to update the setting. See cause
     *             for further details.
     */
    void setFileResizeOption(FileResizeOption option) throws ImGenericException;

    /**
     * Get the composing timeout.
     * @return Timeout value.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    long getComposingTimeout() throws ImGenericException;

    /**
     * Tells whether instant messaging is configured.
     * @return <code>true</code> if it is configured, <code>false</code> otherwise.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    boolean isConfigured() throws ImGenericException;

    /**
     * Register callback for changed provisioning values.
     * @param changeListener The provisioning change listener to register.
     */
    void registerProvisioningChangeListener(ImProvisioningChangeListener changeListener);

    /**
     * Unregister callback for changed provisioning values.
     * @param changeListener The provisioning change listener to unregister.
     */
    void unregisterProvisioningChangeListener(ImProvisioningChangeListener changeListener);

    /**
     * Get the client mode.
     * @return The client mode.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     */
    ClientMode getClientMode() throws ImGenericException;

    /**
     * Get the text message charset.
     * @return The text message charset.
     * @throws ImGenericException in error cases.
     */
    Charset getTextMessageCharset() throws ImGenericException;

    /**
     * Checks if branding policy is set to fully branded.
     * @return {@code true} if branding policy is set to fully branded otherwise {@code false}.
     */
    boolean isBrandingPolicyFullyBranded();

    /**
     * Get the RCS settings availability.
     * @param context The application context.
     * @return {@code true} if rcs settings are available otherwise {@code false}.
     */
    boolean isRcsSettingsAvailable(Context context);
}
