/*
 * Tracks this application's connection status to the TAPI stack and, through it, to the IMS, and
 * keeps the TAPI services connected and subscribed. onPossibleConnectionStatusChange is called
 * through RcsConnectionStatusChanger and by the per-service registration listeners. It reads the
 * full status from ConnectionStatusReader and compares it with the last status it announced. On a
 * change it adds or removes the registration listeners, tells the RcsEventHandler directly, and
 * posts the new status to the application's listeners on the callback Handler. Unless the status
 * is SERVICE_DISABLED, it then asks each service to connect. Status reads, listener registration
 * and these steps share the lock on the ConnectionStatusReader object.
 */
package com.velnenor.jms.environment;

import static com.velnenor.jms.environment.ImEnvironmentApi.ConnectionStatus.SERVICE_DISABLED;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.garvivan.services.rcs.RcsPermissionDeniedException;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceRegistration;
import com.garvivan.services.rcs.RcsServiceRegistrationListener;
import com.garvivan.services.rcs.capability.CapabilityService;
import com.garvivan.services.rcs.chat.ChatService;
import com.garvivan.services.rcs.contact.ContactService;
import com.garvivan.services.rcs.contact.ContactUtil;
import com.garvivan.services.rcs.filetransfer.FileTransferService;
import com.garvivan.services.rcs.history.HistoryService;
import com.velnenor.jms.conversation.RcsEventHandler;
import com.velnenor.jms.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The implementation of the <code>ImEnvironmentApi</code>.
 */
public class EnvironmentManager implements ImEnvironmentApi, RcsConnectionStatusChanger {

    public Context mAppCtx;

    /**
     * Used to avoid spurious attempts to connect to when a previous attempt is already in progress.
     */
    public Set<String> mRcsServiceApiConnectionAttemptsInProgress = Collections
            .synchronizedSet(new HashSet<String>());

    /**
     * Maps a service's simple class name to the listener added to it. The add path uses it to skip
     * a service that is already subscribed, and the removal path uses it to find the exact
     * instance to pass to removeEventListener.
     */
    private Map<String, ServiceRegistrationListener> mRcsServiceRegistrationListeners = new HashMap<String, ServiceRegistrationListener>();

    /**
     * The application's own registered listeners for environment status events.
     */
    public Set<ImConnectionStatusListener> mConnectionStatusListeners = Collections
            .synchronizedSet(new HashSet<ImConnectionStatusListener>());

    /**
     * Besides computing the status, this object is the monitor that orders status checks and
     * listener registration against each other.
     */
    public ConnectionStatusReader mConnectionStatusReader;

    /**
     * Starts as null, so the first onPossibleConnectionStatusChange always counts as a change,
     * because the reader returns one of the enum values.
     */
    public ConnectionStatus mWasConnectionStatus;

    /**
     * Application listener callbacks are posted here, so they run on this Handler's thread rather
     * than on the thread that noticed the change.
     */
    public Handler mCallbackHandler;

    public RcsEventHandler mRcsEventHandler;

    public ContactService mRcsContactServiceApi;

    public CapabilityService mRcsCapabilityServiceApi;

    public ChatService mRcsChatServiceApi;

    public FileTransferService mRcsFileTransferServiceApi;

    public HistoryService mRcsHistoryServiceApi;

    public ContactUtil mRcsContactUtil;

    /**
     * Creates a new instance of this class.
     * 
     * @param application the context.
     * @param connectionStatusReader connectionStatusReader.
     * @param callbackHandler callbackHandler.
     * @param rcsEventHandler rcsEventHandler.
     * @param rcsContactServiceApi the rcsContactServiceApi.
     * @param rcsCapabilityServiceApi rcsCapabilityServiceApi.
     * @param rcsChatServiceApi rcsChatServiceApi.
     * @param rcsFileTransferServiceApi rcsFileTransferServiceApi.
     * @param rcsHistoryServiceApi rcsHistoryServiceApi.
     * @param rcsContactUtil rcsContactUtil.
     */
    public EnvironmentManager(Application application,
            ConnectionStatusReader connectionStatusReader,
            Handler callbackHandler, RcsEventHandler rcsEventHandler,
            ContactService rcsContactServiceApi, CapabilityService rcsCapabilityServiceApi,
            ChatService rcsChatServiceApi, FileTransferService rcsFileTransferServiceApi,
            HistoryService rcsHistoryServiceApi, ContactUtil rcsContactUtil) {
        mAppCtx = application;
        mConnectionStatusReader = connectionStatusReader;
        mCallbackHandler = callbackHandler;
        mRcsEventHandler = rcsEventHandler;
        mRcsContactServiceApi = rcsContactServiceApi;
        mRcsCapabilityServiceApi = rcsCapabilityServiceApi;
        mRcsChatServiceApi = rcsChatServiceApi;
        mRcsFileTransferServiceApi = rcsFileTransferServiceApi;
        mRcsHistoryServiceApi = rcsHistoryServiceApi;
        mRcsContactUtil = rcsContactUtil;
    }

    /**
     * Methods that attempt to establish a connection to the TAPI stack via the specified TAPI
     * service. If a connection is established this method has no effect.
     * 
     * @param rcsService The TAPI service with which to establish the connection.
     */
    public final void tryToEnsureServiceConnection(RcsService rcsService) {
        // The simple class name is the key for both the in-progress set and the listener map, so
        // two services of the same class would share one entry.
        final String rcsServiceClassName = rcsService.getClass().getSimpleName();

        if (!rcsService.isServiceConnected()) {
            // A connect already under way is not repeated. Within this class, the name leaves the
            // set only in the permission-denied branch below or in
            // tryToEnsureServiceDisconnection.
            if (mRcsServiceApiConnectionAttemptsInProgress.contains(rcsServiceClassName)) {
                if (LogUtil.DEBUG) {
                    LogUtil.log("Still awating result from connection attempt to ")
                            .add(rcsServiceClassName).add("...").flushAsDebug();
                }
            } else {
                try {
                    if (LogUtil.DEBUG) {
                        LogUtil.log("Attempting to connect to ").add(rcsServiceClassName)
                                .add("...").flushAsDebug();
                    }

                    // The name is recorded before connect() is called, so a call that arrives
                    // while this attempt is under way sees it as pending.
                    mRcsServiceApiConnectionAttemptsInProgress.add(rcsServiceClassName);
                    rcsService.connect();
                } catch (RcsPermissionDeniedException e) {
                    // Clearing the mark lets a later status check try to connect again.
                    mRcsServiceApiConnectionAttemptsInProgress.remove(rcsServiceClassName);

                    LogUtil.log("Unable to connect to the ")
                            .add(rcsServiceClassName)
                            .add(" in the TAPI stack installed on this device")
                            .add(" due to that the TAPI client-jar used in this application")
                            .add(" is not compatible with that TAPI stack version. ")
                            .add(" Please update your TAPI client-jar in this application ")
                            .add(" if you wish for it to be able to connect to and use the TAPI stack on this device!")
                            .flushAsError(e);
                }
            }
        }
    }

    /**
     * Clears the in-progress mark first, even when the service is not connected, so the next
     * tryToEnsureServiceConnection calls connect() again.
     */
    public final void tryToEnsureServiceDisconnection(RcsService rcsService) {
        final String rcsServiceClassName = rcsService.getClass().getSimpleName();
        mRcsServiceApiConnectionAttemptsInProgress.remove(rcsServiceClassName);

        if (rcsService.isServiceConnected()) {
            if (LogUtil.DEBUG) {
                LogUtil.log("Attempting to disconnect from ").add(rcsServiceClassName).add("...")
                        .flushAsDebug();
            }
            rcsService.disconnect();
        }
    }

    /**
     * Adds an event listener for events related to the TAPI service registration of a specific TAPI
     * service, if not already added.
     * 
     * @param rcsService The TAPI service to whose registration we should subscribe.
     */
    private void tryToEnsureServiceRegistrationEventListenerAddition(RcsService rcsService) {
        final String rcsServiceClassName = rcsService.getClass().getSimpleName();

        // Repeated transitions into a connected status therefore never add a second listener to
        // the same service.
        if (!mRcsServiceRegistrationListeners.containsKey(rcsServiceClassName)) {
            try {
                ServiceRegistrationListener serviceRegistrationListener =
                        new ServiceRegistrationListener(
                                rcsServiceClassName);
                rcsService.addEventListener(serviceRegistrationListener);
                // The listener is recorded only after addEventListener returns. If that call
                // throws, nothing is stored, and the next change to a connected status tries
                // again.
                mRcsServiceRegistrationListeners.put(rcsServiceClassName,
                        serviceRegistrationListener);

                if (LogUtil.DEBUG) {
                    LogUtil.log(rcsServiceClassName)
                            .add(" registration listener registered successfully.")
                            .flushAsDebug();
                }
            } catch (RcsServiceException e) {
                LogUtil.log("Failed to register ").add(rcsServiceClassName)
                        .add(" registration listener!").flushAsError(e);
            }
        }
    }
    
    /**
     * Remove an event listener for events related to the TAPI service registration of a specific
     * TAPI service, if there is one.
     * 
     * @param rcsService The TAPI service to whose registration we should unsubscribe.
     */
    public final void tryToEnsureServiceRegistrationEventListenerRemoval(RcsService rcsService) {
        final String rcsServiceClassName = rcsService.getClass().getSimpleName();

        // The entry is removed before removeEventListener runs. If that call throws, the entry is
        // still gone, so a later connected transition adds a fresh listener.
        ServiceRegistrationListener serviceRegistrationListener = mRcsServiceRegistrationListeners
                .remove(rcsServiceClassName);

        // Null when no listener was recorded under this name, for example when the service was
        // never subscribed, and then there is nothing to undo.
        if (serviceRegistrationListener != null) {
            try {
                rcsService.removeEventListener(serviceRegistrationListener);

                if (LogUtil.DEBUG) {
                    LogUtil.log(rcsServiceClassName)
                            .add(" registration listener unregistered successfully.").flushAsDebug();
                }
            } catch (RcsServiceException e) {
                LogUtil.log("Failed to unregister ").add(rcsServiceClassName)
                        .add(" registration listener!").flushAsError(e);
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void onPossibleConnectionStatusChange() {
        // Holding this lock means concurrent callers read and update mWasConnectionStatus one at a
        // time. It also keeps registerConnectionStatusListener from interleaving with a change.
        synchronized (mConnectionStatusReader) {
            final ConnectionStatus wasConnectionStatus = mWasConnectionStatus;
            final ConnectionStatus connectionStatus = mConnectionStatusReader
                    .getFullConnectionStatus();

            // Example: the status was SERVICE_CONNECTED and the chat service now registers, so the
            // reader returns IMS_CONNECTED. The two differ, so the steps below run. If the status
            // is unchanged, nothing is posted, but the connection attempts further down still run.
            if (connectionStatus != wasConnectionStatus) {
                if (LogUtil.DEBUG) {
                    LogUtil.log("ConnectionStatus ").add(wasConnectionStatus)
                            .add("->").add(connectionStatus).flushAsInfo();
                }

                // The history service gets no registration listener in either branch.
                // ConnectionStatusReader treats a connected HistoryService as IMS_CONNECTED
                // without checking its registration.
                switch (connectionStatus) {
                    case IMS_CONNECTED:
                    case SERVICE_CONNECTED:
                        // Since we have connection, find out if we need to subscribe to "service
                        // registration updates" for the services.
                        tryToEnsureServiceRegistrationEventListenerAddition(mRcsChatServiceApi);
                        tryToEnsureServiceRegistrationEventListenerAddition(mRcsFileTransferServiceApi);
                        tryToEnsureServiceRegistrationEventListenerAddition(mRcsCapabilityServiceApi);
                        tryToEnsureServiceRegistrationEventListenerAddition(mRcsContactServiceApi);
                        break;
                        
                    case SERVICE_DISCONNECTED:
                    case SERVICE_DISABLED:
                        // Since the connection was lost, remove registered registration listeners.
                        tryToEnsureServiceRegistrationEventListenerRemoval(mRcsChatServiceApi);
                        tryToEnsureServiceRegistrationEventListenerRemoval(mRcsFileTransferServiceApi);
                        tryToEnsureServiceRegistrationEventListenerRemoval(mRcsCapabilityServiceApi);
                        tryToEnsureServiceRegistrationEventListenerRemoval(mRcsContactServiceApi);
                        break;
                    default:
                        break;
                }

                // The event handler is called synchronously on this thread, while the lock is
                // held. This happens before mWasConnectionStatus is updated and before the
                // application listeners are posted.
                mRcsEventHandler.onConnectionStatusChanged(connectionStatus);
                mWasConnectionStatus = connectionStatus;
                // The Runnable captures this change's final connectionStatus value. Posts made
                // under the lock reach the Handler in order, so listeners see the changes in the
                // order they were detected.
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loop runs on the handler thread over a copy of the synchronized set,
                        // so a concurrent register or unregister does not affect the iteration.
                        Iterator<ImConnectionStatusListener> it =
                                new ArrayList<ImConnectionStatusListener>(
                                        mConnectionStatusListeners).iterator();
                        // Each listener registered when the Runnable runs, not when it was posted,
                        // is called once with the new status.
                        while (it.hasNext()) {
                            ImConnectionStatusListener listener = it.next();
                            listener.onConnectionStatusChange(connectionStatus);
                        }
                    }
                });
            }

            // The reader returns SERVICE_DISABLED when the core service is not started or when the
            // status cannot be determined. In that case no connect is attempted, while
            // SERVICE_DISCONNECTED falls through and triggers reconnection.
            if (SERVICE_DISABLED == connectionStatus) {
                return;
            }

            // All five services are asked, including history. Each call does nothing if the
            // service is already connected or an attempt is pending.
            tryToEnsureServiceConnection(mRcsChatServiceApi);
            tryToEnsureServiceConnection(mRcsFileTransferServiceApi);
            tryToEnsureServiceConnection(mRcsCapabilityServiceApi);
            tryToEnsureServiceConnection(mRcsContactServiceApi);
            tryToEnsureServiceConnection(mRcsHistoryServiceApi);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final ConnectionStatus getConnectionStatus() {
        // Computes a fresh status outside the lock. It does not update mWasConnectionStatus or
        // notify anyone.
        return mConnectionStatusReader.getFullConnectionStatus();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void registerConnectionStatusListener(final ImConnectionStatusListener listener) {
        if (LogUtil.DEBUG) {
            // The logged size is the count before this listener is added.
            LogUtil.log("(").add(mConnectionStatusListeners.size()).add(") ").add(listener)
                    .flushAsDebug();
        }

        // Adding the listener and reading the status happen as one step relative to
        // onPossibleConnectionStatusChange. Because both post under the same lock, this first
        // callback is queued before any change callback posted afterwards.
        synchronized (mConnectionStatusReader) {
            mConnectionStatusListeners.add(listener);

            // Once we have registered the listener, we immediately execute the current
            // status through the callback handler.
            final ConnectionStatus connectionStatus = mConnectionStatusReader
                    .getFullConnectionStatus();
            // The new listener gets the current status even if it equals the last announced one.
            // Registering the same listener twice leaves one set entry but posts a second initial
            // callback.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (LogUtil.DEBUG) {
                        LogUtil.log(listener).add(" connectionStatus ").add(connectionStatus)
                                .flushAsDebug();
                    }

                    listener.onConnectionStatusChange(connectionStatus);
                }
            });
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void unregisterConnectionStatusListener(ImConnectionStatusListener listener) {
        if (LogUtil.DEBUG) {
            LogUtil.log("(").add(mConnectionStatusListeners.size()).add(") ").add(listener)
                    .flushAsDebug();
        }

        // This is not done under the lock. A change callback that runs after this removal skips
        // the listener, but an initial callback already posted by registerConnectionStatusListener
        // still reaches it.
        mConnectionStatusListeners.remove(listener);
    }

    /**
     * One instance is created per service class name. The name is used only for logging, and both
     * callbacks simply trigger a full status recheck.
     */
    final class ServiceRegistrationListener extends RcsServiceRegistrationListener {

        private final String mRcsServiceClassName;

        public ServiceRegistrationListener(String rcsServiceClassName) {
            mRcsServiceClassName = rcsServiceClassName;
        }

        @Override
        public final void onServiceRegistered() {
            if (LogUtil.DEBUG) {
                LogUtil.d(mRcsServiceClassName);
            }

            // A registration change on one service can move the overall status between
            // SERVICE_CONNECTED and IMS_CONNECTED. The reader needs every non-history service to
            // be registered before it reports IMS_CONNECTED.
            onPossibleConnectionStatusChange();
        }

        @Override
        public final void onServiceUnregistered(RcsServiceRegistration.ReasonCode reasonCode) {
            if (LogUtil.DEBUG) {
                LogUtil.log(mRcsServiceClassName).add(" ").add(reasonCode).flushAsDebug();
            }

            onPossibleConnectionStatusChange();
        }
    }
}
