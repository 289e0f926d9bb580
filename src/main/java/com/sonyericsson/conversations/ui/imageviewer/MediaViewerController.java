package com.sonyericsson.conversations.ui.imageviewer;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.util.SaveMessageContentListener;
import com.sonyericsson.conversations.ui.util.SaveMmsMessageContent;
import com.velnenor.conversations.util.MediaUtil;

/**
 * The controller of the media viewer. It hosts the media view fragments, manages
 * state changes and acts on user input. The grid-/detail viewer fragment that is visible is
 * informing this controller of wanted state changes through the interface
 * they are implementing, please see the class headers for the respective fragments.
 */
public final class MediaViewerController
    implements DetailMediaViewerFragment.DetailMediaViewerEvents,
    GridMediaViewerFragment.GridMediaViewerEvents {

    private MediaViewerActivity mActivity;
    private FragmentManager mFragmentManager;

    /**
     * Kept after removal until hidden again, so a repeated show call reuses this instance and
     * ignores the new arguments.
     */
    DetailMediaViewerFragment mDetailMediaViewFragment;
    GridMediaViewerFragment mGridMediaViewerFragment;
    /**
     * Handed to every detail fragment created here; it is never assigned in this class, so it must
     * be set before the first detail view is shown.
     */
    RequestManager mRequestManager;

    /**
     * Construct this controller.
     * @param activity The hosting activity
     */
    public MediaViewerController(final MediaViewerActivity activity) {
        mActivity = activity;
        mFragmentManager = mActivity.getFragmentManager();
    }

    /**
     * Display or remove the detail media viewer fragment on top of whatever previously there was.
     * @param visible if the fragment should be visible or not
     * @param args if visible is true, the arguments for the fragment
     */
    final void setDetailMediaViewerFragmentVisibility(final boolean visible, final Bundle args) {
        if (visible) {
            if (mDetailMediaViewFragment == null) {
                mDetailMediaViewFragment = createDetailMediaViewerFragment(args);
            }

            // The instance can exist but not be visible, for example while it is still being
            // committed; only then is a new replace issued.
            if (!isDetailMediaViewerFragmentVisible()) {
                // The callback is set before commit so the fragment can report events as soon as
                // it attaches.
                mDetailMediaViewFragment.mCallback = this;
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                // Replace, not add: only one viewer fragment sits in the content container at a
                // time.
                ft.replace(android.R.id.content, mDetailMediaViewFragment);
                ft.commit();
            }
        } else {
            // A fragment that was never added has nothing to remove, and its reference is kept in
            // that case.
            if (mDetailMediaViewFragment != null && mDetailMediaViewFragment.isAdded()) {
                // remove the currently added DetailMediaViewerFragment
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.remove(mDetailMediaViewFragment);
                ft.commit();
                // Runs the removal right away, so the fragment is detached before the reference is
                // cleared and before any following replace is queued.
                mFragmentManager.executePendingTransactions();
                // Clearing the reference makes the next show call build a fresh fragment from new
                // arguments.
                mDetailMediaViewFragment = null;
            }

        }
    }

    /**
     * Display or remove the grid media viewer fragment on top of whatever previously there was.
     * @param visible if the fragment should be visible or not
     * @param args if visible is true, the arguments for the fragment
     */
    final void setGridMediaViewerFragmentVisibility(final boolean visible, final Bundle args) {
        if (visible) {
            if (mGridMediaViewerFragment == null) {
                mGridMediaViewerFragment = GridMediaViewerFragment.newInstance(args);
            }

            if (!isGridMediaViewerFragmentVisible()) {
                // The detail view is torn down first, so returning to the grid never leaves a
                // stale detail fragment or its arguments behind.
                setDetailMediaViewerFragmentVisibility(false, null);
                mGridMediaViewerFragment.mCallback = this;
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.replace(android.R.id.content, mGridMediaViewerFragment);
                ft.commit();
            }
        } else {
            // Mirrors the detail case; a grid fragment that was never added keeps its reference.
            if (mGridMediaViewerFragment != null && mGridMediaViewerFragment.isAdded()) {
                // remove the currently added GridMediaViewFragment
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.remove(mGridMediaViewerFragment);
                ft.commit();
                mFragmentManager.executePendingTransactions();
                mGridMediaViewerFragment = null;
            }
        }
    }

    /**
     * Create a new DetailMediaViewerFragment
     * @param arguments the arguments
     * @return the fragment
     */
    private DetailMediaViewerFragment createDetailMediaViewerFragment(final Bundle arguments) {
        return DetailMediaViewerFragment.newInstance(arguments, mRequestManager);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleGridViewClick(final Bundle args) {
        setGridMediaViewerFragmentVisibility(true, args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void saveMedia(final Uri imageUri, final String mimeType,
            final SaveMessageContentListener listener) {
        // The task is built up front so both the direct path and the permission callback run the
        // same instance.
        final SaveMmsMessageContent saveMmsContentTask
                = new SaveMmsMessageContent(mActivity, null, imageUri, mimeType, listener);

        if (PermissionUtils.hasPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            saveMmsContentTask.execute();
        } else {
            PermissionUtils.handleOptionalPermissionRequest(mActivity,
                    "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionResponse(boolean isGranted) {
                            // A denied request ends without saving and without calling the
                            // listener.
                            if (isGranted) {
                                saveMmsContentTask.execute();
                            }
                        }
                    }
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void shareMedia(final Uri imageUri) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/*");
        // A file URI is passed through the conversion helper before it is handed to the receiving
        // app.
        intent.putExtra(Intent.EXTRA_STREAM, MediaUtil.checkAndConvertFileUri(mActivity, imageUri));
        mActivity.startActivity(intent);
    }

    /**
     * Opens the detail view of the message. The thumbnail view screen location,
     * width and height are passed to the detail view.
     * @param thumbnail the thumbnail that was clicked
     * @param threadId the thread id of the conversation
     * @param conversationId the conversationId
     * @param scheduledDraftId if this is a draft, the scheduled draft id
     */
    final void loadDetailMediaViewer(
            final View thumbnail, final long threadId,
            final ConversationId conversationId, final long scheduledDraftId) {
        Bundle args = new Bundle();
        int[] screenLocation = new int[2];
        // The thumbnail's tag must hold a MediaViewerData; any other tag throws
        // ClassCastException, and a null tag causes a NullPointerException below.
        MediaViewerData imageData = (MediaViewerData) thumbnail.getTag();
        // Screen position and size let the detail view start from the thumbnail's place on screen.
        thumbnail.getLocationOnScreen(screenLocation);

        args.putIntArray("media_viewer_thumbnail_xy", screenLocation);
        args.putInt("media_viewer_thumbnail_width", thumbnail.getWidth());
        args.putInt("media_viewer_thumbnail_height", thumbnail.getHeight());
        args.putParcelable("IMG_URI", imageData.mImageUri);
        args.putString("IMG_CONTENT_TYPE", imageData.mContentType);
        args.putLong("thread_id", threadId);
        args.putSerializable("conversation_id", conversationId);
        args.putLong("media_viewer_scheduled_draft_id", scheduledDraftId);

        setDetailMediaViewerFragmentVisibility(true, args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleThumbnailClick(final View thumbnail, final long threadId,
            final ConversationId conversationId, final long scheduledDraftId) {
        // Reading the media needs storage read access; if the user denies it, the detail viewer is
        // not opened.
        if (!PermissionUtils.hasPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE")) {
            PermissionUtils.handleOptionalPermissionRequest(mActivity,
                    "android.permission.READ_EXTERNAL_STORAGE", new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionResponse(boolean isGranted) {
                            if (isGranted) {
                                loadDetailMediaViewer(thumbnail, threadId, conversationId,
                                        scheduledDraftId);
                            }
                        }
                    }
            );
        } else {
            loadDetailMediaViewer(thumbnail, threadId, conversationId, scheduledDraftId);
        }
    }

    /**
     * Check if the grid media viewer (media viewer showing all images in a conversation) is
     * visible or not.
     * @return true if the grid media viewer is visible
     */
    final boolean isGridMediaViewerFragmentVisible() {
        // Requires both a reference and isVisible(); an added fragment that is hidden or not yet
        // shown counts as not visible.
        return mGridMediaViewerFragment != null && mGridMediaViewerFragment.isVisible();
    }

    /**
     * Check if the detail media viewer is visible or not.
     * @return true if the detail media viewer is visible
     */
    final boolean isDetailMediaViewerFragmentVisible() {
        return mDetailMediaViewFragment != null && mDetailMediaViewFragment.isVisible();
    }
}
