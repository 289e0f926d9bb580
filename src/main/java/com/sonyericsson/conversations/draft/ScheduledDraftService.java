/*
 * Sends scheduled drafts at their due time, working off the main thread. A SCHEDULE intent looks
 * up the next scheduled draft, cancels the earlier alarm, and then either sends the draft at once
 * if it is overdue or sets an exact wake-up alarm for it. A SEND_SCHEDULED_DRAFT intent sends that
 * draft, deletes it and schedules the next one. scheduleDraft and sendScheduledDraft call each
 * other, so several overdue drafts are sent one after another within a single intent.
 */
package com.sonyericsson.conversations.draft;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.messages.util.XmsMessageSenderUtil;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.util.MediaContentRestrictionException;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.espresso.IdlingConversationsResource;
import com.velnenor.conversations.exception.ResizeException;
import com.sonyericsson.conversations.util.ComponmentEnabler;

/**
 * A service that will be responsible to know when to trigger the send of a scheduled draft for
 * sending. It schedule the next scheduled draft as well and will send it when its time has been
 * reached.
 */
public class ScheduledDraftService extends IntentService {

    private static IdlingConversationsResource idlingResource;

    public ScheduledDraftService() {
        super(ScheduledDraftService.class.getName());
    }

    /**
     * Call this to schedule the next due pending draft.
     *
     * @param context The context.
     */
    static void scheduleNextDraft(Context context) {
        // The receiver component is enabled before the service starts, so that boot and alarm
        // broadcasts reach the receiver and can trigger later scheduling.
        ComponmentEnabler
                .setComponmentEnabledState(context, ScheduledDraftReceiver.class.getCanonicalName(),
                        true);
        context.startService(IntentFactory.getFactory().getScheduleDraftIntent(context));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            final Apis apis = ApiHolder.getApis();
            // Returning here still runs the finally block, so the wake lock is released even when
            // no APIs are available.
            if (apis == null) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("Returning as no apis available");
                }
                return;
            }
            DraftsApi draftApi = apis.getDraftsManager();
            if (draftApi == null) {
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("Returning as draft api not available");
                }
                return;
            }

            String action = intent.getAction();
            // Each action string matches an intent built by IntentFactory; any other action is
            // reported as unsupported and then falls through to the finally block.
            switch (action) {
                case "com.sonyericsson.conversations.draft.action.SCHEDULE":
                    scheduleDraft(this, am, draftApi);
                    return;
                case "com.sonyericsson.conversations.draft.action.SEND_SCHEDULED_DRAFT":
                    // The draft id is -1 when the extra is missing; sendScheduledDraft returns
                    // early only if looking up that id yields null.
                    sendScheduledDraft(draftApi, intent.getLongExtra("draft_id", -1), am);
                    return;
                default:
                    ErrorUtil.handleUnsupportedCase("Unsupported case");
            }
        } finally {
            // This releases the wake lock that the receiver took with startWakefulService, on
            // every return path; intents started with plain startService carry no wake lock to
            // release.
            ScheduledDraftReceiver.completeWakefulIntent(intent);
        }
    }

    private void sendScheduledDraft(DraftsApi draftApi, long draftId, AlarmManager am) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Sending the next scheduled draft, draft id : " + String.valueOf(draftId));
        }

        Draft currentDraft = draftApi.getScheduledDraft(draftId);

        if (currentDraft == null) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("No pending scheduled drafts. Returning");
            }
            return;
        }

        // Send failures are only logged; the draft is still deleted below, so a failed scheduled
        // message is not tried again.
        try {
            sendMessage(this, currentDraft);
        } catch (MmsException | ResizeException | MediaContentRestrictionException e) {
            LogUtil.e("Sending scheduled message failed " + e.getMessage());
        }

        draftApi.deleteScheduledDraft(draftId);
        // Scheduling again after each send moves the alarm to the next draft; because the sent
        // draft was deleted, getNextScheduledDraft returns a later one.
        scheduleDraft(this, am, draftApi);
    }

    private void scheduleDraft(Context context, AlarmManager am, DraftsApi draftApi) {
        Draft nextDraftDue = draftApi.getNextScheduledDraft();
        // Any previously registered alarm with ScheduledDraftService will be canceled
        am.cancel(IntentFactory.getFactory().getScheduledAlarmIntent(this, -1L));

        if (nextDraftDue == null) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("No pending scheduled drafts. Returning");
            }
            return;
        }

        long nextTimeDraftDue = nextDraftDue.getScheduledTime();

        // If the draft is already due
        if (nextTimeDraftDue < System.currentTimeMillis()) {
            // For example, a draft due at 10:00 that is found at 10:05 is sent now, and the alarm
            // for the draft after it is set inside sendScheduledDraft.
            sendScheduledDraft(draftApi, nextDraftDue.getId(), am);
            return;
        }

        // Register an alarm with parameters of next scheduled draft
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Scheduling the next draft, draft id : "
                    + String.valueOf(nextDraftDue.getId()));
        }
        // Only reached when the draft is not yet due; an overdue draft was sent above and the
        // alarm for the following draft was set there.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTimeDraftDue,
                IntentFactory.getFactory().getScheduledAlarmIntent(context, nextDraftDue.getId()));
    }

    private static void sendMessage(Context context, Draft currentDraft)
            throws MmsException, ResizeException, MediaContentRestrictionException {
        // Only the first participant is used to find or create the conversation thread that the
        // message is sent on.
        Participant participant = (Participant) currentDraft.getParticipants().get(0);
        Conversation conversation = ApiHolder.getApis().getConversationManager()
                .reuseOrCreateConversationAndGetThreadId(participant);
        Composer composer = new Composer(context, conversation, null);
        composer.setDraft(currentDraft);
        // The message is composed for the draft's scheduled subscription, and the same id is also
        // set directly on the SMS or MMS below.
        Message message = composer.composeAndGetMessage(currentDraft.getScheduledSubId());
        if (message instanceof SmsMessage) {
            SmsMessage smsMessage = (SmsMessage) message;
            smsMessage.setSubscriptionId(currentDraft.getScheduledSubId());
            // Priority comes from the composer, which received the draft through setDraft above.
            smsMessage.mPriority = composer.getMessagePriority();
            XmsMessageSenderUtil.sendRegularMessage(context, conversation, smsMessage);
        } else if (message instanceof MmsMessage) {
            MmsMessage mmsMessage = (MmsMessage) message;
            mmsMessage.setSubscriptionId(currentDraft.getScheduledSubId());
            mmsMessage.mPriority = composer.getMessagePriority();
            // Only MMS carries a subject; a message that is neither SMS nor MMS is not sent.
            mmsMessage.mSubject = composer.getSaveDraftSubject();
            XmsMessageSenderUtil.sendRegularMessage(context, conversation, mmsMessage);
        }
    }
}
