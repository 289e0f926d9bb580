package com.sonyericsson.conversations.memory;

/**
 * Interface to notify if memory is low.
 */
public interface LowMemoryListener {

    /**
     * Notify listener of low memory.
     * @param level {@link LowMemoryManager.OnTrimMemoryLevel} level
     */
    void onTrimMemory(LowMemoryManager.OnTrimMemoryLevel level);
}
