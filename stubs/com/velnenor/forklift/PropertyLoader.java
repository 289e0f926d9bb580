// Stand-in for com.velnenor.forklift.PropertyLoader, of an outside async-loading library not served by any registry.
package com.velnenor.forklift;

import android.util.Log;
import android.view.View;

/**
 * Loads one {@link HeavyProperty} and hands its value to mOnCompleteImpl on the main thread: the
 * cached value if there is one and mForceRefresh is not set, else the default value (if any) at
 * once and the loaded value when it is ready. A loader with a target view delivers nothing once a
 * newer loader has been started for the same view.
 */
public class PropertyLoader<T> {

    public OnComplete1<T> mOnCompleteImpl;

    public boolean mForceRefresh;

    public View mTargetView;

    public T mDefaultValue;

    public boolean mUseDefaultValue;

    private final Forklift mForklift;

    private final HeavyProperty<T> mProperty;

    PropertyLoader(Forklift forklift, HeavyProperty<T> property) {
        mForklift = forklift;
        mProperty = property;
    }

    public void setOnComplete(OnComplete1<T> onComplete) {
        mOnCompleteImpl = onComplete;
    }

    @SuppressWarnings("unchecked")
    public void start() {
        if (mTargetView != null) {
            mForklift.bindTarget(mTargetView, this);
        }
        final Object cacheKey = mProperty.getCacheKey();
        if (!mForceRefresh) {
            Object[] cached = mForklift.getCached(cacheKey);
            if (cached != null) {
                deliver((T) cached[0]);
                return;
            }
        }
        if (mUseDefaultValue) {
            deliver(mDefaultValue);
        }
        mForklift.runInBackground(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    value = mProperty.onBackground();
                } catch (Exception e) {
                    Log.w("Forklift", "Loading a heavy property failed", e);
                    return;
                }
                mForklift.putCached(cacheKey, value);
                deliver(value);
            }
        });
    }

    private void deliver(final T value) {
        mForklift.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mTargetView != null && !mForklift.isBoundTarget(mTargetView, PropertyLoader.this)) {
                    return;
                }
                if (mOnCompleteImpl != null) {
                    mOnCompleteImpl.onComplete(value);
                }
            }
        });
    }
}
