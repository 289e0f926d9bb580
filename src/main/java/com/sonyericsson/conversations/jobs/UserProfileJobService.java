package com.sonyericsson.conversations.jobs;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.sonyericsson.conversations.permission.PermissionUtils;
import com.velnenor.conversations.debug.LogUtil;

/**
 * A {@link JobService} that is triggered by changes in the conversation threads provider.
 */
public class UserProfileJobService extends JobService {

    /**
     * Sets up the subscription job that is triggered whenever a change happens to the
     * "Threads" content provider.
     * @param context A convenient context to send it to the API.
     */
    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, UserProfileJobService.class);
        // The fixed id 8 is shared with cancelJob; scheduling again replaces the pending job.
        JobInfo.Builder builder = new JobInfo.Builder(8,
                componentName);
        JobInfo.TriggerContentUri uri = new JobInfo.TriggerContentUri(
                Telephony.Threads.CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        builder.addTriggerContentUri(uri);

        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    /**
     * Cancels the scheduled user profile job. Needs to be rescheduled if to run again.
     * @param context A convenient context to send it to the API.
     */
    public static void cancelJob(Context context) {
        context.getSystemService(JobScheduler.class).cancel(8);
    }

    /**
     * Task for updating user profile info.
     */
    private UpdateUserProfileTask mUpdateProfileTask;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Started job for jobId: " + jobParameters.getJobId());
        }
        // Without READ_SMS the threads provider can't be queried; the job is rescheduled so it
        // keeps watching for changes.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_SMS)) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Don't have permission to query SMS/MMS tables, rescheduling job");
            }
            scheduleJob(this);
            return false;
        }
        mUpdateProfileTask = new UpdateUserProfileTask(jobParameters);
        mUpdateProfileTask.execute();
        // True because the task finishes the job from its background thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Stopped job for jobId: " + jobParameters.getJobId());
        }
        // If a task was running it is cancelled and the job scheduled again, since the task would
        // have done that before finishing.
        if (mUpdateProfileTask != null) {
            mUpdateProfileTask.cancel(true);
            mUpdateProfileTask = null;
            scheduleJob(this);
        }
        // No retry is needed because scheduleJob above has already set up the next trigger.
        return false;
    }

    /**
     * An AsyncTask that reschedules the job and then finishes it.
     */
    final class UpdateUserProfileTask extends AsyncTask<Void, Void, Void> {

        private final JobParameters mJobParameters;

        UpdateUserProfileTask(JobParameters jobParameters) {
            this.mJobParameters = jobParameters;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // A task cancelled before it starts skips both rescheduling and jobFinished; onStopJob
            // has already rescheduled.
            if (isCancelled()) {
                return null;
            }
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Updating the UserProfile parameter values");
            }
            // Rescheduling before jobFinished keeps the content trigger in place before this run
            // ends.
            scheduleJob(UserProfileJobService.this);
            jobFinished(mJobParameters, false);
            return null;
        }
    }

}
