package com.velnenor.conversations.util;

import java.lang.ref.WeakReference;

/**
 * A runnable task that can be canceled if the underlying object goes out of scope.
 *
 * <p>
 * Example usage:
 *
 * <code>
 *     new Thread(MyWeakTask.getRunnable(myArgs)).start();
 *
 *     public static WeakTask.WeakRunnable getRunnable(Foo foo) {
 *         return new MyWeakTask(foo).mWeakRunnable;
 *     }
 *
 *     private static class MyWeakTask extends WeakTask {
 *         private Foo mFoo;
 *
 *         public MyWeakTask(Foo foo) {
 *             mFoo = foo;
 *         }
 *
 *         public void run() {
 *             mFoo.doSomething();
 *         }
 *     }
 * </code>
 */
public abstract class WeakTask {
    /**
     * A runnable that calls {@link WeakTask#run()} if the task is still valid.
     */
    public final WeakRunnable mWeakRunnable = new WeakRunnable(this);

    /**
     * Run the task.
     *
     * <p>
     * This is guaranteed to not be executed if {@link #mWeakRunnable} is referenced weakly and
     * gets cleared.
     */
    public abstract void run();

    /**
     * Utility class for cancelable runnables.
     *
     * <p>
     * Uses a weak reference to the underlying {@link WeakTask} to produce a gc:able reference.
     * This allows the {@link WeakTask} to go out of scope after which the reference in this
     * runnable will be cleared and {@link #run()} will do nothing.
     */
    public static final class WeakRunnable implements Runnable {
        private final WeakReference<WeakTask> mTaskRef;

        /**
         * Private so a WeakRunnable exists only as the mWeakRunnable field of its task.
         */
        private WeakRunnable(WeakTask task) {
            mTaskRef = new WeakReference<>(task);
        }

        @Override
        public final void run() {
            // The task is read once into a local strong reference so it cannot be cleared between
            // the null check and the call.
            WeakTask task = mTaskRef.get();
            if (task != null) {
                task.run();
            }
        }
    }
}
