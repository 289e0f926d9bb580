/*
 * Schedules a persisted job for MmsJobService that retries pending MMS work once it is due and a
 * network is available. scheduleRetryJobIfPendingMessages walks every pending row, resolves a
 * missing subscription from the message, skips inactive subscriptions and schedules a job from the
 * row's due time. Because scheduleJob cancels both job ids before scheduling, each call replaces
 * the previous job, so the last qualifying row in cursor order sets the final delay. cancelRetry
 * removes both jobs.
 */
package com.velnenor.conversations.transaction;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;

import java.util.List;

/**
 * <code>RetryScheduler</code> schedules and cancels the job that retries pending MMS
 * transactions.
 */
final class RetryScheduler {

    /**
     * Both ids are cancelled before any new job is scheduled, so after scheduleJob at most one of
     * them is pending.
     */
    private static final int JOB_ID_NO_EXPECT_NETWORK = 1;
    private static final int JOB_ID_EXPECT_NETWORK = 2;

    /**
     * Checks the pending messages and starts a new retry job for those on an active
     * subscription.
     */
    public static void scheduleRetryJobIfPendingMessages(Context context) {
        // Try-with-resources closes the cursor, and a null cursor is allowed; an MmsException from
        // the query is only logged.
        try (Cursor cursor = SomcPduPersister.getSomcPduPersister(context)
                .getPendingMessages(Long.MAX_VALUE)) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    List<Integer> allAvailableSubscriptions = SubscriptionUtil.getInstance()
                            .getActiveSubscriptionIds();

                    while (cursor.moveToNext()) {
                        int subId = (int) cursor.getLong(cursor.getColumnIndex(
                                Telephony.MmsSms.PendingMessages.SUBSCRIPTION_ID));

                        // Rows stored without a subscription get one resolved from the MMS message
                        // built from MSG_ID.
                        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                            long msgId = cursor.getLong(cursor.getColumnIndex(
                                    Telephony.MmsSms.PendingMessages.MSG_ID));
                            Uri messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI,
                                    msgId);
                            subId = MessageUtil.getValidSubscriptionIdForMessage(context,
                                    messageUri);
                        }

                        // Ignore messages to subscriptions that are not active
                        if (!allAvailableSubscriptions.contains(subId)) {
                            continue;
                        }

                        long dueTime = cursor.getLong(cursor.getColumnIndexOrThrow(
                                Telephony.MmsSms.PendingMessages.DUE_TIME));
                        // For a due time 10000 ms ahead the delay is 10000; a past due time gives
                        // a negative delay, which is scheduled as 0.
                        long delay = dueTime - System.currentTimeMillis();
                        Context appContext = context.getApplicationContext();

                        if (delay > 0) {
                            // Each pass replaces the job from the previous row, so the delay used
                            // is the last active row's, not the earliest.
                            scheduleJob(appContext, delay,
                                    JOB_ID_EXPECT_NETWORK);
                        } else {
                            scheduleJob(appContext, 0, JOB_ID_EXPECT_NETWORK);
                        }

                        if (LogUtil.DEBUG_LOG) {
                            LogUtil.v("Next retry is scheduled after: " + delay + " millisecs");
                        }
                    }
                }
            }
        } catch (MmsException ex) {
            LogUtil.e("Get pending messages failed", ex);
        }
    }

    /**
     * Called to cancel all pending retry jobs.
     */
    public static void cancelRetry(Context context) {
        // Both ids are cancelled, because the pending job may have been scheduled under either.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.cancel(JOB_ID_EXPECT_NETWORK);
        jobScheduler.cancel(JOB_ID_NO_EXPECT_NETWORK);

        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("Retry alarm is canceled ");
        }
    }

    /**
     * Schedules under the given id; the log always reports ExpectNetwork as true whichever id is
     * passed.
     */
    static void scheduleJob(Context context, long delayTime, int jobId) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Scheduling job DelayTime : " + delayTime +
                    " ExpectNetwork: " + true + " JobId: " + jobId);
        }

        JobScheduler jobManager = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);

        //Remove any previous scheduled job
        jobManager.cancel(JOB_ID_EXPECT_NETWORK);
        jobManager.cancel(JOB_ID_NO_EXPECT_NETWORK);

        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context, MmsJobService.class));

        // Persisted jobs are kept across device reboots.
        builder.setPersisted(true);
        // A delay of zero or less sets no minimum latency, so the job can run as soon as any
        // network is available.
        if (delayTime > 0) {
            builder.setMinimumLatency(delayTime);
        }
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        jobManager.schedule(builder.build());
    }
}
