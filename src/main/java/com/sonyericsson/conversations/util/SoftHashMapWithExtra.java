package com.sonyericsson.conversations.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map saving soft values as a map, similar to WeakHashMap
 *
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 * @param <E>
 *            extra object type
 */
public class SoftHashMapWithExtra<K, V, E> extends AbstractMap<K, V> {

    private final HashMap<K, SoftReferenceWithKeyExtra<K, V, E>> mSoftRefsMap = new HashMap<K, SoftReferenceWithKeyExtra<K, V, E>>();
    private final ReferenceQueue<V> mRefQueue = new ReferenceQueue<V>();

    private final Object[] mHardRefs;
    private int mHardRefsPos;

    /**
     * Creates SoftHashMap
     *
     * @param nrHardRefs
     */
    public SoftHashMapWithExtra(int nrHardRefs) {
        if (nrHardRefs > 0) {
            mHardRefs = new Object[nrHardRefs];
        } else {
            mHardRefs = null;
        }
    }

    /**
     * Creates SoftHashMap with default size
     */
    public SoftHashMapWithExtra() {
        // default size
        this(20);
    }

    @Override
    public void clear() {
        if (mHardRefs != null) {
            for (int i = 0; i < mHardRefs.length; i++) {
                mHardRefs[i] = null;
            }
        }
        mHardRefsPos = 0;
        clearCollectedRefs();
        mSoftRefsMap.clear();
    }

    private void addHardRef(V value) {
        if (mHardRefs != null) {
            for (int i = 0; i < mHardRefs.length; i++) {
                if (mHardRefs[i] == value) {
                    // already have ref
                    return;
                }
            }
            mHardRefs[mHardRefsPos] = value;
            mHardRefsPos = (mHardRefsPos + 1) % mHardRefs.length;
        }
    }

    @SuppressWarnings("unchecked")
    private void clearCollectedRefs() {
        SoftReferenceWithKeyExtra<K, V, E> sv;
        while ((sv = (SoftReferenceWithKeyExtra<K, V, E>) mRefQueue.poll()) != null) {
            mSoftRefsMap.remove(sv.mKey);
        }
    }

    /**
     * NOT IMPLEMENTED
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // not needed/implemented
        throw new UnsupportedOperationException();
    }

    /**
     * get obj from map
     *
     * @param key
     * @return mapped object, null if none
     */
    @Override
    public V get(Object key) {
        V value = null;

        SoftReferenceWithKeyExtra<K, V, E> softRef = mSoftRefsMap.get(key);
        if (softRef != null) {
            value = softRef.get();
            if (value == null) {
                // Value garbage collected
                mSoftRefsMap.remove(key);
            } else {
                addHardRef(value);
            }
        }
        return value;
    }

    /**
     * Get extra object for key from map
     *
     * @param key
     * @return extra object or null if none
     */
    @SuppressWarnings("unchecked")
    public E getExtra(Object key) {
        E extra = null;
        SoftReferenceWithKeyExtra<K, V, E> softRef = mSoftRefsMap.get(key);

        if (softRef != null) {
            extra = softRef.mExtra;
        }
        return extra;
    }

    /**
     * put object in map
     *
     * @param key
     *            must not be null
     * @param value
     *            value that is stored
     * @return oldvalue, if any
     */
    @Override
    public V put(K key, V value) {
        return putWithExtra(key, value, null);
    }

    /**
     * put object including extra object in map
     *
     * @param key
     *            key to attach to
     * @param value
     *            value to put in map
     * @param extra
     *            auxiliary bag object associate with key
     * @return oldvalue, if any
     */
    public V putWithExtra(K key, V value, E extra) {
        clearCollectedRefs();
        addHardRef(value);

        SoftReferenceWithKeyExtra<K, V, E> oldValue = mSoftRefsMap.put(key,
                new SoftReferenceWithKeyExtra<K, V, E>(key, value, extra, mRefQueue));
        return oldValue != null ? oldValue.get() : null;
    }

    @Override
    public V remove(Object key) {
        clearCollectedRefs();

        SoftReferenceWithKeyExtra<K, V, E> oldValue = mSoftRefsMap.remove(key);
        return oldValue != null ? oldValue.get() : null;
    }

    @Override
    public int size() {
        clearCollectedRefs();
        return mSoftRefsMap.size();
    }

    /**
     * Auxiliary structure, connecting key with value and extra object. "Cache"
     * on key to purge
     *
     * @param <K>
     *            key
     * @param <V>
     *            value
     * @param <E>
     *            extra object
     */
    private static final class SoftReferenceWithKeyExtra<K, V, E> extends SoftReference<V> {
        private final K mKey;
        private final E mExtra;

        private SoftReferenceWithKeyExtra(K key, V value, E extra, ReferenceQueue<V> refQueue) {
            super(value, refQueue);
            mKey = key;
            mExtra = extra;
        }
    }
}
