package com.sonyericsson.conversations.util;

import android.content.Context;
import android.net.Uri;

import com.android.mms.MmsConfig;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.ui.pileview.PileItem;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ImageUtil {
    /**
     * Deletes only files in the image temp directory whose names are in deleteFileNameList and not
     * used by any saved draft, so a draft's attached media survives cleanup.
     */
    public static void clearResizedImages(final Context context, final ArrayList<String> deleteFileNameList) {
        final List<String> draftMediaFileNames = new ArrayList<>();
        final List<Draft> draftList = ApiHolder.getApis().getDraftsManager().getAllDrafts();
        if (draftList != null) {
            final List<Uri> mediaUris = new ArrayList<Uri>();

            // First get list of media from all our drafts
            for (final Draft draft : draftList) {
                mediaUris.addAll(draft.getUris());
            }

            // Now get filename of media in all our drafts (without cache directory path).
            for (final Uri mediaUri : mediaUris) {
                // Only the last path segment is kept, so draft media is matched by bare filename
                // regardless of which directory its Uri points into.
                draftMediaFileNames.add(mediaUri.getLastPathSegment());
            }
        }
        final FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File directory, String filename) {
                // Image that we should delete
                boolean isImageToDelete = deleteFileNameList.contains(filename);
                // Filename not used in any cached draft (without cache directory path).
                boolean plusFileNotInDrafts = !draftMediaFileNames.contains(filename);
                // Both conditions must hold; a listed file that a draft still references is kept.
                return (isImageToDelete && plusFileNotInDrafts);
            }
        };

        File[] imageFileArray = MediaUtil.getImgTempDir(context).listFiles(filter);
        // listFiles returns null when the directory is missing or cannot be read, so nothing is
        // deleted then.
        if (imageFileArray != null) {
            for (File imageFile : imageFileArray) {
                // The delete result is ignored; a file that cannot be removed stays silently.
                imageFile.delete();
            }
        }
    }

    /**
     * Returns the smaller of the file size and the maximum MMS size, e.g. a 900000 byte image with
     * a 300000 byte limit gives 300000.
     */
    public static int calculateImageSize(final Context context, final Uri imageUri) {
        // The cast to int truncates sizes above Integer.MAX_VALUE.
        final int sizeLimit = (int) MediaUtil.getUriFileSize(context, imageUri);
        final int mmsSizeLimit = MmsConfig.getMaxMessageSizeWithOverhead();
        return (sizeLimit < mmsSizeLimit) ? sizeLimit : mmsSizeLimit;
    }

    /**
     * Calculate the maximum size of any resizeable images in the slideshow. Based on the maximum mms message size,
     * this method calculates the maximum size that any resizable image can be in combination with all the other
     * resizable images: the size left after the non-resizeable content is divided evenly between the current
     * resizeable images and the new images.
     * @param newImagesQty The number of new images.
     * @param neededSpaceForNewImages The space needed for the new images.
     * @param slideshowModel The slideshow holding the current content.
     * @return The max resize size for each image in the slideshow.
     */
    public static int reCalculateImageSize(final int newImagesQty, final int neededSpaceForNewImages,
            final SlideshowModel slideshowModel) {
        final int maxSizeAllImages = MmsConfig.getMaxMessageSizeWithOverhead();
        SlideModel slideModel;
        int totalResizeableSize = 0;
        int targetResizeableImagesQty = 0;

        //Calculate space already occupied by resizeable images
        for (Iterator<SlideModel> slides = slideshowModel.iterator(); slides.hasNext();) {
            slideModel = slides.next();
            if (slideModel.hasImage() && slideModel.getImage().isResizeable()) {
                targetResizeableImagesQty += 1;
                totalResizeableSize += slideModel.getImage().getMediaSize();
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.d("Found image with size: " + slideModel.getImage().getMediaSize());
                }
            }
        }

        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Found " + targetResizeableImagesQty + " images with total size = " + totalResizeableSize
                    + " bytes");
        }

        // Get the total size of all the non-resizeable content.
        int sizeOfNonResizeableContent = neededSpaceForNewImages + slideshowModel.getCurrentMessageSize()
                - totalResizeableSize;
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Total size of unresizeable content = " + sizeOfNonResizeableContent + " bytes");
        }

        // Get the total available size for images.
        int availableSize = maxSizeAllImages - sizeOfNonResizeableContent;
        // Example: limit 300000, non-resizeable 60000, two existing and one new image gives
        // (300000 - 60000) / 3 = 80000 bytes each.
        int imagesQty = targetResizeableImagesQty + newImagesQty;
        // With no images the whole remaining space is returned undivided, which avoids a division
        // by zero.
        if (imagesQty > 0) {
            availableSize /= imagesQty;
        }

        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("Resize size = " + availableSize + " bytes");
        }

        // May be negative when non-resizeable content already exceeds the message limit.
        return availableSize;
    }

    /**
     * Deletes every file directly in the app cache directory except those whose Uri matches a pile
     * item.
     */
    public static void deleteResizedTempCache(Context context, List<PileItem> pileItems) {
        // File cache dir
        File cacheFolder = context.getCacheDir();
        List<Uri> draftItems = new ArrayList<Uri>();
        List<Uri> allCacheItems = new ArrayList<Uri>();
        List<Uri> unusedCacheItems;

        for (PileItem item : pileItems) {
            draftItems.add(item.getUri());
        }

        // Get a list of file Uri's in cache
        File[] fileArray = cacheFolder.listFiles();
        if (fileArray != null) {
            for (File file : fileArray) {
                // Uri.fromFile must give the same form as the pile item Uris, otherwise removeAll
                // keeps nothing and in-use files are deleted.
                allCacheItems.add(Uri.fromFile(file));
            }
        }

        // Remove all Uri's that still in use for draft
        unusedCacheItems = allCacheItems;
        unusedCacheItems.removeAll(draftItems);

        // Delete other cached files
        MediaUtil.deleteFiles(unusedCacheItems);
    }
}
