/*
 * Shows an MMS message or an unsent draft as a list of slide views plus an attachment list. For a
 * message, setMessage keeps the message and conversation, builds the slideshow through the base
 * class, then builds attachment views from it. For a draft, the slideshow is put together here
 * from the draft's URIs, one slide per supported attachment. Each slide view is added through
 * onViewProduced. Slide views collect in mSlideView until clearContent clears each child and
 * removes them.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.android.mms.model.AttachmentModel;
import com.android.mms.model.AudioModel;
import com.android.mms.model.ImageModel;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.VideoModel;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.velnenor.conversations.util.MediaUtil;
import com.google.android.mms.ContentType;

import java.util.ArrayList;

/**
 * A class containing an MMS with image/video/audio and text.
 */
public class MessageItemMmsView extends MessageItemView {
    /**
     * Container that gets the corrupt-message notice when building the slideshow fails.
     */
    private LinearLayout mCommonSlideView;
    /**
     * Holds every slide view added through onViewProduced. clearContent empties it.
     */
    private LinearLayout mSlideView;

    /**
     * Constructor.
     * @param context Context.
     * @param attrs Attribute set
     */
    public MessageItemMmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context Context.
     */
    public MessageItemMmsView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCommonSlideView = (LinearLayout) findViewById(
                R.id.message_item_mms_scrollview_item);
        mSlideView = (LinearLayout) findViewById(
                R.id.message_item_mms_item);
    }

    /**
     * Set message with given conversation id.
     * @param message Message to be set
     * @param conversationId id which this message belongs to
     */
    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        mMessage = message;
        mConversationId = conversationId;

        if (message instanceof MmsMessage) {
            final MmsMessage mmsMessage = (MmsMessage) message;

            // The slideshow is built before the attachment list, which reads it through
            // getSlideshow.
            createSlideshowSync(mmsMessage);
            LinearLayout layout = (LinearLayout) findViewById(
                    R.id.message_item_mms_attachmentlist);
            // If getSlideshow throws, the exception is swallowed and no attachment views are built
            // for this message.
            try {
                createAttachmentViews(mmsMessage.getSlideshow(), layout);
            } catch (MmsException ex) {
            }
        }
   }

    @Override
    public final void clearContent() {
        // Each child is passed to clearSlide before removeAllViews, so per-slide cleanup sees
        // views that are still attached.
        for (int i = 0; i < mSlideView.getChildCount(); i++) {
            View child = mSlideView.getChildAt(i);
            clearSlide(child);
        }

        mSlideView.removeAllViews();
    }

    @Override
    public final void onViewProduced(View view, final SlideModel slideModel) {
        View slideTextView = view.findViewById(R.id.mms_slide_text_container);
        if (slideTextView != null) {
            // The text backplate follows the sent state. When mMessage is null, as it can be on
            // the draft path, the flag is false.
            setBackplateWithoutArrow(
                    slideTextView, mMessage != null && !mMessage.isReceivedMessage());
        }

        mSlideView.addView(view);
    }

    @Override
    protected final void onSlideshowCreated(boolean success) {
        // Only failure adds a view. The notice is an italic TextView added under mCommonSlideView.
        if (!success) {
            TextView tv = new TextView(getContext());
            tv.setText(R.string.conversations_strings_messagetext_corrupt_message_txt);
            tv.setTypeface(tv.getTypeface(), Typeface.ITALIC);
            mCommonSlideView.addView(tv);
        }
    }

    @Override
    protected final void setSlideViewGravity(LinearLayout slideView, boolean isIncomingMessage) {
        // The incoming flag is ignored and false is always passed, so every slide is laid out as
        // for a non-incoming message.
        super.setSlideViewGravity(slideView, false);
    }

    /**
     * Set draft with given conversation id. In addition, set OnClickListeners which are associated
     * with the item contents.
     * @param draft Drafted Message
     * @param conversationId id which this message belongs to
     */
    public void setDraft(Draft draft, ConversationId conversationId) {
        mConversationId = conversationId;
        // Building the slideshow also adds the draft's slide views to mSlideView through
        // onViewProduced.
        SlideshowModel slideshow = createSlideShowFromDraft(getContext(), draft);
        LinearLayout layout = (LinearLayout) findViewById(
                R.id.message_item_mms_attachmentlist);
        createAttachmentViews(slideshow, layout);
    }

    private SlideshowModel createSlideShowFromDraft(Context context, Draft draft) {
        // The slideshow is limited by the configured maximum message size.
        SlideshowModel slideshow = SlideshowModel.createNew(
                MmsConfig.getMaxMessageSize(), false);
        for (Uri uri : draft.getUris()) {
            ArrayList<MediaModel> media = new ArrayList<MediaModel>();
            // The MIME type picks the model. Video, image (capped at the configured maximum width
            // and height) and audio get their own models. Any other type except text/plain becomes
            // a generic attachment.
            String contentType = MediaUtil.getMimeType(context, uri);
            MediaModel attachment = null;
            try {
                if (ContentType.isVideoType(contentType)) {
                    attachment = new VideoModel(context, uri, null,
                            MediaModel.ContentRestrictionType.NO_CONTENT_RESTRICTION,
                            MmsConfig.getIsMimeTypeFromFileExtension());
                } else if (ContentType.isImageType(contentType)) {
                    attachment = new ImageModel(context, uri,
                            null, MediaModel.ContentRestrictionType.NO_CONTENT_RESTRICTION,
                            MmsConfig.getMaxImageWidth(),
                            MmsConfig.getMaxImageHeight());
                } else if (ContentType.isAudioType(contentType)) {
                    attachment = new AudioModel(context, uri,
                            MediaModel.ContentRestrictionType.NO_CONTENT_RESTRICTION);
                } else if (!"text/plain".equalsIgnoreCase(contentType)) {
                    attachment = new AttachmentModel(context, uri,
                            MediaModel.ContentRestrictionType.NO_CONTENT_RESTRICTION);
                }

                // text/plain content has no model, so its URI adds no slide.
                if (attachment == null) {
                    continue;
                }

                media.add(attachment);
                // Each attachment gets its own media list and its own slide.
                SlideModel slide = new SlideModel(0, media);

                // Short clicks on draft slides go to ViewUtils.handleAttachmentItemClick, not to a
                // message listener.
                setOnShortClickListener(new OnDraftShortClickListener());
                onViewProduced(createSlideView(slide), slide);

                // The view is produced before the slide is added. If a model constructor throws
                // MmsException, that URI is skipped and the loop goes on with the next one.
                slideshow.add(slide);
            } catch (MmsException e) {
            }
        }

        return slideshow;
    }

    /**
     * Only onShortClick acts. Touch and plain-click callbacks do nothing for drafts.
     */
    final class OnDraftShortClickListener implements MessageContentClickable.OnShortClickListener {

        @Override
        public void onShortClick(View v, Uri uri, String filepath) {
            ViewUtils.handleAttachmentItemClick(getContext(), filepath, uri, v);
        }

        @Override
        public void onTouchUp() { }

        @Override
        public void onClick() { }

        @Override
        public void onTouchDown() { }
    }

}
