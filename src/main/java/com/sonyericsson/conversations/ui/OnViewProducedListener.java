package com.sonyericsson.conversations.ui;

import android.view.View;

import com.android.mms.model.SlideModel;

/**
 * Listener notified when a view has been produced for a slide.
 */

interface OnViewProducedListener {

    /**
     * Called with the produced view and the slide it was built from.
     */
    void onViewProduced(View view, SlideModel slideModel);

}
