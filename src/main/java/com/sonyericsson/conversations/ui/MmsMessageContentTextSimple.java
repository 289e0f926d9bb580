/*
 * A LinearLayout for an MMS slide's subject TextView and LinkifyTextView that turns touches on
 * both into calls to one OnShortClickListener. In onFinishInflate each child gets its own
 * GestureDetector, wrapped in a TouchListener. A confirmed single tap reports onClick. A down
 * records the touch position and reports onTouchDown, and an up the detector did not consume
 * reports onTouchUp. Taps on links arrive through onLinkClicked and go out as onShortClick with
 * the link's Uri, and getLastX/getLastY expose the last recorded down position.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

import java.util.regex.Pattern;

public class MmsMessageContentTextSimple extends LinearLayout implements LinkifyTextView.LinkifyTextViewListener,
        MessageContentClickable {

    private LinkifyTextView mTextView;

    private OnShortClickListener mOnShortClickListener;

    private float mLastX;

    private float mLastY;

    public MmsMessageContentTextSimple(Context context) {
        super(context);
    }

    public MmsMessageContentTextSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MmsMessageContentTextSimple(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The subject's detector has no view to compensate for, so a down on the subject records
        // its Y unchanged.
        GestureDetector gd = new GestureDetector(getContext(), new GestureListener());
        TouchListener touchListener = new TouchListener(gd);
        TextView tv = (TextView) findViewById(R.id.mms_slide_subject);
        tv.setOnTouchListener(touchListener);

        // The text's detector adds the subject's height to Y, so a down on the text is measured as
        // if the text began at the bottom of the subject. For example, with a 40px subject, a down
        // at y=10 in the text gives mLastY=50.
        gd = new GestureDetector(getContext(), new GestureListener(tv));
        touchListener = new TouchListener(gd);
        mTextView = (LinkifyTextView) findViewById(R.id.mms_slide_text);
        mTextView.setOnTouchListener(touchListener);
    }

    @Override
    public void setOnObjectLongPressedListener(OnCreateContextMenuListener objectContextListener) {
        // Ignored
    }

    @Override
    public void setOnTextLongPressedListener(OnCreateContextMenuListener textViewContextListener) {
        // Ignored
    }

    @Override
    public void setHighlightPattern(Pattern pattern) {
        // mTextView is assigned only in onFinishInflate, so this must be called after inflation.
        mTextView.setHighlightPattern(pattern);
    }

    @Override
    public void setOnShortClickListener(OnShortClickListener listener) {
        mOnShortClickListener = listener;
    }

    @Override
    public final void onLinkClicked(TextView widget, Uri uri) {
        // A null link is dropped. The third argument is null because only a link Uri is known
        // here.
        if (uri != null) {
            if (mOnShortClickListener != null) {
                mOnShortClickListener.onShortClick(widget, uri, null);
            }
        }
    }

    public float getLastX() {
        return mLastX;
    }

    public float getLastY() {
        return mLastY;
    }

    /**
     * Reports taps and records down positions into the outer view's fields. The optional view
     * shifts Y by its height.
     */
    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        View mViewToCompensateFor = null;

        public GestureListener() {
        }

        public GestureListener(View viewToCompensateFor) {
            mViewToCompensateFor = viewToCompensateFor;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnShortClickListener != null) {
                mOnShortClickListener.onClick();
            }
            // Returns true so the detector treats the confirmed tap as handled.
            return true;
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            mLastX = e.getX();
            int subjectHeight = 0;
            if (mViewToCompensateFor != null) {
                subjectHeight = mViewToCompensateFor.getHeight();
            }
            mLastY = e.getY() + subjectHeight;
            mOnShortClickListener.onTouchDown();
            return super.onDown(e);
        }

    }

    final class TouchListener implements View.OnTouchListener {

        private GestureDetector mGestureDetector;

        public TouchListener(GestureDetector gestureDetector) {
            mGestureDetector = gestureDetector;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // onTouch always returns false, so the view's own handling of the event still runs,
            // including link clicks and long presses. onTouchUp fires only for an up the detector
            // left unconsumed.
            boolean consumed = mGestureDetector.onTouchEvent(event);
            if (!consumed) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mOnShortClickListener.onTouchUp();
                }
            }
            return false;
        }
    }

}
