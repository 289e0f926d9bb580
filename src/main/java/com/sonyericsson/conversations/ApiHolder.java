/*
 * Builds the application's manager layer on top of the inherited ImApiHolder setup and keeps it in
 * one static holder that callers reach through getApis. initApis creates a holder and runs
 * initInternal. initInternal first runs the inherited init, then reads the inherited objects and
 * wires them into the app's own managers in dependency order. exitApis calls exit, which cleans up
 * and drops those managers before the inherited teardown, and then clears the static reference.
 */
package com.sonyericsson.conversations;

import android.app.Application;

import com.sonyericsson.conversations.contact.ContactManager;
import com.sonyericsson.conversations.conversation.ConversationItemApi;
import com.sonyericsson.conversations.conversation.ConversationItemManager;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.conversation.ConversationShortcutsManager;
import com.sonyericsson.conversations.draft.DraftsApi;
import com.sonyericsson.conversations.draft.DraftsManager;
import com.sonyericsson.conversations.notifications.NotificationManager;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.conversations.notifications.NotificationService;
import com.sonyericsson.conversations.persistence.ConversationPropertiesApi;
import com.sonyericsson.conversations.persistence.ConversationPropertiesDAO;
import com.sonyericsson.conversations.persistence.DatabaseHelper;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.sms.XmsManager;
import com.sonyericsson.conversations.ui.controller.ResizeManager;
import com.sonyericsson.conversations.ui.controller.XmsResendManager;
import com.sonyericsson.conversations.util.ContactLookup;
import com.velnenor.jms.ImApiHolder;
import com.velnenor.jms.ImApis;
import com.velnenor.jms.message.MessageStorageManager;
import com.velnenor.jms.setting.SettingManager;
import com.velnenor.network.NetworkApi;
import com.velnenor.network.NetworkManager;

/**
 * Class that sets up and holds the Model and Manager layer instances of the application.
 */
public final class ApiHolder extends ImApiHolder implements Apis, ImApis {

    private ContactManager mContactManager;
    private NetworkManager mNetworkManager;
    private XmsManager mXmsManager;
    private ConversationManager mConversationManager;
    private DraftsManager mDraftsManager;
    /**
     * Held through the ConversationPropertiesApi interface, and its getter returns that type.
     */
    private ConversationPropertiesApi mConversationPropertiesDAO;
    private SettingsManager mSettingsManager;
    private XmsResendManager mXmsResendManager;
    private ConversationShortcutsManager mShortcutsManager;

    /**
     * One helper shared by the properties DAO and DraftsManager; exit closes it.
     */
    private DatabaseHelper mDatabaseHelper;

    /**
     * Passed into mNotificationManager and also returned directly by getNotificationManagerProxy.
     */
    private NotificationService.NotificationManagerProxy mNewApiNotificationManagerProxy;

    private NotificationManager mNotificationManager;
    private ConversationItemManager mConversationItemManager;
    private ResizeManager mResizeManager;

    @Override
    public final ImApiHolder init(Application application) {
        // Goes through the full app wiring, not just the inherited init, and returns this same
        // instance.
        return initInternal(application);
    }

    /**
     * Private, so instances come only from initApis.
     */
    private ApiHolder() { }

    /**
     * Create a {@link ApiHolder} instance and init all Apis.
     *
     * @param application The application context
     */
    public static void initApis(Application application) {
        // Overwrites any earlier holder without calling exit on it.
        sApiHolder = (ApiHolder)new ApiHolder().initInternal(application);
    }

    /**
     * Release references to the context and other Apis.
     */
    public static void exitApis() {
        ((ApiHolder)sApiHolder).exit();
        // Cleared after exit, so getApis returns null from then on; calling exitApis again before
        // initApis fails on the null holder.
        sApiHolder = null;
    }

    /**
     * @return a {@link ApiHolder} instance to be used as a Collection to hold all the Apis.
     */
    public static Apis getApis() {
        // Returns null before initApis or after exitApis.
        return (Apis)sApiHolder;
    }

    private ApiHolder initInternal(Application application) {
        // Must run first because the lines below read inherited fields such as mApp,
        // mMessageStorageManager and mEnvironmentManager.
        super.init(application);

        Application app = mApp;
        MessageStorageManager messageStorageManager = mMessageStorageManager;
        // This is the library's conversation manager, distinct from the app's own
        // mConversationManager; NotificationManager receives both.
        com.velnenor.jms.conversation.ConversationManager conversationManager =
                super.mConversationManager;
        SettingManager settingManager = mSettingManager;
        ContactLookup contactLookup = ContactLookup.getInstance();
        com.velnenor.jms.contact.ContactManager contactManager = super.mContactManager;

        mContactManager = new ContactManager(application, contactLookup, contactManager);

        mConversationManager = new ConversationManager(app, settingManager);
        mNetworkManager = new NetworkManager(app);

        mXmsManager = new XmsManager();

        // Created before NotificationManager, which takes it as a constructor argument.
        mNewApiNotificationManagerProxy = new NotificationService.NotificationManagerProxy(app);

        mNotificationManager = new NotificationManager(app, messageStorageManager,
                conversationManager, mEnvironmentManager, mConversationManager,
                mNewApiNotificationManagerProxy);
        // A shared instance from getInstance rather than a new object, so exit only drops this
        // reference to it.
        mSettingsManager = SettingsManager.getInstance(app);
        // Set mImSettingApi here from the super class {@link ImApiHolder}.
        mSettingsManager.mImSettingApi = settingManager;
        // init runs right after construction, and exit later calls cleanup on the same instance.
        mXmsResendManager = new XmsResendManager(app, messageStorageManager);
        mXmsResendManager.init();

        // Created before the DAO and DraftsManager, which both take it.
        mDatabaseHelper = new DatabaseHelper(app);
        mConversationPropertiesDAO = new ConversationPropertiesDAO(mDatabaseHelper);
        mDraftsManager = new DraftsManager(mDatabaseHelper);

        // Placed after mDraftsManager because it needs that manager, and it also needs both
        // contact managers.
        mConversationItemManager = new ConversationItemManager(app,
                messageStorageManager, mDraftsManager, conversationManager, contactManager,
                mContactManager);
        mConversationItemManager.init();

        mResizeManager = new ResizeManager();
        // Built last because it depends on both mConversationManager and mConversationItemManager.
        mShortcutsManager = new ConversationShortcutsManager(mApp, mConversationManager,
                mConversationItemManager);
        return this;
    }

    /**
     * Cleanup the Apis.
     */
    @Override
    public final void exit() {
        // The helper, conversation manager and item manager are used without null checks, so exit
        // expects a completed initInternal.
        mDatabaseHelper.close();
        mDatabaseHelper = null;
        mDraftsManager = null;
        mConversationPropertiesDAO = null;
        mConversationManager.cleanup();
        mConversationManager = null;
        if (mContactManager != null) {
            mContactManager.cleanup();
            mContactManager = null;
        }
        if (mNetworkManager != null) {
            mNetworkManager = null;
        }
        if (mXmsManager != null) {
            mXmsManager = null;
        }
        mSettingsManager = null;
        if (mXmsResendManager != null) {
            mXmsResendManager.cleanup();
            mXmsResendManager = null;
        }
        mConversationItemManager.cleanup();
        mConversationItemManager = null;
        if (mNotificationManager != null) {
            mNotificationManager.cleanup();
            mNotificationManager = null;
        }
        mNewApiNotificationManagerProxy = null;
        // The inherited teardown runs last, after the app managers built from its objects are
        // cleaned up.
        super.exit();
    }

    /**
     * Getters return fields as they stand, so after exit most return null. getResizeManager and
     * getShortcutsManager still return their instances because exit leaves those fields set.
     */
    @Override
    public final NetworkApi getNetworkApi() {
        return mNetworkManager;
    }

    @Override
    public final ConversationManager getConversationManager() {
        return mConversationManager;
    }

    @Override
    public final ContactManager getContactManager() {
        return mContactManager;
    }

    @Override
    public final XmsManager getXmsManager() {
        return mXmsManager;
    }

    @Override
    public final SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    @Override
    public final DraftsApi getDraftsManager() {
        return mDraftsManager;
    }

    @Override
    public final ConversationPropertiesApi getConversationPropertiesManager() {
        return mConversationPropertiesDAO;
    }

    @Override
    public final NotificationManagerApi getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Returns the proxy itself, while getNotificationManager returns the manager that wraps it;
     * both are typed as NotificationManagerApi.
     */
    @Override
    public final NotificationManagerApi getNotificationManagerProxy() {
        return mNewApiNotificationManagerProxy;
    }

    @Override
    public final ResizeManager getResizeManager() {
        return mResizeManager;
    }

    @Override
    public final XmsResendManager getXmsResendManager() {
        return mXmsResendManager;
    }

    @Override
    public final ConversationShortcutsManager getShortcutsManager() {
        return mShortcutsManager;
    }

    @Override
    public final ConversationItemApi getConversationItemManager() {
        return mConversationItemManager;
    }
}
