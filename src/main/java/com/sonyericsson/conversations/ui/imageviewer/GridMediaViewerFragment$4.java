package com.sonyericsson.conversations.ui.imageviewer;

import android.view.View;

final class GridMediaViewerFragment$4 implements View.OnClickListener {
    final GridMediaViewerFragment this$0;

    GridMediaViewerFragment$4(GridMediaViewerFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(View v) {
        // Passes the clicked view's root view, which carries the tagged image data set by the
        // slideshow runnable.
        this.this$0.openThumbnail(v.getRootView());
    }
}
