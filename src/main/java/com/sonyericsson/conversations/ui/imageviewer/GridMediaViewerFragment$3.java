package com.sonyericsson.conversations.ui.imageviewer;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.forklift.HeavyTask;
import com.velnenor.forklift.OnComplete0;

final class GridMediaViewerFragment$3 extends HeavyTask {
    final GridMediaViewerFragment this$0;

    GridMediaViewerFragment$3(GridMediaViewerFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onBackground() throws Exception {
        Draft draft = ApiHolder.getApis().getDraftsManager().getScheduledDraft(this.this$0.mScheduledDraftId);
        if (draft == null) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Cannot find scheduled message in db. Returning.");
            }
            return;
        }
        // The participant name is resolved on the background thread; only the title update is
        // deferred to completion.
        final String expectedTitle = ParticipantUtils.getParticipantNameForGridViewer(draft.getParticipants());
        // The title callback is set only when the draft exists, so a missing draft leaves the
        // toolbar title unchanged.
        this.mOnCompleteImpl = new OnComplete0() {
            @Override
            public final void onComplete() {
                GridMediaViewerFragment$3.this.this$0.mToolbar.setTitle(expectedTitle);
            }
        };
    }
}
