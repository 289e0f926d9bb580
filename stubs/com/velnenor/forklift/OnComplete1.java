// Stand-in for com.velnenor.forklift.OnComplete1, of an outside async-loading library not served by any registry.
package com.velnenor.forklift;

/**
 * Called on the main thread with the value a {@link HeavyProperty} has loaded.
 */
public interface OnComplete1<T> {
    void onComplete(T result);
}
