/*
 * Reads the vCard named by the launching intent's data URI and saves it as a new contact without
 * showing any screen of its own. onCreate starts a background task that parses the vCard, builds
 * one raw-contact insert followed by name, phone and email data inserts, and applies them to the
 * contacts provider as one batch. The task's Boolean result then decides, back on the main thread,
 * which toast is shown before the activity finishes.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.VCardUtil;
import com.velnenor.android.vcard.VCardEntry;
import com.velnenor.conversations.debug.LogUtil;

import java.util.ArrayList;

/**
 * Saves the contact of the vCard given as intent data in the phone's contacts, when no other
 * application views vCards. Shows the result in a toast and finishes.
 */
public class SaveVCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SaveContactTask().execute(getIntent().getData());
    }

    /**
     * Inserts a raw contact with the vCard's name, phone numbers and email addresses.
     */
    private final class SaveContactTask extends AsyncTask<Uri, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Uri... uris) {
            // A null entry means the vCard gave no contact details, so nothing is written and the
            // error toast follows.
            VCardEntry entry = VCardUtil.getAllVCardContactDetails(SaveVCardActivity.this, uris[0]);
            if (entry == null) {
                return Boolean.FALSE;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // This insert must stay at index 0 of ops, because every data row below fills its
            // RAW_CONTACT_ID from the result at index 0; null account type and name leave the
            // contact without an account.
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build());
            // Without a display name no name row is added, yet the raw contact is still inserted
            // with whatever phone and email rows exist.
            if (entry.getDisplayName() != null) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, entry.getDisplayName())
                        .build());
            }
            if (entry.mPhoneList != null) {
                // Each phone gets its own data row; a vCard with a name, two numbers and one email
                // yields five operations, all pointing back to index 0.
                for (VCardEntry.PhoneData phone : entry.mPhoneList) {
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, phone.mNumber)
                            .withValue(Phone.TYPE, phone.mType)
                            .build());
                }
            }
            if (entry.mEmailList != null) {
                for (VCardEntry.EmailData email : entry.mEmailList) {
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                            .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.ADDRESS, email.mAddress)
                            .withValue(Email.TYPE, email.mType)
                            .build());
                }
            }
            // Only these three exceptions are caught and turned into FALSE; any other exception
            // thrown by applyBatch is not handled here.
            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                return Boolean.TRUE;
            } catch (RemoteException | OperationApplicationException | SecurityException e) {
                LogUtil.e("Could not save the vCard contact: " + e);
                return Boolean.FALSE;
            }
        }

        /**
         * Runs on the main thread with the background result and finishes the activity in both
         * cases, so it closes once the toast is shown.
         */
        @Override
        protected void onPostExecute(Boolean saved) {
            ToastUtil.showLongToastAtTop(SaveVCardActivity.this, saved
                    ? R.string.conversations_strings_action_messagecontent_saved_txt
                    : R.string.conversations_strings_action_messagecontent_save_error_txt);
            finish();
        }
    }
}
