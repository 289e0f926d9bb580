package com.sonyericsson.conversations.memory;

import android.content.ComponentCallbacks2;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager to handle low memory.
 */
public final class LowMemoryManager {

    /**
     * Copy-on-write lets listeners register while a notification loop is running; each loop walks
     * the snapshot taken when it started.
     */
    public CopyOnWriteArrayList<LowMemoryListener> mListeners =
            new CopyOnWriteArrayList<LowMemoryListener>();

    /**
     * Register a {@link LowMemoryListener} to get notification if memory is low.
     *
     * @param listener the {@link LowMemoryListener} to register
     */
    public final void register(LowMemoryListener listener) {
        // Registering the same listener twice is a no-op, so it is notified once per trim event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Loop through the list of {@link LowMemoryListener} to notify low memory.
     *
     * @param level the memory level, see {@link android.content.ComponentCallbacks2} for
     *            level values
     */
    public final void notifyOnTrimMemoryListeners(int level) {
        for (LowMemoryListener listener : mListeners) {
            // The raw level is converted once for every listener, so all listeners receive the
            // same enum value.
            listener.onTrimMemory(OnTrimMemoryLevel.convert(level));
        }
    }

    /**
     * Enumeration type with pre-defined levels for OnTrimMemory callback.
     */
    public enum OnTrimMemoryLevel {
        /**
         * Almost full memory level.
         */
        Critical,
        /**
         * High memory level.
         */
        Moderate,
        /**
         * Average memory level.
         */
        Low;

        /*package*/static OnTrimMemoryLevel convert(int level) {
            // Thresholds are checked from the highest down; any value at or above
            // TRIM_MEMORY_COMPLETE is Critical, even one larger than the known constants.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                return Critical;
            } else if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                return Moderate;
            } else {
                // Levels below TRIM_MEMORY_MODERATE, including the running and UI-hidden levels,
                // all map to Low.
                return Low;
            }
        }
    }
}
