/*
 * Calls stopVideo on the main thread when RecordingLimitListener reports a reached recording
 * limit.
 */
package com.sonyericsson.conversations.ui.camera;

/**
 * Stops the running video recording
 */
final class RecordingStopper implements Runnable {
    final RecordingLimitListener mOuter;

    RecordingStopper(RecordingLimitListener outer) {
        mOuter = outer;
    }

    @Override
    public final void run() {
        mOuter.mController.stopVideo();
    }
}
