/*
 * Renders an MMS message's slides, attachment buttons, subject and error text inside one bubble.
 * setMessage clears old content and loads the slideshow, then builds slide views synchronously.
 * Each non-null view produced is appended through onViewProduced, attachment buttons are added,
 * and the subject goes onto the first view shown. A missing or failing slideshow skips all of this
 * and only reveals the error text. Bubble backplates are chosen after the views exist, because
 * they depend on how many slides and attachments were added.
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
 * View for MMS-messages with attached files.
 */
public class MessageContentAttachment extends MessageItemView {

    private LinearLayout mSlideshowLayout;
    private LinearLayout mButtonAttachmentLayout;
    private TextView mErrorTextView;

    public MessageContentAttachment(Context context) {
        super(context);
    }

    public MessageContentAttachment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSlideshowLayout = (LinearLayout) findViewById(R.id.message_item_slide_show);
        mButtonAttachmentLayout = (LinearLayout) findViewById(R.id.message_item_attachment_list);
        mErrorTextView = (TextView) findViewById(R.id.message_item_error_text);
    }

    @Override
    public final void clearContent() {
        // Each slide is released through clearSlide before removeAllViews detaches them, so no
        // slide is dropped unreleased.
        int count = mSlideshowLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            clearSlide(mSlideshowLayout.getChildAt(i));
        }

        mSlideshowLayout.removeAllViews();
        mSlideshowLayout.setVisibility(View.GONE);
        mButtonAttachmentLayout.removeAllViews();
        mButtonAttachmentLayout.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.GONE);
    }

    @Override
    protected final void onSlideshowCreated(boolean succeeded) {
        if (mErrorTextView != null && !succeeded) {
            mErrorTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        Context context = getContext();
        // Non-MMS messages or a detached view leave the previous content and message fields
        // unchanged.
        if (!(message instanceof MmsMessage) || context == null) {
            return;
        }

        this.mMessage = message;
        mConversationId = conversationId;


        // Clearing also hides the error text, so a message reused in a recycled view does not keep
        // an old error.
        clearContent();
        MmsMessage mmsMessage = (MmsMessage) message;
        final SlideshowModel slideshow;

        try {
            slideshow = mmsMessage.getSlideshow();
            // An empty slideshow still renders when it has a subject; only when both are missing
            // is it treated as a failure.
            if (slideshow.isEmpty() && TextUtils.isEmpty(mmsMessage.mSubject)) {
                onSlideshowCreated(false);
                return;
            }
        } catch (MmsException e) {
            onSlideshowCreated(false);
            return;
        }

        createSlideshowSync(mmsMessage);

        // Sent messages align attachment buttons to the end edge and received ones to the start
        // edge.
        mButtonAttachmentLayout.setGravity(mMessage.isSentMessage() ? Gravity.END : Gravity.START);
        createAttachmentViews(slideshow, mButtonAttachmentLayout);
        String subject = mmsMessage.mSubject;

        View slideView;
        // The subject goes on the first slide, otherwise on the first attachment button, otherwise
        // on a freshly inflated blank slide.
        if (mSlideshowLayout.getChildCount() > 0) {
            slideView = mSlideshowLayout.getChildAt(0);
        } else if (mButtonAttachmentLayout.getChildCount() > 0) {
            slideView = mButtonAttachmentLayout.getChildAt(0);
        } else {
            // With attachToRoot true, inflate returns mSlideshowLayout itself, so the lookups
            // below search the whole layout.
            slideView = mLayoutInflater.inflate(R.layout.semc_mms_slide_clean, mSlideshowLayout, true);
        }

        TextView subjectView = (TextView) slideView.findViewById(R.id.mms_slide_subject);
        View textContainer = slideView.findViewById(R.id.mms_slide_text_container);
        TextView textView = (TextView) slideView.findViewById(R.id.mms_slide_text);

        setBubbleBackgrounds(message.isSentMessage());
        ViewUtils.setTextColor(getContext(), textView, mMessage.isSentMessage());

        // If the chosen view has no subject or text container, the method returns before
        // mSlideshowLayout is made visible.
        if (subjectView == null || textContainer == null) {
            return;
        }

        // The "no subject" placeholder is used only for a text-only slideshow whose first text and
        // subject are both empty.
        if (TextUtils.isEmpty(textView.getText()) && TextUtils.isEmpty(subject)
                && slideshow.isOnlyText()) {
            subject = context.getString(R.string.conversations_strings_no_subject_txt);
        }

        if (!TextUtils.isEmpty(subject)) {
            subjectView.setText(subject);
            subjectView.setVisibility(VISIBLE);
            textContainer.setVisibility(VISIBLE);
            ViewUtils.setTextColor(getContext(), subjectView, mMessage.isSentMessage());
        }
        mSlideshowLayout.setVisibility(VISIBLE);
    }

    /**
     * Example: three slides, no attachments, not stacked: childNum becomes index 2, slide 2 gets
     * the arrow backplate, then slides 1 and 0 get plain ones. With any attachment, or when
     * stacked, every slide gets a plain backplate.
     */
    private void setBubbleBackgrounds(boolean sent) {
        int attachNum = mButtonAttachmentLayout.getChildCount();
        int childNum = mSlideshowLayout.getChildCount();
        if (attachNum > 0) {
            for (int i = 0; i < childNum; i++) {
                applyStackedBackplates(i, sent);
            }
        } else if (childNum > 0) {
            --childNum; // Convert to index
            if (!mIsStacked) {
                ViewGroup lastText = (ViewGroup) ((ViewGroup) mSlideshowLayout.getChildAt(childNum)).findViewById(R.id.mms_slide_text_container);
                if (lastText != null && lastText.getChildCount() > 0) {
                    setArrowBackplate(lastText, sent);
                }
                --childNum;
            }
            for (int i = childNum; i >= 0; --i) {
                applyStackedBackplates(i, sent);
            }
        }
    }

    private void applyStackedBackplates(int i, boolean sent) {
        ViewGroup textContainer = (ViewGroup) ((ViewGroup) mSlideshowLayout.getChildAt(i)).findViewById(R.id.mms_slide_text_container);
        // Containers with no children get no backplate, so empty slides show no bubble.
        if (textContainer != null && textContainer.getChildCount() > 0) {
            setBackplateWithoutArrow(textContainer, sent);
        }
    }

    @Override
    public final void onViewProduced(View view, SlideModel slide) {
        // Null views are ignored; the layout is made visible only once a real slide arrives.
        if (view != null) {
            mSlideshowLayout.setVisibility(VISIBLE);
            mSlideshowLayout.addView(view);
        }
    }
}
