/*
 * Checks in Robolectric that RecipientEditTextView turns typed text into a recipient once a comma
 * or Enter ends it, reports the recipient list through its callback, and drops the last chip on
 * one backspace at the end of the text.
 */
package com.android.ex.chips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.util.Rfc822Tokenizer;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecipientEditTextViewTest {

    @Test
    public void typedAddressesBecomeChipsAndBackspaceRemovesOne() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecipientEditTextView view = new RecipientEditTextView(activity, null);
        view.setTokenizer(new Rfc822Tokenizer());
        // Collects each list the callback reports; the last one is the current state.
        final List<List<RecipientEntry>> updates = new ArrayList<>();
        view.setRecipientsCallback(new RecipientEditTextView.RecipientsCallback() {
            @Override
            public void onRecipientsUpdated(List<RecipientEntry> recipientList) {
                updates.add(recipientList);
            }
        });

        // Without a separator the number stays plain text and no recipient exists yet.
        view.append("0701234567");
        assertTrue(view.getSelectedRecipients().isEmpty());
        // The comma ends the token, which becomes a chip whose destination is the typed number.
        view.append(",");
        assertEquals("0701234567", view.getSelectedRecipients().get(0).mDestination);

        view.append("bob@example.com");
        // Enter commits the second address, so the latest update holds two recipients.
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_ENTER));
        assertEquals(2, updates.get(updates.size() - 1).size());

        // Puts the cursor right after the last chip so the delete key acts on it.
        view.setSelection(view.length());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        List<RecipientEntry> last = updates.get(updates.size() - 1);
        assertEquals(1, last.size());
        assertEquals("0701234567", last.get(0).mDestination);
        // What remains is the first chip's destination followed by the ", " separator.
        assertEquals(last.get(0).mDestination + ", ", view.getText().toString());
    }
}
