/*
 * Lays out an MMS bubble in three regions: large image or video slides, text-only slides and a
 * list of attachment buttons, plus an error line shown when the slideshow cannot be built.
 * setMessage clears all regions and aligns them to the end for sent messages or the start for
 * received ones. It then loads the slideshow, calls createSlideshowSync, adds attachment buttons,
 * places the subject on the first suitable view, and finally picks bubble backplates from each
 * region's child count. onViewProduced sorts each produced slide view into the image region or the
 * text-only region. The region fields are set in onFinishInflate, which must run before any other
 * method here.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.ui.util.ViewUtils;

/**
 * Concrete class for displaying a MMS message including a slideshow.
 */
public class MessageContentSlideshow extends MessageItemView {

    private LinearLayout mBigAttachmentLayout;

    private LinearLayout mSlideshowLayout;

    private LinearLayout mButtonAttachmentLayout;

    private TextView mErrorTextView;

    private LinearLayout mAttachmentContainer;

    /**
     * See super
     * @param context The application context.
     */
    public MessageContentSlideshow(Context context) {
        super(context);
    }

    /**
     * See super
     * @param context The application context.
     * @param attrs The attributes for this view.
     */
    public MessageContentSlideshow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBigAttachmentLayout = (LinearLayout)findViewById(
                R.id.message_item_big_attachment);
        mSlideshowLayout = (LinearLayout)findViewById(R.id.message_item_slide_show);
        mButtonAttachmentLayout = (LinearLayout)findViewById(
                R.id.message_item_attachment_list);
        mErrorTextView = (TextView)findViewById(R.id.message_item_error_text);
        mAttachmentContainer = (LinearLayout) findViewById(R.id.message_attachment_container);
    }

    @Override
    public final void clearContent() {
        //Images
        mBigAttachmentLayout.setBackground(null);
        // Each child goes through clearSlide before removeAllViews detaches it; the button region
        // is emptied without that step.
        for (int i = 0; i < mBigAttachmentLayout.getChildCount(); i++) {
            View listItem = mBigAttachmentLayout.getChildAt(i);
            clearSlide(listItem);
        }
        mBigAttachmentLayout.removeAllViews();
        mBigAttachmentLayout.setVisibility(GONE);

        //Slide show
        mSlideshowLayout.setBackground(null);
        for (int i = 0; i < mSlideshowLayout.getChildCount(); i++) {
            View listItem = mSlideshowLayout.getChildAt(i);
            clearSlide(listItem);
        }
        mSlideshowLayout.removeAllViews();
        mSlideshowLayout.setVisibility(GONE);

        //Button attachments
        mButtonAttachmentLayout.setBackground(null);
        mButtonAttachmentLayout.removeAllViews();
        mButtonAttachmentLayout.setVisibility(GONE);

        mErrorTextView.setVisibility(GONE);
    }

    @Override
    protected final void onSlideshowCreated(boolean success) {
        // Only a failure changes the error line; on success it stays as clearContent left it,
        // hidden.
        if (mErrorTextView != null && !success) {
            mErrorTextView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        Context context = getContext();
        // Anything other than an MmsMessage, or a missing context, leaves the view and the stored
        // message and conversation unchanged.
        if (!(message instanceof MmsMessage) || context == null) {
            return;
        }
        mMessage = message;
        mConversationId = conversationId;
        // Clearing first stops views from a previously bound message from remaining when this view
        // is reused.
        clearContent();
        MmsMessage mmsMessage = (MmsMessage)message;

        int gravity;
        // Sent messages align to the end and received ones to the start; the same gravity goes to
        // the container, the button list and this view.
        if (message.isSentMessage()) {
            gravity = Gravity.END;
        } else {
            gravity = Gravity.START;
        }
        mAttachmentContainer.setGravity(gravity);
        mButtonAttachmentLayout.setGravity(gravity);
        setGravity(gravity);

        SlideshowModel slideshow;
        // If the slideshow cannot be loaded, the error line is shown and nothing else is built, so
        // all regions stay cleared and hidden.
        try {
            slideshow = mmsMessage.getSlideshow();
        } catch (MmsException e) {
            onSlideshowCreated(false);
            return;
        }
        createSlideshowSync(mmsMessage);

        String subject = mmsMessage.mSubject;
        createAttachmentViews(slideshow, mButtonAttachmentLayout);
        // The subject goes on the first text-only slide, else on the last image slide, else on the
        // first attachment button; if there are none, a blank slide layout is inflated into the
        // text-only region only to hold it. Because inflate with attach returns the parent, the
        // lookups below then search the whole text-only region.
        if (!TextUtils.isEmpty(subject)) {
            View clean = null;
            int imagesChildCount = mBigAttachmentLayout.getChildCount();

                if (mSlideshowLayout.getChildCount() > 0) {
                    clean = mSlideshowLayout.getChildAt(0);
                } else if (imagesChildCount > 0) {
                    clean = mBigAttachmentLayout.getChildAt(imagesChildCount - 1);
                } else if (mButtonAttachmentLayout.getChildCount() > 0) {
                    clean = mButtonAttachmentLayout.getChildAt(0);
                } else {
                    clean = mLayoutInflater.inflate(R.layout.semc_mms_slide_clean,
                            mSlideshowLayout, true);
                    mSlideshowLayout.setVisibility(VISIBLE);
                }

            if (clean == null) {
                return;
            }
            TextView subjectTextView = (TextView)clean.findViewById(R.id.mms_slide_subject);
            View textContainer = clean.findViewById(R.id.mms_slide_text_container);
            // A view without the subject or text-container ids is left untouched, and the subject
            // does not show.
            if (subjectTextView != null && textContainer != null) {
                subjectTextView.setVisibility(VISIBLE);
                textContainer.setVisibility(VISIBLE);
                subjectTextView.setText(subject);
                ViewUtils.setTextColor(getContext(), subjectTextView, message.isSentMessage());
            }
        }
        // Runs last because the backplate choice depends on the final child counts of all three
        // regions.
        setBubbleBackgrounds(message.isSentMessage());
        return;
    }

    /**
     * Decides which bubble gets the arrow. When buttons exist, nothing gets one. Otherwise the
     * text-only region gets it unless mIsStacked is set. With no text-only slides, the last
     * image's text gets it. Every other image text holder gets a plain backplate. Example: with no
     * buttons, no text slides and three images, image 2 gets the arrow if it has text, and images
     * 1 and 0 get plain backplates.
     */
    private void setBubbleBackgrounds(boolean sentMessage) {
        int buttonsChildCount = mButtonAttachmentLayout.getChildCount();
        int slideshowChildCount = mSlideshowLayout.getChildCount();
        int imageChildCount = mBigAttachmentLayout.getChildCount();
        if (buttonsChildCount > 0) {
            //Always if there are buttons
            if (slideshowChildCount > 0) {
                setBackplateWithoutArrow(mSlideshowLayout, sentMessage);
            }
            for (int i = 0; i < imageChildCount; i++) {
                applyStackedBackplates(i, sentMessage);
            }
        } else {
            if (slideshowChildCount > 0) {
                if (mIsStacked) {
                    setBackplateWithoutArrow(mSlideshowLayout, sentMessage);
                } else {
                    setArrowBackplate(mSlideshowLayout, sentMessage);
                }
                for (int i = 0; i < imageChildCount; i++) {
                    applyStackedBackplates(i, sentMessage);
                }
            } else if (imageChildCount > 0) {
                final int lastPos = imageChildCount - 1;
                ViewGroup lastImageView =
                        (ViewGroup) mBigAttachmentLayout.getChildAt(lastPos);
                ViewGroup lastTextView = (ViewGroup) lastImageView
                                .findViewById(R.id.mms_slide_text_container);
                //Last image has an arrow if there is any text
                if (lastTextView != null && lastTextView.getChildCount() > 0) {
                    setArrowBackplate(lastTextView, sentMessage);
                }
                for (int i = lastPos - 1; i >= 0; i--) {
                    applyStackedBackplates(i, sentMessage);
                }
            }
        }
    }

    private void applyStackedBackplates(int index, boolean sentMessage) {
        // Only image slides whose text container has children get a backplate, so images without a
        // caption stay bare.
        ViewGroup textHolder = (ViewGroup) ((ViewGroup) mBigAttachmentLayout.getChildAt(index))
                .findViewById(R.id.mms_slide_text_container);
        if (textHolder != null && textHolder.getChildCount() > 0) {
            setBackplateWithoutArrow(textHolder, sentMessage);
        }
    }

    @Override
    public final void onViewProduced(View v, SlideModel slide) {
        if (v == null || slide == null) {
            return;
        }
        // Image or video slides go to the large region; any other slide joins the text-only region
        // only if it has text, so empty slides are dropped.
        if (slide.getImage() == null && slide.getVideo() == null) {
            if (slide.hasText()) {
                mSlideshowLayout.setVisibility(VISIBLE);
                mSlideshowLayout.addView(v);
            }
        } else {
            mBigAttachmentLayout.setVisibility(VISIBLE);
            mBigAttachmentLayout.addView(v);
        }
    }

}
