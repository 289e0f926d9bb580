/*
 * Resends an already stored message off the UI thread, picking the transport from the type code
 * that MessageUtil reads from the message's uri. The constructor only stores the context,
 * conversation and message, and doInBackground does all the work. Type 1 is handled as an
 * MmsMessage and type 0 through SmsMessageSender, both sent to the conversation's thread id. Type
 * 2 is handled as a JoynMessage and resent by its IM message kind. MmsException and
 * ImServiceException both end in the same send-failed toast, and the task always returns null.
 */
package com.sonyericsson.conversations.messages.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony.Mms;

import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.ImUserMessageSenderUtil;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.transaction.MmsMessageSender;
import com.velnenor.conversations.transaction.SmsMessageSender;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.message.ImMessageStorageApi;

/**
 * Task that resends Messages in the background
 */

public final class MessageResenderTask extends AsyncTask<Void, Long, Void> {

    /**
     * Used for the content resolver update, for building both senders and for the failure toast.
     */
    private final Context mContext;

    private final Message mMessage;

    /**
     * Gives the thread id for the SMS and MMS sends and the one-to-one IM conversation id for the
     * joyn branch.
     */
    private final ConversationId mConversationId;

    /**
     * @param context  The context
     * @param conversationId  The conversation the message belongs to
     * @param message  The message that will be resent
     */
    public MessageResenderTask(Context context, ConversationId conversationId, Message message) {
        mContext = context;
        mMessage = message;
        mConversationId = conversationId;
    }

    @Override
    protected Void doInBackground(Void... ignored) {
        try {
            Uri uri = mMessage.getUri();

            // Any code other than 0, 1 or 2 reaches the default branch, which throws MmsException
            // so the catch below shows the failure toast.
            switch (MessageUtil.getType(uri)) {
                case 1:
                    // Puts the stored message back into the drafts box before the sender is built;
                    // with no selection arguments the update targets only the row at this uri.
                    ContentValues values = new ContentValues(1);
                    values.put(Mms.MESSAGE_BOX, Mms.MESSAGE_BOX_DRAFTS);
                    mContext.getContentResolver().update(uri, values, null, null);
                    // The cast assumes a type-1 uri always belongs to an MmsMessage; the resulting
                    // ClassCastException is not among the caught exceptions.
                    MmsMessageSender sender = new MmsMessageSender(mContext, uri,
                            mMessage.getRawPriority(), ((MmsMessage)mMessage).getSubscriptionId());
                    // prepareForSendMessage runs before sendMessage, the same order
                    // XmsMessageSenderUtil uses for newly composed messages.
                    sender.prepareForSendMessage();
                    sender.sendMessage(mConversationId.getThreadId());
                    break;
                case 0:
                    // SMS needs no box update here; the sender is built directly from the existing
                    // uri.
                    SmsMessageSender smsSender = new SmsMessageSender(mContext, uri);
                    smsSender.sendMessage(mConversationId.getThreadId());
                    break;
                case 2:
                    final JoynMessage joynMsg = (JoynMessage) mMessage;
                    final ImMessageStorageApi.ImMessageType imMsgType = joynMsg.mImMsgType;
                    switch (imMsgType) {
                        case TEXT_MESSAGE:
                        case GEOLOC_MESSAGE:
                            // Text and geolocation messages share one path: both are resent by
                            // message id on the one-to-one IM conversation.
                            ImOne2OneConversationId imConvId = mConversationId
                                    .getImConversationId().asOne2OneId();
                            String msgId = joynMsg.getMessageId();
                            ApiHolder.getApis().getImConversationApi()
                                    .reSendTextMessage(imConvId, msgId);
                            break;
                        case FILE_MESSAGE:
                            // File messages take the whole JoynMessage, not only its id.
                            ImUserMessageSenderUtil.reSendImFileMessage(mConversationId
                                    .getImConversationId().asOne2OneId(), joynMsg);
                            break;
                        default:
                            // Other IM kinds are reported and not resent, and no failure toast is
                            // shown for them.
                            ErrorUtil.handleUnsupportedCase(
                                    "Unexpected joyn msg type " + imMsgType);
                            break;
                    }
                    break;
                default:
                    throw new MmsException();
            }
        } catch (MmsException | ImServiceException e) {
            // Both exception types lead to the same short toast, so the user cannot tell the
            // transports' failures apart.
            ToastUtil.showShortToastAtTop(mContext, R.string.conversations_strings_send_failed_txt);
        }
        return null;
    }

}
