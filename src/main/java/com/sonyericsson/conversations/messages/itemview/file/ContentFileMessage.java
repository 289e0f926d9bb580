/*
 * Shared bubble for a file message: it shows the file name, the formatted size and an icon chosen
 * from the attachment type, and it turns single taps into short-click callbacks. Subclasses add
 * buttons by calling super in onFinishInflate and setMessage and then using the stored message and
 * conversation. Touches go through a GestureDetector whose listener records the down position,
 * reports touch down and up to the short-click listener, and calls onClick with this view, so
 * getLastX and getLastY return the latest touch-down position. onFinishInflate must run before
 * setMessage because setMessage uses the child views it looks up.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.ui.MessageContent;
import com.sonyericsson.conversations.ui.MessageContentClickable;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.message.ImFileMessage;

/**
 * This class represents a common representation for most of the different file types
 * sent over Joyn.
 */
public class ContentFileMessage extends LinearLayout
                                implements View.OnClickListener, MessageContent, MessageContentClickable {

    /**
     * Package-visible so subclasses in this package can read the bound message after
     * super.setMessage.
     */
    JoynMessage mJoynMessage;
    ConversationId mConversationId;
    protected ImageView mFileIconView;
    private TextView mFileNameTextView;
    protected TextView mFileSizeTextView;
    private GestureDetector mGestureDetector;

    private OnShortClickListener mOnShortClickListener;
    private float mLastX;
    private float mLastY;

    public ContentFileMessage(Context context) {
        super(context);
    }

    public ContentFileMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentFileMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFileIconView = (ImageView) findViewById(R.id.file_icon);
        mFileNameTextView = (TextView) findViewById(R.id.file_name);
        mFileSizeTextView = (TextView) findViewById(R.id.file_size);
        mGestureDetector = new GestureDetector(getContext(), mSimpleOnGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
         // The detector sees every event so it can detect downs and taps. Its return value is
         // ignored, and the normal View touch handling still decides the result.
         mGestureDetector.onTouchEvent(event);
         return super.onTouchEvent(event);
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        mJoynMessage = (JoynMessage) message;
        mConversationId = conversationId;

        Context context = getContext();

        JoynMessage joynMessage = mJoynMessage;
        TextView fileNameView = mFileNameTextView;
        TextView fileSizeView = mFileSizeTextView;
        ImageView fileIcon = mFileIconView;

        // The inner payload is cast to a file message; binding any other payload type fails here.
        ImFileMessage imFileMessage = (ImFileMessage) joynMessage.mImMsg;
        fileNameView.setText(imFileMessage.mFileName);
        fileSizeView.setText(FileDecorator.getFormattedFileSize(context, imFileMessage));
        // Visibility is reset on every bind because ContentAudioFileMessage hides the size label
        // during playback and the same view may be rebound.
        fileSizeView.setVisibility(View.VISIBLE);

        int iconResId;
        // Each listed attachment type code selects its own icon drawable. Every other code falls
        // back to the generic attachment icon.
        switch (joynMessage.getAttachmentType().mAttachmentType) {
            case 1:
                iconResId = R.drawable.ic_attach_picture;
                break;
            case 2:
                iconResId = R.drawable.ic_attach_sketch;
                break;
            case 3:
                iconResId = R.drawable.ic_attach_video;
                break;
            case 5:
                iconResId = R.drawable.ic_attach_contact;
                break;
            case 7:
                iconResId = R.drawable.ic_attach_music;
                break;
            case 8:
                iconResId = R.drawable.ic_attach_event;
                break;
            default:
                iconResId = R.drawable.conv_attachment;
                break;
        }
        fileIcon.setImageResource(iconResId);
    }

    @Override
    public void setOnObjectLongPressedListener(OnCreateContextMenuListener listener) {
        // Not supported
    }

    @Override
    public void setOnTextLongPressedListener(OnCreateContextMenuListener listener) {
        // Not supported
    }

    @Override
    public void setOnShortClickListener(OnShortClickListener onShortClickListener) {
        mOnShortClickListener = onShortClickListener;
    }

    @Override
    public void onClick(View v) {
        Uri uri = null;
        String caption = null;

        // Nothing is reported when the view is not clickable.
        if (isClickable()) {
            // The URI and caption come from tags on the clicked view. A URI tag of any other type
            // is ignored, and a missing caption stays null.
            Object tagged = v.getTag(R.id.mms_attachment_icon);
            if (tagged instanceof Uri) {
                uri = (Uri) v.getTag(R.id.mms_attachment_icon);
            }

            tagged = v.getTag(R.id.mms_attachment_caption);
            if (tagged != null) {
                caption = tagged.toString();
            }

            // A SecurityException thrown by the listener while opening a protected file is logged
            // together with the URI instead of propagating.
            try {
                if (mOnShortClickListener != null) {
                    mOnShortClickListener.onShortClick(v, uri, caption);
                }
            } catch (SecurityException e) {
                LogUtil.log("Cannot view protected file for uri ").add(uri).flushAsError(e);
            }
        }
    }

    /**
     * Assigned at field initialisation, so it already exists when onFinishInflate builds the
     * detector with it.
     */
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public final boolean onDown(MotionEvent e) {
            // Remember the touch position and notify the listener.
            mLastX = e.getX();
            mLastY = e.getY();
            mOnShortClickListener.onTouchDown();

            return super.onDown(e);
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            mOnShortClickListener.onTouchUp();
            // A tap anywhere on the bubble is routed to onClick with this view, so subclasses that
            // override onClick also receive the tap.
            onClick(ContentFileMessage.this);

            return super.onSingleTapUp(e);
        }
    };

    /**
     * @return the last x-coordinate of the touch event.
     */
    public float getLastX() {
        return mLastX;
    }

    /**
     * @return the last y-coordinate of the touch event.
     */
    public float getLastY() {
        return mLastY;
    }
}
