/*
 * An animation listener that, when an animation ends, applies a stored visibility to a view and
 * detaches the animation; start and repeat events are ignored.
 */
package com.sonyericsson.conversations.ui;

import android.view.View;
import android.view.animation.Animation;

class VisibilityChanger implements Animation.AnimationListener {

    private View mView;
    private int mVisibility;

    public VisibilityChanger(View view, int visibility) {
        mView = view;
        mVisibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mView.setVisibility(mVisibility);
        // Clearing the animation leaves the view at its final visibility with no animation still
        // attached.
        mView.setAnimation(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
