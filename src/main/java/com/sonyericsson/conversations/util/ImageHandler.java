package com.sonyericsson.conversations.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.util.LruCache;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.pileview.PileItem;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.forklift.HeavyTask;
import com.velnenor.forklift.OnComplete0;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Loads images and drawable resources
 */
public final class ImageHandler {
    /**
     * Holds at most one entry: the profile bitmap for the MYSELF participant, keyed by its
     * contact-picture URI. A new version string gives a new key, and that evicts the old bitmap.
     */
    static LruCache<String, Bitmap> sProfilePicture = new LruCache<>(1);

    private static int sNotificationIconWidth;
    private static int sNotificationIconHeight;
    private static int sContactBadgeWidth;
    private static int sContactBadgeHeight;
    private static int sTypingContactBadgeRadius;
    private static Drawable sDefaultContactDrawable;

    /**
     * Initializes static fields
     * @param context The application context.
     */
    public static void init(Context context) {
        Resources resources = context.getResources();

        sNotificationIconWidth = resources.getDimensionPixelSize(
                android.R.dimen.notification_large_icon_width);
        sNotificationIconHeight = resources.getDimensionPixelSize(
                android.R.dimen.notification_large_icon_height);
        sContactBadgeWidth = resources.getDimensionPixelSize(
                R.dimen.quick_contact_box_width);
        sContactBadgeHeight = resources.getDimensionPixelSize(
                R.dimen.quick_contact_box_height);
        sTypingContactBadgeRadius = resources.getDimensionPixelSize(
                R.dimen.istyping_notification_contactbadge_radius);
        ContactImageLoader.sArtWorkGenerator = new ReliableArtWorkGenerator(context);
        sDefaultContactDrawable = UiConfig.getThemeDefaultContactBadge(context).getDrawable();
    }

    private static String createParticipantImageUri(Participant participant, String scheme) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        // build authority from number + display name + version
        String displayName = participant.getPersonName();
        String number = participant.getAddress();
        String version = ContactLookup.getInstance().getVersionString(participant);
        // The authority joins address, display name and contact version with no separator. A
        // changed name or a new version therefore gives a new cache key. A null display name adds
        // nothing, so a participant with no name is keyed by address and version only.
        builder.authority(number + (displayName != null ? displayName : "") + version);
        return builder.build().toString();
    }

    /**
     * The key lists every participant's address and version, each followed by ','. The order of
     * the list is part of the key, so the same people in a different order give a different key.
     * An empty list gives just the scheme prefix.
     */
    private static String createGroupConversationUri(List<Participant> participants) {
        StringBuilder builder = new StringBuilder();
        builder.append("contact-group-picture");
        builder.append("://");
        for (Participant p : participants) {
            String version = ContactLookup.getInstance().getVersionString(p);
            builder.append(p.getAddress());
            builder.append(version);
            builder.append(',');
        }
        return builder.toString();
    }

    /**
     * clear memory used for bitmaps.
     * @param context The application context
     */
    public static void clearMemoryCache(Context context) {
        Glide.get(context).clearMemory();
    }

    /**
     * Loads a thumbnail image for media thumbnail "attach" status
     * @param requestManager The request manager
     * @param uri The image uri
     * @param imageView The image view to which the image will be loaded
     * @param type The image type
     */
    public static void loadImageThumbnail(RequestManager requestManager, Uri uri,
            ImageView imageView, String type) {
        loadImageThumbnail(requestManager, uri, imageView, type, false);
    }

    /**
     * Loads a thumbnail image for media thumbnail "attach" status
     * @param requestManager The request manager
     * @param uri The image uri
     * @param imageView The image view for loading
     * @param type The image type
     * @param forceUpdate true for getting latest thumbnail.
     */
    public static void loadImageThumbnail(RequestManager requestManager, Uri uri,
            ImageView imageView, String type, boolean forceUpdate) {
        // GIFs take the animated path. Every other type, null included, is decoded as a single
        // rounded bitmap.
        if ("image/gif".equals(type)) {
            loadGifImage(requestManager, uri.toString(), imageView, forceUpdate);
        } else {
            requestManager.load(uri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(forceUpdate)
                    .fitCenter()
                    .placeholder(R.drawable.thumbnail_loading_placeholder)
                    .error(R.drawable.conv_missing_picture_thumbnail)
                    .animate(R.anim.fade_in)
                    .into(new RoundedCornerImageView(imageView, false));
        }
    }

    private static void loadGifImage(RequestManager requestManager,
            String uriString, ImageView imageView, boolean forceUpdate) {
        requestManager.load(uriString)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(forceUpdate)
                .fitCenter()
                .placeholder(R.drawable.thumbnail_loading_placeholder)
                .animate(R.anim.fade_in)
                .into(imageView);
    }

    /**
     * Loads the first frame of a video
     * @param requestManager The request manager
     * @param uri Video uri
     * @param imageView The image view to which image will be loaded
     */
    public static void loadVideoThumbnail(RequestManager requestManager, Uri uri,
            ImageView imageView) {
        requestManager.load(uri)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .fitCenter()
                .fallback(R.drawable.conv_missing_video_thumbnail)
                .placeholder(R.drawable.thumbnail_loading_placeholder)
                .error(R.drawable.conv_missing_video_thumbnail)
                .animate(R.anim.fade_in)
                .into(new RoundedCornerImageView(imageView, true));
    }


    /**
     * Loads the first frame of a video, using the same drawable as placeholder and for errors
     * @param requestManager The request manager
     * @param videoUri Video uri
     * @param thumbnail The image view to which the video thumbnail will be loaded
     */
    public static void loadVideoThumbnailUseLoading(RequestManager requestManager, Uri videoUri,
            ImageView thumbnail) {
        requestManager.load(videoUri)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .fitCenter()
                .placeholder(R.drawable.conv_resize_missing_video)
                .fallback(R.drawable.conv_resize_missing_video)
                .error(R.drawable.conv_resize_missing_video)
                .animate(R.anim.fade_in)
                .into(new RoundedCornerImageView(thumbnail, true));
    }

    /**
     * Loads the image defined by the Uri parameter into the imageView.
     * @param requestManager The request manager
     * @param uri the Uri of the image to be loaded
     * @param imageView the imageView to load the image in to.
     * @param pileItemType The type of the PileItem.
     */
    public static void loadPileViewThumbnail(RequestManager requestManager,
            Uri uri, ImageView imageView, PileItem.Type pileItemType) {

        GenericRequestBuilder request = null;
        // Animated items keep Glide's default type so they play. All other types are reduced to a
        // static bitmap of the first frame.
        switch (pileItemType) {
            // Load the animation directly
            case ANIMATED_IMAGE:
            case ANIMATED_STICKER:
                request = requestManager.load(uri);
                break;
            default: // Load the first frame from the Animation
                request = requestManager.load(uri)
                        .asBitmap()
                        .fitCenter();
                break;
        }
        // dontTransform removes the fitCenter set in the default branch. Bitmaps are therefore
        // shown without that scaling transform.
        request.diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .dontTransform()
                .animate(R.anim.fade_in)
                .into(imageView);
    }

    /**
     * Sets the preview image. Contains listener that hides preview if can't be resolved.
     * @param requestManager The request manager
     * @param previewUri The preview image url
     * @param previewContainer preview container
     * @param previewImage preview image
     */
    public static void loadYouTubePreview(RequestManager requestManager,
            Uri previewUri, final FrameLayout previewContainer, ImageView previewImage) {
        requestManager.load(previewUri)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .animate(R.anim.fade_in)
                .listener(new RequestListener<Uri, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Uri uri,
                            Target<Bitmap> target, boolean isFirstResource) {
                        // Returning true marks the failure as handled. No error drawable is set,
                        // and the whole preview container is hidden.
                        previewContainer.setVisibility(View.GONE);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Uri uri,
                            Target<Bitmap> target, boolean isFromMemoryCache,
                            boolean isFirstResource) {
                        // Returning false lets the target show the bitmap as usual.
                        return false;
                    }
                })
                .into(new RoundedCornerImageView(previewImage, false));
    }

    /**
     * Loads a gallery image
     * @param requestManager The request manager
     * @param uri Image uri
     * @param imageView The image view to which image will be loaded
     */
    public static void loadGalleryImage(RequestManager requestManager, Uri uri,
            ImageView imageView) {

        requestManager.load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .fitCenter()
                .fallback(R.drawable.broken_image)
                .placeholder(R.drawable.photo_gray)
                .animate(R.anim.fade_in)
                .into(imageView);
    }

    /**
     * loads the actual image
     * @param requestManager The request manager
     * @param uri Image uri
     * @param imageView The image view to which image will be loaded
     */
    public static void loadImage(RequestManager requestManager, Uri uri, ImageView imageView) {
        requestManager.load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .fitCenter()
                .fallback(R.drawable.broken_image)
                .placeholder(R.drawable.photo_gray)
                .animate(R.anim.random_image_fade_in)
                .into(imageView);
    }

    /**
     * Loads a contact badge.
     * @param requestManager The request manager.
     * @param participant The participant to load image for.
     * @param imageView The image view to load into.
     */
    public static void loadBadgeContactImage(
            final RequestManager requestManager,
            final Participant participant, final ImageView imageView) {
        // Before layout the view still reports zero size. Capping the max size at the badge
        // dimensions keeps the view from growing to the bitmap's own size when the image arrives.
        if (imageView.getHeight() == 0 || imageView.getWidth() == 0) {
            imageView.setMaxWidth(sContactBadgeWidth);
            imageView.setMaxHeight(sContactBadgeHeight);
        }
        final ColorDrawable placeHolder = new ColorDrawable(Color.WHITE);
        placeHolder.setAlpha(100);

        // Avoid storage reads for myself profile image
        if (participant == Participant.MYSELF_PARTICIPANT) {
            Glide.clear(imageView);
            final String profileUri =
                    createParticipantImageUri(participant, "contact-picture");
            final Bitmap profileImage = sProfilePicture.get(profileUri);
            // On a cache hit the bitmap is set at once, with no placeholder and no fade.
            if (profileImage != null) {
                imageView.setImageBitmap(profileImage);
            } else {
                imageView.setImageDrawable(placeHolder);
                new HeavyTask() {
                    private Bitmap mNewProfileImage;

                    // Check the cache again on the background thread. Another task started before
                    // this one may already have stored the profile bitmap, and reusing it skips a
                    // second blocking Glide load.
                    @Override
                    public void onBackground() {
                        Bitmap bitmap = sProfilePicture.get(profileUri);
                        if (bitmap == null) {
                             bitmap = getChipsContactImage(requestManager,
                                     imageView.getContext(), participant);
                        }
                        mNewProfileImage = bitmap;
                        // If the load fails, getChipsContactImage returns the error bitmap, so the
                        // cache can hold the fallback picture. It is never retried until the entry
                        // is evicted or the key changes, for example when the contact version
                        // string changes.
                        sProfilePicture.put(profileUri, mNewProfileImage);
                        // Store the callback in mOnCompleteImpl while still inside onBackground.
                        // The view update then runs from onComplete once the background work is
                        // done, not on the worker thread.
                        mOnCompleteImpl = new OnComplete0() {
                            @Override
                            public void onComplete() {
                                if (imageView.getTag() != null) {
                                    return;
                                }
                                imageView.setImageBitmap(mNewProfileImage);
                                imageView.startAnimation(
                                        AnimationUtils.loadAnimation(imageView.getContext(),
                                                R.anim.fade_in));
                            }
                        };
                    }
                }.start();
            }
        } else {
            requestManager.load(new GlideContactDataModel(createParticipantImageUri(
            participant, "contact-picture"), participant))
                    .asBitmap()
                    .override(sContactBadgeWidth, sContactBadgeHeight)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .centerCrop()
                    .placeholder(placeHolder)
                    .error(sDefaultContactDrawable)
                    .animate(R.anim.fade_in)
                    .into(imageView);
        }
    }

    /**
     * This method creates a circular bitmap to be used as large icon of notifications.
     * @param context The application context
     * @param participant The contact for which we load the bitmap
     * @param attachmentTypeResourceId resource id that indication the type of attachment this
     * contact is have last spoken with.
     * @return bitmap A circular image of the contact.
     */
    public static Bitmap getNotificationContactImage(Context context,
            Participant participant, int attachmentTypeResourceId) {
        GlideContactDataModel model = new GlideContactDataModel(
                createParticipantImageUri(participant, "contact-picture"),
                participant, attachmentTypeResourceId);
        return getContactImage(context, model,
                sNotificationIconWidth, sNotificationIconHeight);
    }

    /**
     * Creates a circular bitmap to be used as typing contact icon.
     * @param context The application context
     * @param participant The contact for which we load the bitmap
     * @return bitmap A circular image of the contact.
     */
    public static Bitmap getTypingContactImage(Context context, Participant participant) {
        GlideContactDataModel model = new GlideContactDataModel(
                createParticipantImageUri(participant, "contact-picture"),
                participant);

        return getContactImage(context, model, sTypingContactBadgeRadius,
                sTypingContactBadgeRadius);
    }

    /**
     * Creates a circular bitmap to be used as a large icon for a group conversation
     * @param context The application context
     * @param participants The contacts for which we load the bitmap
     * @param attachmentTypeResourceId resource id that indication the type of attachment this
     * contact is have last spoken with.
     * @return A large icon bitmap of the contact.
     */
    public static Bitmap getNotificationGroupConversationImage(Context context,
            List<Participant> participants, int attachmentTypeResourceId) {
        GlideContactDataModel model = new GlideContactDataModel(
                createGroupConversationUri(participants), participants,
                attachmentTypeResourceId);
        return getContactImage(context, model,
                sNotificationIconWidth, sNotificationIconHeight);
    }

    /**
     * Creates a bitmap to be used as a background on a watch face for a
     * specific contact.
     * @param context The application context
     * @param participant The contact to load the icon for.
     * @return A bitmap of the contacts picture that can be used as a watch face picture.
     */
    public static Bitmap getWearableContactImage(Context context, Participant participant) {
        GlideContactDataModel model = new GlideContactDataModel(
                createParticipantImageUri(participant, "contact-wearable-picture"),
                participant);
        return getContactImage(context, model, 400, 400);
    }

    private static Bitmap getContactImage(Context context, GlideContactDataModel model,
            int width, int height) {
        try {
            BitmapTransformation[] transforms;
            // A resource id of 0 means no attachment-type badge. The image is only cropped to a
            // circle. Any other id also overlays that resource in the corner.
            if (model.mAttachmentTypeResourceId == 0) {
                transforms = new BitmapTransformation[]{ new CircleTransform(context) };
            } else {
                transforms = new BitmapTransformation[]{ new CircleTransform(context),
                        new MergeTransform(context, model.mAttachmentTypeResourceId) };
            }
            // get() blocks until the bitmap is ready. Calling this on the main thread will stall
            // the UI. Interruption or a failed load falls back to the missing-picture bitmap
            // instead of throwing.
            return Glide.with(context)
                    .load(model)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(sDefaultContactDrawable)
                    .centerCrop()
                    .transform(transforms)
                    .into(width, height)
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e("Error creating wearable contact image. ", e);
            }
            return getErrorBitmap(context);
        }
    }

    /**
     * Loads a contact image to be used in Chips.
     * @param requestManager The request manager.
     * @param context The application context
     * @param participant The contact to load the icon for.
     * @return A bitmap for the contact
     */
    public static Bitmap getChipsContactImage(RequestManager requestManager,
            Context context, Participant participant) {
        try {
            return requestManager.load(new GlideContactDataModel(
                    createParticipantImageUri(participant, "contact-picture"),
                    participant))
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .error(sDefaultContactDrawable)
                    .centerCrop()
                    .into(sContactBadgeWidth, sContactBadgeHeight)
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e("Error creating chips contact image", e);
            }
            return getErrorBitmap(context);
        }
    }

    /**
     * Creates and returns icon to be shown in particular app supported share targets.
     * @param context The application context
     * @param participants The participants of this conversation.
     * @return Icon to be used in shortcut.
     */
    public static Icon getIconForConversationShortcut(Context context,
            List<Participant> participants) {
        GlideContactDataModel model;
        // Exactly one participant uses the single-contact URI with the "contact-shortcut" scheme.
        // Any other count, including zero, uses the group key built from the whole list.
        if (participants.size() == 1) {
            Participant participant = participants.get(0);
            model = new GlideContactDataModel(createParticipantImageUri(participant,
                    "contact-shortcut"), participant);
        } else {
            model = new GlideContactDataModel(createGroupConversationUri(participants),
                    participants);
        }
        Bitmap contactImage = getContactImage(context, model,
                sContactBadgeWidth, sContactBadgeHeight);
        // getContactImage returns the error bitmap when it catches an exception, so this branch is
        // reached only if Glide itself hands back null.
        if (contactImage == null) {
            return Icon.createWithResource(context, R.drawable.ic_attach_contact);
        } else {
            return Icon.createWithAdaptiveBitmap(contactImage);
        }
    }

    private static Bitmap getErrorBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.conv_missing_picture_thumbnail);
    }

    /**
     * Creates a bitmap scaled down to fit the ideal image-thumbnail dimensions
     * @param context The application context
     * @param uri The Uri of the image
     * @return The bitmap or the error bitmap
     */
    public static Bitmap getNotificationImageThumbnail(Context context, Uri uri) {
        try {
            return Glide.with(context)
                    .load(uri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .fitCenter()
                    .placeholder(R.drawable.thumbnail_loading_placeholder)
                    .error(R.drawable.conv_missing_picture_thumbnail)
                    .into(-1, -1)
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e("Error creating notification thumbnail image", e);
            }
            return getErrorBitmap(context);
        }
    }

    /**
     * Creates a bitmap scaled down to fit the ideal video-thumbnail dimensions
     * @param context The application context
     * @param uri The Uri of the image
     * @return The bitmap or the error bitmap
     */
    public static Bitmap getNotificationVideoThumbnail(Context context, Uri uri) {
        try {
            return Glide.with(context)
                    .load(uri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .fitCenter()
                    .error(R.drawable.conv_resize_missing_video)
                    .into(-1, -1)
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.e("Error creating notification video thumbnail image", e);
            }
            return getErrorBitmap(context);
        }
    }

    /**
     * Load a preview image for share preview layout
     * @param requestManager The RequestManager to use
     * @param view The view to load the image into
     * @param uri The URI for the image to load
     * @param type The type of the file represented by the uri
     */
    public static void loadAttachmentPreviewImage(RequestManager requestManager,
            ImageView view, Uri uri, String type) {
        // Clear any earlier request on this view first. Otherwise a slower load still running for
        // a previous uri could finish later and overwrite this preview.
        Glide.clear(view);

        // GIFs are loaded without asBitmap so they stay animated. They cannot go through
        // RoundedCornerImageView, which only accepts a Bitmap, so they get square corners.
        if ("image/gif".equals(type)) {
            requestManager.load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .crossFade()
                    .centerCrop()
                    .placeholder(R.drawable.inbox_preview_background)
                    .error(R.drawable.conv_missing_picture_thumbnail)
                    .into(view);
        } else {
            requestManager.load(uri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .centerCrop()
                    .placeholder(R.drawable.inbox_preview_background)
                    .error(R.drawable.conv_missing_picture_thumbnail)
                    .animate(R.anim.fade_in)
                    .into(new RoundedCornerImageView(view, false));
        }
    }

    /**
     * Load preview image thumbnail for send box.
     * @param requestManager The RequestManager to use
     * @param uri the uri to the image.
     * @param imageView the image view to load the image.
     */
    public static void loadPreviewImageThumbnailBlurred(RequestManager requestManager, Uri uri,
                                                        ImageView imageView) {
        requestManager.load(uri)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .fitCenter()
                .fallback(R.drawable.conv_fileshare_generic_file_white)
                .error(R.drawable.conv_fileshare_generic_file_white)
                .into(new RoundedCornerImageView(imageView, false));
    }

    /**
     * Creates a circular image
     */
    static final class CircleTransform extends BitmapTransformation {

        CircleTransform(Context context) {
            super(context);
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            // The square side is the shorter edge. Example: a 300x200 source gives a 200x200
            // output. Drawing the source into that rect keeps only its top-left 200x200 square,
            // not a centred one.
            int min = Math.min(source.getWidth(), source.getHeight());
            Bitmap output = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, min, min);
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            // The opaque oval acts as a mask first. SRC_IN then keeps source pixels only where the
            // oval was drawn, leaving the corners transparent.
            canvas.drawOval(rectF, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
            return output;
        }

        @Override
        public String getId() {
            // The class name serves as the cache id, and every instance gives the same circle
            // result.
            return getClass().getName();
        }
    }

    /**
     * Merges image with image given through resource id
     */
    static final class MergeTransform extends BitmapTransformation {

        private Context mContext;
        private int mImageResourceId;

        MergeTransform(Context context, int imageResourceId) {
            super(context);
            mContext = context;
            mImageResourceId = imageResourceId;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            // The overlay is decoded again each time transform runs, and its natural size is used
            // without scaling.
            Bitmap imageSecond = BitmapFactory.decodeResource(mContext.getResources(),
                    mImageResourceId);
            int secondWidth = imageSecond.getWidth();
            int secondHeight = imageSecond.getHeight();
            int sizeSecond = Math.min(secondWidth, secondHeight);
            int minFirst = Math.min(source.getWidth(), source.getHeight());
            int minMargin = mContext.getResources().getDimensionPixelSize(
                R.dimen.notification_mms_attachment_type_indication_margin);
            // The canvas grows by the margin so the badge can stick out past the source. Example:
            // a 100px source with a 10px margin gives a 110x110 output. A 40px overlay is then
            // drawn at (70,70), so it ends flush with the bottom-right corner.
            int minBoth = minFirst + minMargin;
            Bitmap output = Bitmap.createBitmap(minBoth, minBoth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // The source is drawn at its full size at the origin. A non-square source wider than
            // minBoth is clipped on the right or bottom.
            canvas.drawBitmap(source, 0, 0, null);
            float margin = minBoth - sizeSecond;
            canvas.drawBitmap(imageSecond, margin, margin, null);
            return output;
        }

        @Override
        public String getId() {
            // The id leaves out mImageResourceId, so two merges with different badges share the
            // same cache id.
            return getClass().getName();
        }
    }

    /**
     * RoundCornerImageView used for different corner for video image.
     */
    static final class RoundedCornerImageView extends BitmapImageViewTarget {
        private Context mContext;
        private float mRadius;
        private ImageView mImageView;

        RoundedCornerImageView(ImageView imageView, boolean isVideo) {
            super(imageView);
            mImageView = imageView;
            mContext = mImageView.getContext();
            int id = isVideo ? R.dimen.bubble_border_radius_video : R.dimen.bubble_border_radius;
            // Video bubbles use their own corner radius dimension; all other media use the normal
            // bubble radius.
            mRadius = mContext.getResources().getDimensionPixelOffset(id);
        }

        @Override
        public void setResource(Bitmap resource) {
            // Every loaded bitmap is wrapped in a drawable with rounded corners instead of being
            // set directly.
            RoundedBitmapDrawable circularBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
            circularBitmapDrawable.setCornerRadius(mRadius);
            mImageView.setImageDrawable(circularBitmapDrawable);
        }
    }
}
