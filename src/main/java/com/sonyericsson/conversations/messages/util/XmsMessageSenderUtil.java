package com.sonyericsson.conversations.messages.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.text.format.DateUtils;

import com.android.mms.MmsConfig;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.SendReq;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.util.ImageUtil;
import com.sonyericsson.conversations.util.TextUtil;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.transaction.MessageSender;
import com.velnenor.conversations.transaction.MmsMessageSender;
import com.velnenor.conversations.transaction.SmsMessageSender;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for sending Messages.
 */
public final class XmsMessageSenderUtil {

    /**
     * Prepare the sending of a message composed in Conversations. Including inserting the SendMessage
     * in the outbox and set its slideshow
     * @param context The context to be used
     * @param c The conversation the message is sent in
     * @param message The mms message that will be sent
     * @throws MmsException if something goes wrong
     */
    public static MmsMessage sendRegularMessage(Context context, Conversation c, MmsMessage message)
            throws MmsException {
        // The draft is saved first because saveMmsDraft gives the message the draft URI that
        // prepareSendingComposedMms reads its id from.
        saveMmsDraft(context, message, c.getParticipants());
        long threadId = c.getId().getThreadId();
        // prepareSendingComposedMms replaces the message URI with a sending URI built from the
        // draft row id.
        MessageSender messageSender = prepareSendingComposedMms(context, message);
        // This will update the message's uri with the uri of the sending pdu
        message.setUri(messageSender.prepareForSendMessage());
        messageSender.sendMessage(threadId);
        return message;
    }

    /**
     * Prepare the sending of a message composed in Conversations. Including inserting the SendMessage
     * in the outbox and set its slideshow
     * @param context The context to be used
     * @param c The conversation the message is sent in
     * @param message The sms message that will be sent
     * @throws MmsException if something goes wrong
     */
    public static SmsMessage sendRegularMessage(Context context, Conversation c,
            SmsMessage message) throws MmsException {
        long threadId = c.getId().getThreadId();
        // Unlike MMS, no draft is saved; the SMS sender takes the recipients and body text
        // directly.
        SmsMessageSender messageSender = prepareSendingComposedSms(context, message, c);
        // This will update the message's uri with the uri of the sending pdu
        message.setUri(messageSender.prepareForSendMessage());
        messageSender.sendMessage(threadId);

        return message;
    }

    private static MessageSender prepareSendingComposedMms(Context context, MmsMessage message)
            throws MmsException {
        MessageSender messageSender;
        // The draft row id is kept and only the URI form changes, so the sending URI points at the
        // same row.
        Uri sendingUri = TelephonyExtra.getContentUriForMmsMessage(
                ContentUris.parseId(message.getUri()));
        message.setUri(sendingUri);
        SlideshowModel slideShow = message.getSlideshow();

        // Need to cache the slideshow model as the pdu is not yet present.
        ModelCache.getInstance().cacheMessageSlideshow(sendingUri, slideShow);
        messageSender = new MmsMessageSender(context, message.getUri(),
                message.getRawPriority(), message.getSubscriptionId());
        return messageSender;
    }

    private static SmsMessageSender prepareSendingComposedSms(Context context, Message message,
            Conversation c) {
        SmsMessage smsMessage = (SmsMessage) message;
        List<Participant> participants = c.getParticipants();
        String[] recipients;
        // Recipients follow participant order; with no participants the array is empty.
        int smsCount = participants.size();
        recipients = new String[smsCount];
        for (int i = 0; i < smsCount; i++) {
            recipients[i] = participants.get(i).getAddress();
        }

        return new SmsMessageSender(context, recipients,
                smsMessage.bodyText, c.getId().getThreadId(),
                smsMessage.getRawPriority(), smsMessage.getSubscriptionId());
    }

    /**
     * Change the slideshow to a pdu body, create a new draft message with this pdu body,
     * then update the slideshow with new pdu body.
     *
     * @param context The context.
     * @param mmsMessage The message whose slideshow will be transformed to pdu body.
     * @param recipients The recipients of the message.
     */
    private static void saveMmsDraft(Context context, MmsMessage mmsMessage,
            List<Participant> recipients)
            throws MmsException {
        SlideshowModel slideshowModel = mmsMessage.getSlideshow();

        // Recreate the pdu body for the current attachments
        PduBody newPduBody = slideshowModel.toPduBody();
        // The request is rebuilt from the current slideshow, so attachment changes since the last
        // save are included.
        SendReq sendReq = new SendReq();
        setEncodedRecipients(sendReq, recipients);
        // The MMS date is set in whole seconds, not milliseconds; for example, 1500 ms gives 1.
        long date = System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS;
        sendReq.setDate(date);
        sendReq.setBody(newPduBody);
        sendReq.setPriority(mmsMessage.getRawPriority());

        // The subject is optional; with a null subject the request is saved without one.
        if (mmsMessage.mSubject != null) {
            sendReq.setSubject(new EncodedStringValue(mmsMessage.mSubject));
        }

        SomcPduPersister somcPersister = SomcPduPersister.getSomcPduPersister(context);

        Uri res = null;
        Uri messageUri = mmsMessage.getUri();
        // If the mms message has already been saved (i.e. has a Uri), delete the original
        // saved message from the database (so we can re-save it with the new data below).
        if (messageUri != null && mmsMessage.isStored()) {
            mmsMessage.delete();
        }

        final Uri msgUri = Telephony.Mms.Draft.CONTENT_URI;
        // A new thread id is created only when group MMS is enabled in MmsConfig.
        boolean createThreadId = MmsConfig.getGroupMmsEnabled();
        // The return value is discarded, so this call does not affect what is saved.
        MmsConfig.getUseSCTimestamp();
        res = somcPersister.persist(sendReq, msgUri, createThreadId);

        // The size is recorded on the new row, so it must happen after persist returns that row
        // URI.
        MessageUtil.updateMessageSize(context, res, slideshowModel.getCurrentMessageSize());
        mmsMessage.setUri(res);

        // Now we can sync the pdu body.
        slideshowModel.sync(newPduBody);
        ArrayList<String> urlList = new ArrayList<String>();
        for (MediaModel mdlTemp : slideshowModel.getMediaModelList()) {
            urlList.add(mdlTemp.getSrc());
        }
        // Resized image copies for every media source are cleared once the draft is saved.
        ImageUtil.clearResizedImages(context, urlList);
    }

    private static void setEncodedRecipients(SendReq sendReq, List<Participant> participantList) {
        int size = participantList.size();
        // With no participants, no To header is set at all rather than an empty array.
        if (size > 0) {
            EncodedStringValue[] encodedRecipients = new EncodedStringValue[size];
            for (int i = 0; i < size; i++) {
                Participant p = participantList.get(i);
                String number = p.getAddress();
                // Only type-1 addresses are normalised with removeRedundantChars; other addresses
                // are encoded unchanged.
                if (p.getType() == 1) {
                    number = TextUtil.removeRedundantChars(number);
                }
                encodedRecipients[i] = new EncodedStringValue(number);
            }
            sendReq.setTo(encodedRecipients);
        }
    }
}
