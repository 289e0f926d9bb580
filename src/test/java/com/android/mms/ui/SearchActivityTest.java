/*
 * Puts two inbox messages into the provider, runs SearchActivity with a padded query, clicks the
 * single result and checks the intent it starts. That intent is then launched through AppStart, to
 * check that the conversation screen opens on the matching message's conversation.
 */
package com.android.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.ListView;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.controller.ConversationActivityUiController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The search screen the system's search starts: its results open the conversation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void aResultOpensItsConversationAtTheMessage() {
        AppStart.prepare();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A message that the query must not match.
        sms(resolver, "+46701111111", "See you at eight");
        Uri message = sms(resolver, "+46702222222", "The tickets are booked");

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra("query", " tickets ")).setup().get();
        // Lets the search results load until the screen's texts stop changing.
        AppStart.settle(search);
        ListView list = search.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Clicks position 0 with its own item id, as a tap on the row would.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));

        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("tickets", open.getStringExtra("highlight"));
        // The expected URI is the one sms builds under Telephony.Sms.CONTENT_URI, not the inbox
        // URI that the insert returned.
        assertEquals(message, open.getParcelableExtra("view_msg_uri"));
        // Launches the intent at the launcher activity, so it runs through the app's own start
        // path.
        Activity conversation = AppStart.launch(open);
        ConversationActivityUiController controller =
                ((ConversationListActivity) conversation).mUiController;
        assertTrue(controller.isMsgListContentAreaVisible());
        assertEquals("+46702222222",
                controller.mComposer.getConversation().getParticipants().get(0).getAddress());
    }

    /**
     * Inserts the message into the inbox, then rebuilds its URI under Telephony.Sms.CONTENT_URI
     * with the same row id. For example, inbox row 7 becomes the sms URI ending in 7.
     */
    private static Uri sms(ContentResolver resolver, String address, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        Uri uri = resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, ContentUris.parseId(uri));
    }
}
