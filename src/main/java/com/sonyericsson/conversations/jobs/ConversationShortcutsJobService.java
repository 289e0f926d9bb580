/*
 * Schedules and runs two one-shot jobs that keep the app's launcher shortcuts in step with
 * conversations. Job 9 builds shortcuts from the cached SMS/MMS and IM conversation lists, and job
 * 10 refreshes the label and icon of every app-created dynamic and pinned shortcut. The static
 * scheduleJob queues either id after a short delay. onStartJob runs the matching work on a
 * background AsyncTask and returns right away. Both jobs read the ConversationShortcutsManager
 * held by ApiHolder and go through its system ShortcutManager.
 */
package com.sonyericsson.conversations.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.os.AsyncTask;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationItem;
import com.sonyericsson.conversations.conversation.ConversationItemMergeAndSorter;
import com.sonyericsson.conversations.conversation.ConversationItemMerger;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.conversation.ConversationShortcutsManager;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ImageHandler;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.multiuser.MultiUserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link JobService} that configures and updates the conversation app shortcuts.
 */
public class ConversationShortcutsJobService extends JobService {

    /**
     * Schedules a new job after a short delay.
     *
     * @param jobId The task type
     */
    public static void scheduleJob(int jobId) {

        // When the current user may not use messaging, nothing is queued and the call returns
        // silently, so neither job can run for that user.
        if (!MultiUserUtils.isUserAllowedToUseMessaging()) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("User not allowed to use messaging. Skipping schedule of job: " + jobId);
            }
            return;
        }

        // The method is static and takes no caller context, so the application context is used for
        // both the system service and the component name.
        Context context = ConversationsApp.getAppContext();
        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id doubles as the JobScheduler id, so scheduling an id that is still pending
        // replaces that pending job and a burst of calls ends in one run.
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context, ConversationShortcutsJobService.class));
        // There are no trigger URIs or other constraints; the job becomes eligible once 150 ms
        // have passed.
        builder.setMinimumLatency(150L);

        scheduler.schedule(builder.build());
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Job scheduled for job id: " + jobId);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        int jobId = jobParameters.getJobId();
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Job started for job id: " + jobId);
        }

        // Only ids 9 and 10 do work; any other id is reported through ErrorUtil.
        switch (jobId) {
            case 9:
                // AsyncTask.execute uses the shared serial executor, so this work queues behind
                // other tasks posted the same way in the process.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Apis apis = ApiHolder.getApis();
                        // Without Apis the shortcut work is skipped, but the job is still finished
                        // below.
                        if (apis != null) {
                            ConversationShortcutsManager manager = apis.getShortcutsManager();

                            // While the system rate limit is active no shortcut is touched and the
                            // job ends without asking for a retry.
                            if (manager.mShortcutManager.isRateLimitingActive()) {
                                if (LogUtil.DEBUG_LOG) {
                                    LogUtil.d("Rate limit reached. "
                                            + "Skipping configuration of app shortcuts");
                                }
                            } else {
                                ConversationItemMerger merger = new ConversationItemMerger();
                                ConversationItemMergeAndSorter merge
                                        = new ConversationItemMergeAndSorter();
                                // Either cache may be null, and a null list is simply left out, so
                                // the merged list may be partial or empty.
                                List<ConversationItem> smsThreads
                                        = manager.mConversationItemManager.mXmsItemCache;
                                List<ConversationItem> imConversations
                                        = manager.mConversationItemManager.mImItemCache;
                                if (smsThreads != null) {
                                    merge.addConversationsData(
                                            smsThreads, manager.mConversationItemFilter);
                                }

                                // IM conversations are added with a ConversationItemMerger, unlike
                                // the SMS/MMS pass, and both passes use the manager's item filter.
                                if (imConversations != null) {
                                    merge.addConversationsData(
                                            imConversations, merger,
                                            manager.mConversationItemFilter);
                                }

                                // Sorts by ConversationItem's natural order, and that order is the
                                // one getLatestShortcutInfo and validatePinnedShortcuts receive.
                                Collections.sort(merge.mConversationItems);
                                List<ConversationItem> conversationItems = merge.mConversationItems;

                                // Indexes the currently published dynamic shortcuts by id so
                                // updateShortcutsIfRequired can compare them with the newly built
                                // set.
                                HashMap<String, ShortcutInfo> dynamicShortcuts = new HashMap<>();
                                for (ShortcutInfo shortcut : manager.mShortcutManager
                                        .getDynamicShortcuts()) {
                                    dynamicShortcuts.put(shortcut.getId(), shortcut);
                                }

                                HashMap<String, ShortcutInfo> newShortcuts = new HashMap<>();
                                newShortcuts.putAll(
                                        manager.getLatestShortcutInfo(conversationItems));

                                manager.updateShortcutsIfRequired(newShortcuts, dynamicShortcuts);
                                manager.validatePinnedShortcuts(conversationItems);
                            }
                        }
                        // Runs whether or not any work was done; passing false tells the scheduler
                        // not to retry.
                        jobFinished(jobParameters, false);
                    }
                });
                break;
            case 10:
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Apis apis = ApiHolder.getApis();
                        // As in job 9, when no Apis are available the job is just marked finished.
                        if (apis == null) {
                            jobFinished(jobParameters, false);
                            return;
                        }
                        ConversationShortcutsManager manager = apis.getShortcutsManager();

                        if (manager.mShortcutManager.isRateLimitingActive()) {
                            if (LogUtil.DEBUG_LOG) {
                                LogUtil.d("Rate limit reached. Skipping update of app shortcuts");
                            }
                        } else {
                            // Rebuilds each shortcut from the data stored in its own intent, so no
                            // conversation cache is needed here.
                            List<ShortcutInfo> shortcutsToUpdate = new ArrayList<>();
                            List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
                            shortcutInfoList.addAll(manager.mShortcutManager.getDynamicShortcuts());
                            shortcutInfoList.addAll(manager.mShortcutManager.getPinnedShortcuts());
                            // One category set is shared by every rebuilt shortcut.
                            Set<String> shortcutCategories = new HashSet<>();
                            shortcutCategories.add(
                                    "com.sonyericsson.conversations.conversation.category.SHARE_TARGET");
                            for (ShortcutInfo info : shortcutInfoList) {
                                // Shortcuts declared in the manifest are skipped, since only
                                // app-created ones are rebuilt here.
                                if (!info.isDeclaredInManifest()) {
                                    Intent shortcutIntent = info.getIntent();
                                    String recipientIds = shortcutIntent.getStringExtra(
                                            "recipient_ids");
                                    // The intent extra holds the ordinal of ConversationId.Type,
                                    // which is turned back into the enum constant.
                                    int conversationType = shortcutIntent.getIntExtra(
                                            "conversation_type", -1);
                                    ConversationId.Type type
                                            = ConversationId.Type.values()[conversationType];
                                    String address = shortcutIntent.getStringExtra("address");

                                    // Participants are resolved from the stored recipient ids and
                                    // feed both the label and the icon.
                                    List<Participant> participants
                                            = ConversationManager.getParticipants(
                                                    manager.mContext, recipientIds);

                                    // The new shortcut reuses the old id, rank and intent, so
                                    // updateShortcuts replaces it in place; only label, icon,
                                    // disabled message, categories, long-lived flag and locus id
                                    // are set afresh.
                                    ShortcutInfo shortcutInfo = new ShortcutInfo
                                            .Builder(manager.mContext, info.getId())
                                            .setShortLabel(manager.getShortcutLabel(type,
                                                    address, participants))
                                            .setIcon(ImageHandler.getIconForConversationShortcut(
                                                    manager.mContext, participants))
                                            .setDisabledMessage(manager.mShortcutDisabledMessage)
                                            .setCategories(shortcutCategories)
                                            .setRank(info.getRank())
                                            .setIntent(shortcutIntent)
                                            .setLongLived(true)
                                            .setLocusId(new LocusId(info.getId()))
                                            .build();
                                    shortcutsToUpdate.add(shortcutInfo);
                                }
                            }
                            // updateShortcuts is called only when at least one shortcut was
                            // rebuilt.
                            if (!shortcutsToUpdate.isEmpty()) {
                                manager.mShortcutManager.updateShortcuts(shortcutsToUpdate);
                            }
                        }
                        jobFinished(jobParameters, false);
                    }
                });
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Unsupported Job id " + jobId);
                break;
        }
        // True because the work continues on the background thread and each runnable reports the
        // end through jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Job stopped for id: " + jobParameters.getJobId());
        }
        // False tells the scheduler not to reschedule a job that was stopped.
        return false;
    }

}
