// Stand-in for com.velnenor.forklift.HeavyProperty, of an outside async-loading library not served by any registry.
package com.velnenor.forklift;

import java.util.Arrays;

/**
 * A value computed on a background thread. Properties of the same class and key share one cached
 * value until {@link Forklift#invalidateProperty} drops it; a property with a null key is never
 * cached.
 */
public abstract class HeavyProperty<T> {

    private final Object mKey;

    private T mDefaultValue;

    private boolean mUseDefaultValue;

    public HeavyProperty(Object key) {
        mKey = key;
    }

    public abstract T onBackground() throws Exception;

    /**
     * The value handed to the callback at once, while the real one loads.
     */
    public HeavyProperty<T> byDefault(T value) {
        mDefaultValue = value;
        mUseDefaultValue = true;
        return this;
    }

    public PropertyLoader<T> loadWith(Forklift forklift) {
        PropertyLoader<T> loader = new PropertyLoader<T>(forklift, this);
        loader.mDefaultValue = mDefaultValue;
        loader.mUseDefaultValue = mUseDefaultValue;
        return loader;
    }

    Object getCacheKey() {
        return mKey == null ? null : Arrays.asList(getClass(), mKey);
    }
}
