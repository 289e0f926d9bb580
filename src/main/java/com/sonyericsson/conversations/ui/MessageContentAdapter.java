package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.mms.model.AttachmentModel;
import com.android.mms.model.ImageModel;
import com.android.mms.model.MediaModel;
import com.android.mms.model.VideoModel;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.util.MediaUtil;
import com.sonyericsson.conversations.util.VCardUtil;

import java.util.List;

/**
 * Small class for holding MMS content and interfacing with the Composer class methods
 *
 */
public class MessageContentAdapter extends BaseAdapter {
    /**
     * Not null-checked in deleteItem, so it has to be set before any delete is made.
     */
    private OnContentDeletedListener mOnContentDeletedListener;
    private Context mContext;
    private Composer mComposer = null;
    private boolean mTextLabelsEnabled = false;
    private boolean mDeleteButtonsEnabled = false;
    private int mAttachmentItemWidth;
    private int mAttachmentItemHeight;

    /**
     * Container for the PileView item data
     *
     */
    public static class MessageContentObject {
        private Drawable mIcon;
        private String mCaption;
        private int mType;
        private MediaModel mModel;

        /**
         * Creates a new object to be used with the {@link PileViewItem} class
         *
         * @param context the context
         * @param icon the icon to use
         * @param caption the caption to use
         * @param type the type of PileViewItem to use
         * @param model the data to find back the data item
         *
         */
        public MessageContentObject(final Context context, final Drawable icon,
                final String caption, final int type, final MediaModel model) {
            mIcon = icon;
            mCaption = caption;
            mType = type;
            mModel = model;
        }

        /**
         * Creates a new object to be used with the {@link PileViewItem} class
         *
         * @param context context
         * @param icon the icon to use
         * @param captionResource the caption resource to use
         * @param type the type of PileViewItem to use
         * @param model the data to find back the data item
         *
         */
        public MessageContentObject(
                final Context context, final Drawable icon,
                final int captionResource, final int type, final MediaModel model) {
            mIcon = icon;
            mCaption = context.getString(captionResource);
            mType = type;
            mModel = model;
        }

        /**
         * Gets the PileViewItem icon
         *
         * @return icon
         */
        public Drawable getIcon() {
            return mIcon;
        }

        /**
         * Gets the PileViewItem caption
         *
         * @return caption
         */
        public String getCaption() {
            return mCaption;
        }

        /**
         * Gets the PileViewItem type
         *
         * @return type
         */
        public int getType() {
            return mType;
        }

        /**
         * Gets the media data item
         *
         * @return the data that should be handed over to listeners and used to find back data
         * manually in the composer
         */
        public MediaModel getMediaModel() {
            return mModel;
        }
    }

    /**
     * Creates the adapter for use with the {@link PileView} class
     *
     * @param context to delegate to view item
     */
    public MessageContentAdapter(final Context context) {
        mContext = context;
        mAttachmentItemWidth = (int)mContext.getResources()
                .getDimension(R.dimen.attachment_item_width);
        mAttachmentItemHeight = (int)mContext.getResources()
                .getDimension(R.dimen.attachment_item_height);
    }

    /**
     * Provides a composer to work with for fetching content
     *
     * @param composer the composer holding the data to be used
     */
    public void setComposer(final Composer composer) {
        mComposer = composer;
    }

    @Override
    public int getCount() {
        int mediaItems = 0;
        if (mComposer != null) {
            // Alien content is always shown as one item, whatever the slide count.
            if (mComposer.holdsAlienContent()) {
                mediaItems = 1;
            } else {
                mediaItems = mComposer.getCurrentMediaItemNbr();
            }
        }

        return mediaItems;
    }

    @Override
    public Object getItem(final int pnWhichItem) {
        MessageContentObject data = null;
        if (mComposer != null) {
            if (mComposer.holdsAlienContent()) {
                // 60 is the item type used for alien content; this placeholder has no icon,
                // caption or model.
                data = new MessageContentObject(mContext, null, null, 60,
                        null);
            } else {
                List<MediaModel> mmItems = mComposer.getSupportedMediaItems();
                // Out-of-range positions give null, and getView then returns a null view.
                if (mmItems != null && mmItems.size() > 0 && mmItems.size() > pnWhichItem) {
                    MediaModel mmItem = mmItems.get(pnWhichItem);

                    if (mmItem != null) {
                        Drawable d = null;
                        String caption = null;

                        // Type codes: 10 image, 20 video, 30 vCard, 40 audio, 50 other attachment;
                        // getItemType uses the same values.
                        int attachmentType = 50;

                        if (mmItem.isImage()) {
                            attachmentType = 10;
                            int size = mContext.getResources().getDimensionPixelSize(
                                    R.dimen.attachment_item_width);
                            // The dimension is already in pixels and is converted from dp a second
                            // time, then doubled to give the decode limit.
                            int sizeLimit = (int)MediaUtil.dp2px(mContext, size) * 2;
                            final ImageModel imageModel = (ImageModel)mmItem;
                            final Bitmap b = imageModel.getBitmapForPileView(sizeLimit);
                            d = convertToDrawable(mContext, b);
                        } else if (mmItem.isVideo()) {
                            attachmentType = 20;
                            long attachmentId = -1;
                            Message message = mComposer.getMessage();
                            if (message != null) {
                                attachmentId = message.getKey();
                            }
                            // The cached thumbnail is tried first; on a miss it is built
                            // synchronously, and if that also fails the missing-thumbnail resource
                            // is used.
                            Bitmap b = ModelCache.getInstance().getVideoThumbnail(
                                    ((VideoModel)mmItem).getUri(),
                                    -1);
                            if (b == null) {
                                b = ModelCache.getInstance().getVideoThumbnailSync(mContext,
                                    ((VideoModel)mmItem).getUri(), attachmentId,
                                    mAttachmentItemWidth, mAttachmentItemHeight);
                            }
                            if (b == null) {
                                b = BitmapFactory.decodeResource(mContext.getResources(),
                                        R.drawable.conv_ssc_ic_missing_thumbnail_video);
                            }
                            // Crops or scales so every video tile has exactly the attachment item
                            // size.
                            if (b != null
                                    && (b.getHeight() != mAttachmentItemHeight
                                    || b.getWidth() != mAttachmentItemWidth)) {
                                b = ThumbnailUtils.extractThumbnail(b, mAttachmentItemWidth,
                                        mAttachmentItemHeight);
                            }
                            d = convertToDrawable(mContext, b);
                        } else if (mmItem.isAudio()) {
                            attachmentType = 40;
                            caption = getFileName(mmItem);
                        } else if (mmItem.isAttachment()) {
                            attachmentType = 50;

                            // vCards get the contact photo and name instead of the file name.
                            if ("text/x-vCard".equalsIgnoreCase(mmItem.getContentType())) {
                                attachmentType = 30;

                                d = VCardUtil.getVCardContactPhoto(
                                        mContext, mmItem.getUri());
                                caption = VCardUtil.getVCardContactName(mContext,
                                        mmItem.getUri());
                            } else {
                                caption = getFileName(mmItem);
                                attachmentType = 50;
                            }
                        }

                        data = new MessageContentObject(mContext, d, caption, attachmentType,
                                mmItem);
                    }
                }
            }
        }
        return data;
    }

    @Override
    public long getItemId(final int pnWhichItem) {
        // Positions are used as ids, so ids shift when items are deleted.
        return pnWhichItem;
    }

    @Override
    public int getItemViewType(final int pnWhichItem) {
        return -1;
    }

    @Override
    public View getView(final int pnWhichItem, final View pcConvertView,
                        final ViewGroup pcParentView) {

        PileViewItem v = null;
        MessageContentObject data = (MessageContentObject)getItem(pnWhichItem);
        if (data != null) {
            // A new item view is built each time; the convert view is never reused.
            v = new PileViewItem(mContext, data.getType(), data.getIcon());
            v.setTextLabel(data.getCaption());
            v.setTextLabelVisible(mTextLabelsEnabled);
            v.setRemoveButtonActive(mDeleteButtonsEnabled);
            // The model is kept as the tag so it can be passed to deleteItem(MediaModel).
            v.setTag(data.getMediaModel());
        }

        return v;
    }

    /**
     * Delete the message content object at the current index
     *
     * Will notify all listeners that the item has been removed
     *
     * @param index the item index
     */
    public void deleteItem(final int index) {
        if (mComposer != null && mComposer.getSlideshow() != null) {
            if (mComposer.holdsAlienContent()) {
                // Alien content cannot be removed piece by piece, so any delete clears every
                // slide.
                mComposer.deleteAllSlides();
                notifyDataSetChanged();
                mOnContentDeletedListener.onContentDeleted();
            } else if (index < mComposer.getSupportedMediaItems().size()) {
                mComposer.deleteMedia(mComposer.getSupportedMediaItems().get(index));
                notifyDataSetChanged();
                mOnContentDeletedListener.onContentDeleted();
            }
        }
    }

    /**
     * Delete the message content object according to a model reference
     *
     * Will notify all listeners that the item has been removed
     *
     * @param model a reference to the model
     */
    public void deleteItem(final MediaModel model) {
        if (mComposer != null && mComposer.getSlideshow() != null) {
            if (mComposer.holdsAlienContent()) {
                mComposer.deleteAllSlides();
                notifyDataSetChanged();
                mOnContentDeletedListener.onContentDeleted();
            } else if (model != null) {
                // Listeners are told only when the composer reports that it removed the model.
                if (mComposer.deleteMedia(model)) {
                    notifyDataSetChanged();
                    mOnContentDeletedListener.onContentDeleted();
                }
            }
        }
    }

    /**
     * Enable or disable text labels
     *
     * @param enable True to enable, false to disable
     */
    public void setTextLabelEnabled(final boolean enable) {
        mTextLabelsEnabled = enable;
    }

    /**
     * Enable or disable delete button
     *
     * @param enable True to enable delete button, false to disable
     */
    public void setDeleteButtonEnabled(boolean enable) {
        mDeleteButtonsEnabled = enable;
    }
    /**
     * Get the appropriate item type as a PileViewItem type value
     * @param pnWhichItem the index of the item to devise the type
     *
     * @return the type index of the item whose type we need to find out
     */
    private int getItemType(final int pnWhichItem) {
        int attachmentType = 50;
        if (mComposer != null) {
            List<MediaModel> mmItems = mComposer.getSupportedMediaItems();
            if (mmItems != null && mmItems.size() > 0 && mmItems.size() > pnWhichItem) {
                MediaModel mmItem = mmItems.get(pnWhichItem);

                if (mmItem != null) {

                    if (mmItem.isImage()) {
                        attachmentType = 10;
                    } else if (mmItem.isVideo()) {
                        attachmentType = 20;
                    } else if (mmItem.isAudio()) {
                        attachmentType = 40;
                    } else if (mmItem.isAttachment()) {
                        attachmentType = 50;
                        // Unlike getItem, this casts to AttachmentModel and calls equalsIgnoreCase
                        // on the content type, so a null type throws here.
                        if (((AttachmentModel)mmItem).getContentType().
                            equalsIgnoreCase("text/x-vCard")) {
                            attachmentType = 30;
                        } else {
                            attachmentType = 50;
                        }
                    }
                }
            }
        }

        return attachmentType;
    }

    /**
     * Converts a bitmap to a Drawable
     *
     * @param context the global context
     * @param bitmap the bitmap to convert
     * @return the Drawable created from the bitmap
     */
    private Drawable convertToDrawable(final Context context, final Bitmap bitmap) {
        // The Resources argument lets the drawable take the screen density; a null bitmap gives an
        // empty drawable.
        BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
        d.setAntiAlias(true);
        return d;
    }

    /**
     * Returns file name of the specified media item.
     */
    private String getFileName(MediaModel item) {
        // The media source name is shown as the caption.
        return item.getSrc();
    }

    /**
     * A small interface for sharing messages about an item has been deleted
     */
    public interface OnContentDeletedListener {
       /**
        * Called whenever an item in the content is being deleted
        */
        void onContentDeleted();
    }

    /**
     * Sets a delete listener so that outside components can for instance update themselves
     *
     * @param listener the listener to set
     */
    public void setOnContentDeletedListener(OnContentDeletedListener listener) {
        mOnContentDeletedListener = listener;
    }

}
