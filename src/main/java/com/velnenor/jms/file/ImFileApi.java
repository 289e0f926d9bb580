package com.velnenor.jms.file;

import android.net.Uri;

import com.velnenor.jms.exception.ImFileException;
import com.velnenor.jms.exception.ImUnableToResizeImageException;

/**
 * TODO move to media module.
 */
public interface ImFileApi {
    /**
     * Gets if the provided file is bigger than the provided maximum file size.
     * */
    public boolean isFileBiggerThanMaxSize(Uri file) throws ImFileException;

    /**
     * Gets if the provided file is bigger than the provided warning file size.
     * */
    public boolean isFileBiggerThanWarnSize(Uri file) throws ImFileException;

    /**
     * Gets a recommended scaling factor for the provided image.
     */
    public int getRecommendedScaleFactor(Uri image) throws ImFileException;

    /**
     * Resizes the image from the given uri by the specified scale factor.
     */
    public Uri resizeImage(Uri image, int scaleFactor) throws ImUnableToResizeImageException,
            ImUnableToResizeImageException;

}
