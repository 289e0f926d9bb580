/*
 * setUp makes this app the default SMS package, gives it one active SIM with subscription id 1 as
 * the default, and idles the main looper until SubscriptionUtil reports that id as active. Each
 * test stores messages straight into the telephony providers: a failed SMS through failedSms, or
 * an MMS through MmsViewsTest.receiveMms or the local receiveMms. It then opens the first
 * conversation and drives one action. Those actions are resend and delete from a failed bubble's
 * status popup, copy and forward from an MMS page's context menu, and save from an audio
 * attachment's context menu. Results are read from the SmsManager and ClipboardManager shadows,
 * from started intents and from provider queries.
 */
package com.sonyericsson.conversations.ui.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.TextModel;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.MmsOnePageViewActivity;
import com.sonyericsson.conversations.ui.MmsViewsTest;
import com.sonyericsson.conversations.util.SubscriptionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The actions on a message: from the status of a failed message's bubble, and from the menu of
 * an MMS on its own page.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsControllerTest {

    /**
     * Set in setUp before each test; every message is stored through its content resolver.
     */
    private ConversationsApp mApp;

    @Before
    public void setUp() {
        mApp = AppStart.prepare();
        // One SIM, and this app as the SMS app
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(mApp.getPackageName());
        // Passes true to SettingsManager as the new default-SMS state, after the shadow has been
        // set to this package.
        SettingsManager.getInstance(mApp).onDefaultSmsPackageChanged(true);
        SubscriptionInfo sim = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                .buildSubscriptionInfo();
        // Exactly one active subscription, id 1 in slot 0, which is the id failedSms stores and
        // the resend test reads from.
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sim);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        // Idles the main looper up to 100 times and stops as soon as id 1 is active; if it never
        // becomes active, the loop ends quietly and later steps fail instead.
        for (int i = 0; i < 100 && !SubscriptionUtil.getInstance().isActiveSubscriptionId(1); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the list activity itself; the opened conversation's views are then searched in that
     * activity's window.
     */
    private Activity openConversation() {
        Activity list = AppStart.launch(null);
        ListView conversations = (ListView) list.findViewById(R.id.conversationlist_view);
        conversations.performItemClick(conversations.getChildAt(0), 0,
                conversations.getItemIdAtPosition(0));
        AppStart.settle(list);
        return list;
    }

    /** An SMS to +46706666666 that could not be sent; its bubble shows the failure. */
    private Uri failedSms() {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, "+46706666666");
        values.put(Telephony.Sms.BODY, "Running late");
        // A fixed timestamp in milliseconds, so the order of messages in the conversation does not
        // depend on the clock.
        values.put(Telephony.Sms.DATE, 1_400_000_000_000L);
        // The failed type is what gives the bubble its failure status, and subscription id 1
        // matches the SIM set in setUp.
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
        values.put(Telephony.Sms.SUBSCRIPTION_ID, 1);
        // The returned row URI lets the delete test query that exact message afterwards.
        return mApp.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    /** Taps the status of the failed bubble and picks the item of its menu. */
    private void pickOnFailedStatus(Activity activity, int item) {
        // shownStatus returns null when no status icon is visible, so this click then throws a
        // NullPointerException.
        shownStatus(activity.getWindow().getDecorView()).performClick();
        // The popup is taken to be the latest one Robolectric saw, which is the one this click
        // opened.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(item).isVisible());
        menu.getMenu().performIdentifierAction(item, 0);
        AppStart.settle(activity);
    }

    /**
     * Depth-first search in child order that returns the first view with the status icon id that
     * is also shown, so hidden status icons are skipped; it returns null when none is found.
     */
    private static View shownStatus(View view) {
        if (view.getId() == R.id.message_status_icon && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View status = shownStatus(((ViewGroup) view).getChildAt(i));
                if (status != null) {
                    return status;
                }
            }
        }
        return null;
    }

    @Test
    public void failedSmsIsSentAgainFromItsBubble() {
        failedSms();
        Activity activity = openConversation();

        pickOnFailedStatus(activity, R.id.resend);

        // The resend is expected to go through the SmsManager of subscription 1, whose last sent
        // text is inspected.
        ShadowSmsManager.TextSmsParams sent = shadowOf(
                SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams();
        assertEquals("+46706666666", sent.getDestinationAddress());
        assertEquals("Running late", sent.getText());
    }

    @Test
    public void failedSmsIsDeletedFromItsBubble() {
        // An earlier received SMS from the same number, stamped before the failed one, so the
        // conversation still holds a message after the delete.
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, "+46706666666");
        values.put(Telephony.Sms.BODY, "Where are you?");
        values.put(Telephony.Sms.DATE, 1_390_000_000_000L);
        mApp.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        Uri sms = failedSms();
        Activity activity = openConversation();

        pickOnFailedStatus(activity, R.id.delete);

        // Querying the failed message's own URI must return zero rows once it is deleted.
        try (Cursor c = mApp.getContentResolver().query(sms, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void textOfAnMmsIsCopiedAndTheMmsForwardedFromItsPage() throws Exception {
        SlideshowModel slideshow = SlideshowModel.createNew(300 * 1024);
        String[] texts = {"Meet at the station, ", "platform 4"};
        // Two text slides, text_0.txt and text_1.txt. The copy is expected to join them in order:
        // "Meet at the station, " + "platform 4" gives the asserted "Meet at the station, platform
        // 4".
        for (int i = 0; i < texts.length; i++) {
            SlideModel slide = new SlideModel(slideshow);
            slideshow.add(slide);
            TextModel model = new TextModel(mApp, "text/plain", "text_" + i + ".txt", null);
            model.setText(texts[i]);
            slide.add(model);
        }
        Uri mms = MmsViewsTest.receiveMms(mApp, slideshow);
        Activity list = openConversation();
        // read_more starts the one-page view; the page is built below from the intent that this
        // click recorded.
        list.findViewById(R.id.read_more).performClick();
        MmsOnePageViewActivity page = Robolectric.buildActivity(MmsOnePageViewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        AppStart.settle(page);
        // The menu is filled by the first view under the page's content container, and items are
        // then picked by id.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)
                .createContextMenu(menu);

        // Item id 5 is the one expected to copy the text of all slides to the clipboard.
        page.onContextItemSelected(menu.findItem(5));
        ClipboardManager clipboard = mApp.getSystemService(ClipboardManager.class);
        assertEquals("Meet at the station, platform 4",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item id 2 is expected to start ConversationListActivity with ACTION_SEND.
        page.onContextItemSelected(menu.findItem(2));
        Intent forward = shadowOf(page).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(),
                forward.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, forward.getAction());
        // Only the ids are compared, so the forward intent's msg_uri must end in the stored MMS's
        // row id.
        assertEquals(ContentUris.parseId(mms),
                ContentUris.parseId((Uri) forward.getParcelableExtra("msg_uri")));
    }

    @Test
    public void audioAttachedToAnMmsIsSavedFromItsBubble() throws Exception {
        // The bytes are AMR's "#!AMR\n" header followed by plain text; they only need to come back
        // byte for byte.
        byte[] song = "#!AMR\nsilence".getBytes(StandardCharsets.US_ASCII);
        receiveMms(mApp, "+46707777777", "Our song", "audio/amr", "song.amr", song);
        Activity activity = openConversation();

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // taggedWith returns null when no view carries this content type, so createContextMenu
        // then throws a NullPointerException.
        taggedWith(activity.getWindow().getDecorView(), "audio/amr").createContextMenu(menu);
        menu.performIdentifierAction(1008 /* save */, 0);
        AppStart.settle(activity);

        // Looks for the saved file among Downloads rows with the AMR MIME type. It expects the
        // file in a folder named "Messaging" with the same bytes as were sent.
        try (Cursor c = mApp.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.MIME_TYPE
                        + " = ?", new String[] {"audio/amr"}, null)) {
            assertTrue(c.moveToFirst());
            File saved = new File(c.getString(0));
            assertEquals("Messaging", saved.getParentFile().getName());
            assertArrayEquals(song, Files.readAllBytes(saved.toPath()));
        }
    }

    /** Stores an MMS from the number with a text and one attachment, as if it came in. */
    public static void receiveMms(Context context, String from, String text, String type,
            String name, byte[] data) throws Exception {
        // Builds a one-slide slideshow that holds only the text, using the same model calls as the
        // other MMS helpers.
        SlideshowModel slideshow = SlideshowModel.createNew(300 * 1024);
        SlideModel slide = new SlideModel(slideshow);
        slideshow.add(slide);
        TextModel textModel = new TextModel(context, "text/plain", "text_0.txt", null);
        textModel.setText(text);
        slide.add(textModel);
        // The attachment is added to the PDU body after the slideshow is converted, so it is a raw
        // part outside any slide model.
        PduBody body = slideshow.toPduBody();
        PduPart part = new PduPart();
        // Type and name are turned into US-ASCII bytes, so non-ASCII characters in them are not
        // kept.
        part.setContentType(type.getBytes(StandardCharsets.US_ASCII));
        part.setContentLocation(name.getBytes(StandardCharsets.US_ASCII));
        part.setData(data);
        body.addPart(part);
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue(from));
        conf.setBody(body);
        // The message id is "mms-" plus the attachment name, for example "mms-song.amr", so two
        // messages with the same name get the same id.
        conf.setMessageId(("mms-" + name).getBytes(StandardCharsets.US_ASCII));
        PduPersister.getPduPersister(context).persist(conf, Telephony.Mms.Inbox.CONTENT_URI, true,
                false, null);
    }

    /** The attachment view in the tree whose content type is given. */
    public static View taggedWith(View view, String contentType) {
        if (contentType.equals(view.getTag(R.id.mms_attachment_caption))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View tagged = taggedWith(((ViewGroup) view).getChildAt(i), contentType);
                if (tagged != null) {
                    return tagged;
                }
            }
        }
        return null;
    }
}
