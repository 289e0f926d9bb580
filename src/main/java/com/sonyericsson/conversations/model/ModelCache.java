package com.sonyericsson.conversations.model;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import com.android.mms.MmsConfig;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.jobs.ModelCacheJobService;
import com.sonyericsson.conversations.memory.LowMemoryListener;
import com.sonyericsson.conversations.memory.LowMemoryManager;
import com.sonyericsson.provider.MessageProjection;
import com.velnenor.conversations.debug.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache for the models (e.g. slideshow model, text / mms message etc).
 */
public final class ModelCache implements LowMemoryListener {

    /** Maximum number of entries in all caches. */
    private static final int MAX_NR_ENTRIES = 100;

    /**
     * Max resolution in pixels that is suitable for contact photos.
     */
    private static final int REQUIRED_SIZE = 320;

    /**
     * Holder class for the singleton instance.
     */
    static final class ModelCacheHolder {

        /**
         * The singleton instance.
         */
        public static final ModelCache INSTANCE = new ModelCache();

    }

    /**
     * The cache for messages.
     */
    public final LruCache<MessageCacheKey, Message> mMessageLruCache =
            new LruCache<MessageCacheKey, Message>(MAX_NR_ENTRIES);

    /**
     * The cache for slideshows.
     */
    public final LruCache<Uri, SlideshowModel> mSlideshowMap = new LruCache<Uri, SlideshowModel>(
            MAX_NR_ENTRIES);

    /**
     * Cache for MMS participant info.
     */
    private final LruCache<Uri, MmsParticipantsInfo> mMmsParticipantsInfoCache = new LruCache<
            Uri, MmsParticipantsInfo>(MAX_NR_ENTRIES);

    /**
     * Dictionary for storing recently fetched vCard contact names.
     */
    public LruCache<Uri, String> mVCardContactNameCache = new LruCache<Uri, String>(
            MAX_NR_ENTRIES / 10);

    /**
     * Map of soft references to person photos.
     */
    public final ConcurrentHashMap<Uri, SoftReference<Bitmap>> mPersonPhotoMap =
            new ConcurrentHashMap<Uri, SoftReference<Bitmap>>();

    /**
     * Cache for SlideshowModel to use in brief mode, sized by the message size in kilobytes.
     */
    LruCache<Uri, SlideshowModel> mBriefSlideshowCache;

    /**
     * Init the model cache.
     * @param context Application context.
     */
    public synchronized void init(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Capacity is a quarter of the memory class in megabytes, shifted by 10 to kilobytes; for
        // a memory class of 128 this gives 32 << 10 = 32768 KB.
        int briefSlideshowEntryFiftieth = activityManager.getMemoryClass() / 4;
        mBriefSlideshowCache = new LruCache<Uri, SlideshowModel>(briefSlideshowEntryFiftieth << 10) {
            @Override
            protected int sizeOf(Uri key, SlideshowModel value) {
                // Entries are weighed in whole kilobytes, so a slideshow under 1024 bytes weighs
                // zero and does not count toward the limit.
                int kbytes = value.getCurrentMessageSize() / 1024;
                return kbytes;
            }
        };
        // Both jobs scheduled here must be cancelled in cleanup with the same ids, 4 and 3.
        ModelCacheJobService.scheduleJob(context, 4);
        ModelCacheJobService
                .scheduleJob(context, 3);
        // Registering lets onTrimMemory clear every cache; init must run first, since onTrimMemory
        // evicts mBriefSlideshowCache unconditionally.
        ConversationsApp.getLowMemoryManager().register(this);
    }

    public synchronized void cleanup(Context context) {
        ModelCacheJobService.cancelJob(context, 4);
        ModelCacheJobService.cancelJob(context, 3);
    }

    /**
     * @return The singleton instance.
     */
    public static synchronized ModelCache getInstance() {
        return ModelCacheHolder.INSTANCE;
    }

    /**
     * Get a text or multimedia message from the cache. If not in cache recreate the
     * message from the cursor and put it in the cache.
     * @param context The context to use when creating the message.
     * @param cursor The database cursor containing the message.
     * @param projectionType Projection type to use to read from cursor.
     * @param messageThreadId which is the message belongs to.
     * @return The message.
     */
    public Message getMessage(Context context, Cursor cursor,
            MessageProjection.MessageProjectionType projectionType, long messageThreadId) {
        String messageKey = MessageUtil.createKey(cursor, projectionType);
        MessageCacheKey key = new MessageCacheKey(messageKey, messageThreadId);
        Message message = mMessageLruCache.get(key);
        // Cached messages in box 2 are re-read from the cursor since their state may change.
        if (message == null || message.box == 2) {
            message = MessageUtil.fromCursor(context, cursor, projectionType);
            if (MmsConfig.DEBUG) {
                LogUtil.d("Cache miss for message (key = (" + messageKey + ", "
                        + messageThreadId + ")");
            }
            mMessageLruCache.put(key, message);
        }
        return message;
    }

    /**
     * Get a text or multimedia message from the cache.
     * @param messageThreadId which is the message belongs to.
     * @param messageUri The Uri of the message.
     * @return The message.
     */
    public Message getMessage(long messageThreadId, Uri messageUri) {
        if (messageUri == null) {
            return null;
        }
        String messageKey = MessageUtil.createKey(messageUri);
        MessageCacheKey key = new MessageCacheKey(messageKey, messageThreadId);
        return mMessageLruCache.get(key);
    }

    /**
     * Get a slideshow model from the cache. If not in cache by reading from disk and create
     * the model.
     * @param context The application context.
     * @param messageUri The message uri to use when creating the slideshow.
     * @param messageSize tag to validate and store with the slideshow.
     * @return The slideshow.
     * @throws MmsException if the slideshow could not be created.
     */
    public SlideshowModel getSlideshow(final Context context,
            final Uri messageUri, final long messageSize)
            throws MmsException {
        SlideshowModel slideshow = mSlideshowMap.get(messageUri);
        // The tag stores the message size at load time; a different size means the message
        // changed, so the cached model is discarded.
        if (slideshow != null && slideshow.getTag() != messageSize) {
            if (MmsConfig.DEBUG) {
                LogUtil.d("Invalid slideshow in cache, expected tag "
                        + messageSize + " but found tag " + slideshow.getTag());
            }
            slideshow = null;
        }
        if (slideshow != null) {
            return slideshow;
        }
        try {
            slideshow = SlideshowModel.createFromMessageUri(context, messageUri,
                    MmsConfig.getMaxMessageSize());
            return slideshow;
        } catch (MmsException e) {
            // Something went wrong. Let's create an empty slideshow so
            // repeated queries of the same slideshow don't happen.
            slideshow = SlideshowModel.createNew(-1);
            throw e;
        } finally {
            if (MmsConfig.DEBUG) {
                LogUtil.d("Cache miss for slideshow (URI = " + messageUri
                        + ", tag = " + messageSize + ")");
            }
            // Runs on both success and failure, so every load stores the result tagged with
            // messageSize.
            slideshow.setTag(messageSize);
            mSlideshowMap.put(messageUri, slideshow);
        }
    }

    /**
     * Cache the slideshow for sending.
     * @param messageUri The uri to use as the key in the cache.
     * @param slideshow The slideshow to cache.
     */
    public void cacheMessageSlideshow(final Uri messageUri, final SlideshowModel slideshow) {
        if (slideshow != null) {
            mSlideshowMap.put(messageUri, slideshow);
        }
    }

    /**
     * Modify slideshow tag.
     * @param messageUri The uri to use as the key in the cache.
     * @param newTag The new tag.
     */
    public void modifySlideshowTag(final Uri messageUri, final long newTag) {
        SlideshowModel slideshow = mSlideshowMap.get(messageUri);
        if (slideshow != null) {
            slideshow.setTag(newTag);
        }
    }

    /**
     * Get information about participants in a particular MMS message.
     *
     * @param context Application context.
     * @param messageUri MMS message id.
     * @return {@link MmsParticipantsInfo} object with participant info.
     */
    public MmsParticipantsInfo getParticipantInfo(final Context context, final Uri messageUri) {
        MmsParticipantsInfo mmsParticipantInfo = mMmsParticipantsInfoCache.get(messageUri);
        if (mmsParticipantInfo == null) {
            mmsParticipantInfo = new MmsParticipantsInfo(context, messageUri);
            if (MmsConfig.DEBUG) {
                LogUtil.d("Cache miss for participant info (URI = " + messageUri + ")");
            }
            mMmsParticipantsInfoCache.put(messageUri, mmsParticipantInfo);
        }
        return mmsParticipantInfo;
    }

    /**
     * Get person photo from cache.
     * @param context The application context.
     * @param contactUri URI for the person photo.
     * @return The photo, the Bitmap will not be larger then REQUIRED_SIZE x REQUIRED_SIZE.
     */
    public synchronized Bitmap getPersonPhoto(final Context context, final Uri contactUri) {
        Bitmap photo = null;
        SoftReference<Bitmap> ref = mPersonPhotoMap.get(contactUri);
        if (ref != null) {
            // The soft reference may have been cleared by the collector; a stale entry is removed
            // and the photo reloaded.
            photo = ref.get();
            if (photo == null) {
                mPersonPhotoMap.remove(contactUri);
            }
        }
        if (photo == null) {
            if (MmsConfig.DEBUG) {
                LogUtil.d("Cache miss for photo for contact name (URI = "
                        + contactUri.toString() + ")");
            }
            photo = getPhoto(context, contactUri);
            // A null photo is also cached, wrapped in a soft reference, and so is looked up again
            // on the next call.
            mPersonPhotoMap.put(contactUri, new SoftReference<Bitmap>(photo));
        }
        return photo;
    }

    private static Bitmap getPhoto(final Context context, final Uri personUri) {
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), personUri);

        Bitmap org = null;
        if (input != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the dimensions, without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);

                int originalWidth = options.outWidth;
                int originalHeight = options.outHeight;
                int dontcare = 1;
                // Doubles the sample size until both sides fit in REQUIRED_SIZE; a 1000x700 photo
                // gives 4, decoding to about 250x175.
                while ((originalWidth / dontcare > REQUIRED_SIZE)
                        || (originalHeight / dontcare > REQUIRED_SIZE)) {
                    dontcare <<= 1;
                }

                options = new BitmapFactory.Options();
                options.inSampleSize = dontcare;
                // The stream is rewound for the second decode; if it cannot be reset the
                // IOException is logged and null is returned.
                input.reset();

                org = BitmapFactory.decodeStream(input, null, options);
            } catch (IOException e1) {
                LogUtil.e("reset inputstream of personal photo failed", e1);
            } finally {
                try {
                    input.close();
                } catch (IOException e2) {
                    // ignore the closing exception;
                }
            }
        }
        return org;
    }

    /**
     * Cache keys for messages.
     */
    public static final class MessageCacheKey {
        private final String mMessageKey;
        private final long mMessageThread;

        public MessageCacheKey(String messageKey, long messageThread) {
            mMessageKey = messageKey;
            mMessageThread = messageThread;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof MessageCacheKey) {
                MessageCacheKey key = (MessageCacheKey) o;
                return key.mMessageKey.equals(mMessageKey) && key.mMessageThread == mMessageThread;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 17;
            // Folds the high and low halves of the long thread id, as Long.hashCode does; equals
            // compares both key and thread id.
            hash = 31 * hash + (int) (mMessageThread ^ (mMessageThread >>> 32));
            hash = 31 * hash + mMessageKey.hashCode();
            return hash;
        }

    }

    @Override
    public void onTrimMemory(LowMemoryManager.OnTrimMemoryLevel level) {
        switch (level) {
        // Only Moderate and Critical levels clear the caches; other levels keep everything.
        case Moderate:
        case Critical:
            mMessageLruCache.evictAll();
            mSlideshowMap.evictAll();
            mMmsParticipantsInfoCache.evictAll();
            mPersonPhotoMap.clear();
            mVCardContactNameCache.evictAll();
            mBriefSlideshowCache.evictAll();
            break;
        default:
            // no-op, we don't have any other handling
            break;
        }
    }

}
