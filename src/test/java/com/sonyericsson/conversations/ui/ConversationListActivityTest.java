/*
 * Robolectric tests of the conversation list as the app starts into it. setUp seeds two inbox SMS
 * from different numbers through the content resolver. The later message comes from a number that
 * also has a contact. The tests launch the list and check three things: the order and content of
 * the rows, search filtering, and deletion from select mode. They also check that clicking a row
 * opens that conversation, and that the app's Apis instance survives opening one with bubbles on.
 * After each UI action the tests call AppStart.settle before asserting; list and row fetch the
 * ListView and its laid-out rows.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SearchView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.controller.ConversationActivityUiController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The conversation list as the app starts to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {

    /**
     * The test application's resolver; it seeds messages and contacts and verifies deletions in
     * the provider.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Called before any data is written.
        AppStart.prepare();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The second message has the larger timestamp, 1_100_000_000_000 against
        // 1_000_000_000_000, so its conversation is the newest and sits at row 0.
        sms("+46701111111", "See you at eight", 1_000_000_000_000L);
        sms("+46702222222", "The tickets are booked", 1_100_000_000_000L);
        // Only the newer sender gets a contact, so its row shows a name while the older row shows
        // its number.
        contact("Alice Andersson", "+46702222222");
    }

    /**
     * Inserts an inbox message with only address, body and date set; the provider supplies every
     * other column.
     */
    private void sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        mResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    private void contact(String name, String number) {
        // An empty raw contact; parseId reads its id from the returned URI, so both data rows
        // below belong to it.
        long rawId = ContentUris.parseId(mResolver.insert(
                ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        // The display-name data row.
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        // The phone data row, the number a message sender is matched against.
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.conversationlist_view);
    }

    /**
     * getChildAt indexes the laid-out child views, which match adapter positions while the first
     * row is at the top, as in these short lists.
     */
    private static ConversationListItemView row(Activity activity, int position) {
        return (ConversationListItemView) list(activity).getChildAt(position);
    }

    @Test
    public void startShowsTheConversationsNewestFirstWithNameSnippetAndDate() {
        Activity activity = AppStart.launch(null);

        assertEquals(2, list(activity).getCount());
        ConversationListItemView newest = row(activity, 0);
        assertEquals("Alice Andersson",
                ((android.widget.TextView) newest.findViewById(R.id.conversationlist_item_from))
                        .getText().toString());
        assertTrue(newest.getMsgView().getText().toString().contains("The tickets are booked"));
        assertFalse(newest.getDateView().getText().toString().isEmpty());
        ConversationListItemView older = row(activity, 1);
        String from = ((android.widget.TextView) older.findViewById(
                R.id.conversationlist_item_from)).getText().toString();
        // Non-digits are stripped so the check passes however the number is formatted; a leading
        // plus, spaces and dashes are all dropped.
        assertEquals("46701111111", from.replaceAll("[^0-9]", ""));
        assertTrue(older.getMsgView().getText().toString().contains("See you at eight"));
    }

    @Test
    public void searchShowsOnlyTheMatchingMessages() {
        Activity activity = AppStart.launch(null);

        // Expands the search action; settle lets the UI catch up before the menu and its
        // SearchView are read.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        AppStart.settle(activity);
        Menu menu = shadowOf(activity).getOptionsMenu();
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // false only sets the text without submitting, so the list must filter on typed text
        // alone.
        searchView.setQuery("tickets", false);
        AppStart.settle(activity);

        assertEquals(1, list(activity).getCount());
        List<String> texts = AppStart.screenTexts(activity);
        assertTrue(texts.toString(), texts.contains("Alice Andersson"));
        assertFalse(texts.toString(), texts.contains("See you at eight"));
    }

    @Test
    public void deletingInSelectModeRemovesTheConversation() {
        Activity activity = AppStart.launch(null);
        ListView list = list(activity);

        // A long click on row 1, the older conversation, enters select mode with that conversation
        // selected.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 1), 1,
                list.getItemIdAtPosition(1));
        AppStart.settle(activity);
        // The delete item is looked up from the window's decor view rather than the options menu.
        activity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        AppStart.settle(activity);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirms the delete in the latest dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(activity);

        assertEquals(1, list.getCount());
        // Checks the provider as well as the list: no message from the older sender may remain;
        // try-with-resources closes the cursor.
        try (Cursor c = mResolver.query(Telephony.Sms.CONTENT_URI, null, "address = ?",
                new String[] {"+46701111111"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void clickOnAConversationOpensIt() {
        Activity activity = AppStart.launch(null);
        ListView list = list(activity);
        ConversationActivityUiController controller =
                ((ConversationListActivity) activity).mUiController;

        // Clicks row 0, the newest conversation, whose sender has the contact.
        list.performItemClick(row(activity, 0), 0, list.getItemIdAtPosition(0));
        AppStart.settle(activity);

        assertTrue(controller.isMsgListContentAreaVisible());
        assertEquals(ConversationActivityUiController.UiMode.MSG_LIST_VIEW_CONV,
                controller.mCurrentUiMode);
        List<com.sonyericsson.conversations.model.Participant> participants =
                controller.mComposer.getConversation().getParticipants();
        // The first participant's address must be that sender's number, showing the click opened
        // the row it was given.
        assertEquals("+46702222222", participants.get(0).getAddress());
    }

    @Test
    public void openingAConversationWithBubblesOnKeepsTheAppsApis() {
        // Set before launch, so the app starts with bubbles on.
        Settings.Global.putInt(mResolver, "notification_bubbles", 1);
        Activity activity = AppStart.launch(null);
        // Captured before the conversation opens; assertSame then requires the very same instance,
        // so even an equal replacement would fail.
        Apis apis = ApiHolder.getApis();
        ListView list = list(activity);

        list.performItemClick(row(activity, 0), 0, list.getItemIdAtPosition(0));
        AppStart.settle(activity);

        assertSame(apis, ApiHolder.getApis());
    }
}
