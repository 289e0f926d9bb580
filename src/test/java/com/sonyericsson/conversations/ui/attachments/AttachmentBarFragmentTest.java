/*
 * Drives an open conversation's attachment bar from end to end. The bar starts each picker; the
 * test registers an activity that answers the picker's intent, feeds a result back through
 * receiveResult, and waits until the composer counts one more media item. The first test builds an
 * MMS from eight attachments of different kinds, removes one in the expanded pile screen, and
 * checks the request the MMSC receives. The chat tests set up the RCS service and check a file
 * transfer and the bubbles the message list draws. The app, the conversation activity and the MMSC
 * are shared by the helpers; tearDown closes the MMSC after each test.
 */
package com.sonyericsson.conversations.ui.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mmsc.MmscStandIn;
import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceControl;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.garvivan.services.rcs.filetransfer.FileTransferLog;
import com.google.android.mms.pdu.SendReq;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.location.ui.LocationEditActivity;
import com.sonyericsson.conversations.location.ui.MapViewFactory;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarFragment.AttachmentBarMenuItem;
import com.sonyericsson.conversations.ui.camera.InlineCameraFragment;
import com.sonyericsson.conversations.ui.pileview.ExpandedPileViewActivity;
import com.sonyericsson.conversations.ui.pileview.PileView;
import com.velnenor.conversations.transaction.Phone;
import com.velnenor.conversations.transaction.TransactionService;
import com.velnenor.jms.intent.RcsIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The attachment bar of an open conversation: what its pickers hand back goes into the message.
 * The pickers are other apps and devices; the test answers for them.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentBarFragmentTest {

    /**
     * Set by Phone.start in openConversation; the tests use its content resolver, package manager
     * and cache directory.
     */
    private ConversationsApp mApp;
    private Activity mActivity;
    /**
     * Receives the MMS the app sends; it stays null until openConversation runs, hence the check
     * in tearDown.
     */
    private MmscStandIn mMmsc;

    @After
    public void tearDown() {
        // Null when a test failed before openConversation created it.
        if (mMmsc != null) {
            mMmsc.close();
        }
    }

    @Test
    public void everyKindOfAttachmentMakesAnMmsThatSendsWithoutTheOneRemoved() throws Exception {
        openConversation();
        // Read straight from the controller's field, so the tests can count its attachments and
        // read its text.
        Composer composer = ((ConversationListActivity) mActivity).mUiController.mComposer;

        // A picture from the gallery
        install("com.android.documentsui", Intent.ACTION_OPEN_DOCUMENT, "*/*");
        // The gallery icon opens a panel, and that panel's button starts the document picker.
        AttachmentBarMenuItem.GALLERY_PICKER.getAction().getIconView().performClick();
        settle();
        mActivity.findViewById(R.id.fab_open_gallery).performClick();
        // The result carries only the picture's file URI, as a picker would hand it back.
        answer(picture());
        // Each step waits for the running total, so a step that adds nothing times out here.
        awaitMedia(composer, 1);

        // An audio clip
        overflow(AttachmentBarMenuItem.OVERFLOW_PICK_AUDIO);
        answer(file("song.amr", amr()));
        awaitMedia(composer, 2);

        // A drawing from the sketch app
        install("com.velnenor.sketch", "com.velnenor.sketch.CREATE_SKETCH_URI", null);
        overflow(AttachmentBarMenuItem.OVERFLOW_SKETCH);
        answer(picture());
        awaitMedia(composer, 3);

        // A contact, as a vCard
        install("com.android.contacts", Intent.ACTION_PICK, "vnd.android.cursor.dir/contact");
        overflow(AttachmentBarMenuItem.OVERFLOW_CONTACTS);
        // The URI is built from the aggregated contact id that contact() reads back.
        answer(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contact("Bob Berg", "+46705555555")));
        // The contact pick brings up a dialog; choosing its first item attaches the contact.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        awaitMedia(composer, 4);

        // A calendar event, as a vCalendar
        install("com.android.calendar", Intent.ACTION_PICK, "text/x-vcalendar");
        overflow(AttachmentBarMenuItem.OVERFLOW_EVENT);
        // The vCalendar text uses CRLF line endings.
        answer(file("event.vcs", ("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n"
                + "SUMMARY:Dinner\r\nDTSTART:20240101T180000Z\r\nDTEND:20240101T200000Z\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8)));
        awaitMedia(composer, 5);

        // A location, chosen on the map screen (the maps stand-in); the phone knows where it is
        // from an earlier lookup.
        MapViewFactory.setIsTestMapView(true);
        Address place = new Address(Locale.US);
        place.setAddressLine(0, "Drottninggatan 1, Stockholm");
        place.setLatitude(59.33);
        place.setLongitude(18.06);
        // Saved as the last known place, so the map screen opens on this address and these
        // coordinates.
        LocationEditActivity.saveLastKnownLocation(place);
        overflow(AttachmentBarMenuItem.OVERFLOW_LOCATION);
        // The location screen is started for a result; the test builds it from that recorded
        // intent.
        ShadowActivity.IntentForResult request =
                shadowOf(mActivity).getNextStartedActivityForResult();
        // Not resumed: its GPS status listener is refused on this platform for the app's
        // target SDK.
        LocationEditActivity map = Robolectric.buildActivity(LocationEditActivity.class,
                request.intent).create().start().postCreate(null).visible().get();
        AppStart.settle(map);
        map.findViewById(R.id.location_done).performClick();
        // The map's result code and intent are fed back, as the system would do when it finishes.
        shadowOf(mActivity).receiveResult(request.intent, shadowOf(map).getResultCode(),
                shadowOf(map).getResultIntent());
        awaitMedia(composer, 6);
        // The location also puts its address into the message text.
        assertTrue(composer.getText(), composer.getText().contains("Drottninggatan 1"));

        // A video from the camera: the recorder hands its file back as it does when recording
        // stops.
        AttachmentBarMenuItem.TAKE_PHOTO.getAction().getIconView().performClick();
        settle();
        InlineCameraFragment camera = camera();
        // The recorder's output, 2000 zero bytes, is written to the cache directory.
        File recorded = new File(mApp.getCacheDir(), "draft_video.tmp.mp4");
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[2000]);
        }
        // The camera screen names its copy by the clock; the video's first frame is known
        // whatever moment that is.
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // A frame is registered under every millisecond name from now to now+99, so the
        // clock-named copy finds one if it is made within that window.
        long now = System.currentTimeMillis();
        for (long t = now; t < now + 100; t++) {
            ShadowMediaMetadataRetriever.addFrame(
                    new File(mApp.getCacheDir(), t + ".mp4").getPath(), 1, frame);
        }
        // Called as the recorder would call it on stop, with the file URI and the extension.
        camera.onVideoRecordingCompleted(Uri.fromFile(recorded), "mp4");
        settle();
        // The center button moves the captured media into the message.
        mActivity.findViewById(R.id.camera_center_btn).performClick();
        awaitMedia(composer, 7);

        // A picture from the camera, opened anew: between the device's preview frames the screen
        // comes to rest; the shot comes as the camera hands it over once the shutter is pressed.
        AttachmentBarMenuItem.TAKE_PHOTO.getAction().getIconView().performClick();
        settle();
        AttachmentBarMenuItem.TAKE_PHOTO.getAction().getIconView().performClick();
        // rests() is used instead of settle() because the preview may keep posting work; rests
        // stops after 1000 tasks, and here its result is ignored.
        rests();
        camera = camera();
        // Once the capture completes, the looper must empty within the task limit.
        camera.onCaptureCompleted();
        assertTrue("the camera screen lays itself out without end", rests());
        Bitmap shot = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // Start, bitmap and completion are called in the order the camera delivers them.
        camera.onImageCaptureStarted();
        camera.onImageCaptureBitmapReady(shot);
        // The JPEG is written from the same bitmap, and its file URI is passed as the finished
        // capture.
        File taken = new File(mApp.getCacheDir(), "draft_picture.jpg");
        try (FileOutputStream out = new FileOutputStream(taken)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        camera.onImageCaptureCompleted(Uri.fromFile(taken));
        settle();
        mActivity.findViewById(R.id.camera_center_btn).performClick();
        awaitMedia(composer, 8);

        assertEquals(1 /* MMS */, composer.getComposerContentType());
        PileView pile = (PileView) mActivity.findViewById(R.id.conversation_attachment_pile_view);
        assertTrue(pile.isShown());
        // Eight items: picture, audio, sketch, vCard, vCalendar, location, video and photo.
        assertEquals(8, pile.getPileItems().size());

        // The full pile opens on a tap; the audio clip is removed there.
        pile.performClick();
        // The tap starts the expanded pile for a result.
        request = shadowOf(mActivity).getNextStartedActivityForResult();
        Activity expanded = Robolectric.buildActivity(ExpandedPileViewActivity.class,
                request.intent).setup().get();
        GridView items = (GridView) ((ViewGroup) expanded.findViewById(android.R.id.content))
                .getChildAt(0);
        // Position 1 is the second item, the audio clip, which was added second.
        items.getChildAt(1).findViewById(R.id.pileview_item_remove_button).performClick();
        // The expanded screen's result is fed back so that the composer drops the removed item.
        shadowOf(mActivity).receiveResult(request.intent, shadowOf(expanded).getResultCode(),
                shadowOf(expanded).getResultIntent());
        awaitMedia(composer, 7);
        assertEquals(7, pile.getPileItems().size());

        mActivity.findViewById(R.id.conversation_send_button).performClick();
        settle();
        // The sending service is run and the MMS network is granted before the test waits for one
        // MMS in the sent box.
        Phone.runStartedServices(mApp, TransactionService.class);
        Phone.giveMmsNetwork(mApp);
        Phone.await(() -> Phone.count(mApp, Telephony.Mms.Sent.CONTENT_URI, null) == 1,
                "the MMS in the sent box");

        // The first PDU the MMSC received is read as the send request.
        SendReq sent = (SendReq) mMmsc.getReceived().get(0);
        assertEquals("+46704444444", sent.getTo()[0].getString());
        // The SMIL part, the seven attachments left and the location's text; no audio
        assertEquals(9, sent.getBody().getPartsNum());
        // Every part's content type is checked: no part is audio, and exactly one vCard holds the
        // contact's name and number.
        int vCards = 0;
        for (int i = 0; i < sent.getBody().getPartsNum(); i++) {
            String type = new String(sent.getBody().getPart(i).getContentType(),
                    StandardCharsets.US_ASCII);
            assertFalse(type, type.startsWith("audio/"));
            if (type.equals("text/x-vcard")) {
                String card = new String(sent.getBody().getPart(i).getData(),
                        StandardCharsets.UTF_8);
                assertTrue(card, card.contains("Bob Berg") && card.contains("+46705555555"));
                vCards++;
            }
        }
        assertEquals(1, vCards);
    }

    /**
     * The mcc240 qualifier sets the device's mobile country code for this chat test and the next
     * one.
     */
    @Test
    @Config(qualifiers = "mcc240")
    public void aFileIsAttachedAndSentInAChat() throws Exception {
        openChat();
        Composer composer = ((ConversationListActivity) mActivity).mUiController.mComposer;

        install("com.android.documentsui", Intent.ACTION_OPEN_DOCUMENT, "*/*");
        overflow(AttachmentBarMenuItem.OVERFLOW_FILE);
        // A 15-byte PDF: "%PDF-1.4\n" is 9 bytes and "%%EOF\n" is 6.
        answer(file("notes.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII)));
        awaitMedia(composer, 1);
        PileView pile = (PileView) mActivity.findViewById(R.id.conversation_attachment_pile_view);
        assertEquals(1, pile.getPileItems().size());

        mActivity.findViewById(R.id.conversation_send_button).performClick();
        settle();
        // The transfer is logged in the RCS provider's filetransfer table; the test waits for one
        // row there.
        Phone.await(() -> Phone.count(mApp, RcsLogProvider.uri("filetransfer"), null) == 1,
                "the file sent");
        try (Cursor c = mApp.getContentResolver().query(RcsLogProvider.uri("filetransfer"),
                new String[] {"contact", "filename"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("+46704444444", c.getString(0));
            assertEquals("notes.pdf", c.getString(1));
        }
    }

    @Test
    @Config(qualifiers = "mcc240")
    public void filesSentAndOfferedInAChatShowTheirViewsInItsMessageList() throws Exception {
        openChat();
        Composer composer = ((ConversationListActivity) mActivity).mUiController.mComposer;
        install("com.android.documentsui", Intent.ACTION_OPEN_DOCUMENT, "*/*");
        overflow(AttachmentBarMenuItem.OVERFLOW_FILE);
        // The picture is sent as a file and not as MMS media.
        answer(picture());
        awaitMedia(composer, 1);
        overflow(AttachmentBarMenuItem.OVERFLOW_FILE);
        answer(file("agenda.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII)));
        awaitMedia(composer, 2);
        mActivity.findViewById(R.id.conversation_send_button).performClick();
        settle();

        // The contact offers a file: the RCS service logs the transfer it is invited to, then
        // tells its clients.
        ContentValues offer = new ContentValues();
        // The same id, ft-in-1, is given in the broadcast's transferId, which links the
        // announcement to this row.
        offer.put("ft_id", "ft-in-1");
        offer.put("chat_id", "+46704444444");
        offer.put("contact", "+46704444444");
        offer.put("direction", RcsService.Direction.INCOMING.toInt());
        offer.put("mime_type", "application/pdf");
        offer.put("file", Uri.fromFile(new File(mApp.getFilesDir(), "minutes.pdf")).toString());
        offer.put("filename", "minutes.pdf");
        // A size of 2048 bytes is shown as "2 KB" below.
        offer.put("filesize", 2048);
        // The invited state is what the offered bubble's accept button is checked against.
        offer.put("state", FileTransfer.State.INVITED.toInt());
        offer.put("timestamp", System.currentTimeMillis());
        offer.put("timestamp_sent", System.currentTimeMillis());
        mApp.getContentResolver().insert(FileTransferLog.CONTENT_URI, offer);
        mApp.sendBroadcast(new Intent(
                "com.garvivan.services.rcs.filetransfer.action.NEW_FILE_TRANSFER")
                .putExtra("transferId", "ft-in-1"));
        // The broadcast is handled by RcsIntentService, which is run here so the offer reaches the
        // list.
        Phone.runStartedServices(mApp, RcsIntentService.class);

        // The SMS, the two files and the offer, each in the bubble the list makes for it
        ListView messages = (ListView) mActivity.findViewById(R.id.message_list);
        // Four rows: the opening SMS, the picture, the PDF and the offer.
        Phone.await(() -> messages.getCount() == 4, "the offer in the list");
        ImageView thumbnail = null;
        Map<String, View> files = new HashMap<>();
        for (int i = 0; i < messages.getCount(); i++) {
            // getView builds every row's view from the adapter, whether or not it is on screen.
            View bubble = messages.getAdapter().getView(i, null, messages);
            View image = bubble.findViewById(R.id.file_message_thumbnail_image_view);
            // Only the picture's bubble is expected to have a thumbnail view; if several had one,
            // the last would be kept.
            if (image != null) {
                thumbnail = (ImageView) image;
            }
            TextView name = (TextView) bubble.findViewById(R.id.file_name);
            if (name != null) {
                files.put(name.getText().toString(), bubble);
            }
        }
        assertNotNull("the picture's thumbnail", thumbnail);
        assertEquals(Uri.fromFile(new File(mApp.getCacheDir(), "picture.png")),
                thumbnail.getTag(R.id.mms_attachment_icon));
        // Only the two PDFs are expected to show a file name, so the picture adds no entry.
        assertEquals(files.keySet().toString(), 2, files.size());
        View pdf = files.get("agenda.pdf");
        // "15 B" is the PDF's 15 bytes.
        assertEquals("15 B", ((TextView) pdf.findViewById(R.id.file_size)).getText().toString());
        assertNotNull(((ImageView) pdf.findViewById(R.id.file_icon)).getDrawable());
        // A file this side sent has no accept button.
        assertNull(pdf.findViewById(R.id.file_message_invite_accept_button));
        View offered = files.get("minutes.pdf");
        assertEquals("2 KB",
                ((TextView) offered.findViewById(R.id.file_size)).getText().toString());
        View accept = offered.findViewById(R.id.file_message_invite_accept_button);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertTrue(accept.isEnabled());
    }

    /**
     * The device's RCS service runs, and +46704444444 can take files; the conversation with
     * them is opened.
     */
    private void openChat() throws Exception {
        ShadowSystemProperties.override("ro.somc.rcs_tapi", "true");
        // Registered so that the app's queries to the RCS log authority resolve.
        Robolectric.setupContentProvider(RcsLogProvider.class, RcsLogProvider.AUTHORITY);
        // commit writes the own contact id synchronously, before the conversation opens.
        RcsServiceControl.getProvisioning(RuntimeEnvironment.getApplication()).edit()
                .putString("my_contact_id", "+46700000000").commit();
        ContentValues contact = new ContentValues();
        contact.put("contact", "+46704444444");
        // A file_transfer value of 1 marks the contact as able to take files.
        contact.put("file_transfer", 1);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(RcsLogProvider.uri("contact"), contact);
        openConversation();
    }

    /**
     * A phone with one SIM, this app as its SMS app and an MMSC; an SMS came in from +46704444444
     * and its conversation is opened.
     */
    private void openConversation() throws Exception {
        // The MMSC comes first: the host's APN names its port.
        mMmsc = new MmscStandIn(RuntimeEnvironment.getApplication());
        // Phone.start returns the app, and its SUB_ID is made the default SMS subscription.
        mApp = Phone.start();
        ShadowSmsManager.setDefaultSmsSubscriptionId(Phone.SUB_ID);
        for (String maps : new String[] {"com.google.android.gsf", "com.google.android.location"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = maps;
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, "+46704444444");
        values.put(Telephony.Sms.BODY, "Send me the pictures");
        values.put(Telephony.Sms.DATE, 1_300_000_000_000L);
        mApp.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        mActivity = AppStart.launch(null);
        ListView list = (ListView) mActivity.findViewById(R.id.conversationlist_view);
        // Clicks the first row, the only conversation, which opens it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle();
    }

    /** The inline camera the attachment bar shows. */
    private InlineCameraFragment camera() {
        // The camera is a child fragment of the attachment bar, tagged with the TAKE_PHOTO item's
        // name; this returns null while it is not added.
        return (InlineCameraFragment) ((ConversationListActivity) mActivity).mUiController
                .mAttachmentBarFragment.getChildFragmentManager()
                .findFragmentByTag(AttachmentBarMenuItem.TAKE_PHOTO.name());
    }

    /** Runs the main looper until nothing is left in it; false if it does not come to rest. */
    private static boolean rests() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs at most 1000 tasks; a next scheduled time of 0 means the queue is empty. A preview
        // that reposts itself forever would stop at 1000 and make this return false.
        for (int task = 0; task < 1000 && main.getNextScheduledTaskTime().toMillis() != 0; task++) {
            main.runOneTask();
        }
        return main.getNextScheduledTaskTime().toMillis() == 0;
    }

    private void settle() {
        AppStart.settle(mActivity);
    }

    /** The phone has an app that answers the intent. */
    private void install(String pkg, String action, String type) throws Exception {
        // A component named pkg.Main is registered, so an activity exists for the filter to attach
        // to.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = type == null ? new IntentFilter(action)
                : new IntentFilter(action, type);
        // Implicit activity intents resolve only to filters with the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Picks an item of the attachment bar's overflow dialog. */
    private void overflow(AttachmentBarMenuItem item) {
        // The overflow button is looked up by the drawable's id.
        mActivity.findViewById(R.drawable.ic_menu_overflow).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The dialog's items are the menu enum values themselves, compared by identity.
            if (items.getAdapter().getItem(i) == item) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** The app the attachment bar started hands back the data. */
    private void answer(Uri data) {
        ShadowActivity.IntentForResult request =
                shadowOf(mActivity).getNextStartedActivityForResult();
        // Answers the most recent request for a result with RESULT_OK and the URI; it fails with a
        // NullPointerException if nothing was started.
        shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(data));
        settle();
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        // Written to the cache directory; an existing file of the same name is overwritten.
        File file = new File(mApp.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    private Uri picture() throws Exception {
        // Always named picture.png, so a later call overwrites the earlier file; the thumbnail
        // check expects this name.
        File file = new File(mApp.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** One second of silence in AMR. */
    private static byte[] amr() {
        byte[] header = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        // A 6-byte header plus 50 frames of 13 bytes each, 656 bytes in all; each frame's first
        // byte is set to 0x04 and the rest stay zero.
        byte[] data = new byte[header.length + 50 * 13];
        System.arraycopy(header, 0, data, 0, header.length);
        for (int i = header.length; i < data.length; i += 13) {
            data[i] = 0x04;
        }
        return data;
    }

    private long contact(String name, String number) {
        ContentResolver resolver = mApp.getContentResolver();
        // A raw contact with no values gives the id that the data rows attach to.
        long rawId = ContentUris.parseId(resolver.insert(
                ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        // The aggregated contact id is read back from the raw contact, because the picker's URI
        // uses that id.
        try (Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.CONTACT_ID},
                ContactsContract.RawContacts._ID + " = ?", new String[] {String.valueOf(rawId)},
                null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private void awaitMedia(Composer composer, int count) throws Exception {
        // On timeout, the label reads, for example, "3 attachments"; the screen is settled after
        // the count matches.
        Phone.await(() -> composer.getCurrentMediaItemNbr() == count, count + " attachments");
        settle();
    }
}
