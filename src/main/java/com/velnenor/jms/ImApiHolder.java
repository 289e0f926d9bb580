/*
 * Builds the RCS managers and hands them out through the ImApis getters, then tears them down
 * again. init reads a boolean system property. When it is false, init stops and every getter
 * returns null. When it is true, init creates five rcs service api objects, each with its own
 * RcsServiceConnectionListener, and builds the managers in dependency order. It then closes the
 * one circular link between the event handler and the environment manager, stores the managers in
 * fields and starts a background thread that decides from the current connection status whether to
 * report it or start connecting. exit undoes this in a fixed order: it detaches listeners, removes
 * registration listeners and disconnects services, then clears collections and drops references.
 * Callbacks and getters read the fields when they run, so anything that runs before the fields are
 * set or after exit sees null.
 */
package com.velnenor.jms;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.garvivan.services.rcs.RcsServiceControl;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.RcsServiceListener;
import com.garvivan.services.rcs.capability.CapabilityService;
import com.garvivan.services.rcs.chat.ChatService;
import com.garvivan.services.rcs.contact.ContactService;
import com.garvivan.services.rcs.contact.ContactUtil;
import com.garvivan.services.rcs.filetransfer.FileTransferService;
import com.garvivan.services.rcs.history.HistoryService;
import com.velnenor.jms.contact.ContactManager;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.conversation.ConversationManager;
import com.velnenor.jms.conversation.ConversationStorageManager;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.conversation.RcsEventHandler;
import com.velnenor.jms.environment.ConnectionStatusReader;
import com.velnenor.jms.environment.EnvironmentManager;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.file.FileManager;
import com.velnenor.jms.file.ImFileApi;
import com.velnenor.jms.intent.RcsIntentReceiver;
import com.velnenor.jms.intent.RcsIntentServiceApi;
import com.velnenor.jms.message.ImFileIconManager;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.MessageStorageManager;
import com.velnenor.jms.message.RcsMessageEventHandler;
import com.velnenor.jms.permission.ImPermissionApi;
import com.velnenor.jms.permission.PermissionManager;
import com.velnenor.jms.setting.ImSettingApi;
import com.velnenor.jms.setting.SettingManager;
import com.velnenor.jms.util.LogUtil;

public class ImApiHolder implements ImApis {

    /**
     * Read by getApis and returned there as the ImApis interface.
     */
    public static ImApiHolder sApiHolder;

    /**
     * Stored by init and set to null at the end of exit.
     */
    protected Application mApp;

    /**
     * Each manager field is null until the enabled branch of init assigns it, stays null when the
     * rcs property is false, and is reset to null by exit after its own references are cleared.
     */
    protected ConversationManager mConversationManager;
    protected ContactManager mContactManager;
    protected MessageStorageManager mMessageStorageManager;
    protected SettingManager mSettingManager;
    protected EnvironmentManager mEnvironmentManager;
    private ConversationIdManager mConversationIdManager;
    private ConversationStorageManager mConversationStorageManager;
    private PermissionManager mPermissionManager;
    private FileManager mFileManager;
    private ImFileIconManager mFileIconManager;
    private RcsMessageEventHandler mRcsMessageEventHandler;

    /**
     * Static so that the static getRcsIntentServiceApi can return it without an instance; only
     * init assigns it and only exit clears it.
     */
    private static RcsEventHandler sRcsEventHandler;

    /**
     * Protected, so instances come from subclasses or this package; a new holder has every field
     * null until init runs.
     */
    protected ImApiHolder() {
    }

    /**
     * @return {@link ImApis}
     */
    public static ImApis getApis() {
        // Hands callers the ImApis view of the holder, so only the getters are visible to them.
        return ImApiHolder.sApiHolder;
    }

    /**
     * @param app The application to get the context from.
     * @return {@link ImApiHolder}
     */
    protected ImApiHolder init(
            final Application app) {

        mApp = app;
        // The boolean system property defaults to false, so on a device without it init builds
        // nothing and every getter keeps returning null.
        final boolean tapi_rcs = SystemProperties.getBoolean("ro.somc.rcs_tapi", false);
        if (!tapi_rcs) {
            LogUtil.log(ImApiHolder.class.getSimpleName())
                    .add(" was not initialized since " +
                            "rcs stack is not installed or not enabled!")
                    .flushAsWarning();
            // Early return: no services, managers or thread are created, and the "initialized ok"
            // debug log below is skipped as well.
            return this;
        } else {
            // Each of the five service api objects below gets its own RcsServiceConnectionListener
            // labelled with that service's simple class name; the listener later removes that same
            // label from the environment manager's set of connection attempts in progress.
            LogUtil.log("Rcs stack is installed and enabled.").flushAsInfo();

            /* Create all rcs service apis that we use: */
            final ChatService rcsChatService =
                    new ChatService(
                            app,
                            new RcsServiceConnectionListener(ChatService.class.getSimpleName()));

            final FileTransferService rcsFileTransferService =
                    new FileTransferService(
                            app,
                            new RcsServiceConnectionListener(
                                    FileTransferService.class.getSimpleName()));

            final CapabilityService rcsCapabilityService =
                    new CapabilityService(
                            app,
                            new RcsServiceConnectionListener(
                                    CapabilityService.class.getSimpleName()));

            final ContactService rcsContactService =
                    new ContactService(
                            app,
                            new RcsServiceConnectionListener(
                                    ContactService.class.getSimpleName()));

            final HistoryService rcsHistoryService =
                    new HistoryService(
                            app,
                            new RcsServiceConnectionListener(
                                    HistoryService.class.getSimpleName()));

            // From here on each object is constructed only from objects already built above, so
            // any reordering must keep every constructor argument defined before use; the
            // main-looper Handler created next is the callback handler shared by the setting,
            // permission, event and environment managers and by the message event handler.
            final ContactUtil rcsContactUtil = ContactUtil.getInstance(app);
            /* Create manager classes. */
            final Handler cbHandler = new Handler(Looper.getMainLooper());

            final RcsServiceControl rcsServiceControl = RcsServiceControl.getInstance(app);

            // One reader over the service control and all five service apis is shared by the
            // setting, contact, permission, event and environment managers; the background thread
            // below also synchronizes on this instance.
            final ConnectionStatusReader connectionStatusReader = new ConnectionStatusReader(
                    rcsServiceControl,
                    rcsContactService, rcsCapabilityService, rcsChatService,
                    rcsFileTransferService, rcsHistoryService
            );
            final SettingManager settingManager =
                    new SettingManager(
                            connectionStatusReader,
                            cbHandler, rcsChatService, rcsFileTransferService);
            final ContactManager contactManager =
                    new ContactManager(
                            connectionStatusReader,
                            settingManager,
                            rcsContactService,
                            rcsContactUtil);
            // A single wrapper around the application's content resolver is shared by the file
            // icon, file, message storage and conversation storage managers.
            final ContentResolver contentResolver =
                    new ContentResolver(app.getContentResolver());
            final ImFileIconManager fric =
                    new ImFileIconManager(contentResolver);
            final FileManager fm =
                    new FileManager(
                            mApp,
                            contentResolver,
                            settingManager);
            // The conversation id manager depends only on the contact manager and is passed on to
            // message storage, conversation storage, the conversation manager and the event
            // handler.
            final ConversationIdManager cim =
                    new ConversationIdManager(contactManager);
            final MessageStorageManager messageStorageManager =
                    new MessageStorageManager(
                            contentResolver,
                            rcsHistoryService,
                            contactManager,
                            fm,
                            fric,
                            cim);
            // Receives the main-thread handler and the message storage manager it works with; exit
            // later nulls exactly these two references.
            final RcsMessageEventHandler rcsMessageEventHandler =
                    new RcsMessageEventHandler(
                            cbHandler,
                            messageStorageManager);

            final ConversationStorageManager conversationStorageManager =
                    new ConversationStorageManager(
                            contentResolver,
                            rcsHistoryService,
                            messageStorageManager,
                            cim,
                            contactManager);

            final ConversationManager conversationManager =
                    new ConversationManager(
                            settingManager,
                            messageStorageManager,
                            conversationStorageManager,
                            contactManager,
                            cim,
                            rcsChatService,
                            rcsFileTransferService);
            final PermissionManager permissionManager =
                    new PermissionManager(
                            connectionStatusReader,
                            cbHandler,
                            settingManager,
                            conversationManager,
                            contactManager,
                            rcsChatService,
                            rcsContactService,
                            rcsFileTransferService,
                            rcsCapabilityService);
            // Built before the environment manager because that constructor takes it as an
            // argument.
            final RcsEventHandler rcsEventHandler =
                    new RcsEventHandler(
                            connectionStatusReader,
                            cbHandler,
                            conversationManager,
                            messageStorageManager,
                            contactManager,
                            permissionManager,
                            settingManager,
                            cim,
                            rcsChatService,
                            rcsFileTransferService,
                            rcsMessageEventHandler);
            // The environment manager needs the event handler, and the event handler needs the
            // environment manager as its connection status changer, so the back link is assigned
            // right after this constructor rather than passed in.
            final EnvironmentManager environmentManager =
                    new EnvironmentManager(
                            app,
                            connectionStatusReader,
                            cbHandler,
                            rcsEventHandler,
                            rcsContactService, rcsCapabilityService, rcsChatService,
                            rcsFileTransferService,
                            rcsHistoryService, rcsContactUtil);
            /* Complete circular dependencies with connection status changer.*/
            rcsEventHandler.mRcsConnectionStatusChanger = environmentManager;

            /* Store initialized managers into api holder*/
            sRcsEventHandler = rcsEventHandler;
            // Managers become reachable through the getters only from here on; these assignments
            // must happen before the thread starts, because the thread reads mEnvironmentManager.
            mRcsMessageEventHandler = rcsMessageEventHandler;
            mSettingManager = settingManager;
            mContactManager = contactManager;
            mFileIconManager = fric;
            mFileManager = fm;
            mConversationIdManager = cim;
            mMessageStorageManager = messageStorageManager;
            mConversationStorageManager = conversationStorageManager;
            mConversationManager = conversationManager;
            mEnvironmentManager = environmentManager;
            mPermissionManager = permissionManager;

            // Status work runs on a separate thread so init returns without waiting on the rcs
            // stack; Thread.start makes the field writes above visible to the new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the field once, so the rest of this run works on one manager object
                    // even if exit later sets the field to null.
                    final EnvironmentManager manager = mEnvironmentManager;
                    if (LogUtil.DEBUG) {
                        LogUtil.enter();
                    }
                    // Registering the SERVICE_UP receiver on the stored application context comes
                    // before the SIM check, so the receiver stays registered even when the thread
                    // returns early below.
                    final IntentFilter filter = new IntentFilter();
                    filter.addAction("com.garvivan.services.rcs.action.SERVICE_UP");
                    manager.mAppCtx.registerReceiver(new RcsIntentReceiver(), filter);
                    if (LogUtil.DEBUG) {
                        LogUtil.log("Intent receiver for ")
                                .add("com.garvivan.services.rcs.action.SERVICE_UP")
                                .add(" registered ok.").flushAsDebug();
                    }
                    /* No mobile country code means the sim is not ready yet. */
                    if (manager.mRcsContactUtil.mCtx.getResources().getConfiguration().mcc == 0) {
                        // Records SERVICE_DISABLED and returns without notifying the event handler
                        // or attempting any service connection.
                        manager.mWasConnectionStatus =
                                ImEnvironmentApi.ConnectionStatus.SERVICE_DISABLED;
                        LogUtil.log("Sim information is not yet available so no need to "
                                + "connect to the rcs services yet!").flushAsWarning();
                        return;
                    }
                    // Reading the full status, storing it and acting on it happen as one step with
                    // respect to any other block synchronized on the same reader.
                    synchronized (manager.mConnectionStatusReader) {
                        manager.mWasConnectionStatus =
                                manager.mConnectionStatusReader.getFullConnectionStatus();
                        if (LogUtil.DEBUG) {
                            LogUtil.log("ConnectionStatus ").add(manager.mWasConnectionStatus)
                                    .flushAsInfo();
                        }
                        // IMS_CONNECTED and SERVICE_CONNECTED are forwarded to the event handler
                        // as a status change. SERVICE_DISCONNECTED starts connection attempts for
                        // the chat, file transfer, capability, contact and history services, in
                        // that order. Any other status is only stored.
                        switch (manager.mWasConnectionStatus) {
                            case IMS_CONNECTED:
                            case SERVICE_CONNECTED:
                                manager.mRcsEventHandler.onConnectionStatusChanged(
                                        manager.mWasConnectionStatus);
                                break;
                            case SERVICE_DISCONNECTED:
                                manager.tryToEnsureServiceConnection(manager.mRcsChatServiceApi);
                                manager.tryToEnsureServiceConnection(
                                        manager.mRcsFileTransferServiceApi);
                                manager.tryToEnsureServiceConnection(
                                        manager.mRcsCapabilityServiceApi);
                                manager.tryToEnsureServiceConnection(
                                        manager.mRcsContactServiceApi);
                                manager.tryToEnsureServiceConnection(
                                        manager.mRcsHistoryServiceApi);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }).start();

        }
        // Reached only when the rcs property is true, right after the thread is started and not
        // after it finishes, so "initialized ok" says nothing about the connection status.
        if (LogUtil.DEBUG) {
            LogUtil.log(ImApiHolder.class.getSimpleName()).add(" initialized ok.")
                    .flushAsDebug();
        }

        // Returns this so a caller can chain the call and store the initialized holder.
        return this;
    }

    /**
     * Unregisters all rcs listeners and releases all managers.
     */
    protected void exit() {
        // Teardown order: first the rcs event listeners are detached so the services stop
        // delivering events, then the environment manager removes registration listeners and
        // disconnects the services, then each manager clears its collections and drops its
        // references. Every block checks its field for null first, so exit does nothing for
        // managers init never built, and a second call after a completed exit only logs.
        if (sRcsEventHandler != null) {
            // Each listener is removed only if it was set. Chat listeners are removed from the
            // chat service and file transfer listeners from the file transfer service. A
            // RcsServiceException is logged and the remaining removals still run.
            if (sRcsEventHandler.mRcsOne2OneChatEventListener != null) {
                try {
                    sRcsEventHandler.mRcsChatService.removeEventListener(
                            sRcsEventHandler.mRcsOne2OneChatEventListener);
                } catch (RcsServiceException e) {
                    LogUtil.e("Unable to unregister rcs one to one chat event listener!", e);
                }
            }
            if (sRcsEventHandler.mRcsOne2OneFileTransferEventListener != null) {
                try {
                    sRcsEventHandler.mRcsFileTransferService.removeEventListener(
                            sRcsEventHandler.mRcsOne2OneFileTransferEventListener);
                } catch (RcsServiceException e) {
                    LogUtil.e("Unable to unregister rcs one to one file transfer event listener!",
                            e);
                }
            }
            if (sRcsEventHandler.mRcsGroupChatListener != null) {
                try {
                    sRcsEventHandler.mRcsChatService.removeEventListener(
                            sRcsEventHandler.mRcsGroupChatListener);
                } catch (RcsServiceException e) {
                    LogUtil.e("Unable to unregister rcs group chat event listener!", e);
                }
            }
            if (sRcsEventHandler.mRcsGroupFileTransferEventListener != null) {
                try {
                    sRcsEventHandler.mRcsFileTransferService.removeEventListener(
                            sRcsEventHandler.mRcsGroupFileTransferEventListener);
                } catch (RcsServiceException e) {
                    LogUtil.e("Unable to unregister rcs group file transfer event listener!", e);
                }
            }

            // Drops the handler's links to the managers, services and main-thread handler, then
            // clears the static field, so getRcsIntentServiceApi returns null from then on.
            sRcsEventHandler.mRcsIntentProcessor = null;
            sRcsEventHandler.mRcsMessageEventHandler = null;
            sRcsEventHandler.mRcsConnectionStatusChanger = null;

            sRcsEventHandler.mConversationManager = null;
            sRcsEventHandler.mMessageStorageManager = null;
            sRcsEventHandler.mPermissionManager = null;
            sRcsEventHandler.mContactManager = null;
            sRcsEventHandler.mConversationIdManager = null;
            sRcsEventHandler.mRcsFileTransferService = null;
            sRcsEventHandler.mRcsChatService = null;
            sRcsEventHandler.mRcsIntentProcessor = null;
            sRcsEventHandler.mCallbackHandler = null;
            sRcsEventHandler.mRcsConnectionStatusChanger = null;

            sRcsEventHandler = null;
        }

        // The message event handler only holds the storage manager and callback handler, so those
        // two are nulled before the field itself.
        if (mRcsMessageEventHandler != null) {
            mRcsMessageEventHandler.mMessageStorageManager = null;
            mRcsMessageEventHandler.mCallbackHandler = null;
            mRcsMessageEventHandler = null;
        }

        // All five registration listeners are removed before any service is disconnected, in the
        // same chat, file transfer, capability, contact and history order that init uses for
        // connecting.
        if (mEnvironmentManager != null) {
            if (LogUtil.DEBUG) {
                LogUtil.enter();
            }
            mEnvironmentManager.tryToEnsureServiceRegistrationEventListenerRemoval(
                    mEnvironmentManager.mRcsChatServiceApi);
            mEnvironmentManager.tryToEnsureServiceRegistrationEventListenerRemoval(
                    mEnvironmentManager.mRcsFileTransferServiceApi);
            mEnvironmentManager.tryToEnsureServiceRegistrationEventListenerRemoval(
                    mEnvironmentManager.mRcsCapabilityServiceApi);
            mEnvironmentManager.tryToEnsureServiceRegistrationEventListenerRemoval(
                    mEnvironmentManager.mRcsContactServiceApi);
            mEnvironmentManager.tryToEnsureServiceRegistrationEventListenerRemoval(
                    mEnvironmentManager.mRcsHistoryServiceApi);
            mEnvironmentManager.tryToEnsureServiceDisconnection(
                    mEnvironmentManager.mRcsChatServiceApi);
            mEnvironmentManager.tryToEnsureServiceDisconnection(
                    mEnvironmentManager.mRcsFileTransferServiceApi);
            mEnvironmentManager.tryToEnsureServiceDisconnection(
                    mEnvironmentManager.mRcsCapabilityServiceApi);
            mEnvironmentManager.tryToEnsureServiceDisconnection(
                    mEnvironmentManager.mRcsContactServiceApi);
            mEnvironmentManager.tryToEnsureServiceDisconnection(
                    mEnvironmentManager.mRcsHistoryServiceApi);
            // Listeners are cleared and the status is reset to SERVICE_DISABLED before the
            // service, handler, reader, util and context references are dropped.
            mEnvironmentManager.mConnectionStatusListeners.clear();
            mEnvironmentManager.mWasConnectionStatus =
                    ImEnvironmentApi.ConnectionStatus.SERVICE_DISABLED;
            mEnvironmentManager.mRcsContactServiceApi = null;
            mEnvironmentManager.mRcsCapabilityServiceApi = null;
            mEnvironmentManager.mRcsFileTransferServiceApi = null;
            mEnvironmentManager.mRcsChatServiceApi = null;
            mEnvironmentManager.mRcsHistoryServiceApi = null;
            mEnvironmentManager.mCallbackHandler = null;
            mEnvironmentManager.mConnectionStatusReader = null;
            mEnvironmentManager.mRcsContactUtil = null;
            mEnvironmentManager.mAppCtx = null;

            // Once this field is null, RcsServiceConnectionListener callbacks return at their null
            // check instead of touching the manager.
            mEnvironmentManager = null;
        }
        // The capability listener field is set to null only when removal succeeds; if removal
        // throws, the exception is logged, the listener stays in the field and the service
        // reference is still dropped right after. The first-connection flag is reset to false.
        if (mPermissionManager != null) {
            mPermissionManager.mContactPermissionChangeListeners.clear();
            if (mPermissionManager.mRcsContactCapabilityListener != null) {
                try {
                    mPermissionManager.mRcsCapabilityService.removeCapabilitiesListener(
                            mPermissionManager.mRcsContactCapabilityListener);
                    mPermissionManager.mRcsContactCapabilityListener = null;
                } catch (RcsServiceException e) {
                    LogUtil.e("Unable to unregister rcs contact capabilities listener!", e);
                }
            }
            mPermissionManager.mRcsCapabilityService = null;
            mPermissionManager.mRcsFileTransferService = null;
            mPermissionManager.mRcsChatService = null;
            mPermissionManager.mRcsContactService = null;
            mPermissionManager.mSettingManager = null;
            mPermissionManager.mCallbackHandler = null;
            mPermissionManager.mConnectionStatusReader = null;
            mPermissionManager.mAchievedFirstConnection = false;

            mPermissionManager = null;
        }

        // Clears the conversation event listeners, then releases the services, contact manager,
        // both storage managers and the conversation id manager.
        if (mConversationManager != null) {
            mConversationManager.mConversationEventListeners.clear();
            mConversationManager.mRcsFileTransferService = null;
            mConversationManager.mRcsChatService = null;
            mConversationManager.mContactManager = null;
            mConversationManager.mConversationStorageManager = null;
            mConversationManager.mMessageStorageManager = null;
            mConversationManager.mConversationIdManager = null;

            mConversationManager = null;
        }
        // Clears the cached group conversation subjects together with the content observers, so no
        // subject outlives the holder.
        if (mConversationStorageManager != null) {
            mConversationStorageManager.mConversationsObservers.clear();
            mConversationStorageManager.mGroupConversationSubjects.clear();
            mConversationStorageManager.mMessageStorageManager = null;
            mConversationStorageManager.mConversationIdManager = null;
            mConversationStorageManager.mContactManager = null;
            mConversationStorageManager.mContentResolver = null;
            mConversationStorageManager.mRcsHistoryService = null;

            mConversationStorageManager = null;
        }
        // Timer.purge removes cancelled tasks from the observer timer's queue before the observer,
        // listener and transfer-progress collections are emptied.
        if (mMessageStorageManager != null) {
            mMessageStorageManager.mCpObserverTimer.purge();
            mMessageStorageManager.mMessageObservers.clear();
            mMessageStorageManager.mListeners.clear();
            mMessageStorageManager.mOngoingFileTransferProgress.clear();
            mMessageStorageManager.mRcsHistoryService = null;
            mMessageStorageManager.mContactManager = null;
            mMessageStorageManager.mFileManager = null;
            mMessageStorageManager.mFileIconManager = null;
            mMessageStorageManager.mConversationIdManager = null;
            mMessageStorageManager.mContentResolver = null;

            mMessageStorageManager = null;
        }
        // The conversation id manager's only reference nulled here is the contact manager.
        if (mConversationIdManager != null) {
            mConversationIdManager.mContactManager = null;
            mConversationIdManager = null;
        }
        // Drops the resized-files directory along with the resolver and setting manager
        // references.
        if (mFileManager != null) {
            mFileManager.mResizedFilesDir = null;
            mFileManager.mContentResolver = null;
            mFileManager.mSettingManager = null;
            mFileManager = null;
        }
        // Only the listener list is cleared here; the icon manager's resolver reference is left as
        // it is.
        if (mFileIconManager != null) {
            mFileIconManager.mListeners.clear();
            mFileIconManager = null;
        }
        if (mContactManager != null) {
            // shutdownNow stops the contact executor from starting queued tasks and interrupts
            // running ones; both contact caches are evicted and the display name cache is cleared.
            mContactManager.mExecutorService.shutdownNow();
            mContactManager.mAchievedFirstConnection = false;
            mContactManager.mContactByRcsContactCache.evictAll();
            mContactManager.mContactByUntrustedUriOrNumberCache.evictAll();
            mContactManager.mDisplayNameCache.clear();
            mContactManager.mSettingManager = null;
            mContactManager.mRcsContactService = null;
            mContactManager.mRcsContactUtil = null;
            mContactManager.mConnectionStatusReader = null;

            mContactManager = null;
        }
        // The setting manager is torn down last among the managers, after every other manager has
        // dropped its reference to it; its listeners, services, configurations, handler and reader
        // are released together.
        if (mSettingManager != null) {
            mSettingManager.mProvisioningDataChangeListeners.clear();
            mSettingManager.mRcsChatService = null;
            mSettingManager.mRcsFileTransferService = null;
            mSettingManager.mRcsCommonServiceConfiguration = null;
            mSettingManager.mRcsChatServiceConfiguration = null;
            mSettingManager.mRcsFileTransferServiceConfiguration = null;
            mSettingManager.mCallbackHandler = null;
            mSettingManager.mConnectionStatusReader = null;

            mSettingManager = null;
        }
        // Drops the application last; "ImApis cleanup ok." is logged even when no manager was
        // built.
        mApp = null;

        LogUtil.d("ImApis cleanup ok.");
    }

    /**
     * An inner class, so each callback reads the enclosing holder's mEnvironmentManager when it
     * runs. A callback that arrives before init assigns that field, or after exit clears it,
     * returns without effect.
     */
    final class RcsServiceConnectionListener implements RcsServiceListener {
        private final String mRcsServiceClassName;

        RcsServiceConnectionListener(final String rcsServiceClassName) {
            mRcsServiceClassName = rcsServiceClassName;
        }

        @Override
        public final void onServiceConnected() {
            if (LogUtil.DEBUG) {
                LogUtil.d(mRcsServiceClassName);
            }
            // On connect the manager removes this service's label from its in-progress attempts
            // and re-evaluates the overall status; for example, a ChatService connection removes
            // "ChatService" and then calls onPossibleConnectionStatusChange.
            final EnvironmentManager manager = mEnvironmentManager;
            if (manager == null) {
                return;
            }
            manager.mRcsServiceApiConnectionAttemptsInProgress.remove(mRcsServiceClassName);
            manager.onPossibleConnectionStatusChange();
        }

        @Override
        public final void onServiceDisconnected(ReasonCode rcsError) {
            if (LogUtil.DEBUG) {
                LogUtil.log(mRcsServiceClassName).add(" rcsError ").add(rcsError)
                        .flushAsDebug();
            }
            // A disconnect takes the same two steps as a connect; rcsError is only logged and does
            // not change the handling.
            final EnvironmentManager manager = mEnvironmentManager;
            if (manager == null) {
                return;
            }
            manager.mRcsServiceApiConnectionAttemptsInProgress.remove(mRcsServiceClassName);
            manager.onPossibleConnectionStatusChange();
        }
    }

    /**
     * @return {@link ImEnvironmentApi}
     */
    @Override
    public final ImEnvironmentApi getImEnvironmentApi() {
        // Like the other manager getters, returns null before the enabled branch of init runs,
        // when the rcs property is false, and after exit.
        return mEnvironmentManager;
    }

    /**
     * @return {@link ImConversationApi}
     */
    @Override
    public final ImConversationApi getImConversationApi() {
        // Returns the conversation manager built with both storage managers, the contact and id
        // managers and the chat and file transfer services.
        return mConversationManager;
    }

    /**
     * Get contact information.
     * @return {@link ImContactApi}
     */
    @Override
    public final ImContactApi getImContactApi() {
        // Returns the contact manager, which exit shuts down by stopping its executor and emptying
        // its caches.
        return mContactManager;
    }

    /**
     * @return {@link ImMessageStorageApi}
     */
    @Override
    public final ImMessageStorageApi getImMessageStorageApi() {
        // Returns the message storage manager that also backs the conversation storage manager and
        // the message event handler.
        return mMessageStorageManager;
    }

    /**
     * @return {@link ImFileApi}
     */
    @Override
    public final ImFileApi getImFileApi() {
        // Returns the file manager built from the application, the shared content resolver and the
        // setting manager.
        return mFileManager;
    }

    /**
     * @return {@link ImSettingApi}
     */
    @Override
    public final ImSettingApi getImSettingApi() {
        // Returns the setting manager that most other managers receive as a constructor argument.
        return mSettingManager;
    }

    /**
     * @return {@link ImPermissionApi}
     */
    @Override
    public final ImPermissionApi getImPermissionApi() {
        // Returns the permission manager, whose capability listener exit removes from the
        // capability service.
        return mPermissionManager;
    }

    public static RcsIntentServiceApi getRcsIntentServiceApi() {
        // Returns the static event handler as the intent service api, or null before the enabled
        // branch of init or after exit.
        return sRcsEventHandler;
    }
}
