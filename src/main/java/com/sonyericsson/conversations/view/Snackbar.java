/*
 * Bottom pop-up container that slides in and out by animating translationY over 200 ms and can be
 * swiped away. setSnackbarVisible handles every show and hide: mIsShowing records the target state
 * before the animation starts, and the shared listener makes the view visible when a show starts
 * and GONE when a hide ends. While disabled, the visible state cannot change.
 */
package com.sonyericsson.conversations.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * A container for a message pop-up at the bottom of the application.
 */
public class Snackbar extends RelativeLayout {

    private Animator mAnim;
    private boolean mEnabled = true;
    protected boolean mIsShowing;

    private final SwipeDismissTouchListener.DismissCallbacks mSwipeDismissCallbacks =
            new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public final void onDismiss(View view) {
                    // Swiping hides through the normal path, and the view is made invisible at
                    // once rather than waiting for the animation.
                    dismiss();
                    view.setVisibility(INVISIBLE);
                }
            };

    private final Animator.AnimatorListener mAnimListener = new Animator.AnimatorListener() {

        @Override
        public final void onAnimationStart(Animator animation) {
            if (mIsShowing) {
                setVisibility(View.VISIBLE);
                // A showing bar begins at its full height below its resting place.
                setTranslationY(getHeight());
            }
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            if (!mIsShowing) {
                setVisibility(View.GONE);
            }
            mAnim = null;
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * @param context See {@link android.widget.RelativeLayout#RelativeLayout(
     *          android.content.Context, android.util.AttributeSet)}
     * @param attrs See {@link android.widget.RelativeLayout#RelativeLayout(
     *          android.content.Context, android.util.AttributeSet)}
     */
    public Snackbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new SwipeDismissTouchListener(this, mSwipeDismissCallbacks));
    }

    /**
     * Hide the Snackbar.
     */
    public final void dismiss() {
        setSnackbarVisible(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Hides before clearing mEnabled, because setSnackbarVisible does nothing once it is
        // false.
        if (!enabled && mIsShowing) {
            setSnackbarVisible(false);
        }
        mEnabled = enabled;
    }

    protected void setSnackbarVisible(boolean visible) {
        // Does nothing when disabled or already in the requested state, so repeated show calls do
        // not restart the slide.
        if (mEnabled && mIsShowing != visible) {
            mIsShowing = visible;
            // A positive translationY moves the bar down: with a height of 120, showing animates
            // from 120 to 0 and hiding from 0 to 120.
            mAnim = ObjectAnimator.ofFloat(this,
                    "translationY", visible ? getHeight() : 0,
                            !visible ? getHeight() : 0);
            mAnim.setDuration(200);
            mAnim.setInterpolator(new DecelerateInterpolator());
            mAnim.addListener(mAnimListener);
            mAnim.start();
        }
    }
}
