package com.sonyericsson.conversations.ui.imageviewer;

import com.sonyericsson.conversations.util.ImageHandler;

final class GridMediaViewerFragment$5 implements Runnable {
    final GridMediaViewerFragment this$0;

    GridMediaViewerFragment$5(GridMediaViewerFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Picks a uniformly random index in [0, size); with 4 images, Math.random() of 0.9 gives
        // index 3. An empty list would make get() throw.
        int index = (int) (Math.random() * this.this$0.mImages.size());
        MediaViewerData data = (MediaViewerData) this.this$0.mImages.get(index);
        // The data is tagged on the root view so a click handler can find which image is currently
        // shown.
        this.this$0.mRandomImage.getRootView().setTag(data);
        ImageHandler.loadImage(this.this$0.mRequestManager, data.mImageUri, this.this$0.mRandomImage);
        // Reposts itself, so a new random image appears every 5 seconds until the callback is
        // removed from the handler.
        this.this$0.mHandler.postDelayed(this, 5000L);
    }
}
