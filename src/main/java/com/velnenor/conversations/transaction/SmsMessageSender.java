/*
 * Stores outgoing SMS rows and hands their text to the platform SmsManager, either for a new
 * message to one or more destinations or for a message already stored under a URI. The
 * constructors fix the text, destinations, thread, service center, priority and subscription, then
 * init sizes the per-recipient URI array and reads the delivery-report setting.
 * prepareForSendMessage and sendMessage both run prepareParentMessage and then
 * prepareRecipientMessage for each destination, and both skip rows already stored, so preparing
 * first and sending later writes each row once. With several destinations, one parent row lists
 * every recipient and each recipient also gets its own outbox row in its own thread.
 */
package com.velnenor.conversations.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;

import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.util.SimCardUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.conversations.util.TextUtil;
import com.sonyericsson.provider.SmsMessageUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.proxy.ITelephonyProviderProxy;
import com.velnenor.conversations.proxy.ProxyManager;
import com.sonyericsson.conversations.util.ComponmentEnabler;
import android.database.sqlite.SqliteWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * This class is responsible for send sms message.
 */
public final class SmsMessageSender implements MessageSender {

    private final Context mContext;

    /**
     * One URI per destination, filled lazily by prepareRecipientMessage; the sent and delivery
     * intents for that recipient carry this URI as their data.
     */
    private Uri mSendUris[];

    private final String mMessageText;

    /**
     * Row listing all recipients, created only when there is more than one destination and no
     * existing message URI.
     */
    private Uri mParentUri;

    /**
     * Thread for the whole send; with several destinations each recipient row is instead stored in
     * that recipient's own thread.
     */
    private final long mThreadId;

    private final int mNumberOfDests;

    private final String[] mDests;

    private final String mServiceCenter;

    /**
     * Non-null only from the URI constructor; then no rows are inserted and the existing row is
     * updated instead.
     */
    private final Uri mUri;

    private final int mSubscriptionId;

    /**
     * A value above zero selects the priority send path for single-part messages.
     */
    private int mMessagePriority;

    private boolean mRequestDeliveryReport;

    /**
     * Read once at construction, so the parent row, every recipient row and any update of an
     * existing row share one timestamp.
     */
    private long mTimestamp;

    /**
     * Constructor for an sms message sender.
     *
     * @param context
     *            The context
     * @param dests
     *            Array of destinations - telephone number if single
     *            destination, conversation participants if multi destination.
     * @param text
     *            The text for the message
     * @param subId
     *            The subscription id
     */
    public SmsMessageSender(Context context, String[] dests, String text, int subId) {
        // A thread id of -1 is not positive, so a thread is looked up or created; priority 0 keeps
        // the plain send path.
        this(context, dests, text, -1L, 0, subId);
    }

    /**
     * The constructor for an sms message sender.
     *
     * @param context
     *            The context
     * @param dests
     *            Array of destinations - telephone number if single
     *            destination, conversation participants if multi destination.
     * @param text
     *            The text for the message
     * @param existingThreadId
     *            an existing thread id, or a non-positive number to have one created
     * @param priority
     *            an priority of sending message
     * @param subId
     *            The subscription id
     */
    public SmsMessageSender(Context context, String[] dests, String text, long existingThreadId,
            int priority, int subId) {
        mContext = context;
        // Null text becomes an empty string, so text from this constructor is never null.
        mMessageText = (text == null ? "" : text);
        mNumberOfDests = dests.length;
        mDests = new String[mNumberOfDests];
        System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
        mTimestamp = System.currentTimeMillis();
        final ProxyManager proxyManager = ProxyManager.ProxyServiceHolder.INSTANCE;
        ITelephonyProviderProxy proxy = proxyManager.getTelephonyProviderProxy();
        // The thread is keyed by the set of destinations, so duplicates collapse: {"A", "B", "A"}
        // gives the thread for {A, B}.
        mThreadId = existingThreadId > 0 ? existingThreadId :
                proxy.getOrCreateThreadId(mContext, new HashSet<String>(Arrays.asList(dests)));
        // The service center depends on the thread, so this must follow the assignment of
        // mThreadId.
        mServiceCenter = SmsMessageUtil.getOutgoingServiceCenter(mContext, mThreadId);
        mUri = null;
        mMessagePriority = priority;
        mSubscriptionId = subId;
        init();
    }

    /**
     * The constructor for an sms message sender.
     *
     * @param context
     *            The context
     * @param smsMessageUri
     *            The uri of the Sms message act as a send request.
     * @throws MmsException
     *          If the smsMessageUri is illegal.
     */
    public SmsMessageSender(Context context, Uri smsMessageUri) throws MmsException {
        mContext = context;
        // A null result means the URI did not resolve to a stored message, which is reported as an
        // MmsException.
        SmsMessage msgObj = SmsMessage.fromUriEx(context, smsMessageUri);
        if (msgObj == null) {
            throw new MmsException("Illegal URI");
        }
        mMessageText = msgObj.toString();
        // The stored message has one address, so a resend from a URI never creates a parent row.
        mNumberOfDests = 1;
        mDests = new String[]{msgObj.mAddress};
        mTimestamp = System.currentTimeMillis();
        mThreadId = msgObj.mThreadId;
        mServiceCenter = msgObj.mServiceCenter;
        mMessagePriority = msgObj.mOriginPriority;
        mUri = smsMessageUri;
        mSubscriptionId = msgObj.getSubscriptionId();
        init();
    }

    private void init() {
        mSendUris = new Uri[mNumberOfDests];
        // Read once; the flag is stored on each recipient row and decides whether delivery intents
        // are attached.
        mRequestDeliveryReport = MmsConfig.getDeliveryReportEnabled();
    }

    private void prepareParentMessage() throws MmsException {
        // Returns early on a repeat call or when resending an existing row.
        if (mParentUri != null || mUri != null) {
            return;
        }

        if (mNumberOfDests <= 1) {
            return;
        }

        try {
            StringBuilder recipients = new StringBuilder();
            // Joins destinations with semicolons and no trailing separator: {"111", "222", "333"}
            // gives "111;222;333".
            for (int i = 0; i < mNumberOfDests - 1; i++) {
                recipients.append(mDests[i]).append(';');
            }
            recipients.append(mDests[mNumberOfDests - 1]);

            // Passes -1 as the type and false for the delivery report, unlike the recipient rows,
            // which use the outbox type and mRequestDeliveryReport.
            mParentUri = SmsMessageUtil.addMessage(mContext.getContentResolver(), -1,
                    recipients.toString(), mMessageText, mTimestamp, false, mThreadId,
                    mSubscriptionId);
        } catch (SQLiteException e) {
            // If this returns normally, mParentUri stays null and the next call tries the insert
            // again.
            SqliteWrapper.checkSQLiteException(mContext, e);
        }
    }

    private void prepareRecipientMessage(int recipientIndex) throws MmsException {
        // A stored row is reused, so calling prepareForSendMessage and then sendMessage does not
        // duplicate it.
        if (mSendUris[recipientIndex] != null) {
            return;
        }

        Uri messageUri = mUri;
        long threadId;
        if (messageUri == null) {
            try {
                final ProxyManager proxyManager = ProxyManager.ProxyServiceHolder.INSTANCE;
                ITelephonyProviderProxy proxy = proxyManager.getTelephonyProviderProxy();
                // Several destinations give each recipient its own one-to-one thread; a single
                // destination reuses mThreadId.
                threadId = mNumberOfDests > 1 ?
                        proxy.getOrCreateThreadId(mContext, mDests[recipientIndex]):
                        mThreadId;
                if (mParentUri != null) {
                    ContentUris.parseId(mParentUri);
                }
                messageUri = SmsMessageUtil.addMessage(mContext.getContentResolver(),
                        Sms.MESSAGE_TYPE_OUTBOX, mDests[recipientIndex], mMessageText,
                        mTimestamp, mRequestDeliveryReport, threadId, mSubscriptionId);
                // Make sure the SmsSendQueuedMessagesReceiver is enabled.
                ComponmentEnabler.setComponmentEnabledState(mContext,
                        SmsSendQueuedMessagesReceiver.class, true);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(mContext, e);
            }
        } else {
            // For an existing message the row is refreshed with the new timestamp and delivery
            // flag, and its URI is mUri itself.
            SmsMessageUtil.updateMessage(mContext.getContentResolver(),
                mUri, mTimestamp, mRequestDeliveryReport);
        }
        // If the insert failed without an exception reaching the caller, this slot stays null and
        // a later call retries it.
        mSendUris[recipientIndex] = messageUri;
    }

    @Override
    public final Uri prepareForSendMessage() throws MmsException {
        // Rejects an empty destination list before any row is written.
        if (mNumberOfDests == 0) {
            throw new MmsException("No participants in this conversation.");
        }

        prepareParentMessage();

        for (int i = 0; i < mNumberOfDests; i++) {
            prepareRecipientMessage(i);
        }

        // A group send returns the parent row; a single send returns that recipient's row.
        if (mNumberOfDests > 1) {
            return mParentUri;
        } else {
            return mSendUris[0];
        }
    }

    /**
     * Send an sms
     *
     * @param token
     *            Not used parameter
     * @return false Always return false.
     * @throws MmsException
     *          If the message is null or the destination list is empty.
     */
    @Override
    public final boolean sendMessage(long token) throws MmsException {
        if (mMessageText == null || mNumberOfDests == 0) {
            // Don't try to send a null message, or one with no recipients
            throw new MmsException("Null message body or dest.");
        }

        // The manager is bound to mSubscriptionId, so every part goes out on that subscription.
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(mSubscriptionId);

        prepareParentMessage();

        for (int i = 0; i < mNumberOfDests; i++) {
            String iterText = mMessageText;
            // Conversion runs before splitting so the number of parts reflects the converted text;
            // the longer variant is used when the capital-cedilla feature is enabled for this
            // subscription.
            if (MmsConfig.isCharacterConversionEnabled()) {
                if (SimCardUtil.shallEnableFeatureCapitalCedilla(mSubscriptionId)) {
                    iterText = TextUtil.convertForCostSaving(iterText, true, true, 1);
                } else {
                    iterText = TextUtil.convertForCostSaving(iterText);
                }
            }

            // Each entry fits in one SMS; the count chooses between the multipart and the
            // single-part send.
            ArrayList<String> messages = smsManager.divideMessage(iterText);

            // The row is stored before the intents are built because its URI becomes their data,
            // which lets the receivers find the message.
            prepareRecipientMessage(i);
            Context context = mContext;
            String dest = mDests[i];
            String serviceCenter = mServiceCenter;
            boolean deliveryReport = mRequestDeliveryReport;
            Uri messageUri = mSendUris[i];
            int messagePriority = mMessagePriority;
            int subscriptionId = mSubscriptionId;
            int messageCount = messages.size();

            ArrayList<PendingIntent> deliveryIntents =
                    new ArrayList<PendingIntent>(messageCount);
            ArrayList<PendingIntent> sentIntents =
                    new ArrayList<PendingIntent>(messageCount);
            for (int j = 0; j < messageCount; j++) {
                // Only the last part asks for a delivery report: three parts give [null, null,
                // intent].
                if (deliveryReport && (j == (messageCount - 1))) {
                    // Set result of delivery report for the last fragment of
                    // multipart sms.
                    Intent statusRcv;
                    statusRcv = new Intent(
                            "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
                            messageUri, context, MessageStatusReceiver.class);
                    SubscriptionUtil.getInstance().addSubscriptionIdToIntent(
                            statusRcv, subscriptionId);
                    PendingIntent deliveryIntent = PendingIntent.getBroadcast(
                            context, 0, statusRcv,
                            PendingIntent.FLAG_MUTABLE);
                    deliveryIntents.add(deliveryIntent);
                } else {
                    deliveryIntents.add(null);
                }
                // Every part gets a sent intent, so each part's outcome reaches
                // PrivilegedSmsSentReceiver.
                Intent sentIntent = new Intent("com.android.mms.transaction.MESSAGE_SENT",
                        messageUri, context, PrivilegedSmsSentReceiver.class);
                SubscriptionUtil.getInstance().addSubscriptionIdToIntent(sentIntent, subscriptionId);
                // All use request code 0, but the data URI differs per message, so different
                // messages get distinct PendingIntents while the parts of one message share one.
                PendingIntent intent = PendingIntent.getBroadcast(context, 0, sentIntent,
                        PendingIntent.FLAG_MUTABLE);
                sentIntents.add(intent);
            }
            // Actually send the sms
            try {
                // More than one part goes through the multipart call with the per-part intent
                // lists.
                if (messageCount > 1) {
                    smsManager.sendMultipartTextMessage(dest,
                            serviceCenter, messages, sentIntents, deliveryIntents);
                } else {
                    String message = messages.get(0);
                    // Both lists hold exactly messageCount entries, so a single part takes the
                    // entries at index 0.
                    PendingIntent sentIntent = sentIntents.isEmpty() ? null : sentIntents.get(0);
                    PendingIntent deliveryIntent =
                            deliveryIntents.isEmpty() ? null : deliveryIntents.get(0);
                    // The priority send is tried only when the priority is positive and
                    // SimCardUtil reports priority as available.
                    if (messagePriority > 0 && SimCardUtil.isPriorityAvailable()) {
                        boolean sent = false;
                        try {
                            // Looks up by reflection an eight-argument sendTextMessage overload
                            // and passes the priority, false and 0 as its last three arguments;
                            // lookup or call failures are logged.
                            Method sendTextMessageMethod = SmsManager.class
                                    .getDeclaredMethod("sendTextMessage",
                                            String.class, String.class, String.class,
                                            PendingIntent.class, PendingIntent.class,
                                            int.class, boolean.class, int.class);
                            sendTextMessageMethod.invoke(smsManager,
                                    dest, serviceCenter, message,
                                    sentIntent, deliveryIntent,
                                    messagePriority, false, 0);
                            sent = true;
                        } catch (NoSuchMethodException | IllegalAccessException
                                | InvocationTargetException e) {
                            LogUtil.w("sendTextMessage is not available: " + e.getMessage());
                        } finally {
                            // Fall back to the plain send when the priority send did not go out
                            if (!sent) {
                                smsManager.sendTextMessage(dest,
                                        serviceCenter, message,
                                        sentIntent, deliveryIntent);
                            }
                        }
                    } else {
                        smsManager.sendTextMessage(dest,
                                serviceCenter, message,
                                sentIntent, deliveryIntent);
                    }
                }
            } catch (RuntimeException e) {
                // On a runtime failure each sent intent fires with a generic failure code, so the
                // sent receiver marks the parts as failed; the loop then goes on to the next
                // destination.
                for (PendingIntent intent : sentIntents) {
                    try {
                        intent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                    } catch (PendingIntent.CanceledException ex) {
                        if (MmsConfig.DEBUG) {
                            LogUtil.d("CanceledException when calling send on pending intent.");
                        }
                    }
                }
            }
        }
        return false;
    }
}
