package com.velnenor.conversations.debug;

import android.os.Build;

/**
 * Android build-related utility methods.
 */
final class BuildUtil {

    /**
     * Computed once when the class loads; Build.TYPE is fixed for the life of the process, so
     * caching it is enough.
     */
    private static final boolean sIsDebugBuild = "userdebug".equals(Build.TYPE) || "eng"
            .equals(Build.TYPE);

    /**
     * Returns {@code true} if this is a debug build, that is a "userdebug" or "eng" build type.
     */
    public static boolean isDebugBuild() {
        return sIsDebugBuild;
    }

}
