/*
 * Turns a contact request into PNG image data for Glide: the data fetcher picks a drawing path
 * from the URI prefix, draws or fetches a bitmap and encodes it into an in-memory stream. Contact
 * photos come from the contact manager, and a letter tile from the shared artwork generator is
 * used when no photo is returned. Badge sizes are read from resources once in the constructor and
 * reused for every request.
 */
package com.sonyericsson.conversations.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.velnenor.conversations.exception.UnableToGetContactPhotoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple util class for loading/generating contact images.
 */
public final class ContactImageLoader implements StreamModelLoader<GlideContactDataModel> {

    /**
     * Shared by all loader instances; it draws the letter tiles used as fallback pictures.
     */
    static ReliableArtWorkGenerator sArtWorkGenerator;
    int mContactBadgeWidth;
    int mContactBadgeHeight;
    int mWearableBackgroundWidth;
    int mWearableBackgroundHeight;
    int mGroupBadgeStrokeSize;
    int mGroupBadgeAlpha;

    /**
     * The width and height Glide passes are not used; each branch sizes its bitmap from the fields
     * set in the constructor.
     */
    @Override
    public final DataFetcher getResourceFetcher(GlideContactDataModel model, final int width,
            final int height) {
        final GlideContactDataModel contactDataModel = (GlideContactDataModel) model;
        return new DataFetcher() {
            @Override
            public final String getId() {
                // Glide uses this id as the cache key, so two models with the same URI share one
                // cached image.
                return contactDataModel.mUri;
            }

            @Override
            public final void cleanup() {
                // SKIP
            }

            @Override
            public final void cancel() {
                // SKIP
            }

            @Override
            public final Object loadData(Priority priority) throws Exception {
                // Branches are chosen by URI prefix; a URI that matches none of the four falls
                // through to the IOException below.
                if (contactDataModel.mUri.startsWith("contact-picture")) {
                    final Bitmap contactPhoto = getContactPhotoOrDefault(
                            contactDataModel.mParticipant, mContactBadgeWidth, mContactBadgeHeight,
                            false);
                    return getByteArrayInputStream(contactPhoto);
                } else if (contactDataModel.mUri.startsWith(
                        "contact-shortcut")) {
                    // Same as the plain picture path, except that the fallback tile is generated
                    // with ignorePhoto set.
                    final Bitmap contactPhoto = getContactPhotoOrDefault(
                            contactDataModel.mParticipant, mContactBadgeWidth, mContactBadgeHeight,
                            true);
                    return getByteArrayInputStream(contactPhoto);
                } else if (contactDataModel.mUri.startsWith(
                        "contact-wearable-picture")) {
                    // The wearable path asks for a 400 by 400 photo and falls back to a letter
                    // tile of the same size.
                    final Bitmap contactPhoto = getContactPhoto(contactDataModel.mParticipant,
                            mWearableBackgroundWidth, mWearableBackgroundHeight);
                    final Bitmap bitmap = contactPhoto == null
                            ? getDefaultWearableBackgroundPicture(
                            contactDataModel.mParticipant)
                            : contactPhoto;
                    return getByteArrayInputStream(bitmap);
                } else if (contactDataModel.mUri.startsWith(
                        "contact-group-picture")) {
                    // Uses the participant list rather than the single participant, so the model
                    // must have been built with a list.
                    final Bitmap bitmap = generateGroupImage(
                            contactDataModel.mParticipants, mContactBadgeWidth, mContactBadgeHeight);
                    return getByteArrayInputStream(bitmap);
                }
                throw new IOException("Uri not supported " + contactDataModel.mUri);
            }
        };
    }


    /**
     * The constructor
     * @param context
     *            The context
     */
    public ContactImageLoader(Context context) {
        final Resources resources = context.getResources();
        mContactBadgeWidth = resources.getDimensionPixelSize(R.dimen.quick_contact_box_width);
        mContactBadgeHeight = resources.getDimensionPixelSize(R.dimen.quick_contact_box_height);
        mGroupBadgeStrokeSize = resources.getDimensionPixelSize(
                R.dimen.quick_contact_line_divider_width);
        mGroupBadgeAlpha = resources.getInteger(
                R.integer.quick_contact_line_divider_alpha);
        // Fixed at 400 pixels instead of coming from resources.
        mWearableBackgroundWidth = 400;
        mWearableBackgroundHeight = 400;
    }

    @SuppressWarnings("deprecation")
    final Bitmap getContactPhotoOrDefault(final Participant participant, int width,
                                          int height, boolean ignorePhoto) throws IOException {
        // A contact manager failure surfaces as an IOException here and is not turned into a
        // letter tile; only a null photo is.
        Bitmap contactPhoto = getContactPhoto(participant, width, height);
        return contactPhoto == null
                ? getDefaultContactPicture(participant, ignorePhoto)
                : contactPhoto;
    }

    static ByteArrayInputStream getByteArrayInputStream(Bitmap bitmap) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect on the result.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    static Bitmap getContactPhoto(Participant participant, int width, int height)
            throws IOException {
        try {
            return ApiHolder
                    .getApis()
                    .getContactManager().getContactPhoto(participant.getAddress(), width, height);
        } catch (UnableToGetContactPhotoException e) {
            // Wrapped so the failure fits the IOException that loadData and Glide expect.
            throw new IOException(e);
        }
    }

    private synchronized Bitmap getDefaultContactPicture(final Participant participant,
            boolean ignorePhoto) {
        // Always drawn at badge size, whatever size the caller asked for the photo.
        return sArtWorkGenerator.generateLetterTile(
                        participant, mContactBadgeWidth, mContactBadgeHeight, ignorePhoto);
    }

    final synchronized Bitmap getDefaultWearableBackgroundPicture(final Participant participant) {
        return sArtWorkGenerator.generateLetterTile(
                participant, mWearableBackgroundWidth, mWearableBackgroundHeight, false);
    }

    private Bitmap generateGroupImage(List<Participant> participants, int width, int height)
            throws IOException {
        // At most three participants are drawn; any beyond the third are ignored.
        final int bitmapAmount = 3;
        List<Bitmap> bitmaps = new ArrayList<>(bitmapAmount);
        for (int i = 0; i < participants.size() && i < bitmapAmount; i++) {
            bitmaps.add(getContactPhotoOrDefault(participants.get(i), width, height, false));
        }
        final Paint separatorPaint = new Paint();
        separatorPaint.setColor(Color.WHITE);
        separatorPaint.setStrokeWidth(mGroupBadgeStrokeSize);
        separatorPaint.setAlpha(mGroupBadgeAlpha);

        final Bitmap bitmapQuickContactIcon = Bitmap.createBitmap(
                width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmapQuickContactIcon);
        // Needs at least one participant: with an empty list this get throws. The middle half of
        // the first image fills the left half; for a 100-pixel-wide photo the source strip runs
        // from 25 to 75.
        final Bitmap firstBitmap = bitmaps.get(0);
        final Rect destinationRectLeft = new Rect(0, 0, getWidth(width, 2), height);
        canvas.drawBitmap(firstBitmap,
                new Rect(firstBitmap.getWidth() / 4, 0, firstBitmap.getWidth() * 3 / 4,
                        firstBitmap.getHeight()),
                destinationRectLeft, null);

        // Exactly two images split the badge into left and right halves; a single image leaves the
        // right half transparent.
        if (bitmaps.size() == 2) {
            Bitmap secondBitmap = bitmaps.get(1);
            final Rect destinationRectRight = new Rect(
                    getWidth(width, 2), 0, width, height);
            canvas.drawBitmap(secondBitmap,
                    new Rect(secondBitmap.getWidth() / 4, 0, secondBitmap.getWidth() * 3 / 4,
                            secondBitmap.getHeight()),
                    destinationRectRight, null);
            // The divider is centred half a stroke left of the midpoint; with width 100 and stroke
            // 4 it sits at x = 48.
            canvas.drawLine(getWidth(width, 2) - mGroupBadgeStrokeSize / 2, 0,
                    getWidth(width, 2) - mGroupBadgeStrokeSize / 2, height, separatorPaint);
        } else if (bitmaps.size() >= 3) {
            final Bitmap topRightBitmap = bitmaps.get(1);
            final Bitmap bottomRightBitmap = bitmaps.get(2);

            // With three images the right column is split into two quadrants, and each whole
            // bitmap is scaled into its quadrant without cropping.
            canvas.drawBitmap(topRightBitmap,
                    null,
                    new Rect(getWidth(width, 2), 0, bitmapQuickContactIcon.getWidth(),
                            getWidth(height, 2)),
                    null);
            canvas.drawBitmap(bottomRightBitmap,
                    null,
                    new Rect(getWidth(width, 2), getWidth(height, 2), width, height),
                    null);

            // divider bars between images.
            canvas.drawLine(getWidth(width, 2) - mGroupBadgeStrokeSize / 2, 0,
                    getWidth(width, 2) - mGroupBadgeStrokeSize / 2, height, separatorPaint);
            // The horizontal divider only spans the right column, from the vertical divider to the
            // right edge.
            canvas.drawLine(getWidth(width, 2) - mGroupBadgeStrokeSize / 2,
                    getWidth(height, 2) - mGroupBadgeStrokeSize / 2, width,
                    getWidth(height, 2) - mGroupBadgeStrokeSize / 2, separatorPaint);
        }
        return bitmapQuickContactIcon;
    }

    /**
     * Integer division, so odd sizes round down; 101 split by 2 gives 50.
     */
    private int getWidth(int width, int amount) {
        return width / amount;
    }

    /**
     * The factory for produced ContactImageLoader
     */
    static final class ContactImageLoaderFactory
            implements ModelLoaderFactory<GlideContactDataModel, InputStream> {
        @Override
        public final ModelLoader<GlideContactDataModel, InputStream> build(Context context,
                                GenericLoaderFactory factories) {
            // Each build creates a new loader, which reads its dimensions from the given context's
            // resources.
            return new ContactImageLoader(context);
        }

        @Override
        public final void teardown() {
        }
    }
}
