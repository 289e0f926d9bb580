/*
 * Opens the inline audio recorder picker from the attachment bar once recording and storage
 * permissions are held, and turns a finished recording into an audio Attachment. A click with no
 * parent does nothing; otherwise the permissions are checked and, if missing, requested, and the
 * picker is toggled only on a grant. getFragment wires this action as the recorder's callback and
 * hands it the parent's attachment target, so recordings come back through attachAudio.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.audio.InlineAudioFragment;
import com.sonyericsson.conversations.ui.util.ViewUtils;

import java.util.ArrayList;

/**
 * Action for creating an audio attachment.
 */
public final class AudioAction extends AttachmentBarAction implements AttachmentBarAction.ExpandablePicker,
        InlineAudioFragment.Callback {

    @Override
    public void handleButtonClicked() {
        if (getParent() == null) {
            return;
        }
        // Both permissions are checked and requested as one set; a denied request leaves the
        // picker closed with nothing further done.
        final ArrayList<String> permissions = new ArrayList<>(2);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PermissionUtils.hasPermissions(getParent().getActivity(), permissions)) {
            startAudioFragment();
        } else {
            PermissionUtils.handleMultiplePermissionsRequest(
                    getParent().getActivity(), permissions, new PermissionUtils.PermissionsCallback() {
                @Override
                public void onMultiplePermissionsResponse(final boolean permissionGranted) {
                    if (permissionGranted) {
                        startAudioFragment();
                    }
                }
            });
        }
    }

    void startAudioFragment() {
        // Toggles rather than opens the picker, passing this action's own menu entry.
        getParent().togglePicker(mMenuItemEnum);
    }

    @Override
    public Fragment getFragment() {
        final InlineAudioFragment apl = new InlineAudioFragment();
        apl.mCallback = this;
        apl.mAttachmentTarget = getParent().mAttachmentTarget;
        return apl;
    }

    @Override
    public void attachAudio(final Uri audioPath) {
        // The recording is offered to the media scanner before being sent as an audio attachment
        // along with the current portrait flag.
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(audioPath);
        getParent().getContext().sendBroadcast(intent);
        final Attachment.Builder builder = new Attachment.Builder();
        builder.mNewUri = audioPath;
        builder.mNewIsAudio = true;
        getParent().sendAttachment(builder.build(), ViewUtils.isPortraitMode());
    }
}
