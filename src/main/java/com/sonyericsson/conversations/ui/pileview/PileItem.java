package com.sonyericsson.conversations.ui.pileview;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.util.ImageHandler;

import java.io.Serializable;

/**
 * A class that wraps information for what to display for a certain element
 * in the draft store.
 */
public class PileItem implements Serializable {
    /**
     * Icon shown for types that do not load a thumbnail from the URI.
     */
    private int mIconResId;
    private String mCaption;
    private Type mType;
    private final String mContentType;
    /**
     * Kept as a string so the item stays Serializable; parsed into a Uri on each use.
     */
    private final String mUri;
    /**
     * Matched against the composer's slide ids and used as the view tag for reusing views.
     */
    private final String mKey;

    /**
     * Type enum
     */
    public static enum Type {
        IMAGE, ANIMATED_IMAGE, STICKER, ANIMATED_STICKER, LOCATION_IMAGE, VIDEO, CONTACT,
        AUDIO, VCALENDAR, ALIEN, UNKNOWN
    }

    /**
     * Creates a pile item.
     *
     * @param caption The caption.
     * @param type The type of pile item, image, video, contact, audio, vcalendar,
     * unknown, alien.
     * @param iconResId The icon resource id.
     * @param contentType The content type.
     * @param uri The uri to the picture.
     * @param key A key that identifies this element.
     */
    public PileItem(String caption, Type type, int iconResId,
            String contentType, String uri, String key) {
        mIconResId = iconResId;
        mCaption = caption;
        mType = type;
        mContentType = contentType;
        mUri = uri;
        mKey = key;
    }

    /**
     * Get this pile item's interal key (identifier).
     *
     * @return An interal key.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Display a thumbnail image
     *
     * @param requestManager The glide request manager.
     * @param imageView The image view to display the image to.
     * @param videoIndicatorIcon the video indicator icon ImageView
     */
    public void displayImage(RequestManager requestManager, ImageView imageView,
            ImageView videoIndicatorIcon) {
        // Photos and videos are cropped to fill the tile, while stickers and animated images are
        // fitted whole; every other type shows its static icon.
        switch (mType) {
            case IMAGE:
            case VIDEO:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageHandler.loadPileViewThumbnail(
                        requestManager, Uri.parse(mUri), imageView, mType);
                break;
            case STICKER:
            case ANIMATED_IMAGE:
            case ANIMATED_STICKER:
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageHandler.loadPileViewThumbnail(
                        requestManager, Uri.parse(mUri), imageView, mType);
                break;
            case AUDIO:
            case CONTACT:
            case VCALENDAR:
            case ALIEN:
            case LOCATION_IMAGE:
            case UNKNOWN:
            default:
                imageView.setImageResource(mIconResId);
                break;
        }
        // Set on every call, because a reused view may have shown a video indicator before.
        videoIndicatorIcon.setVisibility(mType == Type.VIDEO ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns a string resource for accessibility; all picture-like types share one description.
     */
    public int getContentDescriptionResId() {
        switch (mType) {
            case IMAGE:
            case ANIMATED_IMAGE:
            case STICKER:
            case ANIMATED_STICKER:
                return R.string.conversation_strings_attachment_content_description_picture;
            case VIDEO:
                return R.string.conversation_strings_attachment_content_description_video;
            case AUDIO:
                return R.string.conversation_strings_attachment_content_description_audio;
            case CONTACT:
                return R.string.conversation_strings_attachment_content_description_contact;
            case VCALENDAR:
                return R.string.conversation_strings_attachment_content_description_calendar;
            case LOCATION_IMAGE:
                return R.string.conversation_strings_attachment_content_description_location;
            case ALIEN:
            case UNKNOWN:
            default:
                return R.string.conversation_strings_attachment_content_description_unknown;
        }
    }

    public String getContentType() {
        return mContentType;
    }

    public Uri getUri() {
        // Parses again on every call, so callers get a new Uri each time.
        return Uri.parse(mUri);
    }
}
