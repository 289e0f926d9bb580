/*
 * Moves the view with the finger while it is dragged, and on release decides by the distance
 * moved. Past half its width it slides out to that side and calls back; otherwise it slides back
 * to zero, and a release with no movement counts as a click. The only state kept between events is
 * the down position, in raw screen coordinates.
 */
package com.sonyericsson.conversations.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a view be swiped sideways: released past half its width it slides out and is dismissed,
 * released before that it slides back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * Told when the view was swiped away.
     */
    public interface DismissCallbacks {
        void onDismiss(View view);
    }

    private static final long ANIMATION_TIME_MS = 200;

    private final View mView;

    private final DismissCallbacks mCallbacks;

    private float mDownX;

    public SwipeDismissTouchListener(View view, DismissCallbacks callbacks) {
        mView = view;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                return true;
            case MotionEvent.ACTION_MOVE:
                mView.setTranslationX(event.getRawX() - mDownX);
                return true;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getRawX() - mDownX;
                // Half the width is an integer, so for a 300 px view a release at +200 px (more
                // than 150) slides out to +300, while one at -100 slides back.
                if (Math.abs(deltaX) > mView.getWidth() / 2) {
                    mView.animate().translationX(deltaX > 0 ? mView.getWidth() : -mView.getWidth())
                            .setDuration(ANIMATION_TIME_MS)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is cleared first so that later animations of
                                    // the same view, such as a slide back, do not call onDismiss
                                    // again; the translation is reset after the callback so that a
                                    // reused view is back in place.
                                    mView.animate().setListener(null);
                                    mCallbacks.onDismiss(mView);
                                    mView.setTranslationX(0);
                                }
                            });
                } else if (deltaX == 0) {
                    // Only an exact zero offset counts as a tap; any smaller movement that is not
                    // zero slides back.
                    mView.performClick();
                } else {
                    mView.animate().translationX(0).setDuration(ANIMATION_TIME_MS);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mView.animate().translationX(0).setDuration(ANIMATION_TIME_MS);
                return true;
            default:
                return false;
        }
    }
}
