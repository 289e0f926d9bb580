package com.sonyericsson.conversations.draft;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.sonyericsson.conversations.ui.IntentFactory;
import com.velnenor.conversations.debug.LogUtil;

/**
 * Receiver that receives events set by {@link AlarmManager} to schedule drafts.
 */
public class ScheduledDraftReceiver extends WakefulBroadcastReceiver {

    /**
     * Each intent is turned into a service request, because the work needs database access and
     * sending.
     */
    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        // For scheduling exact alarms, check if the application has the required permission
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Nothing is scheduled or sent without exact alarm permission, and that includes a draft
        // whose alarm has already gone off.
        if (!am.canScheduleExactAlarms()) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Doesn't have the SCHEDULE_EXACT_ALARM_PERMISSION");
            }
            return;
        }

        // Alarms set with AlarmManager do not survive a reboot, so the next due draft has to be
        // registered again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Boot completed, scheduling the next draft due to be sent");
            }
            // Schedule the next draft on boot completed event
            ScheduledDraftService.scheduleNextDraft(context);
        } else if (AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(intent
                .getAction())) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d(intent.getAction()
                        + "scheduling the next draft due to be sent");
            }
            // Schedule the nextDraft when the permission to schedule exact
            // alarms is given to the app
            context.startService(IntentFactory.getFactory().getScheduleDraftIntent(context));
        } else {
            // Any other intent is taken as a draft alarm; a missing extra gives -1, which the
            // service looks up like any other id.
            long draftId = intent.getLongExtra("draft_id", -1);
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Sending the scheduled draft, draft id : " + String.valueOf(draftId));
            }
            // Holds a wake lock until the service calls completeWakefulIntent, so the device stays
            // awake while the draft is sent.
            startWakefulService(context,
                    IntentFactory.getFactory().getSendScheduledDraftIntent(context, draftId));
        }
    }
}
