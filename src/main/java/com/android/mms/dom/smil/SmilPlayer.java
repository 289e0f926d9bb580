package com.android.mms.dom.smil;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.w3c.dom.smil.SMILDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a SMIL document slide by slide on the main thread: each "par" is shown for its duration
 * by sending start, pause and end events to its media elements. When the last slide ends, the
 * document gets DOCUMENT_END_EVENT.
 */
public class SmilPlayer {
    public static final String MEDIA_START_EVENT = "SmilMediaStart";
    public static final String MEDIA_END_EVENT = "SmilMediaEnd";
    public static final String MEDIA_PAUSE_EVENT = "SmilMediaPause";
    public static final String DOCUMENT_END_EVENT = "SimlDocumentEnd";

    private static final int DEFAULT_SLIDE_DURATION = 5000;

    private enum State {
        INITIALIZED, PLAYING, PAUSED, STOPPED, PLAYED
    }

    /**
     * Runs on the main looper, so mSlideEnd always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted once for each started slide. Every path that leaves a slide removes it first, so a
     * stale callback cannot end the next slide.
     */
    private final Runnable mSlideEnd = new Runnable() {
        @Override
        public void run() {
            sendToSlide(MEDIA_END_EVENT);
            if (mSlide + 1 < mSlides.size()) {
                mSlide++;
                beginSlide(0);
            } else {
                // Marks the last slide as fully played, so getCurrentPosition equals getDuration
                // once played.
                mSlidePlayed = getSlideDuration(mSlide);
                mState = State.PLAYED;
                mDocument.dispatchEvent(new SmilEvent(DOCUMENT_END_EVENT));
            }
        }
    };

    private SmilDocumentImpl mDocument;
    private List<SmilElement> mSlides = new ArrayList<SmilElement>();
    private State mState = State.INITIALIZED;
    private int mSlide;
    /** Time played of the current slide before it was last started. */
    private int mSlidePlayed;
    private long mSlideStartedAt;

    /**
     * Takes the document to play. A player that already played keeps its slide and state, so a
     * new document of the same slideshow continues where the old one was.
     */
    public void init(SMILDocument document) {
        mDocument = SmilDocumentImpl.from(document);
        // mSlide is kept, so it can lie past the end of a shorter document. sendToSlide and
        // getCurrentPosition check the bound.
        mSlides = new ArrayList<SmilElement>(mDocument.getBody().getChildNodes());
    }

    /**
     * Plays from the first slide.
     */
    public void play() {
        // Drops a pending slide end so a restart does not end the first slide early.
        mHandler.removeCallbacks(mSlideEnd);
        mSlide = 0;
        if (mSlides.isEmpty()) {
            mState = State.PLAYED;
            // An empty document ends at once, and no media events are sent.
            mDocument.dispatchEvent(new SmilEvent(DOCUMENT_END_EVENT));
            return;
        }
        beginSlide(0);
    }

    /**
     * Continues a paused slideshow, or plays it from the start if it is not playing.
     */
    public void start() {
        if (mState == State.PAUSED) {
            // Posts only the time left: a 5000 ms slide paused after 2000 ms is set to end in 3000
            // ms.
            beginSlide(mSlidePlayed);
        } else if (mState != State.PLAYING) {
            play();
        }
    }

    public void pause() {
        if (mState == State.PLAYING) {
            mHandler.removeCallbacks(mSlideEnd);
            // Adds the time since the last start. Resumed at 2000 ms and paused 1500 ms later
            // gives 3500 ms.
            mSlidePlayed += (int) (SystemClock.uptimeMillis() - mSlideStartedAt);
            sendToSlide(MEDIA_PAUSE_EVENT);
            mState = State.PAUSED;
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mSlideEnd);
        // End events go out only while a slide is shown; once played, the last slide already got
        // one.
        if (mState == State.PLAYING || mState == State.PAUSED) {
            sendToSlide(MEDIA_END_EVENT);
        }
        mState = State.STOPPED;
    }

    /**
     * Shows the media of the current slide again, e.g. after they got a new view.
     */
    public void reload() {
        sendToSlide(MEDIA_START_EVENT);
        if (mState == State.PAUSED) {
            // Media of a paused slide are started so they show, then paused again at once.
            sendToSlide(MEDIA_PAUSE_EVENT);
        }
    }

    public void forwardSlide() {
        moveTo(mSlide + 1);
    }

    public void backSlide() {
        moveTo(mSlide - 1);
    }

    private void moveTo(int slide) {
        // Moves only while playing or paused, and only to a slide that exists; otherwise nothing
        // changes.
        if ((mState != State.PLAYING && mState != State.PAUSED) || slide < 0
                || slide >= mSlides.size()) {
            return;
        }
        mHandler.removeCallbacks(mSlideEnd);
        sendToSlide(MEDIA_END_EVENT);
        mSlide = slide;
        if (mState == State.PLAYING) {
            beginSlide(0);
        } else {
            // A paused player shows the new slide paused at its start, and no slide end is posted.
            mSlidePlayed = 0;
            reload();
        }
    }

    private void beginSlide(int played) {
        mState = State.PLAYING;
        mSlidePlayed = played;
        mSlideStartedAt = SystemClock.uptimeMillis();
        sendToSlide(MEDIA_START_EVENT);
        mHandler.postDelayed(mSlideEnd, getSlideDuration(mSlide) - played);
    }

    private void sendToSlide(String eventType) {
        if (mSlide < mSlides.size()) {
            for (SmilElement media : mSlides.get(mSlide).getChildNodes()) {
                media.dispatchEvent(new SmilEvent(eventType));
            }
        }
    }

    private int getSlideDuration(int slide) {
        return SmilDocumentImpl.parseDuration(mSlides.get(slide).getAttribute("dur"),
                DEFAULT_SLIDE_DURATION);
    }

    /**
     * @return the time played since the start of the first slide, in milliseconds
     */
    public int getCurrentPosition() {
        int position = 0;
        // Adds whole earlier slides. On slide 2 after slides of 5000 and 3000 ms, with 1000 ms
        // played, this gives 9000.
        for (int i = 0; i < mSlide && i < mSlides.size(); i++) {
            position += getSlideDuration(i);
        }
        position += mSlidePlayed;
        if (mState == State.PLAYING) {
            position += (int) (SystemClock.uptimeMillis() - mSlideStartedAt);
        }
        return position;
    }

    /**
     * @return the time all slides take, in milliseconds
     */
    public int getDuration() {
        int duration = 0;
        for (int i = 0; i < mSlides.size(); i++) {
            duration += getSlideDuration(i);
        }
        return duration;
    }

    public boolean isPlayingState() {
        return mState == State.PLAYING;
    }

    public boolean isPausedState() {
        return mState == State.PAUSED;
    }

    public boolean isPlayedState() {
        return mState == State.PLAYED;
    }
}
