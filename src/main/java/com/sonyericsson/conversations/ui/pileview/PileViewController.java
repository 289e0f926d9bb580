package com.sonyericsson.conversations.ui.pileview;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;
import android.view.View;

import com.android.mms.model.ImageModel;
import com.android.mms.model.MediaModel;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.util.VCardUtil;
import com.velnenor.conversations.util.VCalendarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller class for dealing with PileView related actions like initializing and
 * deleting the content of the draft store.
 */
public final class PileViewController {
    /** Composer whose content is shown in the PileView. */
    public Composer mComposer = null;
    /** Listener for catching the event of deleting pile items. */
    public OnContentDeletedListener mOnContentDeletedListener;
    final ExpandedPileViewController mExpandedPileViewController;
    private final Activity mActivity;
    private final PileView mPileView;


    /**
     * An object implementing the OnContentDeletedListener will get informed
     * about deleted content.
     */
    public interface OnContentDeletedListener {
        void onContentDeleted();
    }

    public interface ExpandedPileViewController {
        void onOpenExpandedPileView(List<PileItem> displayedItems);
    }

    /**
     * The default constructor for a PileViewController.
     *
     * @param activity  The activity used for resolving attachment captions.
     * @param view  The pileview to operate on.
     * @param controller The expanded pileview controller.
     */
    public PileViewController(Activity activity, PileView view,
            ExpandedPileViewController controller) {
        mActivity = activity;
        mPileView = view;
        mExpandedPileViewController = controller;
    }

    /**
     * Initializes and prepares the corresponding PileView from the current draft store.
     *
     * @param disableItemClicks   Disable all item-clicks on the contents of the PileView.
     */
    public final void update(boolean disableItemClicks) {
        // Returns 1 for alien content and 0 with no composer.
        int mediaItemsNbr = getCount();
        ArrayList<PileItem> pileViewItems = new ArrayList<>();
        final boolean tooManyItems;
        for (int cnt = 0; cnt < mediaItemsNbr; cnt++) {
            pileViewItems.add(getPileItem(cnt));
        }
        // More than two items makes the view read-only and opens the expanded view on a click.
        tooManyItems = pileViewItems.size() > 2;
        mPileView.showPileItems(pileViewItems, !tooManyItems, disableItemClicks);
        enableExpandedView(pileViewItems, tooManyItems);
    }

    private void enableExpandedView(final ArrayList<PileItem> newPileItems, boolean tooManyItems) {
        if (tooManyItems) {
            // Handle expanded view. Click to see all items.
            mPileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExpandedPileViewController.onOpenExpandedPileView(newPileItems);
                }
            });
            // Removing is disabled while the expanded view is enabled, so remove buttons do
            // nothing.
            mPileView.setOnPileDeletedListener(null);
        } else {
            // Disable click listener on whole pileview as soon as expanded view is hidden
            mPileView.setOnClickListener(null);

            // Make sure the remove button works on sub pile items.
            mPileView.setOnPileDeletedListener(new PileView.OnPileItemDeleteListener() {
                @Override
                public void onPileItemDelete(PileItem pileItem) {
                    deleteItem(getMediaModelForPileItem(pileItem));
                }
            });
        }
    }

    /**
     * Gets the number of media items.
     *
     * @return The number of media items. Return 0 if mComposer is null.
     */
    public final int getCount() {
        if (mComposer != null) {
            // Alien content always shows as a single placeholder item.
            return mComposer.holdsAlienContent()
                    ? 1
                    : mComposer.getCurrentMediaItemNbr();
        } else {
            return 0;
        }
    }

    /**
     * Gets the pile item.
     *
     * @param pos The position.
     * @return PileItem The pile item. Return null if mComposer is null.
     */
    public final PileItem getPileItem(int pos) {
        if (mComposer == null) {
            return null;
        }

        // If we are holding content we do not recognize, show a placeholder in the pileview
        if (mComposer.holdsAlienContent()) {
            PileItem.Type type = PileItem.Type.ALIEN;
            // Placeholder with empty content type, URI and key, so it matches no media model.
            return new PileItem(null, type, getDefImageResId(type), "", "", "");
        }

        // If we are holding supported media items, show them
        List<Pair<String, MediaModel>> items =
                mComposer.getSupportedMediaItemsWithSlideId();
        // Positions at or past the list size return null; the caller adds that null to the list.
        if (!items.isEmpty() && items.size() > pos) {
            String key = items.get(pos).first;
            MediaModel item = items.get(pos).second;
            if (item == null) {
                return null;
            }
            PileItem.Type type;
            String caption = null;
            type = PileItem.Type.UNKNOWN;
            if (item.isImage()) {
                ImageModel imageItem = (ImageModel)item;
                // GIF images are treated as animated and fitted rather than cropped.
                if ("image/gif".equals(imageItem.getContentType())) {
                    type = PileItem.Type.ANIMATED_IMAGE;
                } else {
                    type = PileItem.Type.IMAGE;
                }
            } else if (item.isVideo()) {
                type = PileItem.Type.VIDEO;
            } else if (item.isAudio()) {
                type = PileItem.Type.AUDIO;
                caption = item.getSrc();
            } else if (item.isAttachment()) {
                final Uri itemUri = item.getUri();
                // Content types are compared without case only for vCard and vCalendar.
                if ("text/x-vCard".equalsIgnoreCase(item.getContentType())) {
                    type = PileItem.Type.CONTACT;
                    caption = VCardUtil.getVCardContactName(mActivity, itemUri);
                } else if ("text/x-vCalendar".equalsIgnoreCase(
                        item.getContentType())) {
                    type = PileItem.Type.VCALENDAR;
                    caption = VCalendarUtil.getVCalendarCaption(mActivity, item.getUri());
                } else {
                    type = PileItem.Type.UNKNOWN;
                    caption = item.getSrc();
                }
            }
            // The caption comes from the media source, contact name or calendar caption, and stays
            // null for images and videos.
            return new PileItem(caption, type, getDefImageResId(type),
                    item.getContentType(), item.getUri().toString(), key);
        }
        return null;
    }

    /**
     * Get default image resource id that will be shown when composer is holding
     * unknown attachment or data item.
     *
     * @param itemType item type
     * @return image resource id of icon
     */
    private static int getDefImageResId(PileItem.Type itemType) {
        // Types with a thumbnail still get the unknown icon here; it is used only when no
        // thumbnail loads.
        switch (itemType) {
            case AUDIO:
                return R.drawable.ic_attach_music_pileview_tinted;
            case ALIEN:
                return R.drawable.conv_mms_message_indication;
            case CONTACT:
                return R.drawable.ic_attach_contact_pileview_tinted;
            case VCALENDAR:
                return R.drawable.ic_attach_cal_pileview_tinted;
            default:
                return R.drawable.ic_attach_unknown_pileview_tinted;
        }
    }

    /**
     * Finds the MediaModel that matches a specific pile item.
     *
     * @param pileItem The pile item to find the MediaModel for.
     * @return The MediaModel in the current draft store corresponding
     *         to the pile item, null if none is found.
     */
    public final MediaModel getMediaModelForPileItem(PileItem pileItem) {
        // Requires a non-null composer, unlike the other lookups here.
        List<Pair<String, MediaModel>> items =
                mComposer.getSupportedMediaItemsWithSlideId();

        if (items.isEmpty()) {
            return null;
        }
        for (Pair<String, MediaModel> item : items) {
            // Keys are compared in list order and the first match wins.
            if (item.first.equals(pileItem.getKey())) {
                return item.second;
            }
        }
        // no item with matching key found
        return null;
    }

    /**
     * This method makes sure an item is deleted from the pileview and cleanly releases all
     * resources related to that element.
     *
     * @param deletableItem The possible item to delete.
     */
    public final void deleteItem(MediaModel deletableItem) {
        if (mComposer == null || mComposer.getSlideshow() == null) {
            return;
        }
        // Alien content is deleted as a whole, whatever item is given.
        if (mComposer.holdsAlienContent()) {
            mComposer.deleteAllSlides();
            // The content-deleted listener must be set before a delete, or this throws.
            mOnContentDeletedListener.onContentDeleted();
            return;
        }
        if (deletableItem == null) {
            return;
        }
        // Delete selected MediaItem.
        if (mComposer.deleteMedia(deletableItem)) {
            mOnContentDeletedListener.onContentDeleted();
        }
    }
}
