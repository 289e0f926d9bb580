package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Handling links in a TextView.
 * Handling the situation when a link, i.e. phone number or a linkified
 * word, is clicked in one of the messages in the conversationview.
 * This implementation only handles one link at a time, i.e one link per message.
 */
final class LinkHandler extends ArrowKeyMovementMethod {

    /**
     * The reference to the LinkifyTextView that has the link clicked.
     */
    private LinkifyTextView mLinkifyTextView;

    /**
     * Pointer to a gesture detector that is used for detecting tap gestures.
     */
    private GestureDetector mGestureDetector;

    /**
     * Constructor of LinkHandler.
     * @param context The context of the calling view.
     * @param linkifyTextViewListener A listener to perform actions when a link
     * is detected to be clicked in one of the messages in the message list
     */
    LinkHandler(Context context, final LinkifyTextView.LinkifyTextViewListener linkifyTextViewListener) {
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (mLinkifyTextView != null && linkifyTextViewListener != null) {
                    linkifyTextViewListener.onLinkClicked(mLinkifyTextView,
                            mLinkifyTextView.getClickableUri());
                }
                return super.onSingleTapConfirmed(event);
            }

        });
    }

    /**
     * Handle a touch event on a span.
     * @param textView This is the LinkifyTextView that is clicked on.
     * @param spannable The span that was clicked.
     * @param event A motion event to handle (ACTION_UP or ACTION_DOWN).
     * @return true if new events can not be sent.
     */
    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        // Only LinkifyTextView stores a clickable URI; every other view keeps the default
        // arrow-key behaviour.
        if (!(textView instanceof LinkifyTextView)) {
            return super.onTouchEvent(textView, spannable, event);
        }

        // If the event is relative the LinkifyTextView, assign the LinkifyTextView
        // that has been clicked.
        mLinkifyTextView = (LinkifyTextView)textView;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts the touch point into layout coordinates by removing padding and adding the
            // scroll offset. For example, with a touch at x=50, padding 10 and scroll 5, the
            // result is x=45.
            x -= mLinkifyTextView.getTotalPaddingStart();
            y -= mLinkifyTextView.getTotalPaddingTop();
            x += mLinkifyTextView.getScrollX();
            y += mLinkifyTextView.getScrollY();

            Layout layout = mLinkifyTextView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns the spans that cover this one character offset; only the
            // first span is used.
            ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                // Assumes every clickable span here is a URLSpan; any other ClickableSpan subclass
                // would throw ClassCastException.
                String uriString = ((URLSpan)link[0]).getURL();
                if (uriString != null) {
                    mLinkifyTextView.setClickableUri(Uri.parse(uriString));
                }
                // Both the down and the up events go to the detector, so a confirmed single tap
                // reports the URI recorded here.
                return mGestureDetector.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(textView, spannable, event);
    }
}
