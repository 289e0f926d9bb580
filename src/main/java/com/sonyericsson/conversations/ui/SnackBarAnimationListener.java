/*
 * Chains animations: when the watched animation ends, it starts a follow-up animation on a view,
 * and it passes every start, repeat and end callback on to an optional further listener.
 */
package com.sonyericsson.conversations.ui;

import android.view.View;
import android.view.animation.Animation;

public final class SnackBarAnimationListener implements Animation.AnimationListener {

    private final View mView;

    private final Animation mNextAnimation;

    /**
     * Not final because the three-argument constructor sets it after delegating; it stays null
     * with the two-argument constructor.
     */
    private Animation.AnimationListener mAnimationListener;

    public SnackBarAnimationListener(final View view, final Animation nextAnimation,
            final Animation.AnimationListener animationListener) {
        this(view, nextAnimation);
        mAnimationListener = animationListener;
    }

    public SnackBarAnimationListener(final View view, final Animation nextAnimation) {
        mView = view;
        mNextAnimation = nextAnimation;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The follow-up starts before the further listener hears of the end, so that listener
        // finds the next animation already running.
        if ((mView != null) && (mNextAnimation != null)) {
            mView.startAnimation(mNextAnimation);
        }
        if (mAnimationListener != null) {
            mAnimationListener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (mAnimationListener != null) {
            mAnimationListener.onAnimationRepeat(animation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (mAnimationListener != null) {
            mAnimationListener.onAnimationStart(animation);
        }
    }

}
