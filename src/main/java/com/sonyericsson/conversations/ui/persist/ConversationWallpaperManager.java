package com.sonyericsson.conversations.ui.persist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.memory.LowMemoryListener;
import com.sonyericsson.conversations.memory.LowMemoryManager;
import com.sonyericsson.conversations.util.ExifUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.KiloByteBitmapCache;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.conversations.util.MonitorableThreadPoolExecutor;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.HeavyProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A singleton wallpaper manager for conversations.
 *
 * ConversationWallpaperManager is responsible for loading/saving
 * wallpapers and keeping a cache of previously loaded wallpapers
 * for fast drawing.
 */
public final class ConversationWallpaperManager implements LowMemoryListener {
    static final boolean DEBUG = LogUtil.DEBUG_LOG;
    static final Bitmap.CompressFormat WALLPAPER_FORMAT = Bitmap.CompressFormat.PNG;

    /**
     * Holder idiom: the class loader creates the singleton lazily and thread-safely on the first
     * getInstance call.
     */
    static final class WallpaperManagerInstanceHolder {
        private static final ConversationWallpaperManager INSTANCE =
                new ConversationWallpaperManager();
    }

    private final MonitorableThreadPoolExecutor<String> mExecutor;
    private final KiloByteBitmapCache<String> mWallpaperCache;
    private File mWallpaperDir;

    /**
     * Create a new ConversationWallpaperManager instance.
     *
     * This constructor should never be called again outside of WallpaperManagerInstanceHolder.
     */
    private ConversationWallpaperManager() {
        mExecutor = new MonitorableThreadPoolExecutor<String>(TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(16));
        mWallpaperCache = KiloByteBitmapCache.create();
        // Registers for trim callbacks, so the cache is cleared under memory pressure.
        ConversationsApp.getLowMemoryManager().register(this);
    }

    /**
     * Get the singleton ConversationWallpaperManager instance.
     *
     * @return the ConversationWallpaperManager instance
     */
    public static ConversationWallpaperManager getInstance() {
        return WallpaperManagerInstanceHolder.INSTANCE;
    }

    /**
     * Load bitmap from uri.
     *
     * @param context the context
     * @param uri the uri to load the wallpaper from.
     * @return A sufficiently small bitmap that can be safely cropped and converted to wallpaper
     *         without running out of memory.
     * @throws IOException if a Bitmap could not be created.
     */
    public Bitmap loadFromUri(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This reads the stream once for the bounds; the URI is then opened a second time for the
        // real decode.
        options.inSampleSize = getSampleSizeFromUri(context, uri);
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Could not open input stream to load wallpaper.");
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                throw new IOException("No image data read from stream.");
            }

            return bitmap;
        } catch (OutOfMemoryError e) {
            throw new IOException("The image is too large, it will cause OutOfMemoryError.");
        } finally {
            inputStream.close();
        }
    }

    /**
     * Get sample size to load the wallpaper with.
     */
    private static int getSampleSizeFromUri(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Could not open input stream to load wallpaper.");
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point displaySize = MediaUtil.getDisplaySize(display, context);
            int deviceHeight = displaySize.y;
            int deviceWidth = displaySize.x;

            // A zero height from undecodable data gives an infinite or NaN aspect here.
            float wallpaperAspect = (float) options.outWidth / options.outHeight;
            float deviceAspect = (float) deviceWidth / deviceHeight;

            // Samples by the side that overflows the screen most. For example, a 4000x2000 image
            // on a 1000x2000 screen gives 4000/1000 = 4. Integer division can give 0 for small
            // images, and the decoder treats 0 like 1.
            if (wallpaperAspect > deviceAspect) {
                return options.outWidth / deviceWidth;
            } else {
                return options.outHeight / deviceHeight;
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Sets the image at the given uri, scaled and cropped to the display, as the wallpaper of the
     * given conversation, or deletes its wallpaper when the uri is null. Call this method in a
     * background thread.
     *
     * @param context the context
     * @param wallpaperUri the picked image, or null
     * @param conversationId the conversation to set the wallpaper for
     */
    public void setWallpaper(Context context, Uri wallpaperUri, ConversationId conversationId) {
        try {
            if (wallpaperUri == null) {
                waitForIoTask(getWallpaperKeyFor(conversationId));
                deleteWallpaper(context, conversationId);
                return;
            }
            // The EXIF orientation is read first so that scaling can also rotate the image
            // upright.
            int orientation = ExifUtil.getOrientation(context, wallpaperUri);
            WindowManager windowService =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowService == null) {
                throw new IOException("Window service is null");
            }
            Point displaySize = MediaUtil.getDisplaySize(windowService.getDefaultDisplay(), context);
            Bitmap srcBitmap = loadFromUri(context, wallpaperUri);
            Bitmap resizedBitmap = MediaUtil.scaleAndRotate(srcBitmap, displaySize.x,
                    displaySize.y, orientation);
            Bitmap croppedBitmap = MediaUtil.cropCenterBitmap(resizedBitmap, displaySize.x,
                    displaySize.y);
            // The helpers may return their input unchanged, so a bitmap is recycled only when a
            // new one replaced it.
            if (resizedBitmap != srcBitmap) {
                srcBitmap.recycle();
            }
            if (croppedBitmap != resizedBitmap) {
                resizedBitmap.recycle();
            }

            String wallpaperKey = getWallpaperKeyFor(conversationId);
            waitForIoTask(wallpaperKey);
            // The cache is filled before the asynchronous write, so readers using this key see the
            // new image at once.
            cacheWallpaper(croppedBitmap, wallpaperKey);
            executeIoTask(new WallpaperStoreRunnable(this, context, croppedBitmap, wallpaperKey,
                    conversationId), wallpaperKey);
            Forklift.getInstance().invalidateProperty(
                    hasWallpaperAsHeavyProperty(context, conversationId));
        } catch (IOException e) {
            LogUtil.e("Could not store/delete wallpaper.", e);
        }
    }

    /**
     * Delete wallpaper for the given conversation.
     * @param context The Context.
     * @param conversationId The Conversation ID.
     * @throws IOException If the wallpaper file could not be deleted.
     */
    public void deleteWallpaper(Context context, ConversationId conversationId)
            throws IOException {
        String key = getWallpaperKeyFor(conversationId);
        // The cached bitmap is dropped and recycled before the file is deleted, so a later read
        // cannot return the old wallpaper.
        deleteCachedWallpaper(key);

        File file = getFilename(context, key);
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file.getAbsolutePath());
        }

        // Invalidate the has wallpaper heavy property so that it is updated.
        HeavyProperty<Boolean> hasWallpaper = hasWallpaperAsHeavyProperty(context, conversationId);
        // A fresh property with the same conversation key is built only to invalidate the cached
        // result of the has-wallpaper check.
        Forklift.getInstance().invalidateProperty(hasWallpaper);
    }

    /**
     * Call this method in a background thread to get the wallpaper drawable for a conversation.
     *
     * @param context the context to get wallpaper for
     * @param view the view to load corresponding wallpaper for
     * @param conversationId the conversation to load wallpaper for
     * @return The desired wallpaper, or <code>null</code> if there is no stored wallpaper.
     * @throws IOException if the stored wallpaper could not be read.
     */
    final Drawable getWallpaper(Context context, View view,
            ConversationId conversationId) throws IOException {
        Bitmap wallpaper;
        String key = getWallpaperKeyFor(conversationId);

        // If the bitmap is not cached, a pending store for this key may still be writing the file,
        // so this waits for it before checking that the file exists.
        if (!wallpaperIsCached(key)) {
            waitForIoTask(key);
            if (!hasWallpaper(context, conversationId)) {
                if (DEBUG) {
                    LogUtil.i("Conversation " + conversationId + " does not have a wallpaper"
                            + " set, using default.");
                }
                return null;
            }
        }

        // The cache can be emptied between the check above and this read, so a null result falls
        // back to the file.
        wallpaper = getCachedWallpaper(key);
        if (wallpaper == null) {
            if (DEBUG) {
                LogUtil.i("Wallpaper not cached or preloaded.");
            }
            wallpaper = loadFromFile(context, key);
        }

        Resources res = context.getResources();

        // A null result gives no wallpaper rather than an error.
        Bitmap scaledBitmap = MediaUtil.getDisplayStationaryBitmap(view, wallpaper);
        if (scaledBitmap == null) {
            if (DEBUG) {
                LogUtil.d("Bitmap is null, cannot set wallpaper");
            }
            return null;
        }
        BitmapDrawable drawable = new BitmapDrawable(res, scaledBitmap);
        int overlayColor = context.getColor(R.color.conversations_wallpaper_overlay_color);
        // Tints the wallpaper with the overlay color while keeping its alpha.
        drawable.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
        drawable.setGravity(Gravity.TOP);
        return drawable;
    }

    /**
     * Check if the given conversation has a wallpaper stored on disk.
     * @param context The Context.
     * @param id The Conversation ID.
     * @return <code>true</code> if there is a wallpaper stored for the given conversation,
     *         <code>false</code> otherwise.
     */
    public boolean hasWallpaper(Context context, ConversationId id) {
        String key = getWallpaperKeyFor(id);
        return getFilename(context, key).exists();
    }

    /**
     * Get a heavy property for checking if a conversation
     * has a wallpaper stored on disk.
     *
     * @param context The Context.
     * @param conversationId The ConversationId ID.
     * @return The HeavyProperty.
     */
    public HeavyProperty<Boolean> hasWallpaperAsHeavyProperty(final Context context,
            final ConversationId conversationId) {
        return new HeavyProperty<Boolean>(conversationId.getKey()) {
            @Override
            public Boolean onBackground() throws Exception {
                return hasWallpaper(context, conversationId);
            }
        }.byDefault(false);
    }

    /**
     * Check if wallpaper is supported for the given conversation type.
     *
     * @param type The conversation type.
     * @return <code>true</code> if the type is supported, <code>false</code> otherwise.
     */
    public static boolean isWallpaperSupportedFor(ConversationId.Type type) {
        switch (type) {
            case XMS_CONVERSATION:
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
            case JOYN_GROUP_CONVERSATION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check if a wallpaper for the given key is cached.
     *
     * @param key The wallpaper key.
     * @return <code>true</code> if there is a cached bitmap for the given key,
     *         <code>false</code> otherwise.
     */
    public boolean wallpaperIsCached(String key) {
        return getCachedWallpaper(key) != null;
    }

    /**
     * Get a previously cached wallpaper for the given key.
     *
     * @param key The wallpaper key.
     * @return The wallpaper if one is stored in the cache,
     *         <code>null</code> if no wallpaper is cached.
     */
    private Bitmap getCachedWallpaper(String key) {
        synchronized (mWallpaperCache) {
            return mWallpaperCache.get(key);
        }
    }

    /**
     * Remove a cached wallpaper for the given key.
     * @param key The wallpaper key.
     */
    private void deleteCachedWallpaper(String key) {
        synchronized (mWallpaperCache) {
            Bitmap bitmap = mWallpaperCache.remove(key);
            if (bitmap != null) {
                // Removed bitmaps are recycled, so callers must not keep using a bitmap taken from
                // the cache after it is deleted.
                bitmap.recycle();
            }
        }
    }

    /**
     * Cache the given wallpaper under the given key.
     *
     * @param bitmap The wallpaper.
     * @param key The wallpaper key.
     */
    public void cacheWallpaper(Bitmap bitmap, String key) {
        synchronized (mWallpaperCache) {
            Bitmap oldBitmap = mWallpaperCache.put(key, bitmap);
            // Putting the same bitmap again must not recycle it, because it is the one now cached.
            if (oldBitmap != null && !bitmap.equals(oldBitmap)) {
                // Recycle the bitmap that was replaced.
                oldBitmap.recycle();
            }
        }
    }

    /**
     * Load a wallpaper from file and cache it.
     *
     * @param context The Context.
     * @param key The wallpaper key.
     * @return The wallpaper.
     * @throws IOException if the wallpaper file could not be decoded.
     */
    final Bitmap loadFromFile(Context context, String key)
            throws IOException {
        if (DEBUG) {
            LogUtil.i("Loading wallpaper from file.");
        }
        File file = getFilename(context, key);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Could not create Bitmap from wallpaper file "
                    + file.getAbsolutePath());
        }
        cacheWallpaper(bitmap, key);

        return bitmap;
    }

    /**
     * Get the file name for the wallpaper with the given key.
     *
     * @param context  The Context.
     * @param key The wallpaper key.
     * @return File The File.
     */
    final File getFilename(Context context, String key) {
        File wallpaperDir = getWallpaperDir(context);
        return new File(wallpaperDir, key + ".png");
    }

    /**
     * Get the directory used for storing wallpapers.
     * @param context  The Context.
     * @return File The File.
     */
    private File getWallpaperDir(Context context) {
        if (mWallpaperDir == null) {
            // The directory is resolved once from the first context and reused for later calls.
            mWallpaperDir = context.getDir("wallpaper", Context.MODE_PRIVATE);
        }

        return mWallpaperDir;
    }

    /**
     * Get wallpaper key for the given conversation.
     * @param id The Conversation ID.
     */
    public static String getWallpaperKeyFor(ConversationId id) {
        // Non-negative hash of the conversation key.
        return Integer.toString(id.getKey().hashCode() & 0x7FFFFFFF);
    }

    /**
     * Wait for past IO task for given conversation.
     *
     * @param key The key for the I/O task.
     */
    private void waitForIoTask(String key) {
        if (mExecutor.isTaskExecuting(key)) {
            try {
                if (DEBUG) {
                    LogUtil.d("Waiting for I/O task for conversation " + key);
                }
                // InterruptedException is logged as a timeout and the caller goes on without the
                // task having finished.
                mExecutor.await(key, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LogUtil.w("Waiting for I/O task for conversation "
                        + key + " timed out.");
            }
        }
    }

    /**
     * Execute an I/O task.
     *
     * @param task The task to execute.
     * @param key The key associated with this task.
     */
    public void executeIoTask(Runnable task, String key) {
        // Tasks for the same key run in order: a new one waits for any running task on that key
        // first.
        waitForIoTask(key);

        mExecutor.execute(task, key);
    }

    @Override
    public void onTrimMemory(LowMemoryManager.OnTrimMemoryLevel level) {
        switch (level) {
            // Other trim levels keep the cache.
            case Moderate:
            case Critical:
                mWallpaperCache.evictAll();
                break;
        }
    }
}
