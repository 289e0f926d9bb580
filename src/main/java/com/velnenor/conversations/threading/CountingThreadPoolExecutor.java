package com.velnenor.conversations.threading;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool whose threads are numbered, e.g. "Transaction #1", "Transaction #2". It queues
 * nothing: a task that finds all threads busy is rejected, and the caller keeps it for later.
 */
public final class CountingThreadPoolExecutor extends ThreadPoolExecutor {

    private static final int MAX_THREADS = 4;

    private static final long KEEP_ALIVE_SECONDS = 30;

    public CountingThreadPoolExecutor(final String namePrefix) {
        // Core size 0 lets every thread end after 30 idle seconds. SynchronousQueue holds no task,
        // so a fifth concurrent task is rejected.
        super(0, MAX_THREADS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
                    // Starts at 1 and keeps counting as threads are ended and recreated, so names
                    // do not repeat within a pool.
                    private final AtomicInteger mCount = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        // The prefix is used as given; for "Transaction #1" it must end with " #".
                        return new Thread(r, namePrefix + mCount.getAndIncrement());
                    }
                });
    }
}
