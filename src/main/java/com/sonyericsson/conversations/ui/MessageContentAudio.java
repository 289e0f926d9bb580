/*
 * Plays one audio attachment from a single button. A click toggles between stop and playing the
 * Uri stored as this view's tag under R.id.mms_attachment_icon. The button's playback callbacks
 * swap the static duration text for a running chronometer and back, and a failure shows a toast.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.audio.AudioAttachmentPlayButton;
import com.sonyericsson.conversations.ui.util.ToastUtil;

/**
 * Audio Attachment element of the message item view.
 */
public class MessageContentAudio extends LinearLayout
        implements View.OnClickListener, AudioAttachmentPlayButton.PlaybackListener {

    private AudioAttachmentPlayButton mPlayerButton;
    private TextView mDurationView;
    private Chronometer mChronometer;
    private boolean mReceivedMessage;

    public MessageContentAudio(Context context) {
        super(context);
    }

    public MessageContentAudio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPlayerButton = (AudioAttachmentPlayButton) findViewById(R.id.audio_player_button);
        mDurationView = (TextView) findViewById(R.id.audio_duration_text);
        mChronometer = (Chronometer) findViewById(R.id.audio_player_chronometer);
        mPlayerButton.setPlaybackListener(this);
        mPlayerButton.setOnClickListener(this);
        mPlayerButton.swapTintsOnPlayback();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.audio_player_button) {
            if (mPlayerButton.isPlaying()) {
                mPlayerButton.stop();
            } else {
                // The tag must be set by whoever binds this view; an untagged view passes null to
                // play.
                Uri uri = (Uri) getTag(R.id.mms_attachment_icon);
                mPlayerButton.play(uri);
            }
        }
    }

    @Override
    public final void onPlaybackStarted() {
        mDurationView.setVisibility(GONE);
        mChronometer.setVisibility(VISIBLE);
        // Base is the current elapsed time, so the chronometer counts up from zero for each
        // playback.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        // Only received messages get the sent-bubble tint on start, so setReceivedMessage must be
        // called before playback.
        if (mReceivedMessage) {
            mPlayerButton.setBackgroundTintList(ColorStateList.valueOf(
                    UiConfig.getSentBubbleTintColor(getContext())));
        }
    }

    @Override
    public final void onPlaybackEnded() {
        mChronometer.setVisibility(GONE);
        mDurationView.setVisibility(VISIBLE);
        mChronometer.stop();
    }

    @Override
    public final void onPlaybackFailed() {
        // On failure the duration comes back and the user is told by a toast.
        mChronometer.setVisibility(GONE);
        mDurationView.setVisibility(VISIBLE);
        ToastUtil.showToast(getContext(),
                R.string.conversations_strings_inbox_preview_play_audio_failed,
                0, 0);
    }

    public void setReceivedMessage(boolean isReceivedMessage) {
        mReceivedMessage = isReceivedMessage;
    }
}
