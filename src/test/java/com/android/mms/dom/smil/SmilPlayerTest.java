/*
 * Builds a slideshow of two text slides lasting 2000 and 3000 ms, turns it into a SMIL document
 * and plays it with SmilPlayer, advancing Robolectric's main looper by hand. It checks the order
 * of media start and end actions, the position after the first slide, the document end event, the
 * played state and the total duration.
 */
package com.android.mms.dom.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.SmilHelper;
import com.android.mms.model.TextModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.smil.SMILDocument;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmilPlayerTest {

    @Test
    public void playsTheSlidesInTurnForTheirDurationsThenEndsTheDocument() {
        // Gathers "<text> <action>" entries from the media listeners and "end" from the document
        // listener, in the order they fire.
        final List<String> actions = new ArrayList<String>();
        SlideshowModel slideshow = SlideshowModel.createNew(1000);
        for (String text : new String[] {"one", "two"}) {
            TextModel model = new TextModel(RuntimeEnvironment.getApplication(), "text/plain",
                    "text_0.txt", null);
            model.setText(text);
            model.addActionListener(new MediaModel.MediaActionListener() {
                @Override
                public void onMediaAction(MediaModel media, String action) {
                    // The text of the model tells the two slides apart in the recorded entries.
                    actions.add(((TextModel) media).getText() + " " + action);
                }
            });
            // Slide "one" lasts 2000 ms and slide "two" 3000 ms.
            slideshow.add(new SlideModel(text.equals("one") ? 2000 : 3000,
                    Arrays.<MediaModel>asList(model)));
        }
        SMILDocument document = SmilHelper.getDocument(slideshow);
        ((EventTarget) document).addEventListener(SmilPlayer.DOCUMENT_END_EVENT,
                event -> actions.add("end"), false);
        SmilPlayer player = new SmilPlayer();
        player.init(document);

        player.play();
        // After 2000 ms of looper time the first slide has ended and the second started, and the
        // position equals the first slide's length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList("one SmilMediaStart", "one SmilMediaEnd", "two SmilMediaStart"),
                actions);
        assertEquals(2000, player.getCurrentPosition());

        // 3000 ms more reaches 5000 ms, the end of the second slide, which also fires the document
        // end event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList("one SmilMediaStart", "one SmilMediaEnd", "two SmilMediaStart",
                "two SmilMediaEnd", "end"), actions);
        assertTrue(player.isPlayedState());
        // The duration is the sum of the slides, 2000 + 3000.
        assertEquals(5000, player.getDuration());
    }
}
