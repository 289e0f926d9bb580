package com.sonyericsson.conversations.util;

/**
 * Map saving soft values as a map, similar to WeakHashMap
 *
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public class SoftHashMap<K, V> extends SoftHashMapWithExtra<K, V, Void> {

    /**
     * Creates SoftHashMap
     *
     * @param nrHardRefs
     */
    public SoftHashMap(int nrHardRefs) {
        super(nrHardRefs);
    }

}
