// Stand-in for com.velnenor.forklift.Forklift, of an outside async-loading library not served by any registry.
package com.velnenor.forklift;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs heavy tasks and properties on background threads, hands their results to the main thread
 * through the main Looper and caches property values until they are invalidated.
 */
public final class Forklift {

    private static final int MAX_CACHED = 256;

    private static Forklift sInstance;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Forklift");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Map<Object, Object> mCache = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
            return size() > MAX_CACHED;
        }
    };

    private final Map<View, PropertyLoader<?>> mTargets = new WeakHashMap<View, PropertyLoader<?>>();

    public static synchronized Forklift getInstance() {
        if (sInstance == null) {
            sInstance = new Forklift();
        }
        return sInstance;
    }

    /**
     * Drops the cached value of every property of this one's class and key, so the next load
     * computes it again.
     */
    public void invalidateProperty(HeavyProperty<?> property) {
        Object cacheKey = property.getCacheKey();
        if (cacheKey != null) {
            synchronized (mCache) {
                mCache.remove(cacheKey);
            }
        }
    }

    void runInBackground(Runnable work) {
        mExecutor.execute(work);
    }

    void runOnMainThread(Runnable work) {
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            work.run();
        } else {
            new Handler(mainLooper).post(work);
        }
    }

    /**
     * @return a one-element array holding the cached value, or null when nothing is cached.
     */
    Object[] getCached(Object cacheKey) {
        if (cacheKey == null) {
            return null;
        }
        synchronized (mCache) {
            return mCache.containsKey(cacheKey) ? new Object[] {mCache.get(cacheKey)} : null;
        }
    }

    void putCached(Object cacheKey, Object value) {
        if (cacheKey != null) {
            synchronized (mCache) {
                mCache.put(cacheKey, value);
            }
        }
    }

    void bindTarget(View view, PropertyLoader<?> loader) {
        synchronized (mTargets) {
            mTargets.put(view, loader);
        }
    }

    boolean isBoundTarget(View view, PropertyLoader<?> loader) {
        synchronized (mTargets) {
            return mTargets.get(view) == loader;
        }
    }
}
