/*
 * Base bubble for file messages shown as a thumbnail. Subclasses supply the thumbnail and give a
 * single action button its role, such as retry or accept. onFinishInflate finds the thumbnail
 * image view, its container and the action button. setMessage stores the message and conversation,
 * hides the action button, and wires the container's click and long-press handlers. A click on the
 * container reads the URI and caption tagged on the image view and forwards them to the
 * short-click listener. Subclasses must call super in both methods before using the stored fields
 * or the button.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.ui.MessageContent;
import com.sonyericsson.conversations.ui.MessageContentClickable;
import com.velnenor.conversations.debug.LogUtil;

import java.security.InvalidParameterException;

public abstract class ContentVisualFileMessage extends RelativeLayout
                                               implements View.OnClickListener,
                                                          MessageContent,
                                                          MessageContentClickable {

    JoynMessage mJoynMessage;
    ConversationId mConversationId;
    private ImageView mImageView;
    private FrameLayout mImageViewContainer;
    /**
     * Package-visible; subclasses take it over through getFileMessageActionButton and give it
     * their own background.
     */
    ImageButton mFileMessageActionButton;

    // Listeners
    private OnShortClickListener mOnShortClickListener;
    private OnCreateContextMenuListener mObjectContextListener;


    public ContentVisualFileMessage(Context context) {
        super(context);
    }

    public ContentVisualFileMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentVisualFileMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (ImageView) findViewById(R.id.file_message_thumbnail_image_view);
        mImageViewContainer = (FrameLayout) findViewById(R.id.layout_file_transfer_thumbnail);
        mFileMessageActionButton = (ImageButton) findViewById(R.id.file_message_action_button);

        // Only the image view is checked, so a layout without the thumbnail include fails at
        // inflation rather than later. The container and the button are not checked.
        if (mImageView == null) {
            throw new InvalidParameterException(
                    "Layout provided must include layout file_transfer_thumbnail.xml");
        }
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        mJoynMessage = (JoynMessage) message;
        mConversationId = conversationId;

        // Hidden at the start of every bind; any decoration a subclass applies runs after this.
        mFileMessageActionButton.setVisibility(View.GONE);
        mImageViewContainer.setOnClickListener(this);
        // The listener is read at bind time, so setOnObjectLongPressedListener must be called
        // before setMessage for it to take effect.
        mImageViewContainer.setOnCreateContextMenuListener(mObjectContextListener);
        // Collapses the image view's bounds to zero size; the next layout pass assigns its real
        // bounds.
        getImageView().layout(0, 0, 0, 0);
    }

    @Override
    public void setOnObjectLongPressedListener(OnCreateContextMenuListener listener) {
        mObjectContextListener = listener;
    }

    @Override
    public void setOnTextLongPressedListener(OnCreateContextMenuListener listener) {
        // Not used
    }

    @Override
    public void setOnShortClickListener(OnShortClickListener onShortClickListener) {
        mOnShortClickListener = onShortClickListener;
    }

    @Override
    public void onClick(View v) {
        Uri uri = null;
        String caption = null;

        if (isClickable()) {
            // Unlike ContentFileMessage, the tags are read from the thumbnail image view rather
            // than from the clicked view, so clicks on the container still find them.
            Object tagged = mImageView.getTag(R.id.mms_attachment_icon);
            if (tagged instanceof Uri) {
                uri = (Uri) tagged;
            }

            tagged = mImageView.getTag(R.id.mms_attachment_caption);
            if (tagged != null) {
                caption = tagged.toString();
            }

            // A SecurityException from the listener is logged with the URI rather than thrown.
            try {
                if (mOnShortClickListener != null) {
                    mOnShortClickListener.onShortClick(v, uri, caption);
                }
            } catch (SecurityException e) {
                LogUtil.log("Cannot view protected file for uri ").add(uri).flushAsError(e);
            }
        }
    }

    ImageView getImageView() {
        return mImageView;
    }

    ImageButton getFileMessageActionButton() {
        return mFileMessageActionButton;
    }
}
