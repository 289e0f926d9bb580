/*
 * Turns jobs from the system job scheduler into start requests for TransactionService, choosing
 * the intent action by job id: 2 gives the alarm action and 1 the connectivity action. Other ids
 * are logged and the job ends without starting anything. The job does no transaction work itself.
 */
package com.velnenor.conversations.transaction;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.velnenor.conversations.debug.LogUtil;

/**
 * Service when the system schedules jobs instead of alarm manager.
 *
 */
public final class MmsJobService extends JobService {
    private final static String ACTION_ON_ALARM = "android.intent.action.ACTION_ONALARM";

    private final static String ACTION_ON_CONNECTIVITY =
            "android.intent.action.ACTION_ONCONNECTIVITY";

    @Override
    public void onCreate() {
        super.onCreate();
        if (LogUtil.DEBUG_LOG) {
            LogUtil.i("MmsJobService created");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LogUtil.DEBUG_LOG) {
            LogUtil.i("MmsJobService destroyed");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.i("MmsJobService startCommand startId: " + startId
                    + " flags: " + flags + "Intent: " + intent);
        }
        // With START_NOT_STICKY, the system does not recreate this service after killing it only
        // to redeliver a start command.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        String action;
        switch (params.getJobId()) {
        case 2:
            action = ACTION_ON_ALARM;
            break;
        case 1:
            action = ACTION_ON_CONNECTIVITY;
            break;

        default:
            LogUtil.w("Unknown Job id " + params.getJobId() + " Extras: " + params.getExtras());
            return false;
        }

        // The intent carries only the action, with no data URI or extras.
        startService(new Intent(action, null, this, TransactionService.class));

        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("On start job id: " + params.getJobId() + " Extras: " + params.getExtras());
        }
        return false; // The job is finished directly
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.i("on stop job: " + params.getJobId());
        }
        // Returning true asks the scheduler to reschedule a job that is stopped before it
        // finishes.
        return true;
    }
}
