package com.sonyericsson.conversations.ui.camera;

/**
 * Stops the running video recording
 */
final class InlineCameraController$8$1 implements Runnable {
    final InlineCameraController$8 mOuter;

    InlineCameraController$8$1(InlineCameraController$8 outer) {
        mOuter = outer;
    }

    @Override
    public final void run() {
        // Posted so the recorder is stopped from the main thread.
        mOuter.mController.stopVideo();
    }
}
