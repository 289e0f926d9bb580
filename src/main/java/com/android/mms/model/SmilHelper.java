/*
 * Converts between a SlideshowModel and an MMS PDU body that carries a SMIL part. createDocument
 * walks the slides and their media in order. It writes a layout head and one par per slide, and
 * gives each media a location no other media has. When a body is given, it also adds a PduPart per
 * media, in the same order; toPduBody then puts the SMIL part first. createSlideshow goes the
 * other way. It places the parts the SMIL names onto slides par by par, then groups the remaining
 * parts into new slides. It returns a slideshow whose size check is off.
 */
package com.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.android.mms.dom.smil.SmilDocumentImpl;
import com.android.mms.dom.smil.SmilElement;
import com.android.mms.dom.smil.SmilPlayer;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.velnenor.conversations.debug.LogUtil;

import org.w3c.dom.smil.SMILDocument;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a slideshow into its SMIL document and PDU parts, and a PDU body back into slides.
 */
public final class SmilHelper {
    /**
     * Matches an unsigned number, with an optional fraction, at the start after any whitespace;
     * any unit that follows is ignored. For example, " 40px" gives group 1 "40" and "12.5%" gives
     * "12.5", while "-5" finds nothing.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\s*([0-9]+(?:\\.[0-9]+)?)");

    private SmilHelper() {
    }

    /**
     * @return the SMIL document of the slideshow, whose media listen to their elements
     */
    public static SMILDocument getDocument(SlideshowModel slideshow) {
        // With a null body no parts are made, so only the document is built; the media still
        // become listeners on its elements.
        return createDocument(slideshow, null).toSmilDocument();
    }

    /**
     * Builds the SMIL document of the slideshow: the layout, then one "par" per slide. Each media
     * gets a location no other media has, and listens to the player's events on its element.
     *
     * @param body if not null, gets a part for each media, named by its location
     */
    static SmilDocumentImpl createDocument(SlideshowModel slideshow, PduBody body) {
        SmilDocumentImpl document = new SmilDocumentImpl();
        LayoutModel layout = slideshow.getLayout();
        // The head gets a layout whose root-layout has the size of the whole layout, followed by
        // the image region and then the text region. readLayoutType later reads the top values of
        // these regions back by id.
        SmilElement layoutElement = document.getHead().appendChild(new SmilElement("layout"));
        SmilElement root = layoutElement.appendChild(new SmilElement("root-layout"));
        root.setAttribute("width", String.valueOf(layout.getLayoutWidth()));
        root.setAttribute("height", String.valueOf(layout.getLayoutHeight()));
        layoutElement.appendChild(createRegionElement(layout.getImageRegion()));
        layoutElement.appendChild(createRegionElement(layout.getTextRegion()));

        // Holds the locations taken across the whole slideshow, not per slide. Media with the same
        // src on different slides therefore still get distinct locations and Content-IDs.
        HashSet<String> locations = new HashSet<String>();
        for (SlideModel slide : slideshow) {
            SmilElement par = document.getBody().appendChild(new SmilElement("par"));
            // A duration of zero or less is written as DEFAULT_DURATION. For example, a slide with
            // duration 0 gets dur "5000ms".
            int duration = slide.getDuration() > 0 ? slide.getDuration()
                    : SlideModel.DEFAULT_DURATION;
            par.setAttribute("dur", duration + "ms");
            for (MediaModel media : slide) {
                String location = createLocation(media.getSrc(), locations);
                SmilElement element = par.appendChild(new SmilElement(media.getTag()));
                element.setAttribute("src", location);
                // Text goes to the text region and pictures to the image region, whatever
                // region the media was given.
                if (media instanceof RegionMediaModel) {
                    // Media that are not RegionMediaModel get no region attribute.
                    element.setAttribute("region", (media.isText() ? layout.getTextRegion()
                            : layout.getImageRegion()).getRegionId());
                }
                // The media object itself listens for start, end and pause on its element, so the
                // player drives each media through these events.
                element.addEventListener(SmilPlayer.MEDIA_START_EVENT, media, false);
                element.addEventListener(SmilPlayer.MEDIA_END_EVENT, media, false);
                element.addEventListener(SmilPlayer.MEDIA_PAUSE_EVENT, media, false);
                if (body != null) {
                    // Parts are appended in the order the media are visited. sync relies on this
                    // when it pairs body part i+1 with the i-th media, once the SMIL part sits at
                    // index 0.
                    body.addPart(createPart(media, location));
                }
            }
        }
        return document;
    }

    /**
     * Writes the region's id and its four coordinates as plain integers, which NUMBER can read
     * back.
     */
    private static SmilElement createRegionElement(RegionModel region) {
        SmilElement element = new SmilElement("region");
        element.setAttribute("id", region.getRegionId());
        element.setAttribute("left", String.valueOf(region.getLeft()));
        element.setAttribute("top", String.valueOf(region.getTop()));
        element.setAttribute("width", String.valueOf(region.getWidth()));
        element.setAttribute("height", String.valueOf(region.getHeight()));
        return element;
    }

    /**
     * @return src, or src with "_1", "_2" ... before its extension if that is taken
     */
    private static String createLocation(String src, HashSet<String> taken) {
        // Splits at the last dot, so "a.b.jpg" keeps "a.b" as its name; with no dot the suffix
        // goes at the end. Example: with "pic.jpg" and "pic_1.jpg" taken, i=1 gives "pic_1.jpg",
        // which is taken, and i=2 gives "pic_2.jpg", which is added and returned.
        int dot = src.lastIndexOf('.');
        String name = dot < 0 ? src : src.substring(0, dot);
        String extension = dot < 0 ? "" : src.substring(dot);
        String location = src;
        for (int i = 1; taken.contains(location); i++) {
            location = name + "_" + i + extension;
        }
        taken.add(location);
        return location;
    }

    private static PduPart createPart(MediaModel media, String location) {
        PduPart part = new PduPart();
        // The Content-Location is the unique location and the Content-ID is that same location in
        // angle brackets. findPart can therefore find the part by the src attribute when the body
        // is read back.
        part.setContentType(media.getContentType().getBytes(StandardCharsets.UTF_8));
        part.setContentLocation(location.getBytes(StandardCharsets.UTF_8));
        part.setContentId(("<" + location + ">").getBytes(StandardCharsets.UTF_8));
        // Text is embedded as UTF-8 bytes with the matching charset. Other media carry only their
        // Uri, so their data is not read here.
        if (media.isText()) {
            part.setCharset(CharacterSets.UTF_8);
            part.setData(((TextModel) media).getText().getBytes(StandardCharsets.UTF_8));
        } else {
            part.setDataUri(media.getUri());
        }
        return part;
    }

    static PduPart createSmilPart(SmilDocumentImpl document) {
        PduPart part = new PduPart();
        // createSlideshow finds this part by its content type, not by these fixed names.
        part.setContentId("<smil>".getBytes(StandardCharsets.UTF_8));
        part.setContentLocation("smil.xml".getBytes(StandardCharsets.UTF_8));
        part.setContentType(ContentType.APP_SMIL.getBytes(StandardCharsets.UTF_8));
        part.setData(document.toXml());
        return part;
    }

    /**
     * Makes the slides of a PDU body: one per "par" of its SMIL part, then the parts the SMIL does
     * not name (all of them without a SMIL part) in body order, a new slide whenever the current
     * one already holds that kind of content.
     *
     * @param brief keep only the first slide
     */
    static SlideshowModel createSlideshow(Context context, PduBody body, int maxMessageSize,
            boolean brief) throws MmsException {
        LayoutModel layout = new LayoutModel();
        List<SlideModel> slides = new ArrayList<SlideModel>();
        // Holds the SMIL part and every part already put on a slide, so no part becomes media
        // twice, even when several SMIL elements name it.
        HashSet<PduPart> usedParts = new HashSet<PduPart>();
        PduPart smilPart = null;
        // Only the first part with the SMIL content type is taken. Any later SMIL part goes
        // through createMediaModel like an ordinary part.
        for (int i = 0; i < body.getPartsNum() && smilPart == null; i++) {
            if (ContentType.APP_SMIL.equalsIgnoreCase(getContentType(body.getPart(i)))) {
                smilPart = body.getPart(i);
            }
        }
        SmilDocumentImpl document = null;
        if (smilPart != null) {
            usedParts.add(smilPart);
            // A parse failure is only logged, and document stays null. The SMIL part stays in
            // usedParts, so it never becomes media, and the loop below places every other part.
            try {
                document = SmilDocumentImpl.parse(smilPart.getData());
            } catch (XmlPullParserException | IOException e) {
                LogUtil.w("Unreadable SMIL part, the parts are taken in their order", e);
            }
        }
        if (document != null) {
            // The layout type is set before any media is made, because createMediaModel takes its
            // regions from this layout.
            layout.changeTo(readLayoutType(document));
            for (SmilElement par : document.getBody().getChildNodes()) {
                int duration = SmilDocumentImpl.parseDuration(par.getAttribute("dur"),
                        SlideModel.DEFAULT_DURATION);
                SlideModel slide = new SlideModel(duration, new ArrayList<MediaModel>());
                for (SmilElement element : par.getChildNodes()) {
                    PduPart part = findPart(body, element.getAttribute("src"));
                    // A src that names no part is skipped. So is a part already used, which shows
                    // up as usedParts.add returning false.
                    if (part != null && usedParts.add(part)) {
                        slide.add(createMediaModel(context, part, layout));
                    }
                }
                // A par whose elements name no usable part gives no slide, so empty pars never
                // become blank slides.
                if (!slide.isEmpty()) {
                    slides.add(slide);
                }
            }
        }
        // The remaining parts fill slides in body order, and they never join a slide built from
        // the SMIL. A new slide starts when there is none yet, or when the current slide already
        // holds media on the same side of text versus non-text. Example: image, text, image gives
        // [image, text] and then [image]; image, audio also gives two slides.
        SlideModel slide = null;
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            if (usedParts.contains(part)) {
                continue;
            }
            MediaModel media = createMediaModel(context, part, layout);
            if (slide == null || holdsTextOrNot(slide, media.isText())) {
                slide = new SlideModel(SlideModel.DEFAULT_DURATION, new ArrayList<MediaModel>());
                slides.add(slide);
            }
            slide.add(media);
        }

        // The size check is off, so a message larger than maxMessageSize still loads. addAll goes
        // through add(int, SlideModel), which sets each slide's parent.
        SlideshowModel slideshow = new SlideshowModel(layout, maxMessageSize, false);
        // The full slide count is saved before trimming, so hasMoreThanOneSlide still answers for
        // the whole message. Only the first slide is kept, and zero slides stay zero.
        if (brief) {
            slideshow.setBriefSlideCount(slides.size());
            slides = slides.subList(0, Math.min(1, slides.size()));
        }
        slideshow.addAll(slides);
        return slideshow;
    }

    /**
     * Returns true when some media on the slide has the requested text-ness. An empty slide gives
     * false.
     */
    private static boolean holdsTextOrNot(SlideModel slide, boolean text) {
        for (MediaModel media : slide) {
            if (media.isText() == text) {
                return true;
            }
        }
        return false;
    }

    private static String getContentType(PduPart part) {
        // Decodes the content type bytes as UTF-8; callers compare the result to ContentType
        // constants ignoring case.
        return new String(part.getContentType(), StandardCharsets.UTF_8);
    }

    /**
     * Finds the part a SMIL "src" names: by Content-ID for a "cid:" reference, else by location,
     * name, file name or Content-ID.
     */
    private static PduPart findPart(PduBody body, String src) {
        // A "cid:" reference is looked up only by Content-ID, with the rest wrapped in angle
        // brackets: "cid:img1" looks for "<img1>".
        if (src.startsWith("cid:")) {
            return body.getPartByContentId("<" + src.substring(4) + ">");
        }
        // Any other src tries location, then name, then file name, then Content-ID, and the first
        // match wins.
        PduPart part = body.getPartByContentLocation(src);
        if (part == null) {
            part = body.getPartByName(src);
        }
        if (part == null) {
            part = body.getPartByFileName(src);
        }
        if (part == null) {
            part = body.getPartByContentId("<" + src + ">");
        }
        return part;
    }

    private static MediaModel createMediaModel(Context context, PduPart part, LayoutModel layout)
            throws MmsException {
        String type = getContentType(part);
        String src = part.generateLocation();
        Uri uri = part.getDataUri();
        byte[] data = part.getData();
        if (ContentType.TEXT_PLAIN.equalsIgnoreCase(type)) {
            TextModel text = new TextModel(context, type, src, layout.getTextRegion());
            // The MMS store hands text parts out in UTF-8, whatever charset they were sent in.
            text.setText(new String(data, StandardCharsets.UTF_8));
            return text;
        }
        // The size is the length of the embedded data when the part holds its bytes, and is
        // otherwise read from the Uri.
        int size = data != null ? data.length : MediaModel.readMediaSize(context, uri);
        // Image, video and audio are tried in turn. Any other type becomes an AttachmentModel,
        // including every text type other than text/plain.
        if (ContentType.isImageType(type)) {
            ImageModel image = new ImageModel(context, type, src, uri, size);
            image.setRegion(layout.getImageRegion());
            return image;
        } else if (ContentType.isVideoType(type)) {
            return new VideoModel(context, type, src, uri, layout.getImageRegion(), size);
        } else if (ContentType.isAudioType(type)) {
            return new AudioModel(context, type, src, uri, size);
        }
        return new AttachmentModel(context, type, src, uri, size);
    }

    /**
     * @return LAYOUT_TOP_TEXT if the SMIL puts its text region above its image region
     */
    private static int readLayoutType(SmilDocumentImpl document) {
        // -1 marks a top that was not found; NUMBER never matches a negative value, so every top
        // that is found is >= 0.
        float textTop = -1;
        float imageTop = -1;
        SmilElement layout = document.getHead().getChild("layout");
        if (layout != null) {
            for (SmilElement region : layout.getChildNodes()) {
                Matcher top = NUMBER.matcher(region.getAttribute("top"));
                // Regions whose top has no leading number are ignored, and ids are matched
                // ignoring case.
                if (top.find()) {
                    if (LayoutModel.TEXT_REGION_ID.equalsIgnoreCase(region.getAttribute("id"))) {
                        textTop = Float.parseFloat(top.group(1));
                    } else if (LayoutModel.IMAGE_REGION_ID.equalsIgnoreCase(
                            region.getAttribute("id"))) {
                        imageTop = Float.parseFloat(top.group(1));
                    }
                }
            }
        }
        // The text goes on top only when both tops were found and the text top is strictly
        // smaller. Example: text 0 and image 160 give LAYOUT_TOP_TEXT, while equal tops or a
        // missing region give LAYOUT_BOTTOM_TEXT.
        return textTop >= 0 && imageTop >= 0 && textTop < imageTop
                ? LayoutModel.LAYOUT_TOP_TEXT : LayoutModel.LAYOUT_BOTTOM_TEXT;
    }
}
