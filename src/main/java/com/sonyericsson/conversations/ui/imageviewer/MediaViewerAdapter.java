/*
 * Turns a list of MediaViewerData into ViewPager pages. Each page is an inflated layout whose
 * image view is loaded through ImageHandler with a Glide RequestManager bound to the context. A
 * tap on the image calls the listener's toggleUiVisibility. setMediaViewerDataList replaces the
 * contents, and the pager rebuilds its pages.
 */
package com.sonyericsson.conversations.ui.imageviewer;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.util.ImageHandler;

import java.util.ArrayList;
import java.util.List;

final class MediaViewerAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * Owned by the adapter; callers' lists are copied in, never kept.
     */
    List<MediaViewerData> mMediaViewerDataList;
    /**
     * Must be set before any page is tapped, since the click handler calls it unchecked.
     */
    MediaViewerListener mMediaViewerListener;
    private RequestManager mRequestManager;

    public interface MediaViewerListener {
        void toggleUiVisibility();
    }

    MediaViewerAdapter(Context context) {
        this.mContext = context;
        this.mRequestManager = Glide.with(this.mContext);
        this.mMediaViewerDataList = new ArrayList<>();
    }

    @Override
    public final int getCount() {
        return this.mMediaViewerDataList.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the inflated view itself.
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View viewLayout = LayoutInflater.from(this.mContext).inflate(R.layout.attachment_viewer_layout, container, false);
        ImageView imageView = (ImageView) viewLayout.findViewById(R.id.media_viewer_image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                MediaViewerAdapter.this.mMediaViewerListener.toggleUiVisibility();
            }
        });
        MediaViewerData data = this.mMediaViewerDataList.get(position);
        // A null URI or content type is swapped for Uri.EMPTY or an empty string, so ImageHandler
        // never receives null.
        Uri currentImageUri = data.mImageUri == null ? Uri.EMPTY : data.mImageUri;
        String currentImageContentType = data.mContentType == null ? "" : data.mContentType;
        ImageHandler.loadImageThumbnail(this.mRequestManager, currentImageUri, imageView, currentImageContentType, true);
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    final void setMediaViewerDataList(List<MediaViewerData> list) {
        // A null list leaves the pager empty rather than failing.
        this.mMediaViewerDataList.clear();
        if (list != null) {
            this.mMediaViewerDataList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public final int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so every page is destroyed and rebuilt after
        // notifyDataSetChanged.
        return -2;
    }
}
