/*
 * Shows an image viewer for a conversation. It starts only when the launch extras carry an IMG_URI
 * parcelable. It creates a MediaViewerController, gives it a Glide RequestManager and opens the
 * detail fragment with the launch bundle. When a conversation id is present, it starts a loader
 * that gathers the conversation's images. Results are kept in mData and passed on to
 * mMediaViewerDataLoadEventCallback. Back, multi-window and focus events go to whichever
 * controller fragment is visible.
 */
package com.sonyericsson.conversations.ui.imageviewer;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.velnenor.conversations.debug.LogUtil;

import java.util.List;

public class MediaViewerActivity extends Activity implements LoaderManager.LoaderCallbacks<List<MediaViewerData>> {
    /**
     * Last list from the loader; null before the first load finishes and again after a loader
     * reset.
     */
    List<MediaViewerData> mData;
    /**
     * Gets loader events when set; while null, results are only stored in mData.
     */
    MediaViewerDataLoadEvents mMediaViewerDataLoadEventCallback;
    private ConversationId mConversationId;
    private MediaViewerController mMediaViewerController;
    private long mScheduledDraftId;
    private long mThreadId;

    /**
     * Mirrors the two loader callbacks, so a listener learns of new image lists and of resets
     * without touching the loader itself.
     */
    interface MediaViewerDataLoadEvents {
        void loadFinished(List<MediaViewerData> list);

        void loadReset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // On this early exit mMediaViewerController stays null, which is why every later callback
        // checks it before use.
        if (bundle == null || bundle.getParcelable("IMG_URI") == null) {
            LogUtil.e("Image Uri should not be null, finishing activity");
            finish();
            return;
        }
        this.mMediaViewerController = new MediaViewerController(this);
        RequestManager mediaRequestManager = Glide.with(this);
        MediaViewerController mediaViewerController = this.mMediaViewerController;
        mediaViewerController.mRequestManager = mediaRequestManager;
        if (bundle != null) {
            // Both fragments are hidden first so that the detail fragment ends up as the only one
            // shown.
            this.mMediaViewerController.setDetailMediaViewerFragmentVisibility(false, null);
            this.mMediaViewerController.setGridMediaViewerFragmentVisibility(false, null);
        }
        this.mMediaViewerController.setDetailMediaViewerFragmentVisibility(true, bundle);
        // Missing keys read as 0 for both longs; the loader treats any draft id other than -1 as a
        // scheduled draft.
        this.mScheduledDraftId = bundle.getLong("media_viewer_scheduled_draft_id");
        this.mThreadId = bundle.getLong("thread_id");
        this.mConversationId = (ConversationId) bundle.getSerializable("conversation_id");
        // Without a conversation id no loader starts, so mData stays null and the callback is
        // never called.
        if (this.mConversationId != null) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.mMediaViewerController != null) {
            boolean consumed = false;
            // The detail fragment takes the back press when visible; otherwise default handling
            // finishes the activity. With no controller, back does nothing.
            if (this.mMediaViewerController.isDetailMediaViewerFragmentVisible()) {
                this.mMediaViewerController.mDetailMediaViewFragment.onBackPressed();
                consumed = true;
            }
            if (!consumed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (this.mMediaViewerController != null) {
            MediaViewerController mediaViewerController = this.mMediaViewerController;
            // The controller gives up its fragment references so it holds no views past this
            // activity.
            mediaViewerController.mDetailMediaViewFragment = null;
            mediaViewerController.mGridMediaViewerFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (this.mMediaViewerController != null) {
            // Only one fragment is told, and the detail fragment wins if both report visible.
            if (this.mMediaViewerController.isDetailMediaViewerFragmentVisible()) {
                this.mMediaViewerController.mDetailMediaViewFragment.onMultiWindowModeChanged(isInMultiWindowMode);
            } else if (this.mMediaViewerController.isGridMediaViewerFragmentVisible()) {
                this.mMediaViewerController.mGridMediaViewerFragment.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.mMediaViewerController != null && this.mMediaViewerController.isDetailMediaViewerFragmentVisible()) {
            this.mMediaViewerController.mDetailMediaViewFragment.updateStatusBarHeight();
        }
    }

    @Override
    public Loader<List<MediaViewerData>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the loader gets the application context and the three
        // values read in onCreate.
        return new MediaViewerAsyncTaskLoader(getApplicationContext(), this.mThreadId, this.mConversationId, this.mScheduledDraftId);
    }

    @Override
    public void onLoadFinished(Loader<List<MediaViewerData>> loader, List<MediaViewerData> data) {
        this.mData = data;
        if (this.mMediaViewerDataLoadEventCallback != null) {
            this.mMediaViewerDataLoadEventCallback.loadFinished(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MediaViewerData>> loader) {
        this.mData = null;
        if (this.mMediaViewerDataLoadEventCallback != null) {
            this.mMediaViewerDataLoadEventCallback.loadReset();
        }
    }
}
