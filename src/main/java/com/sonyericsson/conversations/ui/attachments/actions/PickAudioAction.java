/*
 * Picks an audio clip with the audio picker and attaches it as audio. The picker intent is built
 * once per click, before the WRITE_EXTERNAL_STORAGE check, so the same intent is launched either
 * directly or from the grant callback.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.Manifest;
import android.content.Intent;

import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.util.ViewUtils;

public final class PickAudioAction extends AttachmentBarAction {

    @Override
    public final void handleButtonClicked() {
        IntentFactory factory = IntentFactory.getFactory();
        final Intent intent = factory.getAudioPicker(getParent().getContext());
        if (PermissionUtils
                .hasPermission(getParent().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getParent().requestResult(mMenuItemEnum, intent);
        } else {
            final PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
                @Override
                public void onPermissionResponse(boolean isGranted) {
                    // A denial leaves the picker unopened.
                    if (isGranted) {
                        getParent().requestResult(mMenuItemEnum, intent);
                    }
                }
            };
            PermissionUtils.handleOptionalPermissionRequest(getParent().getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
        }
    }

    @Override
    public final void handleActivityResult(int resultCode, Intent data) {
        // The result code is not checked; any result carrying an Intent is attached as audio,
        // using its data URI as is.
        if (data == null) {
            return;
        }
        Attachment.Builder builder = new Attachment.Builder();
        builder.mNewUri = data.getData();
        builder.mNewIsAudio = true;
        getParent().sendAttachment(builder.build(), ViewUtils.isPortraitMode());
    }
}
