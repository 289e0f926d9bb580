package com.sonyericsson.conversations.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.model.ModelCache;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;

/**
 * A {@link JobService} that clears the model caches when the contacts or the messaging
 * providers change.
 */
public class ModelCacheJobService extends JobService {

    /**
     * Sets up the subscription jobs that clear the participant photo cache on changes in the
     * contacts provider, or the message caches on changes in the conversations provider.
     * @param context A convenient context to send it to the API.
     * @param jobId The job id to identify the job by this id.
     */
    public static void scheduleJob(Context context, int jobId) {
        Uri triggerUri = null;
        switch (jobId) {
            case 3:
                triggerUri = ContactsContract.Contacts.CONTENT_URI;
                break;
            case 4:
                triggerUri = Telephony.MmsSms.CONTENT_URI;
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Unknown Job id " + jobId);
                break;
        }
        // For an unknown id the trigger URI stays null, so only ids 3 and 4 give a usable content
        // trigger.
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context, ModelCacheJobService.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(triggerUri,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // The job runs no later than 350 ms after the first change, so the cache is cleared soon
        // even while changes continue.
        builder.setTriggerContentMaxDelay(350L);
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }

    /**
     * Cancels the scheduled cache clearing job. Needs to be re-run if to run again.
     * @param context A convenient context to send it to the API.
     * @param jobId The job id to identify the job by this id.
     */
    public static void cancelJob(Context context, int jobId) {
        context.getSystemService(JobScheduler.class).cancel(jobId);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int jobId = jobParameters.getJobId();
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Started job for jobId: " + jobId);
        }
        switch (jobId) {
            case 3: {
                ModelCache modelCache = ModelCache.getInstance();
                if (MmsConfig.DEBUG) {
                    LogUtil.d("Clearing participant photo cache due to data change");
                }
                // Only the photo map is cleared on contact changes; message caches stay valid.
                modelCache.mPersonPhotoMap.clear();
                break;
            }
            case 4: {
                ModelCache modelCache = ModelCache.getInstance();
                if (MmsConfig.DEBUG) {
                    LogUtil.d("Clearing message cache due to data change");
                }
                // Any message or conversation change may affect vCard contact names, so both LRU
                // caches are emptied together.
                modelCache.mMessageLruCache.evictAll();
                modelCache.mVCardContactNameCache.evictAll();
                break;
            }
            default:
                ErrorUtil.handleUnsupportedCase("Unknown Job id " + jobId);
                break;
        }
        // Content trigger jobs fire once, so the job schedules itself again to keep watching the
        // provider.
        scheduleJob(this, jobId);
        // False because the caches are cleared synchronously and the job is already done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Stopped job for jobId: " + jobParameters.getJobId());
        }
        return true;
    }

}
