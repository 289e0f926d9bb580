/*
 * Shows a received visual file message, with the first slide of the message's slideshow deciding
 * what is displayed. For a video, the inherited action button becomes a play button that carries
 * the video's Uri and content type as view tags, and the thumbnail is extracted from the video.
 * For anything else, FileDecorator chooses an image or video thumbnail from that same first slide.
 * The slideshow must hold at least one slide, since index 0 is read without a check.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.android.mms.model.SlideModel;
import com.android.mms.model.VideoModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.ui.MessageContentClickable;

/**
 * A {@link ContentVisualFileMessage} for received files. Video content is accompanied by a
 * play button.
 */
public class ContentVisualFileMessageReceived extends ContentVisualFileMessage
        implements View.OnClickListener, MessageContentClickable {

    private RequestManager mRequestManager;

    public ContentVisualFileMessageReceived(Context context) {
        super(context);
        init(context);
    }

    public ContentVisualFileMessageReceived(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentVisualFileMessageReceived(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // One Glide request manager per view, reused each time setMessage rebinds the view to
        // another message.
        mRequestManager = Glide.with(context);
    }

    @Override
    public void setMessage(Message message, ConversationId convId) {
        super.setMessage(message, convId);

        SlideModel slideModel = mJoynMessage.mSlideshowModel.get(0);

        if (slideModel.hasVideo()) {
            VideoModel videoModel = slideModel.getVideo();
            final Uri videoUri = videoModel.getUri();
            final String contentType = videoModel.getContentType();

            mFileMessageActionButton.setBackgroundResource(
                    R.drawable.ripple_file_transfer_play_video);
            // The video Uri and content type are stored on the button under the same tag keys that
            // FileDecorator uses on the image view, so whatever handles the click can read them
            // straight off the button.
            mFileMessageActionButton.setTag(R.id.mms_attachment_icon, videoUri);
            mFileMessageActionButton.setTag(R.id.mms_attachment_caption, contentType);
            mFileMessageActionButton.setOnClickListener(this);
            mFileMessageActionButton.setVisibility(VISIBLE);
            FileDecorator.populateVideoThumbnail(mRequestManager, videoModel, getImageView());
        } else {
            FileDecorator.decorateThumbnail(mRequestManager, mJoynMessage, getImageView());
        }
    }
}
