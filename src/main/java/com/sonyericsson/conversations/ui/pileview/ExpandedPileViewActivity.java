package com.sonyericsson.conversations.ui.pileview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows all items of a pile at once. Items removed here are handed back in the result, and the
 * caller deletes them from its draft.
 */
public final class ExpandedPileViewActivity extends Activity {

    private static final String EXTRA_PILE_ITEMS = "pile_items";

    private static final String EXTRA_REMOVED_ITEMS = "removed_pile_items";

    private final ArrayList<PileItem> mPileItems = new ArrayList<>();

    private final HashSet<PileItem> mRemovedItems = new HashSet<>();

    /**
     * @param activity The activity starting the preview.
     * @param pileItems The items to show.
     * @return The intent to start the preview with, for a result.
     */
    public static Intent makePreviewIntent(Activity activity, List<PileItem> pileItems) {
        Intent intent = new Intent(activity, ExpandedPileViewActivity.class);
        // An ArrayList copy, so the extra is Serializable whatever List the caller passes.
        intent.putExtra(EXTRA_PILE_ITEMS, new ArrayList<>(pileItems));
        return intent;
    }

    /**
     * @param data The result intent of the preview, null if it was left without a result.
     * @return The items the user removed in the preview.
     */
    @SuppressWarnings("unchecked")
    public static Set<PileItem> getRemovedItems(Intent data) {
        // A preview left without any removal returns no result extra, so callers always get a set
        // and never null.
        if (data == null || !data.hasExtra(EXTRA_REMOVED_ITEMS)) {
            return Collections.emptySet();
        }
        return (Set<PileItem>) data.getSerializableExtra(EXTRA_REMOVED_ITEMS);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The items always come from the starting intent, also after recreation. Removals saved in
        // the state are then replayed on top, so items removed earlier stay removed.
        mPileItems.addAll((List<PileItem>) getIntent().getSerializableExtra(EXTRA_PILE_ITEMS));
        if (savedInstanceState != null) {
            Set<PileItem> removed =
                    (Set<PileItem>) savedInstanceState.getSerializable(EXTRA_REMOVED_ITEMS);
            if (removed != null) {
                for (PileItem item : removed) {
                    // Replaying through removeItem also sets the result again, so a recreated
                    // preview still hands back the earlier removals.
                    removeItem(item);
                }
            }
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.inbox_preview_size));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new PileItemAdapter(Glide.with(this)));
        setContentView(grid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A snapshot of the removals, read back in onCreate.
        outState.putSerializable(EXTRA_REMOVED_ITEMS, new HashSet<>(mRemovedItems));
    }

    private void removeItem(PileItem item) {
        mPileItems.remove(item);
        mRemovedItems.add(item);
        Intent result = new Intent();
        // The result holds every removal so far, not just this one, and is set anew each time. The
        // last call decides what the caller receives.
        result.putExtra(EXTRA_REMOVED_ITEMS, new HashSet<>(mRemovedItems));
        setResult(RESULT_OK, result);
    }

    /**
     * One pile item view per item, with its remove button.
     */
    private final class PileItemAdapter extends BaseAdapter {
        private final RequestManager mRequestManager;

        PileItemAdapter(RequestManager requestManager) {
            mRequestManager = requestManager;
        }

        @Override
        public int getCount() {
            return mPileItems.size();
        }

        @Override
        public PileItem getItem(int position) {
            return mPileItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions act as ids, so an item's id changes when an item before it is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PileItem item = getItem(position);
            View view = LayoutInflater.from(ExpandedPileViewActivity.this)
                    .inflate(R.layout.pile_view_item, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.pileview_item_image_view);
            ImageView videoIndicator =
                    (ImageView) view.findViewById(R.id.pileview_item_video_indicator);
            item.displayImage(mRequestManager, image, videoIndicator);
            view.setContentDescription(getString(item.getContentDescriptionResId()));
            AdapterItemClickListener clickListener =
                    new AdapterItemClickListener(ExpandedPileViewActivity.this, item);
            // Tapping the image or the video indicator does the same thing.
            image.setOnClickListener(clickListener);
            videoIndicator.setOnClickListener(clickListener);
            View removeButton = view.findViewById(R.id.pileview_item_remove_button);
            removeButton.setContentDescription(getString(
                    R.string.conversations_strings_accessibility_pileview_item_remove_button_txt));
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is removed before the grid is told to refresh, so the redraw leaves
                    // it out. Removing the last item finishes the preview, and the result set just
                    // before is returned.
                    removeItem(item);
                    notifyDataSetChanged();
                    if (mPileItems.isEmpty()) {
                        finish();
                    }
                }
            });
            return view;
        }
    }
}
