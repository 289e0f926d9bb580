/*
 * Loads the shutter click and video-start sounds into the controller's MediaActionSound when run;
 * init posts it to the background thread, so loading happens off the caller's thread.
 */
package com.sonyericsson.conversations.ui.camera;

import android.media.MediaActionSound;

/**
 * Preloads the sounds played by the camera
 */
final class CameraSoundsPreloader implements Runnable {
    final InlineCameraController mController;

    CameraSoundsPreloader(InlineCameraController controller) {
        mController = controller;
    }

    @Override
    public final void run() {
        mController.mShutterSound.load(MediaActionSound.SHUTTER_CLICK);
        mController.mShutterSound.load(MediaActionSound.START_VIDEO_RECORDING);
    }
}
