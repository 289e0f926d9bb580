/*
 * Starts JoynFileTransferActivity with the app's SEND_FILE action and an smsto: number. It finds
 * the image entry in the chooser dialog and answers the document picker with a fixed image URI. It
 * then checks that the conversation list is started with the number and the image as a stream, and
 * that the activity finishes.
 */
package com.sonyericsson.conversations.enrichedcalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.ui.AttachmentItem;
import com.sonyericsson.conversations.ui.ConversationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * "Send file" to a number from another app (e.g. the contacts app): the file picked goes to the
 * composer as a multimedia message when the number can't take a joyn file transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class JoynFileTransferActivityTest {

    @Test
    public void pickedPictureGoesToTheComposerForTheNumber() {
        ConversationsApp app = AppStart.prepare();
        // The action is the app's package name plus ".SEND_FILE", and the number travels as an
        // smsto: URI.
        Intent sendFile = new Intent(app.getPackageName() + ".SEND_FILE",
                Uri.parse("smsto:+46701234567"));
        Activity activity = Robolectric.buildActivity(JoynFileTransferActivity.class, sendFile)
                .setup().get();
        // Idling lets the activity show its attachment chooser before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter items = chooser.getListView().getAdapter();
        // Scans the chooser's items until one has the id TYPE_IMAGE, and clicks that position. The
        // loop counts on such an item being present.
        int picture = 0;
        while (items.getItemId(picture) != AttachmentItem.TYPE_IMAGE) {
            picture++;
        }
        shadowOf(chooser).clickOnItem(picture);
        ShadowActivity.IntentForResult picker =
                shadowOf(activity).getNextStartedActivityForResult();
        // Choosing a picture must open the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // This URI is returned as the picked file and must reappear as EXTRA_STREAM on the compose
        // intent.
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(image));

        // The picker's result should start ConversationListActivity, carrying the number in the
        // "address" extra.
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("+46701234567", compose.getStringExtra("address"));
        assertEquals(image, compose.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }
}
