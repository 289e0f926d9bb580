package com.sonyericsson.conversations.conversation.action;

import android.os.AsyncTask;
import android.view.MenuItem;

import com.sonyericsson.conversations.model.Participant;
import com.velnenor.conversations.util.AddressUtil;

/**
 * Thread to set the call contact visibility of the MenuItem depending on if the phone number from
 * the current conversation can receive calls or not.
 */
public final class SetCallContactVisibilityTask extends AsyncTask<Participant, Void, Boolean> {
    private final MenuItem mMenuItem;

    /**
     * Instance of {@link SetCallContactVisibilityTask}.
     *
     * @param menuItem the menu item to set whether it should be visible.
     */
    public SetCallContactVisibilityTask(final MenuItem menuItem) {
        mMenuItem = menuItem;
    }

    @Override
    protected Boolean doInBackground(final Participant... participants) {
        // Only the first participant is checked, and execute must be passed at least one or this
        // throws.
        return AddressUtil.isValidPhoneNumber(participants[0].getAddress());
    }

    @Override
    protected void onPostExecute(final Boolean shouldBeVisible) {
        // A null menu item is allowed and the result is simply ignored.
        if (mMenuItem != null) {
            mMenuItem.setVisible(shouldBeVisible);
        }
    }
}
