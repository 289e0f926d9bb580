/*
 * Seeds the contacts provider with two contacts through storeContact and opens a new conversation
 * from the list's floating button. It then calls pickSuggestion twice to type part of each name
 * into the recipient chips view and select the single suggestion from its dropdown. After a body
 * is typed and Send is pressed, it reads the outbox SMS rows with that body and expects exactly
 * the two picked numbers. storeContact is public and static, so other tests can seed contacts with
 * it.
 */
package com.sonyericsson.conversations.ui.recipientlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.android.ex.chips.RecipientEntry;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

/**
 * The recipient field of a new message: stored contacts suggested as the user types their name.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientEditorFragmentTest {

    /** Stores a contact with a name and a mobile number, as a phone's contacts app does. */
    public static void storeContact(ConversationsApp app, String name, String number) {
        // An empty raw contact row; its id is what ties the name row and the phone row to one
        // contact.
        Uri raw = app.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues());
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(Data.CONTENT_URI, values);
        // The same values are reused for the phone row. StructuredName.DISPLAY_NAME and
        // Phone.NUMBER are both the data1 column, so the next put replaces the name rather than
        // leaving it on the phone row.
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /** Types part of a name and picks the first suggestion. */
    private static void pickSuggestion(Activity activity, CustomRecipientChipsView recipients,
            String typed, String expectedName) {
        // append keeps any chip already in the field, so the second pick adds a recipient instead
        // of replacing the first.
        recipients.append(typed);
        AppStart.settle(activity);
        ListAdapter suggestions = recipients.getAdapter();
        // The typed text must match exactly one stored contact; for example, "Kar" matches only
        // Karin Lind.
        assertEquals(1, suggestions.getCount());
        assertEquals(expectedName, ((RecipientEntry) suggestions.getItem(0)).mDisplayName);
        // Robolectric's window reports itself gone, which keeps the finished filter from
        // opening the dropdown as it does on a phone.
        recipients.showDropDown();
        AppStart.settle(activity);
        // mPopup is a private field read by reflection, so this depends on that field name in the
        // chips widget.
        ListView dropdown = ((ListPopupWindow) ReflectionHelpers.getField(recipients, "mPopup"))
                .getListView();
        // Clicks dropdown row 0 with the adapter's id for item 0, which is how a real tap turns
        // the suggestion into a chip.
        dropdown.performItemClick(dropdown.getChildAt(0), 0, suggestions.getItemId(0));
        AppStart.settle(activity);
    }

    @Test
    public void pickedContactsBecomeChipsAndTheMessageGoesToEach() {
        ConversationsApp app = AppStart.prepare();
        storeContact(app, "Karin Lind", "+46701112233");
        storeContact(app, "Olle Berg", "+46704445566");
        Activity activity = AppStart.launch(null);
        activity.findViewById(R.id.floating_button_new_conversation).performClick();
        AppStart.settle(activity);
        CustomRecipientChipsView recipients =
                (CustomRecipientChipsView) activity.findViewById(R.id.recipient_view);

        pickSuggestion(activity, recipients, "Kar", "Karin Lind");
        // The lowercase surname alone must still bring up "Olle Berg".
        pickSuggestion(activity, recipients, "berg", "Olle Berg");
        assertEquals(2, recipients.getSelectedRecipients().size());
        ((EditText) activity.findViewById(R.id.conversation_edit_text)).setText("Dinner at 7");
        AppStart.settle(activity);
        activity.findViewById(R.id.conversation_send_button).performClick();
        AppStart.settle(activity);

        // A set ignores the order in which the two messages were written; a second row to the same
        // number would collapse into one entry.
        Set<String> addresses = new HashSet<>();
        // The body is bound as an argument, while the outbox type constant is joined into the
        // selection as a number.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {Telephony.Sms.ADDRESS}, Telephony.Sms.BODY + " = ? AND "
                + Telephony.Sms.TYPE + " = " + Telephony.Sms.MESSAGE_TYPE_OUTBOX,
                new String[] {"Dinner at 7"}, null)) {
            while (c.moveToNext()) {
                addresses.add(c.getString(0));
            }
        }
        assertEquals(Set.of("+46701112233", "+46704445566"), addresses);
    }
}
