/*
 * Attaches an arbitrary file picked from a document picker and classifies it by MIME type. The
 * action is offered only when RCSe is configured and the current composer can send IM text. A
 * click checks WRITE_EXTERNAL_STORAGE, asking for it if needed, and doAction launches the picker.
 * handleActivityResult then builds an image, video, audio or generic file attachment and sends it
 * to the parent.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.velnenor.conversations.util.MediaUtil;

public final class FileAction extends AttachmentBarAction {

    @Override
    public final boolean isAvailable(Context context) {
        // Needs both RCSe configuration and a ConversationListActivity context whose composer is
        // non-null and IM text capable; any other context yields false.
        if (UiConfig.isRcseConfigured() && context instanceof ConversationListActivity) {
            Composer composer = ((ConversationListActivity) context).mUiController.mComposer;
            return composer != null && composer.isImTextCapable();
        }
        return false;
    }

    @Override
    public final void handleButtonClicked() {
        // Clicks with no parent or no context are ignored.
        if (getParent() == null) {
            return;
        }
        Context context = getParent().getContext();
        if (context == null) {
            return;
        }
        if (PermissionUtils
                .hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            doAction();
        } else {
            // On denial the picker is never opened.
            PermissionUtils.handleOptionalPermissionRequest(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionResponse(boolean isGranted) {
                            if (isGranted) {
                                doAction();
                            }
                        }
                    });
        }
    }

    /**
     * Launches the file document picker for a result; called once the storage permission is held
     * or granted.
     */
    void doAction() {
        IntentFactory factory = IntentFactory.getFactory();
        getParent().requestResult(mMenuItemEnum, factory.getFileDocumentPicker());
    }

    @Override
    public final void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data.getData() != null) {
            Attachment.Builder builder = new Attachment.Builder();
            builder.mNewUri = data.getData();
            final Attachment attachment;
            // The MIME type is resolved through the application context; an empty or missing type
            // falls back to a generic file.
            final String mimeType = MediaUtil
                    .getMimeType(ConversationsApp.getAppContext(), data.getData());
            if (TextUtils.isEmpty(mimeType)) {
                builder.mNewIsFile = true;
                attachment = builder.build();
            } else {
                // Checked in order image, video, audio; application/ogg also counts as audio, and
                // anything else, e.g. application/pdf, becomes a generic file.
                if (ContentType.isImageType(mimeType)) {
                    builder.mNewIsImage = true;
                } else if (ContentType.isVideoType(mimeType)) {
                    builder.mNewIsVideo = true;
                } else if (ContentType.isAudioType(mimeType)
                        || "application/ogg".equalsIgnoreCase(mimeType)) {
                    builder.mNewIsAudio = true;
                } else {
                    builder.mNewIsFile = true;
                }
                attachment = builder.build();
            }

            getParent().sendAttachment(attachment, ViewUtils.isPortraitMode());
        }
    }
}
