/*
 * Offers device media inline through an expandable GalleryGridFragment, or through an external
 * album or image-and-video picker. The button toggles the inline picker once READ_EXTERNAL_STORAGE
 * is held. getFragment creates the grid and registers for attachment-pile changes. The grid then
 * calls back here to ask whether a URI is already attached, to add or remove media, and to launch
 * the external picker from its FAB. Images and videos become the matching Attachment kind and go
 * to the parent's sendAttachment.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.gallery.GalleryGridFragment;
import com.sonyericsson.conversations.ui.gallery.GalleryGridRefreshRunnable;
import com.sonyericsson.conversations.ui.gallery.MediaStoreData;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.PackageUtil;
import com.velnenor.conversations.debug.ErrorUtil;

public final class GalleryAction extends AttachmentBarAction implements
        AttachmentBarAction.ExpandablePicker,
        GalleryGridFragment.GalleryGridCallback {

    /**
     * Set only by getFragment; updateSelectedFileUriSet relies on the fragment having been created
     * first.
     */
    private GalleryGridFragment mGalleryGridFragment;

    /**
     * Non-video results from the external picker and every inline IMAGE selection are attached
     * as an image.
     */
    private static Attachment buildGalleryImageAttachment(Uri uri) {
        Attachment.Builder builder = new Attachment.Builder();
        builder.mNewUri = uri;
        builder.mNewIsImage = true;
        return builder.build();
    }

    @Override
    public final void handleButtonClicked() {
        // A click without a parent is ignored.
        if (getParent() == null) {
            return;
        }
        if (PermissionUtils.hasPermission(getParent().getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            getParent().togglePicker(mMenuItemEnum);
        } else {
            PermissionUtils.handleOptionalPermissionRequest(getParent().getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionResponse(boolean isGranted) {
                            // The parent is checked again inside the callback before toggling the
                            // picker.
                            if (isGranted && getParent() != null) {
                                getParent().togglePicker(mMenuItemEnum);
                            }
                        }
                    });
        }
    }

    @Override
    public final void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            // The content resolver's MIME type decides the kind: a type starting with video/ gives
            // a video attachment.
            String mimeType = uri != null
                    ? getParent().getActivity().getContentResolver().getType(uri) : null;
            if (mimeType != null && mimeType.startsWith("video/")) {
                Attachment.Builder builder = new Attachment.Builder();
                builder.mNewUri = uri;
                builder.mNewIsVideo = true;
                getParent().sendAttachment(builder.build(), ViewUtils.isPortraitMode());
                return;
            }
            // Everything else, including an unknown type or a null URI, is attached as an image.
            getParent().sendAttachment(buildGalleryImageAttachment(uri),
                    ViewUtils.isPortraitMode());
        }
    }

    @Override
    public final Fragment getFragment() {
        // Each call creates a new fragment that takes this action as its callback, and registers
        // the pile-change listener on the attachment target.
        mGalleryGridFragment = new GalleryGridFragment();
        mGalleryGridFragment.mCallback = this;
        getParent().mAttachmentTarget.addPileItemChangedListener(mOnMapChangeListener);
        return mGalleryGridFragment;
    }

    @Override
    public final void galleryMediaRemoved(Uri uri) {
        getParent().mAttachmentTarget.removeAttachment(uri);
    }

    @Override
    public final void galleryFabClicked() {
        Intent albumIntent;
        IntentFactory factory = IntentFactory.getFactory();
        // The album app's intent is used when its package is installed; otherwise a generic
        // image-and-video picker is used.
        if (PackageUtil.isPackageInstalled(getParent().getActivity(),
                "com.sonyericsson.album")) {
            albumIntent = factory.getAlbumIntent();
        } else {
            albumIntent = factory.getVideoAndImages();
        }
        getParent().requestResult(mMenuItemEnum, albumIntent);
    }

    @Override
    public final boolean galleryMediaExists(Uri uri) {
        return getParent().mAttachmentTarget.galleryMediaExists(uri);
    }

    @Override
    public final void setFullscreen() {
        // Passes false to the parent's setFullScreen.
        getParent().setFullScreen(false);
    }

    @Override
    public final void updateSelectedFileUriSet(Uri uri) {
        // Only an unselected URI triggers a refresh, and only when the grid view exists. The
        // refresh is posted to the grid view rather than run directly.
        if (!galleryMediaExists(uri)) {
            // Uri is not selected - update selections and refresh view.
            GalleryGridFragment fragment = mGalleryGridFragment;
            if (fragment.mGridView != null) {
                fragment.mGridView.post(new GalleryGridRefreshRunnable(fragment));
            }
        }
    }

    @Override
    public final boolean galleryMediaSelected(Uri uri, MediaStoreData.MediaStoreType type) {
        switch (type) {
            case IMAGE:
                // Inline selections pass true as the second sendAttachment argument instead of the
                // orientation check used for external results. The parent's boolean result is
                // returned to the grid.
                return getParent().sendAttachment(buildGalleryImageAttachment(uri), true);
            case VIDEO:
                Attachment.Builder builder = new Attachment.Builder();
                builder.mNewUri = uri;
                builder.mNewIsVideo = true;
                return getParent().sendAttachment(builder.build(), true);
            default:
                // Any other media type is reported as unsupported and nothing is attached.
                ErrorUtil.handleUnsupportedCase("Unsupported media type in inline gallery");
                return false;
        }
    }
}
