package com.sonyericsson.conversations.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/**
 * A util class for theme related stuff.
 */
public final class ThemeUtil {

    /**
     * Returns true if night mode (dark theme) is enabled.
     *
     * @param context The Context to fetch the resource from.
     * @return true if night mode is enabled.
     */
    public static boolean isNightMode(Context context) {
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_UNDEFINED counts as not
        // night mode.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Makes the status bar and the navigation bar of the provided view light when not in
     * night mode.
     *
     * @param context the context where the light theme status is determined.
     * @param view the view to change.
     */
    public static void setLightNavigationBar(Context context, View view) {
        // No need to change when in night mode
        if (!isNightMode(context)) {
            // The existing flags are ORed in so that other system UI flags already set on the view
            // are kept; nothing clears the light flags, so a later switch to night mode leaves
            // them set.
            view.setSystemUiVisibility(
                    view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

}
