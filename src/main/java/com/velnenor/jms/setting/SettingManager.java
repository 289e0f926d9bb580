package com.velnenor.jms.setting;

import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;

import com.garvivan.services.rcs.CommonServiceConfiguration;
import com.garvivan.services.rcs.CommonServiceConfiguration.MessagingMode;
import com.garvivan.services.rcs.RcsGenericException;
import com.garvivan.services.rcs.RcsPersistentStorageException;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;
import com.garvivan.services.rcs.RcsUnsupportedOperationException;
import com.garvivan.services.rcs.chat.ChatService;
import com.garvivan.services.rcs.chat.ChatServiceConfiguration;
import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.filetransfer.FileTransferService;
import com.garvivan.services.rcs.filetransfer.FileTransferServiceConfiguration;
import com.garvivan.services.rcs.filetransfer.FileTransferServiceConfiguration.ImageResizeOption;
import com.velnenor.jms.environment.ConnectionStatusReader;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImGenericException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class provides methods to retrieve settings regarding IM. The values are provided over RCS
 * API.
 *
 */
public class SettingManager implements ImSettingApi {

    /**
     * Enum constants are singletons, so an IdentityHashMap keyed on them behaves like an EnumMap.
     * A MessagingMode that has no entry here makes getClientMode return null rather than throw.
     */
    private static final Map<MessagingMode, ClientMode> mRcsMessagingModeToClientMode
            = new IdentityHashMap<>();

    static {
        mRcsMessagingModeToClientMode.put(MessagingMode.NONE, ClientMode.NO_CLIENT);
        mRcsMessagingModeToClientMode.put(MessagingMode.INTEGRATED, ClientMode.INTEGRATED);
        mRcsMessagingModeToClientMode.put(MessagingMode.SEAMLESS, ClientMode.SEAMLESS);
        mRcsMessagingModeToClientMode.put(MessagingMode.CONVERGED, ClientMode.CONVERGED);
    }

    /**
     * Read direction of the messaging method mapping. It must stay the exact inverse of
     * mMessagingMethodToRcsMessagingMethod, so that a value read and then written back comes out
     * unchanged.
     */
    private static final Map<CommonServiceConfiguration.MessagingMethod, ImSettingApi.MessagingMethod>
            mRcsMessagingMethodToMessagingMethod = new IdentityHashMap<>();

    static {
        mRcsMessagingMethodToMessagingMethod.put(CommonServiceConfiguration.MessagingMethod.AUTOMATIC,
                ImSettingApi.MessagingMethod.AUTOMATIC);
        mRcsMessagingMethodToMessagingMethod.put(CommonServiceConfiguration.MessagingMethod.RCS,
                ImSettingApi.MessagingMethod.RCS);
        mRcsMessagingMethodToMessagingMethod.put(CommonServiceConfiguration.MessagingMethod.NON_RCS,
                ImSettingApi.MessagingMethod.NON_RCS);
    }

    /**
     * Write direction, the inverse of mRcsMessagingMethodToMessagingMethod. An
     * ImSettingApi.MessagingMethod without an entry maps to null.
     */
    private static final Map<ImSettingApi.MessagingMethod, CommonServiceConfiguration.MessagingMethod>
            mMessagingMethodToRcsMessagingMethod = new IdentityHashMap<>();

    static {
        mMessagingMethodToRcsMessagingMethod.put(ImSettingApi.MessagingMethod.AUTOMATIC,
                CommonServiceConfiguration.MessagingMethod.AUTOMATIC);
        mMessagingMethodToRcsMessagingMethod.put(ImSettingApi.MessagingMethod.RCS,
                CommonServiceConfiguration.MessagingMethod.RCS);
        mMessagingMethodToRcsMessagingMethod.put(ImSettingApi.MessagingMethod.NON_RCS,
                CommonServiceConfiguration.MessagingMethod.NON_RCS);
    }

    /**
     * Read direction for image resizing. An ImageResizeOption that has no entry makes
     * getFileResizeOption return null.
     */
    private static final Map<ImageResizeOption, ImSettingApi.FileResizeOption>
            mRcsImageResizeOptionToFileResizeOption
            = new IdentityHashMap<>();

    static {
        mRcsImageResizeOptionToFileResizeOption.put(ImageResizeOption.NEVER_RESIZE,
                ImSettingApi.FileResizeOption.NEVER_RESIZE);
        mRcsImageResizeOptionToFileResizeOption.put(ImageResizeOption.ALWAYS_ASK,
                ImSettingApi.FileResizeOption.ALWAYS_ASK);
        mRcsImageResizeOptionToFileResizeOption.put(ImageResizeOption.ALWAYS_RESIZE,
                ImSettingApi.FileResizeOption.ALWAYS_RESIZE);
    }

    /**
     * Write direction for image resizing. setFileResizeOption calls toInt() on the result, so a
     * FileResizeOption missing here, or a null option, throws NullPointerException outside the RCS
     * exception handling.
     */
    private static final Map<ImSettingApi.FileResizeOption, ImageResizeOption>
            mFileResizeOptionToRcsImageResizeOption
            = new IdentityHashMap<>();

    static {
        mFileResizeOptionToRcsImageResizeOption.put(ImSettingApi.FileResizeOption.NEVER_RESIZE,
                ImageResizeOption.NEVER_RESIZE);
        mFileResizeOptionToRcsImageResizeOption.put(ImSettingApi.FileResizeOption.ALWAYS_ASK,
                ImageResizeOption.ALWAYS_ASK);
        mFileResizeOptionToRcsImageResizeOption.put(ImSettingApi.FileResizeOption.ALWAYS_RESIZE,
                ImageResizeOption.ALWAYS_RESIZE);
    }

    /**
     * The charset is fixed here and not read from provisioning, so getTextMessageCharset never
     * throws despite its declared exception.
     */
    private static final Charset CHAT_MESSAGE_CHARSET = StandardCharsets.UTF_8;

    public ChatService mRcsChatService;

    public FileTransferService mRcsFileTransferService;

    public CommonServiceConfiguration mRcsCommonServiceConfiguration;

    public ChatServiceConfiguration mRcsChatServiceConfiguration;

    public FileTransferServiceConfiguration mRcsFileTransferServiceConfiguration;

    /**
     * Handler to use for callbacks.
     */
    public Handler mCallbackHandler;

    /**
     * Connection status reader.
     */
    public ConnectionStatusReader mConnectionStatusReader;

    /**
     * Registered provisioning data change listeners.
     */
    public final Set<ImProvisioningChangeListener> mProvisioningDataChangeListeners
            = Collections.synchronizedSet(new HashSet<ImProvisioningChangeListener>());

    /**
     * Constructor.
     * @param connectionStatusReader The connection status reader to use for checking connection.
     * @param rcsCallbackHandler Handler to use for callbacks.
     * @param rcsChatService The RCS API chat service to use.
     * @param rcsFileTransferService The RCS API file transfer service to use.
     */
    public SettingManager(ConnectionStatusReader connectionStatusReader,
            Handler rcsCallbackHandler,
            ChatService rcsChatService, FileTransferService rcsFileTransferService) {
        // Only the two services are required at construction. The three configuration fields stay
        // null until first use and are then fetched lazily.
        mConnectionStatusReader = connectionStatusReader;
        mCallbackHandler = rcsCallbackHandler;
        mRcsChatService = rcsChatService;
        mRcsFileTransferService = rcsFileTransferService;
    }

    /**
     * Get the RCS API CommonServiceConfiguration. Convenience implementation to ensure that the
     * configuration is retrieved.
     *
     * @return The configuration.
     * @throws RcsServiceNotAvailableException if service is not available.
     * @throws RcsGenericException if unknown error occurs.
     */
    private CommonServiceConfiguration getRcsCommonServiceConfiguration()
            throws RcsServiceNotAvailableException, RcsGenericException {
        // The configuration is cached after the first successful fetch and cleared only when the
        // service connection is lost. Later reads reuse that same object, so whether they see
        // updated provisioning depends on that object. A failed fetch leaves the field null, and
        // the next call tries again.
        if (mRcsCommonServiceConfiguration != null) {
            return mRcsCommonServiceConfiguration;
        }

        mRcsCommonServiceConfiguration = mRcsChatService.getCommonConfiguration();
        return mRcsCommonServiceConfiguration;
    }

    /**
     * Get the RCS API ChatServiceConfiguration. Convenience implementation to ensure that the
     * configuration is retrieved.
     *
     * @return The configuration.
     * @throws RcsServiceNotAvailableException if service is not available.
     * @throws RcsGenericException if unknown error occurs.
     */
    private ChatServiceConfiguration getRcsChatServiceConfiguration()
            throws RcsServiceNotAvailableException, RcsGenericException {
        // The same lazy caching applies here. A service error propagates to the caller, and the
        // field is left null.
        if (mRcsChatServiceConfiguration != null) {
            return mRcsChatServiceConfiguration;
        }

        mRcsChatServiceConfiguration = mRcsChatService.getConfiguration();
        return mRcsChatServiceConfiguration;
    }

    /**
     * Get the RCS API FileTransferServiceConfiguration. Convenience implementation to ensure
     * that the configuration is retrieved.
     *
     * @return The configuration.
     * @throws RcsServiceNotAvailableException if service is not available.
     * @throws RcsGenericException if unknown error occurs.
     */
    private FileTransferServiceConfiguration getRcsFileTransferServiceConfiguration()
            throws RcsServiceNotAvailableException, RcsGenericException {
        // The same lazy caching applies here. The file transfer configuration comes from
        // mRcsFileTransferService, while the other two come from mRcsChatService.
        if (mRcsFileTransferServiceConfiguration != null) {
            return mRcsFileTransferServiceConfiguration;
        }

        mRcsFileTransferServiceConfiguration = mRcsFileTransferService.getConfiguration();
        return mRcsFileTransferServiceConfiguration;
    }

    /**
     * Clears the configurations fetched through a service connection that is lost, so they are
     * fetched again once connected.
     * @param connectionStatus The new connection status.
     */
    public void onConnectionStatusChange(ImEnvironmentApi.ConnectionStatus connectionStatus) {
        switch (connectionStatus) {
            case SERVICE_DISCONNECTED:
            case SERVICE_DISABLED:
                mRcsCommonServiceConfiguration = null;
                mRcsChatServiceConfiguration = null;
                mRcsFileTransferServiceConfiguration = null;
                break;
            default:
                break;
        }
    }

    /**
     * Tells the registered provisioning change listeners, on the callback handler's thread.
     */
    public void onProvisioningDataChanged() {
        mCallbackHandler.post(new ProvisioningChangeNotifier(this));
    }

    /**
     * Get the contact ID of the user.
     * @return ContactId of current user.
     * @throws ImGenericException if it was not possible to get the setting.
     */
    public ContactId getMyContactId() throws ImGenericException {
        try {
            return getRcsCommonServiceConfiguration().getMyContactId();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the display name of the user.
     * @return Display name of current user.
     * @throws ImGenericException if it was not possible to get the setting.
     */
    public String getMyDisplayName() throws ImGenericException {
        try {
            return getRcsCommonServiceConfiguration().getMyDisplayName();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the client mode.
     * @return The client mode.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getClientMode()
     */
    @Override
    public ClientMode getClientMode() throws ImGenericException {
        try {
            // A MessagingMode missing from the map yields null instead of an exception, so callers
            // may need to handle null.
            return mRcsMessagingModeToClientMode.get(
                    getRcsCommonServiceConfiguration().getMessagingUX());
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the composing timeout.
     * @return Timeout value.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getComposingTimeout()
     */
    @Override
    public long getComposingTimeout() throws ImGenericException {
        try {
            return getRcsChatServiceConfiguration().getIsComposingTimeout();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the minimum allowed number of participants in a group conversation,
     * not counting the user.
     * @return Number of participants.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getMinGroupConversationParticipants()
     */
    @Override
    public int getMinGroupConversationParticipants() throws ImGenericException {
        try {
            return getRcsChatServiceConfiguration().getGroupChatMinParticipants();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the maximum allowed number of participants in a group conversation,
     * not counting the user.
     * @return Number of participants.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getMaxGroupConversationParticipants()
     */
    @Override
    public int getMaxGroupConversationParticipants() throws ImGenericException {
        try {
            return getRcsChatServiceConfiguration().getGroupChatMaxParticipants();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the maximum message length in characters allowed for one one one
     * conversations.
     * @return Maximum message length in characters.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getMaxOne2OneConversationMessageLength()
     */
    @Override
    public int getMaxOne2OneConversationMessageLength() throws ImGenericException {
        try {
            return getRcsChatServiceConfiguration().getOneToOneChatMessageMaxLength();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the maximum message length in characters allowed for group
     * conversations.
     * @return Maximum message length in characters.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getMaxGroupConversationMessageLength()
     */
    @Override
    public int getMaxGroupConversationMessageLength() throws ImGenericException {
        try {
            return getRcsChatServiceConfiguration().getGroupChatMessageMaxLength();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the maximum subject length in characters for group conversations.
     * @return Maximum subject length in characters.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getMaxGroupConversationSubjectLength()
     */
    @Override
    public int getMaxGroupConversationSubjectLength() throws ImGenericException {
        try {
            return getRcsChatServiceConfiguration().getGroupChatSubjectMaxLength();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the maximum size of files, in bytes. A configured size of zero is reported as
     * {@link Integer#MAX_VALUE}.
     * @return Size in bytes.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getFileMaxSize()
     */
    @Override
    public long getFileMaxSize() throws ImGenericException {
        try {
            long maxSize = getRcsFileTransferServiceConfiguration().getMaxSize();
            // Zero is treated as no limit and reported as Integer.MAX_VALUE rather than
            // Long.MAX_VALUE. For example, 0 becomes 2147483647, and any other value, including a
            // negative one, passes through unchanged.
            if (maxSize == 0) {
                maxSize = Integer.MAX_VALUE;
            }
            return maxSize;
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the warning size of files in bytes. When this threshold is reached,
     * the user will be notified about a large file transfer.
     * @return Size in bytes.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getFileWarningSize()
     */
    @Override
    public long getFileWarningSize() throws ImGenericException {
        try {
            long warningSize = getRcsFileTransferServiceConfiguration().getWarnSize();
            // This follows the same rule as getFileMaxSize: 0 becomes 2147483647, so comparing a
            // size against it never triggers a warning for files up to 2 GiB.
            if (warningSize == 0) {
                warningSize = Integer.MAX_VALUE;
            }
            return warningSize;
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Tells if the auto-accept mode can be changed by the user application.
     * @return <code>true</code> if autoAccept Mode is changeable, <code>false</code> otherwise
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#isFileTransferAutoAcceptModeChangeable()
     */
    @Override
    public boolean isFileTransferAutoAcceptModeChangeable() throws ImGenericException {
        try {
            return getRcsFileTransferServiceConfiguration().isAutoAcceptModeChangeable();
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Sets the auto-accept mode in the configuration.
     * @param value <code>true</code> if autoAccept Mode is true, <code>false</code> otherwise
     * @throws ImGenericException if it was not possible to update the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#setFileTransfersAutoAccepted(boolean)
     */
    @Override
    public void setFileTransfersAutoAccepted(boolean value) throws ImGenericException {
        try {
            FileTransferServiceConfiguration configuration =
                    getRcsFileTransferServiceConfiguration();
            try {
                // This writes straight through the configuration's underlying interface instead of
                // a public setter, so failures arrive as raw exceptions and have to be translated
                // here.
                configuration.mIFtServiceConfig.setAutoAccept(value);
            } catch (Exception e) {
                // The two assertException calls come before the generic wrap. That keeps
                // unsupported-operation and storage failures recognizable as their specific RCS
                // types, and only anything else becomes RcsGenericException. All of them end up as
                // the cause of ImGenericException.
                RcsUnsupportedOperationException.assertException(e);
                RcsPersistentStorageException.assertException(e);
                throw new RcsGenericException(e);
            }
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to update setting value!", e);
        }
    }

    /**
     * Get the behavior to apply when a picture is about to be sent.
     * @return The resizing behavior.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#getFileResizeOption()
     */
    @Override
    public FileResizeOption getFileResizeOption() throws ImGenericException {
        try {
            return mRcsImageResizeOptionToFileResizeOption.get(
                    getRcsFileTransferServiceConfiguration().getImageResizeOption());
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Set the behavior to apply when a picture is about to be sent.
     * @param option The resizing behavior.
     * @throws ImGenericException if it was not possible to update the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#setFileResizeOption(ImSettingApi
     *      .FileResizeOption)
     */
    @Override
    public void setFileResizeOption(FileResizeOption option) throws ImGenericException {
        try {
            FileTransferServiceConfiguration configuration =
                    getRcsFileTransferServiceConfiguration();
            final ImageResizeOption imageResizeOption =
                    mFileResizeOptionToRcsImageResizeOption.get(option);
            try {
                // The enum is sent as its integer form. Unlike setFileTransfersAutoAccepted, every
                // failure here is wrapped as RcsGenericException without any specific type checks.
                configuration.mIFtServiceConfig.setImageResizeOption(imageResizeOption.toInt());
            } catch (Exception e) {
                throw new RcsGenericException(e);
            }
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to update setting value!", e);
        }
    }

    /**
     * Register callback for changed provisioning values.
     * @param changeListener The provisioning change listener to register.
     * @see com.velnenor.jms.setting.ImSettingApi#registerProvisioningChangeListener(
     *      ImProvisioningChangeListener)
     */
    @Override
    public void registerProvisioningChangeListener(ImProvisioningChangeListener changeListener) {
        // The set is synchronized and hash based, so registering the same listener twice keeps
        // just one entry, and it is notified only once per change.
        mProvisioningDataChangeListeners.add(changeListener);
    }

    /**
     * Unregister callback for changed provisioning values.
     * @param changeListener The provisioning change listener to unregister.
     * @see com.velnenor.jms.setting.ImSettingApi#unregisterProvisioningChangeListener(
     *      ImProvisioningChangeListener)
     */
    @Override
    public void unregisterProvisioningChangeListener(ImProvisioningChangeListener changeListener) {
        // Removing a listener that is not registered does nothing.
        mProvisioningDataChangeListeners.remove(changeListener);
    }

    /**
     * Get the text message charset.
     * @return The text message charset.
     * @throws ImGenericException in error cases.
     * @see com.velnenor.jms.setting.ImSettingApi#getTextMessageCharset()
     */
    @Override
    public Charset getTextMessageCharset() throws ImGenericException {
        return CHAT_MESSAGE_CHARSET;
    }

    /**
     * Tells whether instant messaging is configured.
     * @return <code>true</code> if it is configured, <code>false</code> otherwise.
     * @throws ImGenericException if it was not possible to get the setting. See cause
     *             for further details.
     * @see com.velnenor.jms.setting.ImSettingApi#isConfigured()
     */
    @Override
    public boolean isConfigured() throws ImGenericException {
        try {
            // This reports whether the fetched configuration is valid, not whether the service is
            // reachable. Reachability failures show up as ImGenericException.
            boolean value = getRcsCommonServiceConfiguration().isConfigValid();
            return value;
        } catch (RcsServiceException e) {
            throw new ImGenericException("Unable to get setting value!", e);
        }
    }

    /**
     * Get the RCS settings availability.
     * @param context The application context.
     * @return {@code true} if rcs settings are available otherwise {@code false}.
     * @see com.velnenor.jms.setting.ImSettingApi#isRcsSettingsAvailable(Context)
     */
    @Override
    public boolean isRcsSettingsAvailable(Context context) {
        // A missing setting defaults to 0 and counts as unavailable. Only the exact value 1 means
        // available.
        return Settings.System.getInt(context.getContentResolver(),
                "somc.rcs_settings_configured", 0) == 1;
    }

    /**
     * Checks if branding policy is set to fully branded.
     * @return {@code true} if branding policy is set to fully branded otherwise {@code false}.
     * @see com.velnenor.jms.setting.ImSettingApi#isBrandingPolicyFullyBranded()
     */
    @Override
    public boolean isBrandingPolicyFullyBranded() {
        // An absent or unparsable property reads as false.
        return SystemProperties.getBoolean("ro.somc.rcs_branded", false);
    }
}
