package com.velnenor.jms.environment;

import static com.velnenor.jms.environment.ImEnvironmentApi.ConnectionStatus.IMS_CONNECTED;
import static com.velnenor.jms.environment.ImEnvironmentApi.ConnectionStatus.SERVICE_CONNECTED;
import static com.velnenor.jms.environment.ImEnvironmentApi.ConnectionStatus.SERVICE_DISABLED;
import static com.velnenor.jms.environment.ImEnvironmentApi.ConnectionStatus.SERVICE_DISCONNECTED;

import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceControl;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceNotAvailableException;
import com.garvivan.services.rcs.capability.CapabilityService;
import com.garvivan.services.rcs.chat.ChatService;
import com.garvivan.services.rcs.contact.ContactService;
import com.garvivan.services.rcs.filetransfer.FileTransferService;
import com.garvivan.services.rcs.history.HistoryService;
import com.velnenor.jms.util.LogUtil;

/**
 * This component is responsible for reading the status of the TAPI connection.
 */
public class ConnectionStatusReader {

    private final RcsServiceControl mRcsServiceControl;

    public final ContactService mRcsContactServiceApi;

    public final CapabilityService mRcsCapabilityServiceApi;

    public final ChatService mRcsChatServiceApi;

    public final FileTransferService mRcsFileTransferServiceApi;

    public final HistoryService mRcsHistoryServiceApi;

    /**
     * Creates a new instance of this class.
     * 
     * @param rcsServiceControl rcsServiceControl.
     * @param rcsContactServiceApi rcsContactServiceApi.
     * @param rcsCapabilityServiceApi rcsCapabilityServiceApi.
     * @param rcsChatServiceApi rcsChatServiceApi.
     * @param rcsFileTransferServiceApi rcsFileTransferServiceApi.
     * @param rcsHistoryServiceApi rcsHistoryServiceApi.
     */
    public ConnectionStatusReader(RcsServiceControl rcsServiceControl,
            ContactService rcsContactServiceApi, CapabilityService rcsCapabilityServiceApi,
            ChatService rcsChatServiceApi, FileTransferService rcsFileTransferServiceApi,
            HistoryService rcsHistoryServiceApi) {
        mRcsServiceControl = rcsServiceControl;
        mRcsContactServiceApi = rcsContactServiceApi;
        mRcsCapabilityServiceApi = rcsCapabilityServiceApi;
        mRcsChatServiceApi = rcsChatServiceApi;
        mRcsFileTransferServiceApi = rcsFileTransferServiceApi;
        mRcsHistoryServiceApi = rcsHistoryServiceApi;
    }

    /**
     * Tells if the TAPI stack is started.
     * 
     * @return true if the TAPI stack is started.
     */
    private boolean isRcsCoreServiceStarted() {
        // Defaults to false so a failed query reads as "not started", which callers map to
        // SERVICE_DISABLED.
        boolean isRcsStarted = false;
        try {
            isRcsStarted = mRcsServiceControl.isServiceStarted();
        } catch (RcsServiceException e) {
            LogUtil.log("Unable to determine if stack is configured to be activated"
                    + " for unknown reason!")
                    .flushAsError(e);
        }
        return isRcsStarted;
    }

    /**
     * Gets the status of this application's connection to the TAPI stack.
     * 
     * @param rcsService The TAPI service from which to retrieve the status.
     * @return The status of this application's connection to the TAPI stack.
     */
    public final ImEnvironmentApi.ConnectionStatus getJmsConnectionStatus(RcsService rcsService) {
        // Starts as SERVICE_CONNECTED and is only lowered when the service reports no binding, so
        // a bound service never reaches the stack query below.
        ImEnvironmentApi.ConnectionStatus connectionStatus =
                SERVICE_CONNECTED;
        if (!rcsService.isServiceConnected()) {
            // Tells a stack that is running but not bound (SERVICE_DISCONNECTED) from one that is
            // not started (SERVICE_DISABLED); if the start check throws, it counts as not started.
            if (isRcsCoreServiceStarted()) {
                connectionStatus = SERVICE_DISCONNECTED;
            } else {
                connectionStatus = SERVICE_DISABLED;
            }
            if (LogUtil.DEBUG) {
                LogUtil.log(rcsService.getClass().getSimpleName()).add(' ')
                        .add(connectionStatus).flushAsDebug();
            }
        }
        return connectionStatus;
    }

    /**
     * Gets the status of this application's connection to the IMS via the TAPI stack for a Service.
     * 
     * @param rcsService The TAPI service from which to retrieve the status.
     * @return The status of this application's connection to the TAPI stack.
     */
    private ImEnvironmentApi.ConnectionStatus getFullConnectionStatus(RcsService rcsService) {
        // Starts at the lowest status; the catch blocks below overwrite it, so every path returns
        // a concrete value.
        ImEnvironmentApi.ConnectionStatus imsConnectionStatus =
                SERVICE_DISABLED;

        try {
            imsConnectionStatus = getJmsConnectionStatus(rcsService);

            if (SERVICE_CONNECTED == imsConnectionStatus) {
                // A HistoryService counts as IMS_CONNECTED once it is bound, since it is never
                // asked about registration; every other service must also report
                // isServiceRegistered().
                if ((rcsService instanceof HistoryService)
                        || (!(rcsService instanceof HistoryService) && rcsService
                                .isServiceRegistered())) {
                    imsConnectionStatus = IMS_CONNECTED;
                }
            }

        } catch (RcsServiceNotAvailableException e) {
            // A service that drops between the bind check and the registration query reads as
            // disconnected rather than disabled, so a reconnect is still attempted.
            imsConnectionStatus = SERVICE_DISCONNECTED;
            if (LogUtil.DEBUG) {
                LogUtil.log(rcsService.getClass().getSimpleName()).add(' ')
                        .add(imsConnectionStatus).flushAsDebug();
            }
        } catch (RcsServiceException e) {
            LogUtil.log(rcsService.getClass().getSimpleName())
                    .add(" Unable to determine connection status for unknown reason!")
                    .flushAsError(e);
            // Any other stack error is treated as disabled, which stops the caller's reconnect
            // attempts until a later status check.
            imsConnectionStatus = SERVICE_DISABLED;
        }

        return imsConnectionStatus;
    }

    /**
     * Gets the status of this application's connection to the IMS via the TAPI stack.
     * 
     * @return The status of this application's connection to the TAPI stack.
     */
    public final ImEnvironmentApi.ConnectionStatus getFullConnectionStatus() {
        // The services are checked in a fixed order: chat, file transfer, capability, contact,
        // history. The result is the weakest status seen, and the first status below
        // SERVICE_CONNECTED returns at once.
        ImEnvironmentApi.ConnectionStatus connectionStatus =
                getFullConnectionStatus(mRcsChatServiceApi);

        switch (connectionStatus) {
            case IMS_CONNECTED:
                connectionStatus = getFullConnectionStatus(mRcsFileTransferServiceApi);
                break;

            // Once one service is only bound without registration, the rest are checked for
            // binding alone, so the overall result can never rise back to IMS_CONNECTED. For
            // example, chat IMS_CONNECTED followed by file transfer SERVICE_CONNECTED leaves the
            // rest checked only for binding.
            case SERVICE_CONNECTED:
                connectionStatus = getJmsConnectionStatus(mRcsFileTransferServiceApi);
                break;

            default:
                return connectionStatus;
        }

        switch (connectionStatus) {
            case IMS_CONNECTED:
                connectionStatus = getFullConnectionStatus(mRcsCapabilityServiceApi);
                break;

            case SERVICE_CONNECTED:
                connectionStatus = getJmsConnectionStatus(mRcsCapabilityServiceApi);
                break;

            default:
                return connectionStatus;
        }

        switch (connectionStatus) {
            case IMS_CONNECTED:
                connectionStatus = getFullConnectionStatus(mRcsContactServiceApi);
                break;

            case SERVICE_CONNECTED:
                connectionStatus = getJmsConnectionStatus(mRcsContactServiceApi);
                break;

            default:
                return connectionStatus;
        }

        switch (connectionStatus) {
            case IMS_CONNECTED:
                connectionStatus = getFullConnectionStatus(mRcsHistoryServiceApi);
                break;

            case SERVICE_CONNECTED:
                connectionStatus = getJmsConnectionStatus(mRcsHistoryServiceApi);
                break;

            // History is the last service checked, so any status it returns is final.
            default:
        }

        return connectionStatus;
    }
}
