package com.sonyericsson.conversations.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.velnenor.conversations.debug.ErrorUtil;

/**
 * Reliable ArtWork Generator.
 * Falls back to a default avatar if the letter tile can't be generated.
 *
 */
final class ReliableArtWorkGenerator {
    private Context mContext;
    private JohnnyGenerator mFallbackJohnnyGenerator;

    /**
     * @param context context
     */
    ReliableArtWorkGenerator(Context context) {
        mContext = context;
    }

    /**
     * Generates an empty Bitmap with a generated profile picture written on it.
     *
     * @param participant the participant of the conversation
     * @param maskWidth the mask's width, used for the fallback image
     * @param maskHeight the mask's height, used for the fallback image
     * @param useAdaptiveIconScale use adaptive icon scale or not
     * @return a <code>Bitmap</code>
     */
    final Bitmap generateLetterTile(Participant participant, int maskWidth, int maskHeight, boolean useAdaptiveIconScale) {
        try {
            // Any exception during drawing is caught below, and a plain default avatar of the mask
            // size is returned instead, so callers always get a bitmap.
            final LetterTileDrawable contactDrawable = new LetterTileDrawable(mContext);
            String displayName = participant.getPersonName();
            String displayNameToLookup = participant.getAddress();
            // The name falls back to the address, and then to an empty string, so the length check
            // below never sees null.
            if (TextUtils.isEmpty(displayName)) {
                if (!TextUtils.isEmpty(displayNameToLookup)) {
                    displayName = displayNameToLookup;
                } else {
                    displayName = "";
                }
            }

            // Address used to select the background color
            final String key = participant.getAddress();

            // If present, use the letter for the name
            final Character letter;
            if (displayName.length() > 0) {
                final char firstChar = displayName.charAt(0);
                // Only ASCII letters produce a letter; digits, symbols and non-Latin scripts leave
                // the letter null.
                if (('A' <= firstChar && firstChar <= 'Z') || ('a' <= firstChar && firstChar <= 'z')) {
                    letter = Character.toUpperCase(displayName.charAt(0));
                } else {
                    letter = null;
                }
            } else {
                letter = null;
            }
            contactDrawable.mLetter = letter;

            // Select the background color
            final int color;
            // The color is keyed on the address rather than the shown name, so a participant keeps
            // the same color whether or not a name is known.
            if (TextUtils.isEmpty(key)) {
                color = LetterTileDrawable.sDefaultColor;
            } else {
                // Math.abs of Integer.MIN_VALUE stays negative, so a hash of exactly that value
                // would give a negative index.
                final int colorIndex = Math.abs(key.hashCode()) % LetterTileDrawable.sColors.length();
                color = LetterTileDrawable.sColors.getColor(colorIndex, LetterTileDrawable.sDefaultColor);
            }

            contactDrawable.mColor = color;

            if (useAdaptiveIconScale) {
                contactDrawable.mScale = LetterTileDrawable.getAdaptiveIconScale();
            }

            final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.quick_contact_box_width);
            // The launcher's large icon size is used only when the dimension resolves to zero.
            if (iconSize == 0 && activityManager != null) {
                iconSize = activityManager.getLauncherLargeIconSize();
            }

            final Bitmap contactThumbnail = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(contactThumbnail);
            contactDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            contactDrawable.draw(canvas);

            return contactThumbnail;
        } catch (Exception ex) {
            ErrorUtil.handleTerminalCheckedException("Couldn't generate contact badge", ex);

            // Fallback handling (failsafe)
            if (mFallbackJohnnyGenerator == null) {
                mFallbackJohnnyGenerator = new JohnnyGenerator(mContext);
            }

            // Get the color of the icon
            final int color = mFallbackJohnnyGenerator.mDefaultColor;

            final Rect rect = new Rect(0, 0, maskWidth, maskHeight);

            // Quickly draw the shape onto the bitmap with correct color and size
            final Bitmap avatarBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            final Canvas avatarCanvas = new Canvas(avatarBitmap);
            mFallbackJohnnyGenerator.mPaint.setColor(color);
            avatarCanvas.drawRect(rect, mFallbackJohnnyGenerator.mPaint);

            // Center align the generated (Johnny) icon unto the previously generated bitmap
            final Drawable avatarToUse = mFallbackJohnnyGenerator.mDefaultJohnnyAvatar;
            final Rect dst = new Rect(rect);
            // The avatar is a square with a side of half the shorter mask side, centered; for a
            // 100x60 mask that is a 60x60 square at (20,0)-(80,60).
            final int minSide = Math.min(dst.width(), dst.height()) / 2;
            dst.set(dst.centerX() - minSide, dst.centerY() - minSide, dst.centerX() + minSide,
                    dst.centerY() + minSide);
            avatarToUse.setFilterBitmap(true);
            avatarToUse.setBounds(dst);
            avatarToUse.setAlpha(mFallbackJohnnyGenerator.mPaint.getAlpha());
            avatarToUse.draw(avatarCanvas);
            return avatarBitmap;
        }
    }
}
