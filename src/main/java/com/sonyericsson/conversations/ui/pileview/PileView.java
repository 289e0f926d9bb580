/*
 * Displays up to four attachment pile items inside the halving layout of its parent class and
 * reuses child views whose key tag matches an item from the previous call. showPileItems rebuilds
 * the children and, depending on its flags, wires remove buttons and item clicks. A remove click
 * clears cached and on-disk content, removes the item's view and reports the item to the delete
 * listener. Item clicks write the item's content type and URI into one shared click filter, whose
 * action(View) opens the attachment.
 */
package com.sonyericsson.conversations.ui.pileview;

import android.content.Context;
import android.net.Uri;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.ImageUtil;
import com.velnenor.conversations.util.ClickFilter;
import com.velnenor.conversations.util.MediaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A custom view that lays out the content of a draft store.
 */
public class PileView extends PartitionLayout {
    /**
     * Listener interface
     */
    interface OnPileItemDeleteListener {
        void onPileItemDelete(PileItem pileItem);
    }

    /**
     * One filter serves every item, so its fields always hold the most recently clicked item.
     */
    final PileItemClickFilter mClickFilter = new PileItemClickFilter();

    /**
     * When this is null, remove clicks do nothing at all, not even local view removal.
     */
    OnPileItemDeleteListener mOnPileItemDeleteListener;
    /**
     * Holds the full list from the last showPileItems call, including items beyond the four that
     * are displayed.
     */
    private ArrayList<PileItem> mNewPileItems;
    private RequestManager mRequestManager;

    public PileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRequestManager = Glide.with(context);
    }

    /**
     * Finds and initializes all elements in the pile view.
     *
     * @param pileItems The elements to display.
     * @param isEditable Whether or not we're allowed to remove pile items.
     * @param disableClicks Whether or not click-able pile items should be blocked.
     */
    public final void showPileItems(ArrayList<PileItem> pileItems, boolean isEditable,
            boolean disableClicks) {
        mNewPileItems = pileItems;

        ViewGroup containerGroup = this;

        // Lets the framework animate the child removals and additions that follow.
        TransitionManager.beginDelayedTransition(containerGroup);

        // Store old pile items for reuse to prevent re-rendering of unchanged views.
        HashMap<String, View> oldPileItems = new HashMap<>();
        // Each child was tagged with its item key when it was inflated, so old views can be found
        // by key. If two views share a key, the later one wins.
        for (int cnt = 0; cnt < getChildCount(); cnt++) {
            View v = getChildAt(cnt);
            oldPileItems.put((String) v.getTag(R.id.PileItemKey), v);
        }
        // All children are detached so that reused views can be added again in the new order.
        removeAllViews();

        for (int cnt = 0; cnt < pileItems.size(); cnt++) {
            PileItem item = pileItems.get(cnt);
            View view;

            // Try to reuse old pile item
            view = oldPileItems.get(item.getKey());

            ImageView pileItemImageView;
            ImageView pileItemVideoIndicatorIcon;
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.pile_view_item, this, false);
                // The key tag is used both for reuse on the next call and for finding the item
                // root in the remove handler.
                view.setTag(R.id.PileItemKey, item.getKey());
                pileItemImageView = (ImageView) view.findViewById(R.id.pileview_item_image_view);
                pileItemVideoIndicatorIcon =
                        (ImageView) view.findViewById(R.id.pileview_item_video_indicator);
                item.displayImage(mRequestManager, pileItemImageView, pileItemVideoIndicatorIcon);
                view.setContentDescription(getResources().getString(
                        item.getContentDescriptionResId()));
            } else {
                pileItemImageView = (ImageView)view.findViewById(
                        R.id.pileview_item_image_view);
                pileItemVideoIndicatorIcon = (ImageView)view.findViewById(
                        R.id.pileview_item_video_indicator);
            }
            pileItemImageView.setContentDescription(
                    MediaUtil.getFileNameFromUri(getContext(), item.getUri()));
            ImageView removeView = (ImageView)view.findViewById(R.id.pileview_item_remove_button);
            removeView.setContentDescription(getResources().getString(
                    R.string.conversations_strings_accessibility_pileview_item_remove_button_txt));

            // Editable items get a visible remove button and clickable images. Otherwise the
            // button is hidden and the images are made unclickable.
            if (isEditable) {
                removeView.setVisibility(VISIBLE);
                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnPileItemDeleteListener != null) {
                            // The temp cache is cleared for the whole current list, not just for
                            // the deleted item.
                            ImageUtil.deleteResizedTempCache(getContext(), getPileItems());

                            // Make sure content actually gets deleted
                            Uri deletedUri = item.getUri();
                            if (deletedUri != null) {
                                MediaUtil.deleteFileUri(deletedUri);
                            }

                            // Find the tagged root view of the clicked pile item and
                            // remove it.
                            ViewParent parent = v.getParent();
                            // The walk goes up from the clicked button to the nearest ancestor
                            // carrying a key tag, which is the inflated item root.
                            while (parent != null && ((View) parent).getTag(R.id.PileItemKey)
                                    == null) {
                                parent = parent.getParent();
                            }
                            if (parent != null) {
                                removeView((View) parent);
                            }
                            // The listener is told about the deletion after the view has already
                            // been removed here.
                            mOnPileItemDeleteListener.onPileItemDelete(item);
                        }
                    }
                });

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Intercept click, and filter.
                        mClickFilter.mContentType = item.getContentType();
                        mClickFilter.mUri = item.getUri();
                        mClickFilter.executeAndFilter(200, v);
                    }
                };

                pileItemImageView.setOnClickListener(onClickListener);
                pileItemVideoIndicatorIcon.setOnClickListener(onClickListener);

            } else {
                removeView.setVisibility(GONE);

                pileItemImageView.setClickable(false);
                pileItemVideoIndicatorIcon.setClickable(false);
            }

            // disableClicks overrides editability for the images, but the remove button stays
            // usable.
            if (disableClicks) {
                pileItemImageView.setClickable(false);
                pileItemVideoIndicatorIcon.setClickable(false);
            }
            addView(view);

            // has more than 4 items
            TextView countText = view.findViewById(R.id.pile_view_more_counter);
            // Example: with six items, items 0 to 3 are added, the fourth view shows "+2", and the
            // loop stops, so at most four views are added.
            if (cnt == 3 && mNewPileItems.size() > 4) {
                countText.setVisibility(View.VISIBLE);
                countText.setText(String.format(
                        Locale.getDefault(), "+%d", mNewPileItems.size() - 4));
                break;
            } else {
                countText.setVisibility(View.GONE);
            }
        }
        oldPileItems.clear();
    }

    public void setOnPileDeletedListener(OnPileItemDeleteListener listener) {
        mOnPileItemDeleteListener = listener;
    }

    public ArrayList<PileItem> getPileItems() {
        return mNewPileItems;
    }

    /**
     * Only action(View) does work. It opens the attachment using the content type and URI last
     * stored by an item click.
     */
    final class PileItemClickFilter extends ClickFilter {
        String mContentType;
        Uri mUri;

        @Override
        public void action(View view) {
            ViewUtils.handleAttachmentItemClick(PileView.this.getContext(), mContentType, mUri,
                    view);
        }

        @Override
        public void action() {
        }
    }
}
