package com.sonyericsson.conversations;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import com.android.ex.chips.ChipsSupportUtil;
import com.android.mms.DownloadManager;
import com.android.mms.MmsConfig;
import com.android.mms.layout.LayoutManager;
import com.android.mms.util.RateController;
import com.sonyericsson.conversations.jobs.UserProfileJobService;
import com.sonyericsson.conversations.memory.LowMemoryManager;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.ui.recipientlist.ConversationsChipsSupportImpl;
import com.sonyericsson.conversations.ui.util.SmileyParser;
import com.sonyericsson.conversations.upgrade.UpgradeManager;
import com.sonyericsson.conversations.util.ContactLookup;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.PhoneNumberFormatUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.android.mms.transaction.MmsContentChangedReceiver;
import com.sonyericsson.conversations.util.ComponmentEnabler;
import com.velnenor.multiuser.MultiUserUtils;

import java.lang.reflect.Field;

/**
 * Main class for the Convesations app, this is app specific
 */
public class ConversationsApp extends Application {

    private static LowMemoryManager sLowMemoryManager;

    private int mSkinSeq = -1; // A 'skinned' resource image sequence identifier. Used when
                               // checking if we need to to flush & refetch resources of changes in
                               // Android theme (which changes resource image sequence).

    private static Context sContext;

    private MmsContentChangedReceiver mMmsContentChangedReceiver;

    private static Handler sMainLooperHandler;

    /**
     * The flag required to initialize the application. True is the application is initialized
     * properly, false otherwise
     */
    public boolean mAppInitialized = false;

    /**
     * A flag that indicates whether pre-initialization has completed. Set to {@code true} when
     * pre-initialization has completed.
     */
    public boolean mAppPreInitialized = false;

    /**
     * @return Returns the ConversationsApp application context.
     */
    public static Context getAppContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sMainLooperHandler = new Handler(Looper.getMainLooper());
        sLowMemoryManager = new LowMemoryManager();

        // When the current user may not use messaging, pre-initialization never runs;
        // mAppPreInitialized and mAppInitialized stay false and the Apis are never created.
        if (!MultiUserUtils.isUserAllowedToUseMessaging()) {
            return;
        }
        preInit();
    }

    /**
     * Start initialization of the application. This must be done only once and once the
     * application is created, and prior to providing any ui to the user.
     */
    public final void preInit() {
        // Runs the static caches and MMS configuration before anything below reads them;
        // enableComponents reads MmsConfig on a background thread.
        ModelCache.getInstance().init(this);
        MmsConfig.init(this);
        TelephonyManager telephonyManager = (TelephonyManager)
                sContext.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneNumberFormatUtil.setSimCountry(telephonyManager.getSimCountryIso());
        DownloadManager.DownloadManagerHolder.INSTANCE.init(this);
        RateController.init(this);
        LayoutManager.LayoutManagerHolder.INSTANCE.init(this);
        SmileyParser.init(this);

        // StrictMode logging is only turned on for engineering builds.
        boolean debug = Build.TYPE.equals("eng");
        enableStrictMode(debug);

        enableComponents();

        // Register receivers
        registerReceivers();

        // Records the starting skin sequence so onConfigurationChanged can detect later theme
        // changes.
        mSkinSeq = getSkinSequence(getResources().getConfiguration());

        // Full init needs the mandatory permissions; without them only pre-initialization
        // completes, and init() has to be called later once the permissions are granted.
        if (PermissionUtils.hasMandatoryPermissions(sContext)) {
            init();
        }

        // Set after init(), so when it is true full init has either already run or been skipped
        // for lack of permissions.
        mAppPreInitialized = true;
    }

    /**
     * Initializes the application. All the Apis and various functional systems are
     * initialized in order to get the application ready to use
     */
    public final void init() {
        SubscriptionUtil.getInstance().init(this);
        // The Apis must exist before ContactLookup and the upgrade step below, because the upgrade
        // listener comes from the SettingsManager held by the Apis.
        ApiHolder.initApis(this);

        ContactLookup.getInstance().init(this);

        //call upgrade manager
        UpgradeManager upgradeManager = new UpgradeManager(this);
        SettingsManager settingsManager = ApiHolder.getApis().getSettingsManager();
        // The listener is registered before the upgrade runs, so settings see any data upgrade.
        upgradeManager.addOnUpgradeListener(settingsManager.mOnUpgradeListener);
        upgradeManager.upgradeAppDataIfNeeded();

        // Init the ChipsSupportUtil with our own Contacts SDK implementation
        ChipsSupportUtil.setSupportInterface(new ConversationsChipsSupportImpl());
        ImageHandler.init(sContext);
        NotificationManagerApi notificationManagerProxy =
                ApiHolder.getApis().getNotificationManagerProxy();
        notificationManagerProxy.updateBadgeIcon();
        mAppInitialized = true;
    }

    /**
     * Enables the proper app components, if MMS disabled do not show the
     * Share media with
     */
    private void enableComponents() {
        // The component state changes run on a separate thread so they stay off the main thread
        // during startup. Exactly one of the two share entry points is enabled, depending on
        // whether MMS is on.
        Thread componentThread = new Thread() {
            @Override
            public final void run() {
                if (MmsConfig.getMmsEnabled()) {
                    ComponmentEnabler.setComponmentEnabledState(ConversationsApp.this,
                            "com.sonyericsson.conversations.ui.ShareMediaActivity", true);
                    ComponmentEnabler.setComponmentEnabledState(ConversationsApp.this,
                            "com.sonyericsson.conversations.ShareText", false);
                } else {
                    ComponmentEnabler.setComponmentEnabledState(ConversationsApp.this,
                            "com.sonyericsson.conversations.ui.ShareMediaActivity", false);
                    ComponmentEnabler.setComponmentEnabledState(ConversationsApp.this,
                            "com.sonyericsson.conversations.ShareText", true);
                }
            }
        };
        componentThread.start();
    }

    /**
     * Registers the broadcast receiver for MMS content changes.
     */
    private void registerReceivers() {
        mMmsContentChangedReceiver = new MmsContentChangedReceiver();
        registerReceiver(mMmsContentChangedReceiver, new IntentFilter(
                "android.intent.action.CONTENT_CHANGED"));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Assumes initApis has run; if the app stopped at pre-init the holder is null and the cast
        // in exitApis fails when exit() is called on it.
        ApiHolder.exitApis();
        if (mMmsContentChangedReceiver != null) {
            unregisterReceiver(mMmsContentChangedReceiver);
        }
        ContactLookup.getInstance().cleanup(this);
        ModelCache.getInstance().cleanup(this);
        // After this the listener list is null, so anything that reaches the low memory manager
        // later must not touch its listeners.
        sLowMemoryManager.mListeners.clear();
        sLowMemoryManager.mListeners = null;
        ChipsSupportUtil.setSupportInterface(null);
        SubscriptionUtil subscriptionUtil = SubscriptionUtil.getInstance();
        // The carrier config receiver may never have been registered, so the exception from
        // unregistering it is ignored.
        try {
            unregisterReceiver(subscriptionUtil.mCarrierConfigChangeReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
        UserProfileJobService.cancelJob(this);
        sContext = null;
    }

    /**
     * Enable the strict mode for the application
     *
     * @param debug True if debug is tru, False otherwise
     */
    private static void enableStrictMode(boolean debug) {
        if (debug) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectCustomSlowCalls()
                    .detectDiskReads().penaltyLog().build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .penaltyLog().detectActivityLeaks().detectLeakedClosableObjects()
                    .detectLeakedSqlLiteObjects().build());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutManager.LayoutManagerHolder.INSTANCE.initLayoutParameters(newConfig);

        // A changed skin sequence means theme images differ, so cached bitmaps are dropped. While
        // the field cannot be read the value stays -1, so nothing is cleared.
        int newSeq = getSkinSequence(newConfig);
        // Clear cached images when the skin sequence has changed
        if (mSkinSeq != newSeq) {
            mSkinSeq = newSeq;
            ImageHandler.clearMemoryCache(sContext);
        }
    }

    /**
     * @return Returns a low memory manager.
     */
    public static LowMemoryManager getLowMemoryManager() {
        return sLowMemoryManager;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (MmsConfig.DEBUG) {
            LogUtil.d("Trim memory level = " + String.valueOf(level));
        }
        sLowMemoryManager.notifyOnTrimMemoryListeners(level);
    }

    /**
     * Returns the resource package seq
     *
     * @param config the config
     * @return the resource package
     */
    private static int getSkinSequence(Configuration config) {
        int result = -1;
        try {
            // Reads a hidden Configuration field by reflection. If it is missing, the error is
            // logged and -1 is returned.
            Field skinSequenceField = Configuration.class.getDeclaredField("skinPackageSeq");
            skinSequenceField.setAccessible(true);
            result = Integer.class.cast(skinSequenceField.get(config));
        } catch (NoSuchFieldException e) {
            LogUtil.e("Could not access skinPackageSeq");
        } catch (IllegalAccessException e) {
            LogUtil.e("Could not access skinPackageSeq");
        }
        return result;
    }

    /**
     * Gets the main handler
     *
     * @return the handler of the main thread
     */
    public static Handler getMainLooperHandler() {
        return sMainLooperHandler;
    }

    /**
     * Sets the base context of this context wrapper.
     */
    public final void setBaseAppContext() {
        // Only attaches a base context when none is set yet and a saved application context is
        // available.
        if (sContext != null && getBaseContext() == null) {
            attachBaseContext(sContext);
        }
    }
}
