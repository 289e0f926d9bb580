/*
 * Forwards a click on any view it is attached to into ViewUtils.handleAttachmentItemClick, passing
 * the activity together with the content type and URI of the pile item given at construction.
 */
package com.sonyericsson.conversations.ui.pileview;

import android.view.View;

import com.sonyericsson.conversations.ui.util.ViewUtils;

final class AdapterItemClickListener implements View.OnClickListener {
    private final ExpandedPileViewActivity activity;

    private final PileItem item;

    AdapterItemClickListener(ExpandedPileViewActivity activity, PileItem pileItem) {
        this.activity = activity;
        this.item = pileItem;
    }

    @Override
    public final void onClick(View view) {
        ViewUtils.handleAttachmentItemClick(
                activity, item.getContentType(), item.getUri(), view);
    }
}
