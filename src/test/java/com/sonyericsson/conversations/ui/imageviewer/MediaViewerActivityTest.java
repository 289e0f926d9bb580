/*
 * Stores two received MMS messages, each holding one generated PNG, then opens the first
 * conversation and taps its picture. The test follows the intent that tap starts into
 * MediaViewerActivity, which Robolectric builds by hand from that intent. It checks that the
 * detail fragment is shown with both media loaded and the tapped picture at index 0. It then
 * switches to the grid through the toolbar menu and taps the second cell, expecting the detail
 * fragment again with that cell's URI as its argument.
 */
package com.sonyericsson.conversations.ui.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toolbar;

import com.android.mms.model.ImageModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.MmsViewsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A picture received in an MMS, tapped in its conversation, opens in the media viewer; all media
 * of the conversation show there as a grid.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerActivityTest {

    @Test
    public void tappingAReceivedPictureOpensItInTheMediaViewer() throws Exception {
        // The files and messages below are all written through the context that AppStart.prepare()
        // returns.
        ConversationsApp context = AppStart.prepare();
        // Each picture goes out in its own MMS; the later check for two entries in mData needs the
        // viewer to list both.
        for (String name : new String[] {"beach.png", "forest.png"}) {
            File file = new File(context.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A blank 40×30 ARGB_8888 bitmap written as PNG; PNG is lossless, so the quality
                // of 100 has no effect.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // A slideshow with a single slide that holds only the image.
            SlideshowModel slideshow = SlideshowModel.createNew(300 * 1024);
            SlideModel slide = new SlideModel(slideshow);
            slideshow.add(slide);
            // The image model takes the file name as its source name and points at the cached file
            // through a file URI.
            slide.add(new ImageModel(context, "image/png", name, Uri.fromFile(file), null));
            MmsViewsTest.receiveMms(context, slideshow);
        }

        // Launching with null shows the conversation list, and row 0 is tapped to open the
        // conversation.
        Activity list = AppStart.launch(null);
        ListView conversations = (ListView) list.findViewById(R.id.conversationlist_view);
        conversations.performItemClick(conversations.getChildAt(0), 0,
                conversations.getItemIdAtPosition(0));
        // Settling first lets the conversation's views exist before the image container is looked
        // up.
        AppStart.settle(list);
        list.getWindow().getDecorView().findViewById(R.id.mms_slide_image_container)
                .performClick();

        // Under Robolectric the tap only records the intent, so the viewer activity is built from
        // that intent below.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), intent.getComponent().getClassName());
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, intent)
                .setup().get();
        AppStart.settle(viewer);
        // The fragment shown is the one placed in the android.R.id.content container.
        Fragment shown = viewer.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof DetailMediaViewerFragment && shown.isVisible());
        assertEquals(2, viewer.mData.size());
        // The entry at index 0 must be the picture named by the intent's IMG_URI extra.
        assertEquals(intent.getParcelableExtra("IMG_URI"), viewer.mData.get(0).mImageUri);
        assertEquals("image/png", viewer.mData.get(0).mContentType);

        // All media: both pictures in the grid; the second opens on a tap.
        ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_grid, 0);
        AppStart.settle(viewer);
        Fragment all = viewer.getFragmentManager().findFragmentById(android.R.id.content);
        // The grid is taken as the third child of the fragment's root view, so a change in that
        // layout's child order breaks this cast.
        GridView grid = (GridView) ((ViewGroup) all.getView()).getChildAt(2);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        AppStart.settle(viewer);
        shown = viewer.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof DetailMediaViewerFragment && shown.isVisible());
        // The reopened detail fragment receives, as its IMG_URI argument, the URI of the item at
        // grid position 1.
        assertEquals(((MediaViewerData) grid.getItemAtPosition(1)).mImageUri,
                shown.getArguments().getParcelable("IMG_URI"));
    }
}
