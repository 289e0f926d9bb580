package com.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.android.mms.ExceedMessageSizeException;
import com.android.mms.dom.smil.SmilDocumentImpl;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The slides of an MMS and their layout. A slideshow made for sending refuses content that would
 * take it over its size limit; it becomes a PDU body with a SMIL part that orders the slides.
 */
public class SlideshowModel extends AbstractList<SlideModel> {
    private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();
    private final LayoutModel mLayout;
    private final int mMaxMessageSize;
    private final boolean mCheckMessageSize;
    /**
     * -1 means every slide was read; only a brief read sets the real count, since it keeps just
     * the first slide.
     */
    private int mBriefSlideCount = -1;
    private long mTag;

    SlideshowModel(LayoutModel layout, int maxMessageSize, boolean checkMessageSize) {
        mLayout = layout;
        mMaxMessageSize = maxMessageSize;
        mCheckMessageSize = checkMessageSize;
    }

    /**
     * @param maxMessageSize the largest size in bytes the content may reach
     */
    public static SlideshowModel createNew(int maxMessageSize) {
        return createNew(maxMessageSize, true);
    }

    /**
     * @param maxMessageSize the largest size in bytes the content may reach
     * @param checkMessageSize false to let the content grow over maxMessageSize
     */
    public static SlideshowModel createNew(int maxMessageSize, boolean checkMessageSize) {
        return new SlideshowModel(new LayoutModel(), maxMessageSize, checkMessageSize);
    }

    /**
     * Reads the slides of a stored MMS in the order its SMIL part gives.
     */
    public static SlideshowModel createFromMessageUri(Context context, Uri uri,
            int maxMessageSize) throws MmsException {
        // Size checking is off for slideshows read from the store, so a stored message over the
        // limit still loads.
        return SmilHelper.createSlideshow(context, loadBody(context, uri), maxMessageSize, false);
    }

    /**
     * Reads only the first slide of a stored MMS, remembering how many slides it has.
     */
    public static SlideshowModel createBriefFromMessageUri(Context context, Uri uri,
            int maxMessageSize) throws MmsException {
        return SmilHelper.createSlideshow(context, loadBody(context, uri), maxMessageSize, true);
    }

    private static PduBody loadBody(Context context, Uri uri) throws MmsException {
        GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
        // instanceof is also false for null, so a null PDU gets this exception too.
        if (!(pdu instanceof MultimediaMessagePdu)) {
            throw new MmsException("Not a multimedia message: " + uri);
        }
        return ((MultimediaMessagePdu) pdu).getBody();
    }

    void setBriefSlideCount(int slideCount) {
        mBriefSlideCount = slideCount;
    }

    @Override
    public SlideModel get(int index) {
        return mSlides.get(index);
    }

    @Override
    public int size() {
        return mSlides.size();
    }

    /**
     * @throws ExceedMessageSizeException if the slide would take the slideshow over its limit
     */
    @Override
    public void add(int index, SlideModel slide) {
        // The check comes before setParent and the insert, so a refused slide is neither attached
        // nor added.
        checkMessageSize(slide.getSlideSize());
        slide.setParent(this);
        mSlides.add(index, slide);
        modCount++;
    }

    @Override
    public SlideModel remove(int index) {
        modCount++;
        return mSlides.remove(index);
    }

    void checkMessageSize(int increase) {
        // The increase is negative when smaller media replaces larger. With a limit of 300000 and
        // 290000 in use, an increase of 15000 gives 305000 and throws; reaching the limit exactly
        // is allowed.
        if (mCheckMessageSize && getCurrentMessageSize() + increase > mMaxMessageSize) {
            throw new ExceedMessageSizeException("Exceed message size limitation");
        }
    }

    /**
     * @return the size in bytes of all media of all slides
     */
    public int getCurrentMessageSize() {
        int size = 0;
        for (SlideModel slide : mSlides) {
            size += slide.getSlideSize();
        }
        return size;
    }

    public LayoutModel getLayout() {
        return mLayout;
    }

    public long getTag() {
        return mTag;
    }

    public void setTag(long tag) {
        mTag = tag;
    }

    /**
     * @return all media of all slides, in slide order
     */
    public List<MediaModel> getMediaModelList() {
        List<MediaModel> media = new ArrayList<MediaModel>();
        for (SlideModel slide : mSlides) {
            media.addAll(slide);
        }
        return media;
    }

    /**
     * @return the Uris of all media that is not text
     */
    public List<Uri> getMediaModelUriList() {
        List<Uri> uris = new ArrayList<Uri>();
        for (MediaModel media : getMediaModelList()) {
            if (!media.isText() && media.getUri() != null) {
                uris.add(media.getUri());
            }
        }
        return uris;
    }

    public boolean hasLocationContent() {
        for (SlideModel slide : mSlides) {
            if (slide.hasImage() && slide.getImage().isLocation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if no slide holds anything but text
     */
    public boolean isOnlyText() {
        for (MediaModel media : getMediaModelList()) {
            if (!media.isText()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the message has more than one slide, also when only its first was read
     */
    public boolean hasMoreThanOneSlide() {
        // After a brief read size() is at most 1, so the remembered count answers instead.
        return (mBriefSlideCount >= 0 ? mBriefSlideCount : size()) > 1;
    }

    /**
     * Unlike hasMoreThanOneSlide, this counts only loaded slides, so a brief slideshow is never
     * playable.
     */
    public boolean canPlaySlideShow() {
        return size() > 1;
    }

    /**
     * @return a body whose first part is the SMIL, followed by one part per media in slide order
     */
    public PduBody toPduBody() {
        PduBody body = new PduBody();
        SmilDocumentImpl document = SmilHelper.createDocument(this, body);
        // The media parts were added by createDocument first; putting the SMIL at index 0
        // afterwards makes it the first part.
        body.addPart(0, SmilHelper.createSmilPart(document));
        return body;
    }

    /**
     * Points the media at the parts they were stored as, after the body from toPduBody was
     * persisted.
     */
    public void sync(PduBody body) {
        // Part 0 is the SMIL; the media parts follow in slide order.
        int index = 1;
        // This relies on getMediaModelList walking slides and media in the same order
        // createDocument added parts; media added or removed since toPduBody would shift every
        // match after it. Parts without a data Uri, such as inline text, leave the media's Uri
        // alone.
        for (MediaModel media : getMediaModelList()) {
            PduPart part = body.getPart(index++);
            if (part.getDataUri() != null) {
                media.setUri(part.getDataUri());
            }
        }
    }
}
