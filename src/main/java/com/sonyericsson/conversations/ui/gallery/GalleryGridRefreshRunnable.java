package com.sonyericsson.conversations.ui.gallery;

/**
 * Simple runnable for refreshing grid view data sets.
 */
public final class GalleryGridRefreshRunnable implements Runnable {

    final GalleryGridFragment fragment;

    /**
     * Simple constructor.
     *
     * @param f fragment whose grid is refreshed, can't be null.
     */
    public GalleryGridRefreshRunnable(GalleryGridFragment f) {
        // The fragment is stored without a null check; run would throw if it were null.
        this.fragment = f;
    }

    @Override
    public void run() {
        // The adapter is null until the fragment's view has been created, so an early run does
        // nothing.
        if (fragment.mImageAdapter != null) {
            fragment.mImageAdapter.notifyDataSetChanged();
        }
    }
}
