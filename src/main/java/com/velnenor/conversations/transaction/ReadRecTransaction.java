/*
 * Sends the read report stored at a given URI to the MMSC and then files it among sent messages.
 * run loads the stored ReadRecInd and builds the bytes according to the configured MMS version.
 * For version 1.0 it builds an ordinary M-Send.req with one text slide; otherwise it sends the
 * read-rec-ind itself with the current version stamped on. Each APN is tried until one returns
 * HTTP 200. The report is then moved into the sent box, the state becomes SUCCESS, and
 * read-rec-ind rows in the sent box are deleted. Failures are logged, and finally sets FAILED with
 * the report URI unless SUCCESS was reached.
 */
package com.velnenor.conversations.transaction;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.android.mms.MmsConfig;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.TextModel;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.ReadRecInd;
import com.google.android.mms.pdu.SendReq;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.velnenor.conversations.debug.LogUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Transaction responsible for sending read recipent indication
 */
public final class ReadRecTransaction extends Transaction {

    /**
     * The URI string also serves as the transaction id, so two transactions for the same report
     * share mId.
     */
    private final Uri mReadReportURI;

    public ReadRecTransaction(Context context, int i, TransactionSettings settings,
                              String readReportURI, int subscriptionId) {
        super(context, i, settings, subscriptionId);
        mReadReportURI = Uri.parse(readReportURI);
        mId = readReportURI;
    }

    @Override
    public final int getType() {
        return 3;
    }

    @Override
    public final void run() {
        SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(mContext);
        try {
            if (mTransactionSettings == null) {
                mTransactionSettings = mNetworkHandler.getDefaultTransactionSettings();
            }

            // With no MMSC set, nothing is sent; the return still runs finally, which marks the
            // run FAILED.
            if (!mTransactionSettings.isMmscSet()) {
                LogUtil.e("MMSC is Empty");
                return;
            }
            ReadRecInd readRecInd = (ReadRecInd) persister.load(mReadReportURI);
            byte[] resp;
            // For MMS version 1.0, the report goes out as a plain message to the report's
            // recipients, with delivery and read reports off and message class "auto". Its text is
            // the localised read-report string followed by the current date and time.
            if (MmsConfig.getMmsVersion() == PduHeaders.MMS_VERSION_1_0) {
                final SendReq sendReq= new SendReq();
                sendReq.setDeliveryReport(PduHeaders.VALUE_NO);
                sendReq.setReadReport(PduHeaders.VALUE_NO);
                final String result = "auto";
                sendReq.setMessageClass(result.getBytes(StandardCharsets.UTF_8));
                sendReq.setMessageType(PduHeaders.MESSAGE_TYPE_SEND_REQ);
                sendReq.setTo(readRecInd.getTo());
                sendReq.setMmsVersion(MmsConfig.getMmsVersion());
                // The date is stored in whole seconds; for example, 12,345 ms becomes 12.
                sendReq.setDate(System.currentTimeMillis() / 1000);
                sendReq.setPriority(PduHeaders.PRIORITY_NORMAL);
                final TextModel textModel =
                        new TextModel(mContext, "text/plain", "text_0.txt", null);
                textModel.setText(mContext.getResources().getString(
                        R.string.conversations_string_mms_read_report_message_text)
                        + " " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                        DateFormat.SHORT).format(new Date()));
                // The slideshow is capped at the configured maximum message size and gets a single
                // slide at index 0 holding the text.
                SlideshowModel slideshow = SlideshowModel.createNew(
                        MmsConfig.getMaxMessageSize());
                ArrayList<MediaModel> mediaModels = new ArrayList<MediaModel>();
                mediaModels.add(textModel);
                slideshow.add(new SlideModel(0, mediaModels));
                sendReq.setBody(slideshow.toPduBody());
                final PduComposer composer = new PduComposer(mContext, sendReq);
                resp = composer.make();
            } else {
                readRecInd.setMmsVersion(MmsConfig.getMmsVersion());
                PduComposer composer = new PduComposer(mContext, readRecInd);
                resp = composer.make();
            }
            boolean succeeded = false;
            IOException lastException = null;
            // APNs are tried in order until one returns HTTP 200, and that APN is moved to the top
            // of the list. A non-200 reply simply tries the next APN.
            for (TransactionSettings.MmsApn apn : mTransactionSettings.getApns()) {
                try {
                    HttpUtils.SimpleResponse response = sendPdu(resp, apn);
                    if (response.mResponseCode == 200) {
                        succeeded = true;
                        mTransactionSettings.moveApnToTop(apn);
                        break;
                    }
                } catch (IOException e) {
                    lastException = e;
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.d("Failed to connect APN " + apn.mServiceCenter);
                    }
                }
            }
            if (!succeeded) {
                // lastException is null only when every APN connected but answered with another
                // code, which produces the generic IOException instead.
                throw lastException == null
                        ? new IOException(" Failed to connect")
                        : lastException;
            }
            Uri movedUri =
                    persister.move(mReadReportURI, Telephony.Mms.Sent.CONTENT_URI);
            mTransactionState.setState(TransactionState.State.SUCCESS);
            mTransactionState.setContentUri(movedUri);
            ContentResolver contentResolver = mContext.getContentResolver();
            contentResolver.delete(Telephony.Mms.Sent.CONTENT_URI,
                    Telephony.Mms.MESSAGE_TYPE + "=" + PduHeaders.MESSAGE_TYPE_READ_REC_IND, null);
        } catch (IOException e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e("Failed to send M-Read-Rec.Ind.", e);
            } else {
                LogUtil.e("Failed to send M-Read-Rec.Ind.");
            }
        } catch (InvalidHeaderValueException e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e("Failed to add standard values to the PDU.", e);
            } else {
                LogUtil.e("Failed to add standard values to the PDU.");
            }
        } catch (MmsException e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e("Failed to load message from Outbox.", e);
            } else {
                LogUtil.e("Failed to load message from Outbox.");
            }
        } catch (RuntimeException e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e("Unexpected RuntimeException.", e);
            } else {
                LogUtil.e("Unexpected RuntimeException.");
            }
        } finally {
            // Any state other than SUCCESS becomes FAILED with the original report URI as content,
            // so a failed report still points at its unmoved location.
            if (mTransactionState.getState() != TransactionState.State.SUCCESS) {
                mTransactionState.setState(TransactionState.State.FAILED);
                mTransactionState.setContentUri(mReadReportURI);
            }
            notifyNetworkHandler();
        }
    }
}
