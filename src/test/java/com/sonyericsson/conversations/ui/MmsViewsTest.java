/*
 * Stores a received MMS of three text slides through PduPersister, as a download would, then opens
 * it from its conversation. The read-more control starts MmsOnePageViewActivity on that MMS's URI,
 * which shows all slides on one page. A context item there starts SlideshowActivity, which shows
 * the next slide once the main looper advances five seconds. A second test stores an MMS with only
 * a subject and checks that the subject shows in the opened conversation.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.ListView;

import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.TextModel;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.List;

/**
 * A received MMS of several slides, opened from its conversation on a page of its own and played
 * as a slideshow.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsViewsTest {

    /**
     * URI of the MMS stored in setUp; the one-page view's data must carry the same id.
     */
    private Uri mMms;

    @Before
    public void setUp() throws Exception {
        ConversationsApp context = AppStart.prepare();
        SlideshowModel slideshow = SlideshowModel.createNew(300 * 1024);
        String[] texts = {"First slide", "Second slide", "Third slide"};
        // One slide per text, each holding a single plain-text model whose source name is
        // text_0.txt, text_1.txt or text_2.txt.
        for (int i = 0; i < texts.length; i++) {
            SlideModel slide = new SlideModel(slideshow);
            slideshow.add(slide);
            TextModel text = new TextModel(context, "text/plain", "text_" + i + ".txt", null);
            text.setText(texts[i]);
            slide.add(text);
        }
        mMms = receiveMms(context, slideshow);
    }

    /**
     * Stores the slideshow as an MMS received from +46703333333, as the MMS download does.
     */
    public static Uri receiveMms(Context context, SlideshowModel slideshow) throws Exception {
        // Sender, PDU body from the slideshow, date and message id are set on a RetrieveConf. The
        // persister writes it to the inbox and returns the new MMS URI.
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue("+46703333333"));
        conf.setBody(slideshow.toPduBody());
        conf.setDate(1_200_000_000L);
        conf.setMessageId("mms-1".getBytes());
        return PduPersister.getPduPersister(context).persist(conf,
                Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
    }

    /**
     * Asserts that an activity was started and targets the expected class, then builds it with
     * setup() and settles it.
     */
    private static Activity open(Intent intent, Class<? extends Activity> type) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppStart.settle(activity);
        return activity;
    }

    @Test
    public void readMoreOpensTheMmsOnOnePageAndItsSlideshowPlaysSlideAfterSlide() {
        Activity list = AppStart.launch(null);
        ListView conversations = (ListView) list.findViewById(R.id.conversationlist_view);
        conversations.performItemClick(conversations.getChildAt(0), 0,
                conversations.getItemIdAtPosition(0));
        AppStart.settle(list);

        // read_more is looked up through the decor view, and its click starts the one-page view.
        list.getWindow().getDecorView().findViewById(R.id.read_more).performClick();
        Activity page = open(shadowOf(list).getNextStartedActivity(),
                MmsOnePageViewActivity.class);
        // Ids are compared, not full URIs: the page must show the MMS stored in setUp.
        assertEquals(ContentUris.parseId(mMms), ContentUris.parseId(page.getIntent().getData()));
        List<String> texts = AppStart.screenTexts(page);
        assertTrue(texts.toString(), texts.contains("First slide")
                && texts.contains("Second slide") && texts.contains("Third slide"));

        // Context item 4 is the one the test expects to start SlideshowActivity.
        page.onContextItemSelected(new RoboMenuItem(4));
        Activity show = open(shadowOf(page).getNextStartedActivity(), SlideshowActivity.class);
        assertTrue(AppStart.screenTexts(show).contains("First slide"));
        // Advancing the main looper five seconds must move the slideshow from the first slide to
        // the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppStart.screenTexts(show).contains("Second slide"));
    }

    @Test
    public void subjectOfAnMmsWithNothingElseShowsInItsBubble() throws Exception {
        // An MMS with a subject and an empty slideshow, from a second sender and dated later than
        // the MMS stored in setUp. The test opens row 0 and expects this subject there.
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue("+46704444444"));
        conf.setSubject(new EncodedStringValue("Dinner at eight?"));
        conf.setBody(SlideshowModel.createNew(300 * 1024).toPduBody());
        conf.setDate(1_300_000_000L);
        conf.setMessageId("mms-2".getBytes());
        PduPersister.getPduPersister(ConversationsApp.getAppContext()).persist(conf,
                Telephony.Mms.Inbox.CONTENT_URI, true, false, null);

        Activity list = AppStart.launch(null);
        ListView conversations = (ListView) list.findViewById(R.id.conversationlist_view);
        conversations.performItemClick(conversations.getChildAt(0), 0,
                conversations.getItemIdAtPosition(0));
        AppStart.settle(list);

        List<String> texts = AppStart.screenTexts(list);
        assertTrue(texts.toString(), texts.contains("Dinner at eight?"));
    }
}
