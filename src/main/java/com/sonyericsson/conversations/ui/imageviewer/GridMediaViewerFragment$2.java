package com.sonyericsson.conversations.ui.imageviewer;

import android.view.View;

final class GridMediaViewerFragment$2 implements View.OnClickListener {
    final GridMediaViewerFragment this$0;

    GridMediaViewerFragment$2(GridMediaViewerFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(View v) {
        // The grid's back control routes through the activity's back handling rather than popping
        // the fragment itself.
        this.this$0.getActivity().onBackPressed();
    }
}
