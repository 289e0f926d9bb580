/*
 * Receives the text a user types into a notification's inline reply and sends it to the
 * conversation the notification belongs to. The IntentService base class runs onHandleIntent on a
 * worker thread, one intent at a time, and the class keeps no state between intents. The reply is
 * read from the RemoteInput results, or from the intent's clip data on API 16 to 19. It then goes
 * out as an IM message if the conversation supports IM text, or otherwise as an SMS or MMS. Each
 * sent message is registered with the notification manager, and finally
 * MarkAsReadNotificationActionService is started for the conversation.
 */
package com.sonyericsson.conversations.notifications;

import android.app.IntentService;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.mms.MmsConfig;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.capabilites.ConversationCapabilitiesUtil;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.util.XmsMessageSenderUtil;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.ComposerUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.exception.ImServiceException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless Service class to handle replies from notifications.
 */
public class ReplyToFromNotificationActionService extends IntentService {
    /**
     * Every public key below is this package name plus a suffix; for example, the action is the
     * package name followed by ".intent_action_replyto".
     */
    private static final String PACKAGE_NAME = ReplyToFromNotificationActionService.class.getPackage().getName();
    /**
     * Passed to the IntentService constructor, which uses it to name its worker thread.
     */
    private static final String SERVICE_NAME = ReplyToFromNotificationActionService.class.getName();

    /**
     * The only action this service handles; any other action is logged and ignored, but only after
     * a non-empty reply has been found.
     */
    public static final String INTENT_ACTION_REPLYTO =
            PACKAGE_NAME + ".intent_action_replyto";

    /**
     * Extra carrying a Serializable ConversationId; without it the reply is dropped.
     */
    public static final String INTENT_EXTRA_CONVERSATION_ID =
            PACKAGE_NAME + ".intent_extra_conversation_id";

    /**
     * Extra carrying the Parcelable Uri of the message being replied to; it is used to pick the
     * SIM subscription and may be absent only when multi-SIM is not active.
     */
    public static final String INTENT_REPLY_MESSAGE_URI =
            PACKAGE_NAME + ".intent_reply_message_uri";

    /**
     * Key under which the typed text is stored in the RemoteInput results Bundle.
     */
    public static final String EXTRA_REPLY = PACKAGE_NAME  + ".extra_reply";

    public ReplyToFromNotificationActionService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action is read here but checked only after the reply text is found non-empty, so an
        // empty reply is logged as empty whatever the action.
        final String action = intent.getAction();
        Bundle results = null;
        // From API 20 the framework extracts the results; on 16 to 19 the clip data is parsed by
        // hand; below 16 results stays null and nothing is sent.
        if (Build.VERSION.SDK_INT >= 20) {
            results = RemoteInput.getResultsFromIntent(intent);
        } else if (Build.VERSION.SDK_INT >= 16) {
            Intent fillInIntent = null;
            ClipData clip = intent.getClipData();
            if (clip != null) {
                ClipDescription description = clip.getDescription();
                // Only a clip with the intent MIME type and the RemoteInput results label is
                // accepted; the intent in its first item carries the results as extras.
                if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT) &&
                        description.getLabel().toString().contentEquals(
                                RemoteInput.RESULTS_CLIP_LABEL)) {
                    fillInIntent = clip.getItemAt(0).getIntent();
                }
            }
            if (fillInIntent != null) {
                // The results Bundle is nested inside the fill-in intent's extras under
                // RemoteInput.EXTRA_RESULTS_DATA.
                results = fillInIntent.getExtras().getParcelable(RemoteInput.EXTRA_RESULTS_DATA);
            }
        }
        String reply = null;
        if (results != null) {
            CharSequence charSequence = results.getCharSequence(EXTRA_REPLY);
            // Converting to String drops any spans the input method attached.
            reply = charSequence == null ? null : charSequence.toString();
        }

        // Covers a missing Bundle, a missing key and an empty string alike.
        if (TextUtils.isEmpty(reply)) {
            LogUtil.i("Message empty. No message sent");
            return;
        }

        if (INTENT_ACTION_REPLYTO.equals(action)) {
            ConversationId conversationId = (ConversationId) intent.getSerializableExtra(
                    INTENT_EXTRA_CONVERSATION_ID);

            Uri messageUri = intent.getParcelableExtra(INTENT_REPLY_MESSAGE_URI);

            // A missing id returns before anything is sent, so the conversation is not marked read
            // either.
            if (conversationId == null) {
                LogUtil.e("Got reply but conversationId = null ");
                return;
            }

            // Filled by the capability check below, which receives it as an output list.
            List<Participant> filteredParticipants = new ArrayList<>();
            if (ConversationCapabilitiesUtil.isConversationImTextMessageCapable(conversationId, filteredParticipants)) {
                int maxSize = 0;
                try {
                    // Group conversations and one-to-one conversations have separate maximum
                    // lengths in the IM settings.
                    maxSize =
                            conversationId.getImConversationId().isGroupId() ?
                                    ApiHolder.getApis().getImSettingApi().getMaxGroupConversationMessageLength() :
                                    ApiHolder.getApis().getImSettingApi().getMaxOne2OneConversationMessageLength();
                } catch (ImServiceException e) {
                    // If the limit cannot be read, maxSize stays 0, so the check below treats any
                    // non-empty reply as too long.
                    LogUtil.e("Unable to read the joyn max message length");
                }
                // The limit is counted in UTF-8 bytes, not characters, and reaching it exactly is
                // rejected. For example, with a limit of 10, "héllo wor" is 9 characters but 10
                // bytes because é takes 2, so it is refused with a toast.
                if (reply.getBytes(StandardCharsets.UTF_8).length >= maxSize) {
                    ToastUtil.showLongToastAtTop(getApplicationContext(),
                            R.string.conversations_strings_rcs_max_characters_reached);
                    LogUtil.e("Max limit reached");
                } else {
                    try {
                        // After sending, the reply is added to the notification manager with a
                        // null Uri, keyed by the conversation id.
                        ApiHolder.getApis().getImConversationApi()
                                .sendMessage(conversationId.getImConversationId(), reply);
                        ApiHolder.getApis().getNotificationManager().
                                add(null, reply, conversationId, NotificationManagerApi.NotificationType.RECEIVED_MESSAGE);
                    } catch (ImServiceException e) {
                        LogUtil.e("Unable to reply as joyn message", e);
                    }
                }
            } else {
                // The subscription is derived from messageUri, so with several SIMs active and no
                // Uri there is no basis for choosing one and the reply is dropped.
                if (messageUri == null && SubscriptionUtil.getInstance().isMultiSimActive()) {
                    LogUtil.e("Got reply but messageUri = null and more than one SIM is active");
                    return;
                }

                Conversation conversation = ApiHolder.getApis().getConversationManager().reuseOrCreateConversation(conversationId);
                List<Participant> participants = conversation.getParticipants();

                // Computed before the participant check, from the replied-to message's Uri.
                int subscriptionId = MessageUtil.getPreferredSubscriptionIdForReply(this, messageUri);

                if (participants.isEmpty()) {
                    LogUtil.e("No participants to reply");
                    return;
                } else {
                    // MMS is used only when MMS is enabled and ComposerUtil decides so from the
                    // conversation and the text alone, with no subject and no attachment;
                    // otherwise the reply goes as SMS.
                    if (MmsConfig.getMmsEnabled() && ComposerUtil.determineIfNeedsMms(conversation, null, reply, null)) {
                        try {
                            // The slideshow is capped at the configured MMS size, gets the reply
                            // as a text model, and becomes a draft bound to the chosen
                            // subscription.
                            SlideshowModel message = SlideshowModel.createNew(MmsConfig.getMaxMessageSize());
                            ComposerUtil.addTextModel(this, message, reply);
                            MmsMessage draft = MmsMessage.createDraft(this, message);
                            draft.setSubscriptionId(subscriptionId);
                            MmsMessage mmsSent = XmsMessageSenderUtil.sendRegularMessage(this, conversation, draft);
                            // The sent message's Uri is registered so the notification manager can
                            // tie the reply to the stored MMS.
                            ApiHolder.getApis().getNotificationManager().
                                    add(mmsSent.getUri(),
                                            reply,
                                            conversation.getId(),
                                            NotificationManagerApi.NotificationType.RECEIVED_MESSAGE
                                    );
                        } catch (MmsException e) {
                            LogUtil.e("Failed to send reply message!");
                        }
                    } else {
                        try {
                            // SMS path: a draft gets the subscription and the body text before it
                            // is handed to the shared sender.
                            SmsMessage message = SmsMessage.createDraft(this);
                            message.setSubscriptionId(subscriptionId);
                            message.bodyText = reply;
                            SmsMessage smsSent = XmsMessageSenderUtil.sendRegularMessage(this, conversation, message);
                            ApiHolder.getApis().getNotificationManager().
                                    add(smsSent.getUri(),
                                            reply,
                                            conversation.getId(),
                                            NotificationManagerApi.NotificationType.RECEIVED_MESSAGE
                                    );
                        } catch (MmsException e) {
                            LogUtil.e("Failed to send reply message!");
                        }
                    }
                }
            }

            // Let's also mark this conversation read, since we replied.
            Intent markAsReadIntent = new Intent(this, MarkAsReadNotificationActionService.class);
            // Reached after both the IM and the SMS/MMS branches, including when the reply was
            // over the limit or a send threw, but not after the early returns above.
            markAsReadIntent.setAction(MarkAsReadNotificationActionService.INTENT_ACTION_MARK_AS_READ);
            markAsReadIntent.putExtra(MarkAsReadNotificationActionService.INTENT_EXTRA_CONVERSATION_ID,
                    conversationId);
            // Plain string key read by the mark-as-read service to tell that a reply triggered it.
            markAsReadIntent.putExtra("isReplyMessage", true);
            startService(markAsReadIntent);
        } else {
            // The whole intent is logged so the unexpected action can be seen.
            LogUtil.e("Not supported intent action " + intent.toString());
        }
    }
}
