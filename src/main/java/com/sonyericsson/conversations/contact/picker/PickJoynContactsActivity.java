/*
 * Lists the phone numbers from the contacts provider that the IM APIs accept for group messages,
 * and returns the ones the user picks. onCreate reads the group size limit into the adapter, then
 * loads the numbers in a HeavyTask and hands them to the adapter when the task completes. The
 * adapter reports each change of the selection through onNumberOfPickedChanged, which enables the
 * Done action. Selecting Done sets the picked numbers as the result and closes the activity.
 */
package com.sonyericsson.conversations.contact.picker;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.MenuItem;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.forklift.HeavyTask;
import com.velnenor.forklift.OnComplete0;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.exception.ImGenericException;
import com.velnenor.jms.permission.ImPermissionApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lets the user pick the contacts of a group chat among the phone numbers that can take part in
 * one. The current participants come preselected; the picked numbers are handed back as
 * "address".
 */
public final class PickJoynContactsActivity extends ListActivity
        implements JoynContactAdapter.JoynContactAdapterListener {

    /**
     * The contact ids of the participants already in the conversation.
     */
    public static final String INTENT_EXTRA_CURRENT_JOYN_PARTICIPANTS = "current_joyn_participants";

    /**
     * Column order matters: loadNumbers reads number, type, contact id and display name by the
     * indexes 0 to 3.
     */
    private static final String[] PROJECTION = {
            Phone.NUMBER, Phone.TYPE, Phone.CONTACT_ID, Phone.DISPLAY_NAME};

    private static final int MENU_DONE = 1;

    private JoynContactAdapter mAdapter;

    private boolean mDoneEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new JoynContactAdapter(this, this);
        try {
            // If the limit cannot be read, the adapter's mMaxRecipients keeps the value it was
            // created with.
            mAdapter.mMaxRecipients =
                    ApiHolder.getApis().getImSettingApi().getMaxGroupConversationParticipants();
        } catch (ImGenericException e) {
            LogUtil.e("No group chat size limit, nothing can be picked", e);
        }
        setListAdapter(mAdapter);
        // The elements of this set are compared with the contact ids from
        // ImContactApi.asContactId; if the extra is absent, nothing is preselected.
        final Set<?> current =
                (Set<?>) getIntent().getSerializableExtra(INTENT_EXTRA_CURRENT_JOYN_PARTICIPANTS);
        new HeavyTask() {
            @Override
            public void onBackground() throws Exception {
                final List<JoynContactAdapter.ContactNumber> numbers = loadNumbers(current);
                // The list is built in onBackground, and the adapter is changed only inside the
                // OnComplete0 stored in mOnCompleteImpl, not during the background work.
                mOnCompleteImpl = new OnComplete0() {
                    @Override
                    public void onComplete() {
                        mAdapter.addAll(numbers);
                    }
                };
            }
        }.start();
    }

    private List<JoynContactAdapter.ContactNumber> loadNumbers(Set<?> current) {
        List<JoynContactAdapter.ContactNumber> numbers = new ArrayList<>();
        ImContactApi contactApi = ApiHolder.getApis().getImContactApi();
        ImPermissionApi permissionApi = ApiHolder.getApis().getImPermissionApi();
        try (Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null,
                null, Phone.DISPLAY_NAME)) {
            // A null cursor from the provider gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                // Numbers the contact API rejects, and numbers whose contact may not get group
                // messages, are skipped. A contact with several accepted numbers appears once per
                // number.
                if (!contactApi.isValidUriOrNumber(number)
                        || !permissionApi.isAllowedToSendGroupTextMessageTo(
                                contactApi.asContactId(number))) {
                    continue;
                }
                boolean preselected = current != null
                        && current.contains(contactApi.asContactId(number));
                numbers.add(new JoynContactAdapter.ContactNumber(number, cursor.getInt(1),
                        cursor.getLong(2), cursor.getString(3), preselected));
            }
        }
        return numbers;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.gui_done_txt)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disabled until the adapter first reports a newly added contact; invalidateOptionsMenu in
        // onNumberOfPickedChanged makes this run again.
        menu.findItem(MENU_DONE).setEnabled(mDoneEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_DONE) {
            return super.onOptionsItemSelected(item);
        }
        setResult(RESULT_OK, new Intent().putExtra("address", mAdapter.getPickedNumbers()));
        finish();
        return true;
    }

    @Override
    public void onNumberOfPickedChanged(int totalNbrOfNumbers, int nbrOfNewlyAddedContacts) {
        // Done hands back the group only when the user added someone
        mDoneEnabled = nbrOfNewlyAddedContacts > 0;
        invalidateOptionsMenu();
    }
}
