package com.sonyericsson.conversations.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;

import com.sonyericsson.conversations.util.ContactLookup;
import com.velnenor.conversations.debug.ErrorUtil;

/**
 * A {@link JobService} that runs the contact lookup tasks. The contact information is reloaded
 * when the contacts provider changes and the blocked numbers are looked up again when the
 * blocked numbers provider changes.
 */
public class ContactLookupJobService extends JobService {

    /**
     * Implemented by the job service so that background lookup work can call jobFinished once it
     * completes, rather than when onStartJob returns.
     */
    public interface JobFinishedCallback {
        void onJobFinished();
    }

    /**
     * Sets up the subscription jobs to reload contact information when any changes are made to
     * the contacts provider or the blocked numbers provider.
     * @param context A convenient context to send it to the API.
     * @param jobId The job id to identify the job by this id.
     */
    public static void scheduleJob(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id picks both the job and its trigger, so scheduling again with the same id
        // replaces the pending job instead of adding another.
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context, ContactLookupJobService.class));
        Uri triggerUri = null;
        switch (jobId) {
            case 5:
                triggerUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                // Wait until the contacts provider has stopped changing before running.
                builder.setTriggerContentUpdateDelay(350L);
                break;
            case 11:
                triggerUri = BlockedNumberContract.BlockedNumbers.CONTENT_URI;
                // The blocked numbers job runs no later than 50 ms after a change, so a new block
                // takes effect almost at once.
                builder.setTriggerContentMaxDelay(50L);
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Unknown Job id " + jobId);
                break;
        }
        // With an unknown id the trigger URI is still null at this point, so only ids 5 and 11
        // build a usable job.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(triggerUri,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        scheduler.schedule(builder.build());
    }

    /**
     * Cancels the scheduled contact lookup job. Needs to be re-scheduled if to run again.
     * @param context A convenient context to send it to the API.
     */
    public static void cancelJob(Context context) {
        // Only the contacts job (id 5) is cancelled here; the blocked numbers job (id 11) stays
        // scheduled.
        context.getSystemService(JobScheduler.class).cancel(5);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int jobId = jobParameters.getJobId();
        switch (jobId) {
            case 5: {
                ContactLookup contactLookup = ContactLookup.getInstance();
                // The task runs on the lookup's own contact information executor, and the job
                // finishes only when the task calls back.
                contactLookup.new LoadContactInformationAndResolveContactUpdatesTask(
                        new JobFinishedCallback() {
                            @Override
                            public void onJobFinished() {
                                // Passing false means the scheduler never retries; the next run
                                // comes from the rescheduled content trigger.
                                jobFinished(jobParameters, false);
                            }
                        })
                        .executeOnExecutor(contactLookup.mContactInformationExecutor, new Void[0]);
                break;
            }
            case 11:
                ContactLookup.getInstance().executeBlockedNumberLookupTask(
                        new JobFinishedCallback() {
                            @Override
                            public void onJobFinished() {
                                jobFinished(jobParameters, false);
                            }
                        });
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Unknown Job id " + jobId);
                break;
        }
        // Reschedule so that changes made while this job runs trigger it again.
        scheduleJob(this, jobId);

        // True since the work finishes asynchronously through the callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the scheduler to retry the job if the system stops it before the
        // callback arrives.
        return true;
    }

}
