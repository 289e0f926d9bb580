/*
 * Shows only the first slide of the message's brief slideshow. Once the message is downloaded and
 * has more than one slide, it also shows a read-more button that opens the full message in
 * MmsOnePageViewActivity. createSlideshow passes the single slide view to the given listener and
 * returns whether the slideshow loaded. The button is found, wired and styled once; later calls
 * only show or hide it.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.MmsMessage;

import java.util.ListIterator;

/**
 * Concrete class for displaying a MMS message including a brief slideshow.
 */
public class MessageContentSlideshowBrief extends MessageContentSlideshow {

    private Button mReadMoreButton;

    /**
     * See super
     * @param context The application context.
     */
    public MessageContentSlideshowBrief(Context context) {
        super(context);
    }

    /**
     * See super
     * @param context The application context.
     * @param attrs The attributes for this view.
     */
    public MessageContentSlideshowBrief(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final boolean createSlideshow(MmsMessage message, OnViewProducedListener listener) {
        SlideshowModel slideshow;
        try {
            slideshow = message.getBriefSlideshow();
        } catch (MmsException e) {
            // Returning false reports a load failure; in that case no slide view is produced and
            // the button's visibility is not touched.
            return false;
        }
        ListIterator<SlideModel> slideModelIterator = slideshow.listIterator();
        // Only the first slide becomes a view; the rest are reached through the read-more button.
        if (slideModelIterator.hasNext()) {
            SlideModel firstSlide = slideModelIterator.next();
            View v = createSlideView(firstSlide);
            listener.onViewProduced(v, firstSlide);
        }
        if (message.isDownloaded() && slideshow.hasMoreThanOneSlide()) {
            // Setup happens once; later calls reuse the same button and only toggle its
            // visibility.
            if (mReadMoreButton == null) {
                Context context = getContext();
                Resources resources = getResources();
                if (context != null && resources != null) {
                    mReadMoreButton = (Button) findViewById(R.id.read_more);
                    mReadMoreButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // mMessage and mConversationId are read at click time, so after this
                            // view is rebound the button opens the currently bound message.
                            Uri streamUri = mMessage.getUri();
                            Intent startMmsView =
                                    new Intent(Intent.ACTION_VIEW, streamUri, getContext(),
                                            MmsOnePageViewActivity.class);
                            startMmsView.putExtra("INTENT_EXTRA_CONVERSATION_ID", mConversationId);
                            getContext().startActivity(startMmsView);
                        }
                    });
                    // Only a pressed state is added, so the button draws no background except
                    // while pressed; sent and received bubbles get different pressed tints.
                    StateListDrawable drawable = new StateListDrawable();
                    if (mMessage.isSentMessage()) {
                        drawable.addState(new int[] {android.R.attr.state_pressed},
                                getContext().getDrawable(
                                        R.drawable.conversation_readmore_semitransparent_grey));
                    } else {
                        drawable.addState(new int[] {android.R.attr.state_pressed},
                                getContext().getDrawable(
                                        R.drawable.conversation_readmore_semitransparent_white));
                    }
                    mReadMoreButton.setBackground(drawable);
                }
            }
            mReadMoreButton.setVisibility(VISIBLE);
        } else if (mReadMoreButton != null) {
            mReadMoreButton.setVisibility(GONE);
        }
        return true;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (mReadMoreButton != null) {
            mReadMoreButton.setClickable(clickable);
        }
    }

}
