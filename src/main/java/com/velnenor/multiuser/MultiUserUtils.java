/*
 * Decides whether the current user may use messaging and switches the app's own manifest
 * components to match. disableApp turns off every activity, service, receiver and provider except
 * the conversation list activity and MultiUserUtilService, and hides the app's tasks from recents.
 * isUserAllowedToUseMessaging returns true for the system user. For other users it reads
 * DISALLOW_SMS and, when that is unset, enables the same components again and shows the tasks in
 * recents.
 */
package com.velnenor.multiuser;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserManager;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.velnenor.conversations.debug.LogUtil;

import java.util.List;

public final class MultiUserUtils {

    /**
     * These two class names are compared case-insensitively against each ComponentInfo.name, so
     * the two components stay in whatever state they already have in both directions.
     */
    private static final String CONVERSATION_LIST_STRING =
            ConversationListActivity.class.getName();

    private static final String MULTI_USER_UTIL_SERVICE =
            MultiUserUtilService.class.getName();

    private static void disableComponents(PackageManager pm, ComponentInfo[] items) {
        // getPackageInfo leaves an array null when the package has no components of that kind, so
        // there is nothing to change.
        if (items == null) {
            return;
        }
        for (ComponentInfo item : items) {
            if (!(item.name.equalsIgnoreCase(CONVERSATION_LIST_STRING)
                    || item.name.equalsIgnoreCase(MULTI_USER_UTIL_SERVICE))) {
                // DONT_KILL_APP keeps the running process alive after each change, so the loop and
                // its caller can continue.
                pm.setComponentEnabledSetting(new ComponentName(item.packageName, item.name),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Mirrors disableComponents with the enabled state and skips the same two components.
     */
    private static void enableComponents(PackageManager pm, ComponentInfo[] items) {
        if (items == null) {
            return;
        }
        for (ComponentInfo item : items) {
            if (!(item.name.equalsIgnoreCase(CONVERSATION_LIST_STRING)
                    || item.name.equalsIgnoreCase(MULTI_USER_UTIL_SERVICE))) {
                pm.setComponentEnabledSetting(new ComponentName(item.packageName, item.name),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }


    public static void disableApp(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            // No MATCH_DISABLED_COMPONENTS flag is passed, so components that are already disabled
            // are left out of the arrays and are not touched again.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_SERVICES
                            | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_PROVIDERS);
            disableComponents(pm, packageInfo.activities);
            disableComponents(pm, packageInfo.services);
            disableComponents(pm, packageInfo.receivers);
            disableComponents(pm, packageInfo.providers);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, and the recents step below still runs.
            LogUtil.e("NameNotFoundException: " + e.toString());
        }
        try {
            ActivityManager mgr =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getAppTasks lists this app's own tasks, and excluding them hides the app from the
            // overview screen.
            List<ActivityManager.AppTask> appTasks = mgr.getAppTasks();
            if (appTasks == null) {
                // This is the last step, so returning on null ends disableApp.
                return;
            }
            for (ActivityManager.AppTask task :appTasks) {
                task.setExcludeFromRecents(true);
            }
        } catch (SecurityException e) {
            // The SecurityException is logged rather than thrown, so the broadcast receivers that
            // call this never see it.
            LogUtil.e("SecurityException: " + e.toString());
        }
    }

    /**
     * Besides answering, this call has a side effect: for a non-system user without DISALLOW_SMS,
     * each call enables the components again and shows the tasks in recents, which undoes an
     * earlier disableApp.
     */
    public static boolean isUserAllowedToUseMessaging() {

        if (isUserOwner()) {
            return true;
        }

        final Context appContext = ConversationsApp.getAppContext();
        final UserManager userManager = (UserManager) appContext.getSystemService(
                Context.USER_SERVICE);

        if (userManager == null) {
            // A missing UserManager counts as not allowed, and so does a missing restriction
            // bundle below.
            return false;
        }

        final Bundle bundle = userManager.getUserRestrictions(android.os.Process.myUserHandle());

        if (bundle == null) {
            return false;
        }

        // getBoolean returns false for an absent key. Example: a secondary user with an empty
        // bundle gets restricted false, the components are enabled again, and the method returns
        // true.
        final boolean restricted = bundle.getBoolean(UserManager.DISALLOW_SMS);
        if (!restricted) {
            try {
                final PackageManager pm = appContext.getPackageManager();
                // MATCH_DISABLED_COMPONENTS is needed here because the components to enable were
                // disabled earlier and would otherwise be missing from the returned arrays.
                final PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(),
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                                | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
                                | PackageManager.MATCH_DISABLED_COMPONENTS);
                enableComponents(pm, packageInfo.activities);
                enableComponents(pm, packageInfo.services);
                enableComponents(pm, packageInfo.receivers);
                enableComponents(pm, packageInfo.providers);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.e("NameNotFoundException: " + e.toString());
            }
            try {
                final ActivityManager mgr = (ActivityManager)
                        appContext.getSystemService(Context.ACTIVITY_SERVICE);
                final List<ActivityManager.AppTask> appTasks = mgr.getAppTasks();
                if (appTasks != null) {
                    for (ActivityManager.AppTask task: appTasks) {
                        task.setExcludeFromRecents(false);
                    }
                }
            } catch (SecurityException e) {
                LogUtil.e("SecurityException: " + e.toString());
            }
        }
        return !restricted;
    }

    public static boolean isUserOwner() {
        UserManager userManager = (UserManager) ConversationsApp.getAppContext()
                .getSystemService(Context.USER_SERVICE);
        // A null UserManager counts as not the owner, which sends callers through the restriction
        // check.
        return userManager != null && userManager.isSystemUser();
    }
}
