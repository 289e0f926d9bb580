package com.sonyericsson.conversations.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.UiConfig;

import java.util.List;

/**
 * Utility class for package checks.
 */
public final class PackageUtil {

    /**
     * Checks if Sketch app is available and if user should be able to use it.
     *
     * @param context The context used to check if availability.
     * @return {@code true} if Sketch is available, {@code false} if it is not.
     */
    public static boolean isSketchAvailable(Context context) {
        // Sketch needs both the package installed and an activity that resolves its intent.
        final boolean appInstalled = isComponentAvailable("com.velnenor.sketch", context);
        if (!appInstalled) {
            return false;
        }
        // Installs a default factory when none was injected, so getSketchIntent cannot hit null
        // here.
        if (IntentFactory.getFactory() == null) {
            IntentFactory.injectFactory(new IntentFactory());
        }

        Intent sketchIntent = IntentFactory.getFactory().getSketchIntent();
        PackageManager pm = context.getPackageManager();
        boolean sketchActivityOk = !pm.queryIntentActivities(sketchIntent,
                PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        return sketchActivityOk && appInstalled;
    }

    /*
     * Checks if device contain a package provides vCalendar service.
     */
    public static boolean isVCalendarEnabledPackageAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(
                IntentFactory.getFactory().getCalendarPicker(), 0);
        return (activities != null) && !activities.isEmpty();
    }

    private static boolean isComponentAvailable(String componentName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pack = context.getPackageManager();
        try {
            PackageInfo packageInfo = pack.getPackageInfo(packageName, 0);
            // A disabled installed package counts as not installed.
            return packageInfo != null && packageInfo.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            return false;
        }
    }

    public static boolean isActivityEnabled(Context context, Intent intent) {
        PackageManager pack = context.getPackageManager();
        return intent != null && intent.resolveActivity(pack) != null;
    }

    /**
     * Sets the app as the default sms app, if not configured as RCS client.
     *
     * @param activity The activity to use when starting intent.
     * @return {@code true} if we did change as we weren't default, {@code false} otherwise
     */
    public static boolean setAsDefaultIfNeeded(Activity activity) {
        // Requests the default SMS role only when not already default and not set up as an RCS
        // client.
        if (!ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp
                && !UiConfig.isRcseConfigured()) {
            setAsDefaultApp(activity);
            return true;
        }
        return false;
    }

    public static void setAsDefaultApp(Activity activity) {
        setAsDefaultApp(activity, activity.getPackageName());
    }

    private static void setAsDefaultApp(Activity activity, String packageName) {
        Intent intent = IntentFactory.getFactory()
                .getChangeDefaultSmsPackageIntent(packageName, activity);
        // The result arrives in onActivityResult with this request code, which callers must match.
        activity.startActivityForResult(intent, 47834);
    }
}
