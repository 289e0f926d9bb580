/*
 * Lets the user draw a sketch in an external sketch activity and attaches the returned image. The
 * action is available only when the sketch intent resolves to an enabled activity. A click
 * requires WRITE_EXTERNAL_STORAGE, requesting it if missing, and then starts the sketch activity
 * for a result.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.PackageUtil;

public final class SketchAction extends AttachmentBarAction {

    @Override
    public final boolean isAvailable(Context context) {
        IntentFactory factory = IntentFactory.getFactory();
        return PackageUtil.isActivityEnabled(context, factory.getSketchIntent());
    }

    @Override
    public final void handleButtonClicked() {
        if (PermissionUtils.hasPermission(getParent().getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            IntentFactory factory = IntentFactory.getFactory();
            // The sketch intent is fetched fresh from IntentFactory on both the direct path and
            // the granted path.
            getParent().requestResult(mMenuItemEnum, factory.getSketchIntent());
        } else {
            PermissionUtils.handleOptionalPermissionRequest(getParent().getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionResponse(boolean isGranted) {
                            // A denied request launches nothing.
                            if (isGranted) {
                                IntentFactory factory = IntentFactory.getFactory();
                                getParent().requestResult(mMenuItemEnum, factory.getSketchIntent());
                            }
                        }
                    });
        }
    }

    @Override
    public final void handleActivityResult(int resultCode, Intent data) {
        // Only a successful result with a data URI is attached, as an image; cancellation or a
        // missing URI does nothing.
        if (resultCode == Activity.RESULT_OK && data.getData() != null) {
            Uri uri = data.getData();
            Attachment.Builder builder = new Attachment.Builder();
            builder.mNewUri = uri;
            builder.mNewIsImage = true;
            getParent().sendAttachment(builder.build(), ViewUtils.isPortraitMode());
        }
    }
}
