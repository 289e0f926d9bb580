/*
 * Stores two inbox SMS, stars only the second by setting its star_status column, and opens the
 * starred list, which must show that message alone. Clicking its row must start the conversation
 * list with the message's URI under view_msg_uri and finish the starred screen.
 */
package com.sonyericsson.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The list of starred messages.
 */
@RunWith(RobolectricTestRunner.class)
public class StarredMessageListActivityTest {

    @Test
    public void aStarredMessageIsListedAndOpensItsConversation() {
        AppStart.prepare();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // This message stays unstarred, so the count of 1 below shows that only starred messages
        // are listed.
        sms(resolver, "+46701111111", "See you at eight");
        Uri starred = sms(resolver, "+46702222222", "The tickets are booked");
        ContentValues star = new ContentValues();
        star.put("star_status", 1);
        // Updated through the URI sms() returns, which addresses the row by id under the general
        // SMS URI.
        resolver.update(starred, star, null, null);

        StarredMessageListActivity activity =
                Robolectric.buildActivity(StarredMessageListActivity.class).setup().get();
        AppStart.settle(activity);
        ListView list = (ListView) activity.findViewById(R.id.starmessagelist_view);
        assertEquals(1, list.getCount());
        assertEquals("The tickets are booked",
                ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());
        list.getChildAt(0).performClick();

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), open.getComponent().getClassName());
        // The extra must equal that general-URI form, not the inbox URI that insert returned.
        assertEquals(starred, open.getParcelableExtra("view_msg_uri"));
        assertTrue(activity.isFinishing());
    }

    private static Uri sms(ContentResolver resolver, String address, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        Uri uri = resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, ContentUris.parseId(uri));
    }
}
