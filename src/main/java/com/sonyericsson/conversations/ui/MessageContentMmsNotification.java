/*
 * Renders a not-yet-downloaded MMS as a bubble with a header and a size line, and turns a
 * confirmed single tap into a download request. onFinishInflate must run first, because it finds
 * the two text views and builds the gesture detector and the touch listener that feeds it.
 * setMessage then fills the text. When the view's tag equals the downloading tag string it uses
 * the in-progress wording. Otherwise it installs the touch listener, so taps reach
 * GestureListener. The listeners and controller passed to the setters are kept in fields and used
 * later by setMessage and by the gesture callbacks.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.ui.util.MessageActionsController;

/**
 * Concrete class for displaying an mms notification.
 */
public class MessageContentMmsNotification extends RelativeLayout
        implements MessageActionsDelegate, MessageContent, MessageContentClickable {

    /**
     * Replaced only by a non-null controller; while it is null, a confirmed tap neither downloads
     * nor reports a click.
     */
    private MessageActionsController mDefaultActionController;
    private OnShortClickListener mOnShortClickListener;
    private View.OnCreateContextMenuListener mOnCreateContextListener;
    private View.OnTouchListener mTouchListener;
    private TextView mHeaderTextView;
    private TextView mFileInfoTextView;
    private GestureDetector mGestureDetector;

    /**
     * Maps raw gestures to the short-click callbacks: each press reports a touch-down, and a
     * single tap that is confirmed not to be part of a double tap starts the download.
     */
    final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent e) {
            mOnShortClickListener.onTouchDown();
            return super.onDown(e);
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            if (mDefaultActionController != null) {
                mDefaultActionController.downloadMessage();
                mOnShortClickListener.onClick();
            }
            // The tap is consumed by returning true even when no controller is set and nothing
            // happened.
            return true;
        }
    }

    /**
     * See super
     *
     * @param context The application context.
     */
    public MessageContentMmsNotification(Context context) {
        super(context);
    }

    /**
     * See super
     *
     * @param context The application context.
     * @param attrs The attributes for this view.
     */
    public MessageContentMmsNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * See super
     *
     * @param context The application context.
     * @param attrs The attributes for this view.
     * @param defStyleAttr For styles.
     */
    public MessageContentMmsNotification(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mHeaderTextView = (TextView)findViewById(R.id.mms_notification_download_text);
        mFileInfoTextView = (TextView)findViewById(R.id.mms_notification_info_text);
        // Returns false so the event is never consumed here and the view's normal touch handling
        // still runs; an ACTION_UP the detector does not report as handled is passed on as
        // onTouchUp, closing the touch-down reported by GestureListener.
        mTouchListener = new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Forward tap event to gesture detector
                if (!mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
                    mOnShortClickListener.onTouchUp();
                }
                return false;
            }
        };
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        Resources resources = getResources();
        Context context = getContext();
        // Nothing is changed unless the message is an MmsMessage and resources and context exist,
        // so in that case the text views keep their earlier content.
        if (resources != null && message != null && context != null && message instanceof MmsMessage) {
            // The info text is the size label, a space, the size string and a newline, followed by
            // one status line chosen below.
            StringBuilder text = new StringBuilder();
            String sizeText = getContext()
                    .getString(R.string.conversations_strings_messagetext_message_size_txt);
            text.append(sizeText);
            text.append(" ");
            MmsMessage mms = (MmsMessage)message;
            text.append(mms.getSizeString());
            text.append("\n");

            // The tag, set outside this class, selects the state; in the downloading branch this
            // call does not install the touch listener, so a tap started here cannot request
            // another download.
            if (getTag().equals(getResources().getString(R.string.conversation_strings_mms_content_downloading_tag))) {
                mHeaderTextView.setText(getResources().getText(R.string.conversation_strings_messagetext_downloading_multimedia_message_header));
                text.append(getContext().getString(R.string.conversation_strings_messagetext_downloading_text));
            } else {
                mHeaderTextView.setText(getResources().getText(R.string.conversations_strings_messagetext_mmsnotification_txt));
                // Installing the listener is what routes touches to the gesture detector and from
                // there to the download request.
                this.setOnTouchListener(mTouchListener);
                text.append(getResources().getString(R.string.conversations_strings_messagetext_mms_tap_to_download_txt));
            }
            mFileInfoTextView.setText(text.toString());
            // Applies whatever listener setOnTextLongPressedListener stored, so that setter must
            // be called before setMessage for the long-press menu to appear.
            this.setOnCreateContextMenuListener(mOnCreateContextListener);
        }
    }

    @Override
    public void setOnTextLongPressedListener(View.OnCreateContextMenuListener textListener) {
        // Only stored here; it takes effect the next time setMessage runs.
        mOnCreateContextListener = textListener;
    }

    @Override
    public void setOnObjectLongPressedListener(
            View.OnCreateContextMenuListener objectListener) {
        // unused
    }

    @Override
    public void setOnShortClickListener(OnShortClickListener listener) {
        this.mOnShortClickListener = listener;
    }

    @Override
    public void setMessageActionsController(MessageActionsController controller) {
        // A null controller is ignored, so any controller set earlier stays in place.
        if (controller != null) {
            mDefaultActionController = controller;
        }
    }
}
