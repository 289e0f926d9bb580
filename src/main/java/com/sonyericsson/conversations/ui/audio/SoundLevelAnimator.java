/*
 * Animates a view's X and Y scale to follow the recorder's peak amplitude. When the animation
 * starts, a fresh per-frame listener is attached and the view is shown. On each frame the listener
 * polls the recorder at most about every 100 ms and smooths the value toward the polled level. The
 * view is hidden again on end or cancel.
 */
package com.sonyericsson.conversations.ui.audio;

import android.animation.Animator;
import android.animation.TimeAnimator;
import android.view.View;

/**
 * Controls the sound level animation of a target view.
 */
public final class SoundLevelAnimator extends TimeAnimator {

    private final LevelTrackingMediaRecorder mRecorder;

    private final View mTargetView;

    public SoundLevelAnimator(LevelTrackingMediaRecorder recorder, View targetView) {
        mRecorder = recorder;
        mTargetView = targetView;
        addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // A new listener on every start resets level, poll time and last value to zero;
                // without it, the stale poll time would exceed the restarted totalTime and stop
                // polling until it caught up.
                setTimeListener(new SoundLevelListener());
                if (mTargetView != null) {
                    mTargetView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mTargetView != null) {
                    mTargetView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mTargetView != null) {
                    mTargetView.setVisibility(View.GONE);
                }
            }
        });
    }

    final class SoundLevelListener implements TimeAnimator.TimeListener {

        private float mSoundLevel = 0;
        private long mTimestampOfLastPoll;
        private float mLastPollValue;

        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {

            // Ending here triggers onAnimationEnd, which hides the view if there is one.
            if (mTargetView == null || mRecorder == null) {
                animation.end();
                return;
            }

            // Polling is limited to about every 100 ms, so the first poll happens once totalTime
            // passes 100.
            if ((totalTime - mTimestampOfLastPoll) > 100) {
                mTimestampOfLastPoll = totalTime;
                mLastPollValue = mRecorder.getPeakAmplitudeFrac();
            }

            // The level rises by a quarter of the gap per frame and falls by 10% per frame: from 0
            // toward 0.8 it goes 0.2, then 0.35; from 0.5 with a lower poll it goes to 0.45.
            float delta = (mLastPollValue - mSoundLevel);
            if (delta > 0) {
                mSoundLevel += 0.25f * delta;
            } else {
                mSoundLevel *= 0.9f;
            }
            // A level of 0 maps to scale 0.4 and a level of 1 maps to 1.0, so the view never
            // shrinks below 40%.
            final float level = mSoundLevel * 0.6f + 0.4f;
            mTargetView.setScaleX(level);
            mTargetView.setScaleY(level);
        }
    }
}
