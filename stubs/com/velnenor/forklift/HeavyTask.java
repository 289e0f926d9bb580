// Stand-in for com.velnenor.forklift.HeavyTask, of an outside async-loading library not served by any registry.
package com.velnenor.forklift;

import android.util.Log;

/**
 * Work that runs on a background thread. The callback left in mOnCompleteImpl by onBackground, or
 * onError when onBackground throws, then runs on the main thread.
 */
public abstract class HeavyTask {

    public OnComplete0 mOnCompleteImpl;

    public abstract void onBackground() throws Exception;

    public void onError(Exception exception) {
        Log.e("Forklift", "Heavy task failed", exception);
    }

    public void start() {
        final Forklift forklift = Forklift.getInstance();
        forklift.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    onBackground();
                } catch (final Exception e) {
                    forklift.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onError(e);
                        }
                    });
                    return;
                }
                final OnComplete0 onComplete = mOnCompleteImpl;
                if (onComplete != null) {
                    forklift.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onComplete.onComplete();
                        }
                    });
                }
            }
        });
    }
}
