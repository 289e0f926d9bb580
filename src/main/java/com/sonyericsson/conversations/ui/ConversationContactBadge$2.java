package com.sonyericsson.conversations.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.LogUtil;

/*package*/ final class ConversationContactBadge$2 implements DialogInterface.OnClickListener {
    /*package*/ ConversationContactBadge$2(ConversationContactBadge badge) {
        this.badge = badge;
    }

    private final ConversationContactBadge badge;

    /**
     * Runs on the dialog's save button and opens the contacts app's insert-or-edit screen,
     * prefilled with the address.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The participant may have changed or been cleared while the dialog was open.
        if (badge.mParticipant == null) {
            LogUtil.e("mParticipant is null!");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        // Type 1 fills the address in as a phone number and type 2 as an e-mail. Any other type
        // opens the screen with no address filled in.
        if (badge.mParticipant.getType() == 1) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, badge.mParticipant.getAddress());
        } else if (badge.mParticipant.getType() == 2) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, badge.mParticipant.getAddress());
        }
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        try {
            badge.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A device with no contacts app shows a toast instead of crashing.
            LogUtil.e("Error occurred when looking for application that "
                    + "can store a contact: " + e.getMessage());
            ToastUtil.showShortToastAtTop(badge.getContext(),
                    R.string.conversations_strings_action_messagecontent_save_error_txt);
        }
    }
}
