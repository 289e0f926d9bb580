package com.sonyericsson.conversations.ui.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.PickerStateChangeListener;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarContainer;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.ImageHandler;
import com.velnenor.conversations.util.MediaUtil;

import java.util.List;

/**
 * This fragment shows a grid of images stored in the device.
 */
public final class GalleryGridFragment extends Fragment implements PickerStateChangeListener {

    // Receives gallery selection events
    public GalleryGridCallback mCallback;

    // Adapter for this grid
    ImageAdapter mImageAdapter;

    // RecyclerView holding the images in the gallery
    public RecyclerView mGridView;

    private StaggeredGridLayoutManager mLayoutMgr;

    private RequestManager mRequestManager;

    private LinearLayout mEmptyView;

    private ImageButton mGalleryFab;

    @Override
    public void onResume() {
        super.onResume();
        if (mImageAdapter != null) {
            // Reloads the media list synchronously on the calling thread each time the fragment
            // resumes, so the grid picks up media added while paused.
            mImageAdapter.mMedia = mImageAdapter.mGalleryMediaStoreLoader.loadInBackground();
            mGridView.setAdapter(mImageAdapter);
            mImageAdapter.notifyDataSetChanged();
            // An empty list swaps the grid for the empty view and hides the button; otherwise
            // the grid and button are shown again.
            if (mImageAdapter.getItemCount() == 0) {
                mGridView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mGalleryFab.setVisibility(View.GONE);
            } else {
                mGridView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mGalleryFab.setVisibility(View.VISIBLE);
            }
        }

        // Builds a fresh layout manager so the column count and orientation resources match the
        // current configuration; scroll position is not carried over.
        if (mLayoutMgr != null) {
            mLayoutMgr = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.gallery_columns),
                    getResources().getInteger(R.integer.gallery_orientation));
            mGridView.setLayoutManager(mLayoutMgr);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLayoutMgr != null) {
            // The scroll state is saved before the manager is replaced and restored into the new
            // one, so the visible position survives a rotation.
            Parcelable state = mLayoutMgr.onSaveInstanceState();
            mLayoutMgr = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.gallery_columns),
                    getResources().getInteger(R.integer.gallery_orientation));
            mLayoutMgr.onRestoreInstanceState(state);
            mGridView.setLayoutManager(mLayoutMgr);
        }

        if (ViewUtils.isPortraitMode()) {
            // Assumes mCallback and mImageAdapter are already set; either being null throws here.
            mCallback.setFullscreen();
        }
        mImageAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_grid, container, false);
        mGridView = (RecyclerView) v.findViewById(R.id.gallery_recycler_view);
        mEmptyView = (LinearLayout) v.findViewById(R.id.empty_gallery);
        mGalleryFab = (ImageButton) v.findViewById(R.id.fab_open_gallery);
        return v;
    }

    /**
     * Checks the scroll state of the grid for the swipe down gesture of the attachmentbar.
     *
     * @return true in multi-window mode, or if the grid is not scrolled to its first item, or the
     * top view is partially out of boundary.
     */
    @Override
    public boolean canSwipeDown() {
        // In multi-window mode swiping down is always allowed, regardless of scroll position.
        if (getActivity().isInMultiWindowMode()) {
            return true;
        }

        // find the first visible child of each span
        int[] into = mLayoutMgr.findFirstVisibleItemPositions(null);

        int spanIndex = into[0];

        View topView = mLayoutMgr.getChildAt(0);

        // Only the first span is checked: swipe is allowed unless it shows item 0 and the top
        // child starts at or below the grid's top edge.
        return spanIndex != 0 || topView.getTop() < 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageAdapter = new ImageAdapter(getActivity());
        mLayoutMgr = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.gallery_columns),
                getResources().getInteger(R.integer.gallery_orientation));
        mGridView.setLayoutManager(mLayoutMgr);
        mGridView.setAdapter(mImageAdapter);
        mGridView.setItemAnimator(new DefaultItemAnimator());
        mGalleryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.galleryFabClicked();
                }
            }
        });
        Animation fabScaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fab_scale);
        mGalleryFab.startAnimation(fabScaleAnimation);
        // Image loads are bound to this fragment's lifecycle; onBindViewHolder relies on this
        // being set before binding.
        mRequestManager = Glide.with(this);
    }

    @Override
    public void onPickerStateChange(AttachmentBarContainer.PickerState state) {
    }

    /**
     * Adapter that binds images to the gallery RecyclerView.
     */
    final class ImageAdapter extends RecyclerView.Adapter {

        private final Activity mActivity;

        final GalleryMediaStoreLoader mGalleryMediaStoreLoader;

        /**
         * Null until onResume loads it, and getItemCount reports 0 until then.
         */
        List<MediaStoreData> mMedia = null;

        /**
         * Holds only the checkbox of the most recently bound item.
         */
        private CheckBox mCheckBox;

        ImageAdapter(Activity c) {
            mActivity = c;
            mGalleryMediaStoreLoader = new GalleryMediaStoreLoader(mActivity);
            notifyDataSetChanged();
        }

        final class ImageViewHolder extends RecyclerView.ViewHolder {

            /**
             * Constructor
             *
             * @param itemView View which should be holded by this view holder.
             */
            ImageViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            return mMedia != null ? mMedia.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mActivity.getLayoutInflater().inflate(R.layout.gallery_grid_item, parent, false);
            return new ImageViewHolder(v);
        }

        /**
         * When the checkbox of an item is clicked in the gallery, this listener is called.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // Only checkbox clicks are handled; the item's data is read from the tag set
                // during binding.
                if (!(v instanceof CheckBox)) {
                    return;
                }
                CheckBox cb = (CheckBox) v;
                if (tag != null && tag instanceof MediaStoreData) {
                    MediaStoreData m = (MediaStoreData) tag;
                    // Toggles: media already selected is removed and its box hidden, otherwise it
                    // is selected and shown.
                    if (mCallback.galleryMediaExists(m.mUri)) {
                        mCallback.galleryMediaRemoved(m.mUri);
                        cb.setChecked(false);
                        cb.setVisibility(View.INVISIBLE);
                    }
                    else {
                        cb.setChecked(true);
                        cb.setVisibility(View.VISIBLE);
                        // redraw the items if the selection was not accepted
                        if (!mCallback.galleryMediaSelected(m.mUri, m.mType)) {
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        };

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            MediaStoreData mediaStoreItem = mMedia.get(position);

            View view = viewHolder.itemView;
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageView videoHint = (ImageView) view.findViewById(R.id.videoHint);

            if (mediaStoreItem.mType == MediaStoreData.MediaStoreType.VIDEO) {
                videoHint.setVisibility(View.VISIBLE);
            } else {
                videoHint.setVisibility(View.INVISIBLE);
            }

            imageView.setFocusableInTouchMode(true);
            imageView.setContentDescription(MediaUtil.getFileNameFromUri(mActivity, mediaStoreItem.mUri));
            ImageHandler.loadGalleryImage(mRequestManager, mediaStoreItem.mUri, imageView);
            mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_gallery);
            mCheckBox.setOnClickListener(mOnClickListener);
            mCheckBox.setTag(mediaStoreItem);
            boolean exist = mCallback.galleryMediaExists(mediaStoreItem.mUri);
            mCheckBox.setVisibility(exist ? View.VISIBLE : View.INVISIBLE);
            mCheckBox.setChecked(exist);
            // Posted so the hit rect is measured after layout, when the checkbox and item have
            // real sizes.
            view.post(new CheckBoxTouchDelegateRunnable(GalleryGridFragment.this, mCheckBox, view));

            // The item view carries the same data tag as its checkbox.
            view.setTag(mediaStoreItem);
        }

    }

    /**
     * Callbacks for the gallery grid.
     */
    public interface GalleryGridCallback {

        /**
         * Should set the preview frame layout to large size.
         */
        void setFullscreen();

        /**
         * Media was selected in the grid.
         *
         * @param uri resolved URI
         * @param type type of media.
         * @return was selection valid. If false, item is re-drawn to remove draw artifacts.
         */
        boolean galleryMediaSelected(Uri uri, MediaStoreData.MediaStoreType type);

        /**
         * Media was removed from the grid.
         *
         * @param uri resolved URI
         */
        void galleryMediaRemoved(Uri uri);

        /**
         * Check if selected media still exists in list.
         *
         * @param uri resolved URI
         * @return true if media exists, false if not.
         */
        boolean galleryMediaExists(Uri uri);

        /**
         * Listener for click events for fab.
         */
        public void galleryFabClicked();
    }
}
