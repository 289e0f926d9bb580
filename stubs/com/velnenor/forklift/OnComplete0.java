// Stand-in for com.velnenor.forklift.OnComplete0, of an outside async-loading library not served by any registry.
package com.velnenor.forklift;

/**
 * Called on the main thread once a {@link HeavyTask} has finished its background work.
 */
public interface OnComplete0 {
    void onComplete();
}
