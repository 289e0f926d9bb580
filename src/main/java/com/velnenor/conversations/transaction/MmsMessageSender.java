package com.velnenor.conversations.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.android.mms.MmsConfig;
import com.android.mms.util.SendingProgressTokenManager;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.ReadRecInd;
import com.google.android.mms.pdu.SendReq;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.debug.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * This class is handling MMS message sending.
 *
 */
public final class MmsMessageSender implements MessageSender {
    private static final boolean DEFAULT_DELIVERY_REPORT_MODE = MmsConfig.getDeliveryReportEnabled();
    private static final boolean DEFAULT_READ_REPORT_MODE = MmsConfig.getMmsReadReportEnabled();

    private final Context mContext;
    private final Uri mMessageUri;
    private int mMessagePriority;
    private int mSubscriptionId;
    private boolean mIsPrepared;

    /**
     * The constructor.
     *
     * @param context The context to be used.
     * @param messageUri The uri to the message to send.
     * @param messagePriority The message priority as defined in {@link PduHeaders}, or 0 to use
     *            the preference value.
     * @param subscriptionId The sub ID, eg. SIM card ID, the message should be sent on.
     */
    public MmsMessageSender(Context context, Uri messageUri, int messagePriority,
            int subscriptionId) {
        mContext = context;
        mMessageUri = messageUri;
        mMessagePriority = messagePriority;
        mSubscriptionId = subscriptionId;

        if (mMessageUri == null) {
            throw new IllegalArgumentException("Null message URI.");
        }
    }

    @Override
    public Uri prepareForSendMessage() throws MmsException {
        // Preparing is done only once per sender; later calls return the same URI without
        // reloading or moving the message again.
        if (!mIsPrepared) {
            final SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(mContext);
            final GenericPdu pdu = persister.load(mMessageUri);

            // Only a send request can be prepared; any other PDU type loaded from the URI is
            // rejected before the cast below.
            if (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_REQ) {
                throw new MmsException("Invalid message: " + pdu.getMessageType());
            }

            final SendReq sendReq = (SendReq) pdu;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Update the 'expiry' field according to the user specified value.
            sendReq.setExpiry(prefs.getLong("pref_key_mms_expiry", 604800L));

            // MMS message priority is decided by user if one was selected.
            if (mMessagePriority != 0) {
                // A nonzero priority passed to the constructor wins over the stored preference, so
                // zero is the only value that means "use the preference".
                sendReq.setPriority(mMessagePriority);
            } else {
                // Update the 'priority' field with the value in the preference.
                sendReq.setPriority(prefs.getInt("pref_key_mms_priority",
                        PduHeaders.PRIORITY_NORMAL));
            }

            final boolean deliveryReportMode = prefs.getBoolean("pref_key_delivery_reports",
                    DEFAULT_DELIVERY_REPORT_MODE);
            sendReq.setDeliveryReport(deliveryReportMode
                    ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
            // Read reports are requested only when delivery reports are on; with delivery reports
            // off the read report is always set to no, whatever its own preference says.
            if (deliveryReportMode) {
                final boolean readReportMode = prefs.getBoolean("pref_key_mms_read_reports",
                        DEFAULT_READ_REPORT_MODE);
                sendReq.setReadReport(readReportMode
                        ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
            } else {
                sendReq.setReadReport(PduHeaders.VALUE_NO);
            }

            // Update the 'message_class' field.
            sendReq.setMessageClass("personal".getBytes(StandardCharsets.UTF_8));

            // Update the 'date' field with current time.
            final long dateSeconds = (System.currentTimeMillis() / 1000L);
            // The PDU date is in whole seconds, for example 1700000000123 ms becomes 1700000000 s.
            sendReq.setDate(dateSeconds);

            // Set the date in the slideshow part.
            final Uri partUri = TelephonyExtra.getContentUriForMmsMessage(
                    ContentUris.parseId(mMessageUri));
            // The slideshow tag gets the same seconds value converted back to milliseconds, so it
            // drops the sub-second part and matches the PDU date exactly.
            ModelCache.getInstance().modifySlideshowTag(partUri, dateSeconds * 1000L);

            // Headers are written before the move so the outbox copy carries the expiry, priority,
            // report and date values set above.
            persister.mPduPersister.updateHeaders(mMessageUri, sendReq);
            persister.move(mMessageUri, Telephony.Mms.Outbox.CONTENT_URI);
            // The subscription id is written after the move, once the message is in the outbox.
            MessageUtil.updateSubscriptionId(mContext, mMessageUri, mSubscriptionId);
            MessageUtil.updateSubscriptionIdForPendingMsg(mContext, mMessageUri, mSubscriptionId);
            // The flag is set only after every step succeeds, so a thrown exception leaves the
            // sender unprepared and a later call repeats the whole preparation.
            mIsPrepared = true;
        }
        return mMessageUri;
    }

    @Override
    public boolean sendMessage(long token) throws MmsException {
        final Context context = mContext;
        final Uri uri = mMessageUri;

        if (LogUtil.DEBUG_LOG) {
            LogUtil.v("Sending MMS #" + token + " Uri: " + uri);
        }

        // Persist the token for the specific message.
        SendingProgressTokenManager.put(ContentUris.parseId(uri), token);

        // Send the message in background.
        context.startService(new Intent("android.intent.action.ACTION_SEND_TRANSACTION", null,
                context, TransactionService.class));
        // This always returns true once the service start is requested; the send itself runs in
        // TransactionService.
        return true;
    }

    /**
     * Sends a read report for each message, identified by its id, to the given address.
     *
     * @param context Context.
     * @param messageSenders The addresses to send read document to.
     * @param messageIds The message ID in the PDU, not the message ID in database
     * @param subscriptionIds The SIM cards to be used
     */
    public static void sendReadRec(final Context context,
            List<String> messageSenders, List<String> messageIds, List<Integer> subscriptionIds) {
        // The three lists are read by the same index, so messageSenders and subscriptionIds must
        // be at least as long as messageIds or get() throws. Every report is stored before the
        // service is started once for the whole batch.
        for (int i = 0; i < messageIds.size(); i++) {
            String messageSender = messageSenders.get(i);
            String messageId = messageIds.get(i);
            Integer subscriptionId = subscriptionIds.get(i);
            prepareReadRec(context, messageSender, messageId,
                    PduHeaders.READ_STATUS_READ, subscriptionId);
        }
        context.startService(new Intent("android.intent.action.ACTION_READREC_TRANSACTION",
                null, context, TransactionService.class));
    }

    /**
     * Sends a read report for one message, identified by its id, to the given address
     *
     * @param context Context.
     * @param messageSender The address to send read document to.
     * @param messageId The message ID in the PDU, not the message ID in database
     * @param subscriptionId The SIM card to be used
     */
    public static void sendReadRec(final Context context, String messageSender,
            String messageId, int subscriptionId) {
        // With a single message the report is stored in the outbox first, then the service is
        // started to send it.
        prepareReadRec(context, messageSender, messageId, PduHeaders.READ_STATUS_READ, subscriptionId);
        context.startService(new Intent("android.intent.action.ACTION_READREC_TRANSACTION",
                null, context, TransactionService.class));
    }

    /**
     * Prepares a read report for one message, identified by its id, to the given address
     * and stores it in the outbox.
     *
     * @param context Context.
     * @param messageSender The address to send read document to.
     * @param messageId The message ID in the PDU, not the message ID in database
     * @param status The read or deleted status
     * @param subscriptionId The SIM card to be used
     */
    private static void prepareReadRec(final Context context,
            String messageSender, String messageId, int status, int subscriptionId) {
        EncodedStringValue from = new EncodedStringValue(messageSender);
        // The original sender is the only recipient of the read report.
        EncodedStringValue[] to = {from};
        try {
            // The status argument is not passed on; the report is always built with
            // READ_STATUS_READ.
            final ReadRecInd readRec = new ReadRecInd(
                    new EncodedStringValue("insert-address-token".getBytes(StandardCharsets.UTF_8)),
                    messageId.getBytes(StandardCharsets.UTF_8), MmsConfig.getMmsVersion(),
                    PduHeaders.READ_STATUS_READ, to);
            // The date is in whole seconds, like the send request date.
            readRec.setDate(System.currentTimeMillis() / 1000L);

            SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(context);
            boolean groupMmsEnabled = MmsConfig.getGroupMmsEnabled();
            MmsConfig.getUseSCTimestamp();
            Uri uri = persister.persist(readRec, Telephony.Mms.Outbox.CONTENT_URI,
                    groupMmsEnabled);
            // The subscription id is set on the stored report so it is sent on the SIM the caller
            // chose.
            MessageUtil.updateSubscriptionId(context, uri, subscriptionId);
        } catch (final InvalidHeaderValueException e) {
            // Failures are only logged; the public sendReadRec methods still start the service
            // even if no report was stored.
            LogUtil.e("Invalid header value", e);
        } catch (final MmsException e) {
            LogUtil.e("Persist message failed", e);
        }

    }
}
