package com.velnenor.conversations.util;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single thread executor whose tasks carry a key, so that callers can ask whether the task of a
 * key is still pending or running, and wait for it.
 *
 * @param <K> the type of the keys
 */
public final class MonitorableThreadPoolExecutor<K> extends ThreadPoolExecutor {

    /** How many units of the given time unit await() waits at most. */
    private static final long AWAIT_TIMEOUT = 10;

    /**
     * One latch per key; a later task of the same key replaces the earlier entry.
     */
    private final Map<K, CountDownLatch> mTasks = new ConcurrentHashMap<K, CountDownLatch>();

    /**
     * @param unit the time unit of the idle thread keep-alive and of {@link #await}
     * @param workQueue the queue of the tasks waiting for the thread
     */
    public MonitorableThreadPoolExecutor(TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        // Exactly one thread runs the tasks, in queue order. The keep-alive uses the same ten
        // units as await().
        super(1, 1, AWAIT_TIMEOUT, unit, workQueue);
    }

    /**
     * Runs the task; until it has finished, {@link #isTaskExecuting} is true for its key.
     */
    public void execute(final Runnable task, final K key) {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch is stored before submission, so the key counts as executing while the task is
        // still queued.
        mTasks.put(key, done);
        try {
            execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        done.countDown();
                        // Removes only this task's own latch, so a newer task of the same key
                        // stays tracked.
                        mTasks.remove(key, done);
                    }
                }
            });
        } catch (RuntimeException e) {
            // A rejected task never runs, so nobody may wait for it.
            mTasks.remove(key, done);
            throw e;
        }
    }

    public boolean isTaskExecuting(K key) {
        // True from submission until the task's finally block has run.
        return mTasks.containsKey(key);
    }

    /**
     * Waits until the last task given for the key has finished, at most ten of the given units.
     */
    public void await(K key, TimeUnit unit) throws InterruptedException {
        // Returns at once when no task of the key is pending.
        CountDownLatch done = mTasks.get(key);
        if (done != null) {
            // The timeout result is ignored, so returning does not prove that the task has
            // finished.
            done.await(AWAIT_TIMEOUT, unit);
        }
    }
}
