/*
 * Opens the inline camera picker from the attachment bar once camera, storage and audio
 * permissions are held, and sends each captured photo or video as an Attachment. A click with no
 * parent does nothing; otherwise missing permissions are requested, and the picker is toggled only
 * when the request is granted. getFragment wires this action as the camera fragment's callback and
 * hands it the parent's attachment target. Captures therefore come back through attachImage and
 * attachVideo, and full-screen requests through setFullScreen.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.Manifest;
import android.app.Fragment;
import android.net.Uri;

import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.camera.InlineCameraFragment;
import com.sonyericsson.conversations.ui.util.ViewUtils;

import java.util.ArrayList;

/**
 * Action for taking a picture or recording a video with the inline camera.
 */
public final class CameraAction extends AttachmentBarAction implements AttachmentBarAction.ExpandablePicker,
        InlineCameraFragment.Callback {

    @Override
    public void handleButtonClicked() {
        if (getParent() == null) {
            return;
        }
        final ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // All three permissions are checked and requested as one set, and a single grant result
        // decides whether the picker opens.
        permissions.add(Manifest.permission.RECORD_AUDIO);
        if (PermissionUtils.hasPermissions(getParent().getActivity(), permissions)) {
            startCameraFragment();
        } else {
            PermissionUtils.handleMultiplePermissionsRequest(getParent().getActivity(), permissions,
                    new PermissionUtils.PermissionsCallback() {
                        @Override
                        public void onMultiplePermissionsResponse(final boolean permissionGranted) {
                            if (permissionGranted) {
                                startCameraFragment();
                            }
                        }
                    });
        }
    }

    void startCameraFragment() {
        // Toggles rather than opens the picker, passing this action's own menu entry.
        getParent().togglePicker(mMenuItemEnum);
    }

    @Override
    public Fragment getFragment() {
        final InlineCameraFragment cameraFragment = new InlineCameraFragment();
        cameraFragment.mCallback = this;
        cameraFragment.mAttachmentTarget = getParent().mAttachmentTarget;
        return cameraFragment;
    }

    @Override
    public void attachImage(final Uri imagePath) {
        // Each photo is offered to the media scanner before sending, then added as an image
        // together with the current portrait flag.
        getParent().getContext().sendBroadcast(IntentFactory.getMediaScanIntent(imagePath));
        final Attachment.Builder builder = new Attachment.Builder();
        builder.mNewUri = imagePath;
        builder.mNewIsImage = true;
        getParent().sendAttachment(
                builder.build(),
                ViewUtils.isPortraitMode());
    }

    @Override
    public void attachVideo(final Uri videoPath) {
        // Same flow as attachImage, but the attachment is flagged as video.
        getParent().getContext().sendBroadcast(IntentFactory.getMediaScanIntent(videoPath));
        final Attachment.Builder builder = new Attachment.Builder();
        builder.mNewUri = videoPath;
        builder.mNewIsVideo = true;
        getParent().sendAttachment(
                builder.build(),
                ViewUtils.isPortraitMode());
    }

    @Override
    public void setFullScreen(final boolean fullScreen) {
        // Full-screen changes from the camera are forwarded unchanged to the parent.
        getParent().setFullScreen(fullScreen);
    }
}
