/*
 * Saves one composed message as a draft in the telephony provider, taking the MMS path or the SMS
 * path depending on the message's runtime type. The constructor captures the inputs, and run()
 * hands them to saveDraft, which first rebuilds the conversation from its participants and then
 * writes the draft and stores the resulting Uri back on the message. The toast flag returned by
 * needToPopupToast() can be cleared during run(), so callers should read it only after run()
 * returns, as SaveDraftService does.
 */
package com.sonyericsson.conversations.ui.persist;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.SendReq;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.util.MediaUtil;
import com.sonyericsson.conversations.util.TextUtil;
import com.sonyericsson.provider.TelephonyExtra;

import java.io.File;
import java.util.List;

/**
 * A task that saves a message as a draft. Tasks are queued in MessagePersistManager and run by
 * SaveDraftService, or run directly via MessagePersistManager.syncSaveDraft().
 */
public class SaveDraftTask {

    private static final String TAG = SaveDraftTask.class.getSimpleName();

    private Context mContext;
    private Message mMessage = null;
    private String mSubject = null;
    private Conversation mConversation = null;
    private boolean mRecipientsChanged;
    /**
     * Starts as the caller's request and is reset to false when the MMS save is skipped or throws,
     * so the toast is not shown for a draft that was not written.
     */
    private boolean mPopupToast;

    public SaveDraftTask(Context context, Message message, Conversation conversation,
            String subject, boolean isRecipientChange, boolean needToPopupToast) {
        // The application context is stored instead of the caller's, so the queued task is not
        // tied to the lifecycle of the activity that created it.
        mContext = context.getApplicationContext();
        mMessage = message;
        mSubject = subject;
        mRecipientsChanged = isRecipientChange;
        mConversation = conversation;
        mPopupToast = needToPopupToast;
    }

    /**
     * Saves the draft of this task.
     */
    public void run() {
        saveDraft(mContext);
    }

    /**
     * @return context to be used to call startService
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Current flag for popup toast.
     * @return true if the toast needs to be shown
     */
    public boolean needToPopupToast() {
        return mPopupToast;
    }

    /**
     * Returns false as soon as a slide's image has a file-scheme Uri whose path does not exist;
     * images with a null Uri or another scheme, such as content, are not checked. An empty
     * slideshow returns true.
     */
    private boolean checkImagesInSlideshowModel(SlideshowModel slideshow) {

        for (SlideModel slide : slideshow) {

            if (!slide.hasImage()) {
                continue;
            }

            Uri uri = slide.getImage().getUri();
            if (uri != null && "file".equals(uri.getScheme())) {
                File f = new File(uri.getPath());
                if (!f.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Save the message as a draft
     */
    private void saveDraft(Context context) {

        Message message = mMessage;
        // The conversation is rebuilt only when the participant list is non-empty, so its
        // participants and thread id reflect the current recipients; a null or empty list keeps
        // the original conversation.
        List<Participant> participants = mConversation.getParticipants();
        if (participants != null && participants.size() > 0) {
            mConversation = Conversation.fromParticipants(context, participants);
        }

        if (message == null || context == null) {
            return;
        }

        if (message instanceof MmsMessage) {

            try {
                MmsMessage mmsMessage = (MmsMessage)message;

                // Sync MmsMessage info to Slideshow
                SlideshowModel slideshow = mmsMessage.getSlideshow();

                // Skip saving if an attached image file no longer exists
                if (!checkImagesInSlideshowModel(slideshow)) {
                    // A missing image file aborts the whole MMS save, and the saved toast is
                    // suppressed as well.
                    mPopupToast = false;
                    return;
                }

                SomcPduPersister persister = SomcPduPersister.getSomcPduPersister(context);
                Uri messageUri = message.getUri();

                PduBody pb = slideshow.toPduBody();
                SendReq sendReq = new SendReq();

                participants = mConversation.getParticipants();

                // Each participant becomes one To entry in order. For example, three participants
                // produce a three-element array. With zero participants no To header is set.
                int nrDests = participants.size();
                if (nrDests > 0) {
                    EncodedStringValue[] encodedps = new EncodedStringValue[nrDests];
                    for (int i = 0; i < nrDests; i++) {

                        Participant p = participants.get(i);
                        String address = p.getAddress();
                        if (p.getType() == 1) {
                            // Only clean up the address for participants of type 1.
                            address = TextUtil.removeRedundantChars(address);
                        }
                        encodedps[i] = new EncodedStringValue(address);
                    }
                    sendReq.setTo(encodedps);
                }

                // Date in seconds
                sendReq.setDate(System.currentTimeMillis() / 1000);
                // Integer division drops the milliseconds, because the request date is stored in
                // whole seconds.
                sendReq.setBody(pb);

                sendReq.setPriority(mmsMessage.getRawPriority());

                if (mSubject != null) {
                    sendReq.setSubject(new EncodedStringValue(mSubject));
                }

                // Both branches write a new draft row. When the message already had a Uri, the
                // previously stored message is then deleted and replaced by the new Uri.
                if (messageUri != null) {

                    messageUri = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI);

                    if (mmsMessage.isStored()) {
                        mmsMessage.delete();
                    }
                    mmsMessage.setUri(messageUri);
                } else {

                    // Create draft to save
                    Uri res = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI);
                    mmsMessage.setUri(res);
                }

                // Update the slideshow of the message
                slideshow.sync(pb);
                // The slideshow is synced with the same body that was persisted, and temporary
                // resized images are cleared only after a successful persist.
                MediaUtil.clearResizedImages(context);
            } catch (MmsException e) {
                // A persist failure is swallowed here and only suppresses the toast.
                mPopupToast = false;
            }

        } else if (message instanceof SmsMessage) {

            SmsMessage smsMessage = (SmsMessage)message;
            Uri messageUri = smsMessage.getUri();

            // An existing SMS draft is updated in place only when the recipients are unchanged; a
            // changed recipient list always creates a new row, even if a Uri exists.
            if (messageUri != null && !mRecipientsChanged) { // Update existing message

                Telephony.Sms.Draft.saveMessage(
                        context.getContentResolver(), messageUri, smsMessage.bodyText);
            } else { // Create a new draft message

                // Addresses are joined with ';', for example "111;222;333". With no participants
                // the string is empty.
                StringBuilder sb = new StringBuilder();

                participants = mConversation.getParticipants();
                int nrDests = participants.size();
                String recipients;
                if (nrDests > 0) {
                    sb.append(participants.get(0).getAddress());
                    for (int i = 1; i < nrDests; i++) {
                        sb.append(';').append(participants.get(i).getAddress());
                    }
                }
                recipients = sb.toString();

                messageUri = Telephony.Sms.addMessageToUri(context.getContentResolver(),
                        TelephonyExtra.SmsExtra.MULTIPLE_DRAFTS_URI,
                        recipients, smsMessage.bodyText,
                        null /* subject */, System.currentTimeMillis(),
                        true /* read */, false /* deliveryReport */,
                        mConversation.getThreadId());

                // The old draft is deleted only after the new row has been inserted, and only when
                // the recipients changed.
                if (mRecipientsChanged) {
                    // we are creating a new SMS draft. We delete the old draft.
                    smsMessage.delete();
                }

                smsMessage.setUri(messageUri);
            }
            // This runs in both SMS branches, so the priority is written to whichever Uri the
            // draft ended up at.
            updateSmsPriority(messageUri);
        }
    }

    /**
     * Updates a single column with the message's raw priority. There is no selection, so only the
     * row addressed by the Uri is affected.
     */
    private void updateSmsPriority(Uri uri) {
        ContentValues cv = new ContentValues(1);
        cv.put("semc_message_priority", mMessage.getRawPriority());
        mContext.getContentResolver().update(uri, cv, null, null);
    }
}
