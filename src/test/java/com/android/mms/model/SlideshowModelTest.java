/*
 * Builds a two-slide slideshow of an image and texts, turns it into a PDU body, checks the
 * generated SMIL part, then reads the body back through SmilHelper. A second test checks that
 * adding media past the slideshow's byte limit throws and keeps the media added before. The two
 * tests share only the Robolectric application context.
 */
package com.android.mms.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.android.mms.ExceedMessageSizeException;
import com.google.android.mms.pdu.PduBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlideshowModelTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Every text model gets the same source name, text_0.txt, yet the expected SMIL names the
     * second slide's text text_0_1.txt, so toPduBody must give its parts distinct names.
     */
    private static TextModel text(Context context, String text) {
        TextModel model = new TextModel(context, "text/plain", "text_0.txt", null);
        model.setText(text);
        return model;
    }

    @Test
    public void textAndImageBecomeSmilAndPartsAndReadBackInSmilOrder() throws Exception {
        File file = new File(mContext.getCacheDir(), "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A thousand zero bytes give the image a known size, which the read-back checks with
            // getMediaSize.
            out.write(new byte[1000]);
        }
        Uri imageUri = Uri.fromFile(file);
        // 300 * 1024 = 307200 bytes is the size limit; the same limit is passed when the body is
        // read back.
        SlideshowModel slideshow = SlideshowModel.createNew(300 * 1024);
        SlideModel first = new SlideModel(slideshow);
        slideshow.add(first);
        first.add(new ImageModel(mContext, "image/jpeg", "pic.jpg", imageUri, null));
        first.add(text(mContext, "hello"));
        // Made with an explicit 3000 ms duration and no media, unlike the first slide, which the
        // expected SMIL shows as 5000ms.
        slideshow.add(new SlideModel(3000, new ArrayList<MediaModel>()));
        slideshow.get(1).add(text(mContext, "bye"));

        PduBody body = slideshow.toPduBody();

        // One SMIL part, plus the image and the two texts.
        assertEquals(4, body.getPartsNum());
        assertEquals("application/smil", new String(body.getPart(0).getContentType(),
                StandardCharsets.UTF_8));
        String smil = new String(body.getPart(0).getData(), StandardCharsets.UTF_8);
        assertTrue(smil, smil.contains("<par dur=\"5000ms\"><img src=\"pic.jpg\" region=\"Image\" />"
                + "<text src=\"text_0.txt\" region=\"Text\" /></par>"
                + "<par dur=\"3000ms\"><text src=\"text_0_1.txt\" region=\"Text\" /></par>"));

        // A received body need not hold its parts in slide order: the SMIL gives the order.
        body.addPart(1, body.removePart(3));
        // Reads the reordered body with the same 307200-byte limit the slideshow was built with.
        SlideshowModel read = SmilHelper.createSlideshow(mContext, body, 300 * 1024, false);

        assertEquals(2, read.size());
        // The read image is expected to point back at the cached file's URI.
        assertEquals(imageUri, read.get(0).getImage().getUri());
        assertEquals("image/jpeg", read.get(0).getImage().getContentType());
        assertEquals(1000, read.get(0).getImage().getMediaSize());
        assertEquals("hello", read.get(0).getText().getText());
        assertEquals(5000, read.get(0).getDuration());
        assertEquals(1, read.get(1).size());
        assertEquals("bye", read.get(1).getText().getText());
        assertEquals(3000, read.get(1).getDuration());
    }

    @Test
    public void mediaOverTheSizeLimitIsRefused() {
        // A limit of 10 bytes: the first ten-character text fills it exactly, so one byte more
        // must be refused.
        SlideshowModel slideshow = SlideshowModel.createNew(10);
        SlideModel slide = new SlideModel(slideshow);
        slideshow.add(slide);
        slide.add(text(mContext, "0123456789"));
        try {
            slide.add(text(mContext, "0123456789A"));
            fail("eleven bytes taken into a ten byte slideshow");
        } catch (ExceedMessageSizeException expected) {
            // The refused add leaves the slide's first text in place.
            assertEquals("0123456789", slide.getText().getText());
        }
    }
}
