package com.sonyericsson.conversations.ui.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.sonyericsson.conversations.model.MmsMessage;
import com.velnenor.conversations.util.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

/**
 * AsyncTask to handle saving content from selected attachment in an MMS message.
 */
public final class SaveMmsMessageContent extends AsyncTask<Object, Void, Exception> {
    private final Context mContext;

    private final MmsMessage mMmsMessage;

    private final Uri mObjectUri;

    private String mContentType;

    private final SaveMessageContentListener mListener;

    private File mResultFile;

    /**
     * Constructor of SaveMmsMessageContent.
     *
     * @param context Context of the calling activity/fragment.
     * @param mmsMessage Selected MMS MessageItem to store.
     * @param objectUri Uri of the content to store.
     * @param mimeType Mime type of the content, or null to look it up in the message.
     * @param listener Callback listener to be notified when save process is finished.
     */
    public SaveMmsMessageContent(Context context,
            MmsMessage mmsMessage,
            Uri objectUri,
            String mimeType,
            SaveMessageContentListener listener) {
        mContext = context;
        mMmsMessage = mmsMessage;
        mObjectUri = objectUri;
        mContentType = mimeType;
        mListener = listener;
    }

    private Exception saveContent() {
        // Without a given MIME type, the type is looked up from the message part whose data URI
        // matches the object URI.
        if (mContentType == null && mMmsMessage != null) {
            try {
                Uri contentUri = mObjectUri;
                PduBody body = mMmsMessage.getSlideshow().toPduBody();
                PduPart part = null;
                for (int i = 0; i < body.getPartsNum(); i++) {
                    part = body.getPart(i);
                    // On a match the loop stops with part set. Otherwise part is reset, so it is
                    // null after the loop when nothing matches.
                    if (contentUri.equals(part.getDataUri())) {
                        break;
                    }
                    part = null;
                }
                if (part != null) {
                    mContentType = new String(part.getContentType(), StandardCharsets.UTF_8);
                }
            } catch (MmsException e) {
                return e;
            }
        }
        // There is still no type if no part matched or there was no message. This fails instead of
        // saving without a type.
        if (mContentType == null) {
            return new InvalidParameterException("Message doesn't contain data to save");
        }

        try {
            // The current time in millis serves as the file name, so names differ between saves
            // unless they happen in the same millisecond.
            mResultFile = MediaUtil.saveMedia(mContext,
                    mObjectUri, String.valueOf(System.currentTimeMillis()), mContentType);
        } catch (IOException e) {
            return e;
        }

        return null;
    }

    @Override
    protected Exception doInBackground(Object... params) {
        return saveContent();
    }

    @Override
    protected void onPostExecute(Exception result) {
        // Success needs both no exception and a produced file; anything else reports failure.
        if (result == null && mResultFile != null) {
            mListener.onMessageContentSaved(mResultFile);
        } else {
            mListener.onMessageContentSaveException();
        }
    }
}
