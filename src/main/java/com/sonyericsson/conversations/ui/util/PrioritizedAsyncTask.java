package com.sonyericsson.conversations.ui.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An asynchronous task modelled on {@link android.os.AsyncTask} that runs its work in two
 * parts. Subclasses implement:
 * <ul>
 * <li>{@link #doInBackgroundHighPriority(Object...)}
 * <li>{@link #doInBackgroundLowPriority(Object...)}.
 * </ul>
 * The task is started with one of: <ul>
 * <li>{@link #execute(Runnable, Runnable)} (with runnables)
 * <li>{@link #execute(Object...)}.</ul>
 * <p>
 * execute(Runnable, Runnable) takes two runnables (one with higher priority and
 * one with lower); the low priority one is started after the high priority one has finished.
 * <p>
 *
 * @param <Params> Same as {@link android.os.AsyncTask}.
 * @param <Progress> Same as {@link android.os.AsyncTask}.
 * @param <Result> Same as {@link android.os.AsyncTask}.
 */
@SuppressWarnings({
        "unused", "hiding"
})
public abstract class PrioritizedAsyncTask<Params, Progress, Result> {

    private static final String LOG_TAG = "UIPriorityAsyncTask";

    /**
     * An indicator of the current status of the task.
     */
    public enum Status {
        /** The task has not been executed yet. */
        PENDING,
        /** The high priority part is running right now. */
        RUNNINGHIGH,
        /** The low priority part is running right now. */
        RUNNINGLOW,
        /** The task has been executed. */
        FINISHED,
    }

    //Callable that keeps track of the parameters passed to the task.
    protected static abstract class WorkerRunnable<Params, Result>
            implements Callable<Result> {
        Params[] mParams;
    }

    //Holds the result or progress values and the task they belong to.
    protected static class UIAsyncTaskResult<Data> {
        final PrioritizedAsyncTask mTask;
        final Data[] mData;

        @SuppressWarnings({
                "rawtypes"
        })
        UIAsyncTaskResult(PrioritizedAsyncTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    protected static final int CORE_POOL_SIZE = 1;
    protected static final int MAXIMUM_POOL_SIZE = 4;
    protected static final int KEEP_ALIVE = 60;

    protected static final ThreadFactory sThreadFactory = new ThreadFactory() {
        protected final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "UIPriorityAsyncTask #" + mCount.getAndIncrement());
        }
    };

    // With one core thread, tasks queue here first; only when five are waiting does the pool grow
    // toward four threads, and a sixth waiting task beyond four running threads is rejected.
    protected static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(5);

    /**
     * An {@link java.util.concurrent.Executor} that can be used to execute tasks in parallel.
     * You can create the executor your self or use the one in PRIORITIZED_EXECUTOR.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * The Prioritized Executor, capable of running runnables in an parallel manner and
     * prioritize one set of Runnables over the other. Used as the default.
     */
    public static final Executor PRIORITIZED_EXECUTOR = new PrioritizedExecutor();

    // Message codes handled by the internal handler
    protected static final int MESSAGE_POST_RESULT_HIGHPRIORITY = 0x3;
    protected static final int MESSAGE_POST_RESULT_LOWPRIORITY = 0x4;

    protected static final int MESSAGE_POST_PROGRESS = 0x2;

    protected static final InternalHandler sHandler = new InternalHandler();

    protected static volatile Executor sDefaultExecutor = PRIORITIZED_EXECUTOR;

    protected volatile Status mStatus = Status.PENDING;

    protected final AtomicBoolean mCancelled = new AtomicBoolean();

    protected final AtomicBoolean mTaskInvokedHighPriority = new AtomicBoolean();
    protected final AtomicBoolean mTaskInvokedLowPriority = new AtomicBoolean();

    //When set, these runnables are run instead of the doInBackground methods.
    protected Runnable mRunnable4HighPrioprity;
    protected Runnable mRunnable4LowPrioprity;

    protected WorkerRunnable<Params, Result> mWorker4HighPrioprity;
    protected WorkerRunnable<Params, Result> mWorker4LowPrioprity;
    protected PrioritizedFutureTask<Result> mFuture;

    /**
     * Creates a new asynchronous task. This constructor must be invoked on the UI thread.
     */
    public PrioritizedAsyncTask() {
        mWorker4HighPrioprity = new WorkerRunnable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                mTaskInvokedHighPriority.set(true);
                Result result = null;

                if (mRunnable4HighPrioprity != null) {
                    mRunnable4HighPrioprity.run();
                } else {
                    result = doInBackgroundHighPriority(mParams);
                }
                return postResult(MESSAGE_POST_RESULT_HIGHPRIORITY, result);
            }
        };

        mWorker4LowPrioprity = new WorkerRunnable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                mTaskInvokedLowPriority.set(true);
                Result result = null;

                if (mRunnable4LowPrioprity != null) {
                    mRunnable4LowPrioprity.run();
                } else {
                    result = doInBackgroundLowPriority(mParams);
                }
                return postResult(MESSAGE_POST_RESULT_LOWPRIORITY, result);
            }
        };

        // The first future wraps only the high priority worker; finishHighPriority replaces it
        // with a low priority future once the high part has been posted back.
        mFuture = new PrioritizedFutureTask<Result>(mWorker4HighPrioprity, this, true);
    }

    /**
     * Touches the internal handler so that it gets created on the calling (UI) thread.
     */
    public static void init() {
        // Touching the looper forces the static handler to be created, so the first call must be
        // made on the UI thread for results and progress to be delivered there.
        sHandler.getLooper();
    }

    /**
     * Set the default executor, this one is used for each {@link #execute(Object...)}.
     * PRIORITIZED_EXECUTOR is set as the default, don't use THREAD_POOL_EXECUTOR unless you
     * need to monitor the internal ThreadPool.
     */
    public static void setDefaultExecutor(Executor exec) {
        sDefaultExecutor = exec;
    }

    // Covers a future cancelled before its worker ran: the callback still fires once with a null
    // result, so finish and onCancelled run even for work that never started.
    protected void postResultIfNotInvoked(Result result, boolean isHighPriority) {
        final boolean wasTaskInvokedHighPriority = mTaskInvokedHighPriority.get();
        if (isHighPriority && !wasTaskInvokedHighPriority) {
            postResult(MESSAGE_POST_RESULT_HIGHPRIORITY, result);
        }
        final boolean wasTaskInvokedLowPriority = mTaskInvokedLowPriority.get();
        if (!isHighPriority && !wasTaskInvokedLowPriority) {
            postResult(MESSAGE_POST_RESULT_LOWPRIORITY, result);
        }
    }

    // The result is wrapped with this task so the shared static handler can route it back to the
    // right instance.
    protected Result postResult(int what, Result result) {
        @SuppressWarnings("unchecked")
        Message message = sHandler.obtainMessage(what,
                new UIAsyncTaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Returns the current task status.
     *
     * @return The current task status.
     */
    public final Status getStatus() {
        return mStatus;
    }

    protected abstract Result doInBackgroundHighPriority(Params... params);

    protected abstract Result doInBackgroundLowPriority(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecuteHighPriority(Result result) {
    }

    protected void onPostExecuteLowPriority(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelledHighPriority(Result result) {
        onCancelled();
    }

    protected void onCancelledLowPriority(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    // The flag is set before cancelling the future, so finishHighPriority sees it and never starts
    // the low priority part.
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        // Only the future of the part currently scheduled is cancelled; after the high part has
        // finished, this is the low priority future.
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        // Before the high part finishes this waits on the high priority future, afterwards on the
        // low priority one, so the result depends on timing.
        return mFuture.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    @SuppressWarnings("hiding")
    protected abstract void start();

    /**
     * Start your AsyncTask on the default execution pool.
     *
     * @param params The parameters of the task.
     * @throws IllegalStateException If {@link #getStatus()} returns either
     * {@link PrioritizedAsyncTask.Status#RUNNINGLOW} or
     * {@link PrioritizedAsyncTask.Status#RUNNINGHIGH} or {@link PrioritizedAsyncTask.Status#FINISHED}.
     */
    protected PrioritizedAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    /**
     * Start your AsyncTask on the given executor, which also becomes the default executor.
     *
     * @param exec The executor on which to execute the task.
     * @param params The parameters of the task.
     * @throws IllegalStateException If {@link #getStatus()} returns either
     * {@link PrioritizedAsyncTask.Status#RUNNINGLOW} or
     * {@link PrioritizedAsyncTask.Status#RUNNINGHIGH} or {@link PrioritizedAsyncTask.Status#FINISHED}.
     */
    protected PrioritizedAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
            Params... params) {
        // Only PENDING may start; the switch repeats the check so each state throws its own
        // message.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNINGLOW:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case RUNNINGHIGH:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                case PENDING:
                    break;
            }
        }
        // The given executor replaces the static default for every later task, not just this one.
        setDefaultExecutor(exec);
        mStatus = Status.RUNNINGHIGH;

        // Runs on the calling thread before any work is queued, so it finishes before either
        // background part.
        onPreExecute();

        mWorker4HighPrioprity.mParams = params;
        sDefaultExecutor.execute(mFuture);

        return this;
    }

    /**
     * Simple method for running two Runnables one after the other (not using the <Params> etc)
     * that utilize the executeOnExecutor internally.
     *
     * @param runnable4HighPriority A Runnable that will run before runnable4LowPriority.
     * @param runnable4LowPriority A Runnable that runs after runnable4HighPriority.
     */
    protected void execute(Runnable runnable4HighPriority, Runnable runnable4LowPriority) {
        mRunnable4HighPrioprity = runnable4HighPriority;
        mRunnable4LowPrioprity = runnable4LowPriority;

        @SuppressWarnings("unchecked")
        Params[] params = null;
        // With runnables set, the workers run them instead of doInBackground, so the null params
        // are never passed on.
        executeOnExecutor(sDefaultExecutor, params);
    }

    /**
     * Posts progress values to {@link #onProgressUpdate} unless the task is cancelled.
     */
    protected final void publishProgress(Progress... values) {
        if (!isCancelled()) {
            sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                    new UIAsyncTaskResult<Progress>(this, values)).sendToTarget();
        }
    }

    /**
     * Called from the internal Handler when the high priority part is done. Calls
     * onCancelledHighPriority or onPostExecuteHighPriority, and in the latter case starts the
     * low priority part with the same parameters.
     *
     * @param result The result of the operation computed by
     * {@link #doInBackgroundHighPriority}.
     * @see #onPostExecuteHighPriority
     * @see #doInBackgroundHighPriority
     * @see #isCancelled()
     * @see #cancel(boolean)
     */
    protected void finishHighPriority(Result result) {
        if (isCancelled()) {
            onCancelledHighPriority(result);
        } else {
            onPostExecuteHighPriority(result);
            // The status moves to RUNNINGLOW on the UI thread before the low part is queued, so
            // getStatus never shows FINISHED between the two parts.
            mStatus = Status.RUNNINGLOW;
            @SuppressWarnings("unchecked")
            Params[] params = mWorker4HighPrioprity.mParams;
            // The low priority part receives the same parameters as the high priority part.
            mWorker4LowPrioprity.mParams = params;
            mFuture = new PrioritizedFutureTask<Result>(mWorker4LowPrioprity, this, false);
            sDefaultExecutor.execute(mFuture);
        }
    }

    /**
     * Called from the internal Handler when the low priority part is done. Calls
     * onCancelledLowPriority or onPostExecuteLowPriority. After finishing, the status will
     * become Status.FINISHED.
     *
     * @param result The result of the operation computed
     * by {@link #doInBackgroundLowPriority}.
     */
    protected void finishLowPriority(Result result) {
        // Reached whether or not the low part ran, so the task always ends FINISHED unless it was
        // cancelled during the high part.
        if (isCancelled()) {
            onCancelledLowPriority(result);
        } else {
            onPostExecuteLowPriority(result);
        }
        mStatus = Status.FINISHED;
    }

    protected static class InternalHandler extends Handler {
        // Suppress a lint warning. We know that we never allocate handlers on other threads.
        @SuppressLint("HandlerLeak")
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            UIAsyncTaskResult<?> result = (UIAsyncTaskResult<?>) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT_HIGHPRIORITY:
                    // There is only one result
                    result.mTask.finishHighPriority(result.mData[0]);
                    break;
                case MESSAGE_POST_RESULT_LOWPRIORITY:
                    // There is only one result
                    result.mTask.finishLowPriority(result.mData[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.mTask.onProgressUpdate(result.mData);
                    break;
                default:
                //Nothing to do
            }
        }
    }

    protected static class PrioritizedFutureTask<CallableType> extends FutureTask<CallableType> {
        protected final PrioritizedAsyncTask<?, ?, CallableType> mTask;
        protected final boolean mIsHighPriority;

        public PrioritizedFutureTask(Callable<CallableType> callable,
                PrioritizedAsyncTask<?, ?, CallableType> task, boolean isHighPriority) {
            super(callable);
            mTask = task;
            mIsHighPriority = isHighPriority;
        }

        public boolean isHighPriority() {
            return mIsHighPriority;
        }

        @Override
        protected void done() {
            try {
                // get() cannot block here because done() runs after the future has completed.
                mTask.postResultIfNotInvoked(get(), mIsHighPriority);
            } catch (InterruptedException e) {
                Log.w(LOG_TAG, e);
            } catch (ExecutionException e) {
                // A failing background part is rethrown on the worker thread, so the UI callbacks
                // for that part never run.
                throw new RuntimeException("An error occured while executing"
                        + " doInBackgroundXXX()", e.getCause());
            } catch (CancellationException e) {
                // Reached when the future was cancelled; the result is posted only if the worker
                // had not set its invoked flag.
                mTask.postResultIfNotInvoked(null, mIsHighPriority);
            }
        }
    }

    //Executor to handle the highpriority runs together and executing the lowpriority after
    // all the high priority items are processed. Set as default.
    protected static class PrioritizedExecutor implements Executor {
        final ConcurrentLinkedQueue<Runnable> mHighPriorityTasks;
        final ConcurrentLinkedQueue<Runnable> mLowPriorityTasks;

        volatile Runnable mActive = null;

        {
            mHighPriorityTasks = new ConcurrentLinkedQueue<Runnable>();
            mLowPriorityTasks = new ConcurrentLinkedQueue<Runnable>();
        }

        @Override
        public synchronized void execute(final Runnable r) {
            // The wrapper calls scheduleNext in finally, so one failing runnable still lets the
            // queue advance.
            Runnable newRunnable = new Runnable() {
                @SuppressWarnings("hiding")
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            };
            if (r instanceof PrioritizedFutureTask<?>) {
                PrioritizedFutureTask<?> task = (PrioritizedFutureTask<?>)r;
                if (task.isHighPriority()) {
                    mHighPriorityTasks.add(newRunnable);
                } else {
                    mLowPriorityTasks.add(newRunnable);
                }
            } else {
                // Plain runnables are treated as high priority.
                mHighPriorityTasks.add(newRunnable);
            }

            // Only one wrapped runnable runs at a time; a new one starts right away only when
            // nothing is active.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // All queued high priority runnables drain before any low priority one, so the low
            // parts of several tasks wait behind every pending high part.
            if ((mActive = mHighPriorityTasks.poll()) != null) {
                // Passes work to the shared pool, so a full pool can reject it here.
                THREAD_POOL_EXECUTOR.execute(mActive);
            } else if ((mActive = mLowPriorityTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }

}
