package com.android.mms.model;

import android.content.Context;

import com.google.android.mms.ContentType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One slide of a slideshow: at most one media of each kind (text, image, video, audio,
 * attachment), shown for the slide's duration. Adding media of a kind the slide already holds
 * replaces it.
 */
public class SlideModel extends AbstractList<MediaModel> {
    static final int DEFAULT_DURATION = 5000;

    /**
     * The counter is shared by all slides in the process, so ids are distinct within it; the first
     * slide made gets "1".
     */
    private static final AtomicInteger sNextId = new AtomicInteger();

    private final String mId = String.valueOf(sNextId.incrementAndGet());
    private final ArrayList<MediaModel> mMedia = new ArrayList<MediaModel>();
    private SlideshowModel mParent;
    private int mDuration;

    public SlideModel(SlideshowModel slideshow) {
        mParent = slideshow;
        mDuration = DEFAULT_DURATION;
    }

    /**
     * @param duration how long the slide is shown, in milliseconds
     * @param media the media of the slide
     */
    public SlideModel(int duration, List<MediaModel> media) {
        // This constructor leaves mParent null, so add() checks no size limit here; media of a
        // kind already added replaces the earlier one, so the last of each kind wins.
        mDuration = duration;
        for (MediaModel m : media) {
            add(m);
        }
    }

    public String getId() {
        return mId;
    }

    public void setParent(SlideshowModel parent) {
        mParent = parent;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public MediaModel get(int index) {
        return mMedia.get(index);
    }

    @Override
    public int size() {
        return mMedia.size();
    }

    /**
     * Adds the media, or puts it in place of the media of the same kind.
     *
     * @throws com.android.mms.ExceedMessageSizeException if the slideshow would grow over its
     *             size limit
     */
    @Override
    public boolean add(MediaModel media) {
        // The size check runs before any change, so refused media leaves the slide as it was. Only
        // the difference counts: replacing a 30000-byte image with a 50000-byte one checks an
        // increase of 20000.
        int index = indexOfKind(media.getTag());
        MediaModel old = index < 0 ? null : mMedia.get(index);
        if (mParent != null) {
            mParent.checkMessageSize(media.getMediaSize()
                    - (old == null ? 0 : old.getMediaSize()));
        }
        if (old == null) {
            mMedia.add(media);
            // Only a structural change bumps modCount; the replacement below keeps the size, so
            // iterators stay valid across it.
            modCount++;
        } else {
            mMedia.set(index, media);
        }
        return true;
    }

    @Override
    public MediaModel remove(int index) {
        modCount++;
        return mMedia.remove(index);
    }

    /**
     * A slide is only equal to itself, whatever media it holds.
     */
    @Override
    public boolean equals(Object o) {
        // AbstractList would compare elements, so two slides with the same media would be equal
        // and indexOf or remove(Object) on a slideshow could hit the wrong slide.
        return o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    int getSlideSize() {
        int size = 0;
        for (MediaModel media : mMedia) {
            size += media.getMediaSize();
        }
        return size;
    }

    /**
     * Finds the slot of a kind by tag; add() keeps at most one media per tag, so the first match
     * is the only one.
     */
    private int indexOfKind(String tag) {
        for (int i = 0; i < mMedia.size(); i++) {
            if (mMedia.get(i).getTag().equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    private MediaModel getKind(String tag) {
        int index = indexOfKind(tag);
        return index < 0 ? null : mMedia.get(index);
    }

    private void removeKind(String tag) {
        int index = indexOfKind(tag);
        if (index >= 0) {
            remove(index);
        }
    }

    public boolean hasText() {
        return getText() != null;
    }

    public boolean hasImage() {
        return getImage() != null;
    }

    public boolean hasImageExcludingLocationImage() {
        return hasImage() && !getImage().isLocation();
    }

    public boolean hasVideo() {
        return getVideo() != null;
    }

    public boolean hasAudio() {
        return getAudio() != null;
    }

    public boolean hasAttachment() {
        return getAttachment() != null;
    }

    /**
     * @return true if the attachment of the slide is a vCard, of either type name
     */
    public boolean hasContactVCard(Context context) {
        // Both vCard type names are accepted, ignoring case.
        return hasAttachment() && (ContentType.TEXT_VCARD.equalsIgnoreCase(
                getAttachment().getContentType())
                || "text/vcard".equalsIgnoreCase(getAttachment().getContentType()));
    }

    /**
     * @return true if the attachment of the slide is a vCalendar event
     */
    public boolean hasCalendarEvent() {
        return hasAttachment()
                && ContentType.TEXT_VCALENDAR.equalsIgnoreCase(getAttachment().getContentType());
    }

    public TextModel getText() {
        // These tags must match the ones the models pass to MediaModel ("text" in TextModel,
        // "video" in VideoModel); the tag is also the SMIL element name.
        return (TextModel) getKind("text");
    }

    public ImageModel getImage() {
        return (ImageModel) getKind("img");
    }

    public VideoModel getVideo() {
        return (VideoModel) getKind("video");
    }

    public AudioModel getAudio() {
        return (AudioModel) getKind("audio");
    }

    public AttachmentModel getAttachment() {
        return (AttachmentModel) getKind("ref");
    }

    public void removeText() {
        removeKind("text");
    }

    public void removeImage() {
        removeKind("img");
    }

    public void removeVideo() {
        removeKind("video");
    }

    public void removeAudio() {
        removeKind("audio");
    }

    public void removeAttachment() {
        removeKind("ref");
    }
}
