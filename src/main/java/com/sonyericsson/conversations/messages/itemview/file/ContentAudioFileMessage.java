/*
 * Plays an audio file message inline. It reuses the generic file bubble but hides the file icon
 * and shows a play button and a chronometer in its place. Taps on the button toggle playback, and
 * the button's playback callbacks swap the file size label for a running elapsed-time counter and
 * back again.
 */
package com.sonyericsson.conversations.messages.itemview.file;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Chronometer;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.audio.AudioAttachmentPlayButton;

public class ContentAudioFileMessage extends ContentFileMessage
        implements AudioAttachmentPlayButton.PlaybackListener {
    private AudioAttachmentPlayButton mPlayerButton;
    private Chronometer mChronometer;

    public ContentAudioFileMessage(Context context) {
        super(context);
    }

    public ContentAudioFileMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentAudioFileMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // super runs first so the inherited icon and size views are already looked up before they
        // are hidden or changed here.
        super.onFinishInflate();
        mFileIconView.setVisibility(GONE); // Don't show file icon
        mPlayerButton = (AudioAttachmentPlayButton) findViewById(R.id.audio_player_button);
        mChronometer = (Chronometer) findViewById(R.id.audio_player_chronometer);
        mPlayerButton.setVisibility(VISIBLE);
        mPlayerButton.setPlaybackListener(this);
        mPlayerButton.setOnClickListener(this);
        mPlayerButton.swapTintsOnPlayback();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.audio_player_button) {
            // A tap while playing stops playback. Otherwise playback starts from the bound
            // message's file URI.
            if (mPlayerButton.isPlaying()) {
                mPlayerButton.stop();
            } else {
                mPlayerButton.play(mJoynMessage.getFileUri());
            }
        }
    }

    @Override
    public final void onPlaybackStarted() {
        mFileSizeTextView.setVisibility(GONE);
        mChronometer.setVisibility(VISIBLE);
        // Setting the base to the current elapsed time makes the counter start from zero on each
        // playback.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();

        if (mJoynMessage.isReceivedMessage()) {
            // Received messages use the sent bubble tint for the play button.
            mPlayerButton.setBackgroundTintList(ColorStateList.valueOf(
                          UiConfig.getSentBubbleTintColor(getContext())));
        }
    }

    @Override
    public final void onPlaybackEnded() {
        mFileSizeTextView.setVisibility(VISIBLE);
        mChronometer.setVisibility(GONE);
        mChronometer.stop();
    }

    @Override
    public final void onPlaybackFailed() {
        // On failure the size label comes back and the counter is hidden, the same visible end
        // state as onPlaybackEnded.
        mChronometer.setVisibility(GONE);
        mFileSizeTextView.setVisibility(VISIBLE);
    }
}
