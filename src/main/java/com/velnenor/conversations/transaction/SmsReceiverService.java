package com.velnenor.conversations.transaction;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Intents;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.mms.transaction.ConversationService;
import com.android.mms.ui.ClassZeroActivity;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.notifications.NotificationManagerApi.NotificationType;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.provider.SmsMessageUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.filter.ISmsFilter;
import com.velnenor.conversations.filter.MobilboxProFilter;
import com.velnenor.conversations.proxy.ITelephonyProviderProxy;
import com.velnenor.conversations.proxy.ProxyManager;
import com.sonyericsson.conversations.util.ComponmentEnabler;
import com.velnenor.multiuser.MultiUserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that gets started by the SmsReceiver when receiving the following
 * SMS related intents:
 * - a new SMS has been received
 * - an SMS has been sent
 * - an SMS delivery report has been received
 * - queued messages should be sent
 * - a SEND_MESSAGE request has been received
 * - the service state has changed
 */
public class SmsReceiverService extends ConversationService {

    /**
     * Set once in onCreate and only if the thread's looper came back non-null; onStartCommand
     * dereferences it without a check.
     */
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    private static final Uri STATUS_URI = Uri
            .parse("content://sms/status");

    /** Used for Filtering SMS Messages */
    private final List<ISmsFilter> mFilters = new ArrayList<ISmsFilter>();

    /**
     * Handler for showing toasts. We cannot show a toast from a non main thread.
     */
    private final Handler mToastHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // message queued
                    ToastUtil.showShortToastAtTop(SmsReceiverService.this,
                            R.string.conversations_strings_message_queued_txt);
                    break;
                case 2: // FDN check failed
                    ToastUtil.showShortToastAtTop(SmsReceiverService.this,
                            R.string.conversations_strings_fdn_blocked_txt);
                    break;
                case 3: // international dialing restriction
                    showClassZeroWarning(SmsReceiverService.this,
                            getString(R.string.conversations_strings_idd_fail_txt));
                    break;
                default:
                    break;
            }
            // Every code, known or not, counts as handled, so no other callback sees these
            // messages.
            return true;
        }
    });

    /**
     * Service binding is not supported
     *
     * @params intent - base class param, not used here
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Log.isLoggable("Conversations", Log.VERBOSE)) {
            LogUtil.v("onCreate");
        }

        // Always add MobilboxProFilter
        mFilters.add(new MobilboxProFilter());

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("SmsReceiverService",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The looper exists only after start(); getLooper() waits for it.
        thread.start();

        mServiceLooper = thread.getLooper();
        if (mServiceLooper != null) {
            mServiceHandler = new ServiceHandler(mServiceLooper);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.isLoggable("Conversations", Log.VERBOSE)) {
            LogUtil.v("onStartCommand: startId: " + startId + " flags: " + flags
                    + " intent.getExtras(): " + ((intent == null) ? "intent is null" : intent.getExtras()));
        }
        // Each start request carries its own startId in arg1, so ServiceHandler can report
        // completion for exactly that request.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // START_NOT_STICKY: if the process is killed, pending intents are not redelivered and the
        // service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Log.isLoggable("Conversations", Log.VERBOSE)) {
            LogUtil.v("onDestroy");
        }
        if (mServiceLooper != null) {
            // Stops the worker thread; messages still queued behind the current one are dropped.
            mServiceLooper.quit();
        }
    }

    // Handler that receives messages from the thread
    final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                LogUtil.v("Handling incoming message: " + msg);
            }
            // startId from onStartCommand, handed back to SmsReceiver once the intent has been
            // handled.
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                String action = intent.getAction();
                // The same errorCode extra is passed to every handler, even actions that do not
                // use it.
                int error = intent.getIntExtra("errorCode", 0);
                // May be null; the two receive branches then fall through and the intent is only
                // acknowledged.
                Apis apis = ApiHolder.getApis();

                // Share behaviour data when an SMS is received
                if (Intents.SMS_RECEIVED_ACTION.equals(action)
                        && BehaviourDataUtil
                        .hasMLCReceiver(getApplicationContext())) {
                    // Handle behaviour data share
                    BehaviourDataUtil
                            .handleBehaviourDataShare(
                                    getApplicationContext(),
                                    14);
                }

                // Exactly one branch runs per intent; an unknown action is simply acknowledged
                // below.
                if ("com.android.mms.transaction.MESSAGE_SENT".equals(action)) {
                    handleMessageSent(SmsReceiverService.this, intent, error);
                } else if (apis != null && Intents.SMS_DELIVER_ACTION.equals(action)
                        && apis.getSettingsManager().mIsDefaultSmsApp) {
                    // SMS_DELIVER_ACTION is handled when this is the default SMS app
                    handleReceivedSms(SmsReceiverService.this, intent);
                } else if (apis != null && Intents.SMS_RECEIVED_ACTION.equals(action)
                        && !MultiUserUtils.isUserOwner()
                        && MultiUserUtils.isUserAllowedToUseMessaging()
                        && apis.getSettingsManager().mIsDefaultSmsApp) {
                    // SMS_RECEIVED_ACTION is only handled in Conversations
                    // if handled by a non-owner.
                    handleReceivedSms(SmsReceiverService.this, intent);
                } else if ("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED"
                        .equals(action)) {
                    handleMessageStatus(SmsReceiverService.this, intent);
                } else if ("com.android.mms.transaction.SmsSendQueuedMessagesReceiver.SEND_QUEUED_MESSAGES"
                        .equals(action)) {
                    sendQueuedMessages(SmsReceiverService.this);
                } else if ("com.android.mms.transaction.SEND_MESSAGE".equals(action)) {
                    int subscriptionId = intent.getIntExtra("subscription",
                            SmsManager.getDefaultSmsSubscriptionId());
                    // Falls back to the default SMS subscription when the intent names none.
                    sendFirstQueuedMessage(subscriptionId);
                } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
                    listenForServiceState(SmsReceiverService.this, intent);
                }
                // NOTE: We MUST not call stopSelf() directly, SmsReceiver
                // finishes the started service for this id.
                SmsReceiver.finishStartingService(
                        SmsReceiverService.this, serviceId);
            } else {
                // Nothing is acknowledged here, because no intent reached this handler.
                if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                    LogUtil.v("Intent was null, do nothing");
                }
            }
        }
    }

    /**
     * This method tries to send the first queued message for the specified
     * subscription.
     *
     * @param subscriptionId the subscription id to send message with
     */
    synchronized final void sendFirstQueuedMessage(int subscriptionId) {
        // Synchronized on the service, so the send-result path and the queue/service-state paths
        // never pick the same queued message at once.
        Uri query = SmsMessageUtil.getFirstQueuedMessage(this, subscriptionId);

        // Send the message
        if (query != null) {
            try {
                // Failure to send is only logged; the message stays where the sender left it and
                // nothing retries here.
                SmsMessageSender sender = new SmsMessageSender(this, query);
                // -1 is passed as the thread id to send the message on.
                sender.sendMessage(-1);
            } catch (MmsException e) {
                LogUtil.e("Failed to send message: " + e);
            }
        } else if (SmsMessageUtil.isOutboxEmpty(this)) {
            //There are no queued messages and none were sent so disable the receiver
            ComponmentEnabler.setComponmentEnabledState(SmsReceiverService.this,
                    SmsSendQueuedMessagesReceiver.class, false);
        }
    }

    /**
     * markSentMessageAsFailed Add failed to database and notify user. Also
     * sends a new queued message if one exist.
     *
     * @param error the error code from the send report
     * @param uri the message uri
     * @param subscription the subscription that was used to send the message
     */
    private void markSentMessageAsFailed(int error, Uri uri, int subscription) {
        // Moved to the failed folder before the next message is tried, so the next queue lookup
        // cannot pick the same uri again.
        ProxyManager.ProxyServiceHolder
                .INSTANCE.getTelephonyProviderProxy()
                .moveMessageToFolder(this,
                        uri, Sms.MESSAGE_TYPE_FAILED, error);

        // Try to send a new message
        sendFirstQueuedMessage(subscription);

        ApiHolder.getApis().getNotificationManagerProxy()
                .add(uri, NotificationType.SENDING_FAILED, false);
    }

    /**
     * Used to show sticky warning dialogs for Class0 messages
     *
     * @param context the Context to use
     * @param warning the warning text to display
     */
    private static void showClassZeroWarning(Context context, String warning) {
        context.startActivity(new Intent(context, ClassZeroActivity.class)
                .putExtra("CLASS_ZERO_BODY", warning)
                .putExtra("USE_AS_WARNING_DIALOG", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Runs through the Filter List and calls doFilter for each registered filter
     *
     * @param msgs    An Array of SMS messages to filter
     * @param context the context to use
     * @return false if the sms was caught by any filter
     */
    private boolean runFilterList(SmsMessage[] msgs, Context context) {
        // Filters run in insertion order and the first one that takes the messages stops the loop.
        for (ISmsFilter filter : mFilters) {
            if (filter.doFilter(context, msgs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a received message notification for the given message.
     * @param context The context this method was called from.
     * @param message An uri representing the received message
     */
    private static void sendNotificationSettingsReminder(Context context, Uri message) {
        // Not persistent; CLASS_3 messages take the other branch in handleReceivedSms and are
        // posted as persistent.
        ApiHolder.getApis().getNotificationManagerProxy()
            .add(message, NotificationType.RECEIVED_MESSAGE, false);
    }

    /**
     * Handles a Message Sent.
     * Depending on result and type of message the content store will be updated appropriately.
     *
     * @param service the SmsReceiverService calling this method
     * @param intent the intent received
     * @param error the error code if any
     */
    private static void handleMessageSent(SmsReceiverService service, Intent intent, int error) {

        // Send results are ignored unless this app is the default SMS app; the message is then
        // left in whatever folder it was in.
        if (!ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp) {
            LogUtil.w("Not the default SMS/MMS app, abort handling.");
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            LogUtil.w("Sent SMS contained no URI reference.");
            return;
        }

        int result = intent.getIntExtra("result", 0);
        int errorCode = intent.getIntExtra(
                "errorCode", 0);
        if (Log.isLoggable("Conversations", Log.VERBOSE)) {
            LogUtil.v("handleSmsSent resultCode = " + result + " errorCode = " + errorCode);
        }
        ITelephonyProviderProxy telephonyProviderProxy = ProxyManager.ProxyServiceHolder
                .INSTANCE.getTelephonyProviderProxy();
        int subscription = intent.getIntExtra(
                "subscription",
                SmsManager.getDefaultSmsSubscriptionId());

        // Only success and a generic failure without the international restriction code go on to
        // try the next queued message; radio-off, no-service and FDN failures stop the queue
        // chain.
        switch (result) {
            case Activity.RESULT_OK:
                telephonyProviderProxy
                        .moveMessageToFolder(service,
                                        uri, Sms.MESSAGE_TYPE_SENT, error);
                // Successfully sent the message, try to send the next one
                service.sendFirstQueuedMessage(subscription);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                telephonyProviderProxy
                        .moveMessageToFolder(service,
                                uri, Sms.MESSAGE_TYPE_QUEUED, error);
                // Queue message and show a toast
                service.mToastHandler.sendMessageDelayed(
                        service.mToastHandler.obtainMessage(
                                1), 1
                );
                break;
            // 6 is the raw result code checked for an FDN failure.
            case 6: // FDN check failure
                telephonyProviderProxy
                        .moveMessageToFolder(service,
                                uri, Sms.MESSAGE_TYPE_FAILED, error);
                // Mark message as failed and show a toast
                service.mToastHandler.sendMessageDelayed(
                        service.mToastHandler.obtainMessage(
                                2), 1
                );
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                // 512 is the errorCode checked for the international dialing restriction; any
                // other errorCode falls through to the default branch.
                if (errorCode == 512) {
                    telephonyProviderProxy.moveMessageToFolder(service,
                            uri, Sms.MESSAGE_TYPE_FAILED, error);

                    //Failed to send because user checked international dial restriction
                    service.mToastHandler.sendMessageDelayed(
                            service.mToastHandler.obtainMessage(
                                    3),
                            1);
                    break;
                }
                //Intential fall-through
            default:
                // Moves the message to failed, tries the next queued message and posts a failure
                // notification.
                service.markSentMessageAsFailed(error, uri, subscription);
                break;
        }
    }

    /**
     * Takes incoming intent and shows a relevant notification.
     *
     * @param context the context to notify to
     * @param intent the incoming message intent to process
     */
    private static void handleReceivedSms(SmsReceiverService context, Intent intent) {
        // All PDU parts of a multipart message come back as one array; msgs[0] stands for the
        // whole message below.
        SmsMessage[] msgs = ProxyManager.ProxyServiceHolder
                .INSTANCE.getTelephonyProviderProxy().getMessagesFromIntent(intent);
        Uri uri = null;

        // Get the uri of the message that was stored. The uri
        // will be null if the message was caught by our filter
        if (context.runFilterList(msgs, context)) {
            SmsMessage sms = msgs[0];

            int pid = sms.getProtocolIdentifier();
            // 0x40 is the protocol identifier value handled as a Type 0 message; uri stays null so
            // no notification follows.
            if (pid == 0x40) {
                // Currently, we support TYPE0 message just to send Status
                // Report
                // so we do not keep this message in inbox and show it as a
                // notification message.
                LogUtil.i("TP_PID " + pid + ",Received Type0 Message, Ignoring It");
            } else {


                int subscription = intent.getIntExtra(
                        "subscription",
                        SmsManager.getDefaultSmsSubscriptionId());
                if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
                    // Class 0 messages are only shown and never stored, so uri stays null and no
                    // notification is posted.
                    context.startActivity(new Intent(context,
                            ClassZeroActivity.class)
                            .putExtras(intent).setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                } else if (sms.isReplace()) {
                    uri = com.sonyericsson.conversations.model.SmsMessage
                            .replaceMessage(context, msgs, subscription);
                } else {
                    uri = com.sonyericsson.conversations.model.SmsMessage
                            .storeMessage(context, msgs, subscription);
                    // For a secondary user, a failed store may mean the message already exists;
                    // the existing uri is reused so a notification still posts.
                    if (uri == null && !MultiUserUtils.isUserOwner()
                            && MultiUserUtils.isUserAllowedToUseMessaging()) {
                        // Check if this SMS is a duplicate
                        uri = SmsMessageUtil.isDuplicateMessage(context, msgs[0]);
                    }
                }
            }
        }

        // Null when a filter caught the message, on Type 0 or Class 0, or when storing failed.
        if (uri != null) {
            // Update last received timestamp.
            String addr = msgs[0].getOriginatingAddress();
            ApiHolder.getApis().getXmsManager().xmsReceived(addr);

            if (msgs[0].getMessageClass() == SmsMessage.MessageClass.CLASS_3) {
                ApiHolder.getApis().getNotificationManagerProxy()
                        .add(uri, NotificationType.RECEIVED_MESSAGE, true);
            } else {
                sendNotificationSettingsReminder(context, uri);
            }
        }
    }

    /**
     * Takes incoming delivery report intents and updates
     * the message in the database with the correct status
     *
     * @param context the context to notify to
     * @param intent the incoming delivery report intent to process
     */
    private static void handleMessageStatus(SmsReceiverService context, Intent intent) {
        final Uri messageUri = intent.getData();
        final byte[] pdu = (byte[]) intent.getSerializableExtra("pdu");
        final String format = intent.getStringExtra("format");

        // Without a message uri and PDU there is nothing to match the report to, so it is dropped
        // silently.
        if (messageUri == null || pdu == null) {
            return;
        }
        // -1 means no stored message matches the uri, so the report is dropped.
        int pureId = SmsMessageUtil.getMessageIdByUri(context, messageUri);
        if (pureId == -1) {
            LogUtil.e("[MESSAGE_STATUS_RECEIVED] Can't find message for status "
                    + "update: " + messageUri);
            return;
        }
        Uri statusUri = ContentUris.withAppendedId(STATUS_URI, pureId);

        SmsMessage message = SmsMessage.createFromPdu(pdu, format);
        // Mapped below to a delivery status: 1 = temporary, 2 = unspecified, 3 = permanent, -1 =
        // none. Example: 0x45 is in the low 16 bits and is at least 0x40, so it becomes 3;
        // 0x2000000 has empty low bits and shifts to 0x200, so it becomes 1.
        int status = message.getStatus();
        // 1 = temporary error, 2 = unspecified, 3 = permanent error
        int deliveryStatus = 2;
        int legacyErorrCode = status & 0xffff;
        if (legacyErorrCode != 0) {
            if (status >= 0x40) {
                deliveryStatus = 3;
            } else if (status >= 0x20) {
                // TODO
                // Separate the different errors using error-codes
                deliveryStatus = 1;
            } else if (status == -1) {
                deliveryStatus = -1;
            }
        } else {
            // Low 16 bits are empty, so the code is read from the upper bits instead.
            legacyErorrCode = status >> 16;
            // Complete Delivery Report handling
            if (legacyErorrCode >= 0x300) {
                deliveryStatus = 3;
            } else if (legacyErorrCode >= 0x200) {
                // TODO
                // Separate the different errors using error-codes
                deliveryStatus = 1;
            } else if (legacyErorrCode == -1) {
                deliveryStatus = -1;
            }
        }

        SmsMessageUtil.updateReceivedMessageStatus(context, statusUri,
                status, deliveryStatus);

        // Send notification if error
        if (deliveryStatus == 3) {
            // Only permanent failures notify, and only when the message still has a thread; the
            // notification opens that thread.
            final long threadId = MessageUtil.getThreadId(context, (Uri) messageUri);
            if (threadId != -1) {
                ApiHolder.getApis().getNotificationManagerProxy()
                        .add(messageUri, NotificationType.DELIVERY_FAILED, false);
            }
        }
    }

    /**
     * Intercept any queued messages in the outbox, and then send the first
     * queued message for every active subscription
     *
     * @param context the context to send for
     */
    private static void sendQueuedMessages(SmsReceiverService context) {
        // Outbox messages are moved to the queued box first so the sends below pick them up as
        // well.
        SmsMessageUtil.moveOutboxMessagesToQueuedBox(context);

        List<Integer> activeSubscriptions = SubscriptionUtil
                .getInstance().getActiveSubscriptionIds();
        if (activeSubscriptions.isEmpty()) {
            // If there are no active subscriptions, send with the default sub id
            context.sendFirstQueuedMessage(SmsManager.getDefaultSmsSubscriptionId());
        } else {
            // Only one message per subscription is started here; each successful send result then
            // starts the next one.
            for (Integer id : activeSubscriptions) {
                int subscriptionId = id;
                //SubscriptionId will be -1 if SubscriptionInfo cant be retrieved.
                if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    context.sendFirstQueuedMessage(subscriptionId);
                }
            }
        }
    }

    private static void listenForServiceState(final SmsReceiverService service, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final int subscriptionId = intent.getIntExtra("subscription",
                    SmsManager.getDefaultSmsSubscriptionId());
            TelephonyManager telephonyManager = (TelephonyManager) service
                    .getSystemService(Context.TELEPHONY_SERVICE);
            PhoneStateListener stateListener = new PhoneStateListener() {
                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    super.onServiceStateChanged(serviceState);
                    //If Service is now in-service, resend queued message if any
                    if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                        service.sendFirstQueuedMessage(subscriptionId);
                    }
                }
            };
            // Registering delivers the current service state to the listener right away; it is
            // unregistered straight after, so only that one callback is relied on.
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
            //Stop listening again right after registering
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        } else {
            LogUtil.e("bundle is null");
        }
    }
}
