/*
 * Lets the user pick a contact and attach it either as a vCard or as plain text. A click launches
 * the contact picker, and the returned URI's last segment becomes the contact id. A two-item
 * dialog then asks for the format. Choosing vCard first secures WRITE_EXTERNAL_STORAGE. Either
 * choice then runs ComposeContactAsyncTask, which builds the Attachment off the main thread and
 * hands it to the parent in onPostExecute.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.SendContactHelper;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.PackageUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;

public final class ContactsAction extends AttachmentBarAction {

    /**
     * Reports availability by checking that the contact picker intent from IntentFactory resolves
     * to an enabled activity.
     */
    @Override
    public final boolean isAvailable(Context context) {
        IntentFactory factory = IntentFactory.getFactory();
        return PackageUtil.isActivityEnabled(context, factory.getContactPicker());
    }

    @Override
    public final void handleButtonClicked() {
        IntentFactory factory = IntentFactory.getFactory();
        // Starts the contact picker for a result, keyed by this action's mMenuItemEnum.
        getParent().requestResult(mMenuItemEnum, factory.getContactPicker());
    }

    @Override
    public final void handleActivityResult(int resultCode, Intent data) {
        // resultCode is not consulted; a result with no data URI ends here without showing a
        // dialog.
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        // The picked contact's id is the numeric last path segment, e.g. a URI ending in /42
        // yields {42}; a non-numeric segment makes Long.parseLong throw NumberFormatException. The
        // array is final so the listener and the permission callback can capture it.
        final long[] contactIds = {Long.parseLong(uri.getLastPathSegment())};
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // which is the tapped row index and must stay aligned with the items array
                    // below: 0 is vCard, 1 is plain text.
                    switch (which) {
                        case 0:
                            final Activity activity = getParent().getActivity();
                            // The vCard path needs WRITE_EXTERNAL_STORAGE; if it is missing, the
                            // permission is requested and the task starts only when it is granted,
                            // so a denial drops the choice.
                            if (PermissionUtils.hasPermission(activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                new ComposeContactAsyncTask(contactIds)
                                        .execute(Modes.V_CARD);
                            } else {
                                PermissionUtils.handleOptionalPermissionRequest(activity,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        new PermissionUtils.PermissionCallback() {
                                            @Override
                                            public void onPermissionResponse(boolean isGranted) {
                                                if (isGranted) {
                                                    new ComposeContactAsyncTask(contactIds)
                                                            .execute(Modes.V_CARD);
                                                }
                                            }
                                        });
                            }
                            break;
                        case 1:
                            // Plain text needs no permission, so the task starts at once.
                            new ComposeContactAsyncTask(contactIds).execute(Modes.TEXT);
                            break;
                        default:
                            break;
                    }
                } catch (ActivityNotFoundException e) {
                    // An ActivityNotFoundException raised while handling the choice is logged
                    // rather than propagated.
                    LogUtil.e("Activity not found: " + e.getMessage());
                }
            }
        };
        // Row labels in index order; reordering them would swap what cases 0 and 1 do.
        String[] items = new String[] {
            getParent().getResources().getString(
                    R.string.conversations_strings_send_contact_selector_vcard_txt),
            getParent().getResources().getString(
                    R.string.conversations_strings_send_contact_selector_plain_text_txt),
        };
        Context context = getParent().getContext();
        // Without a context no dialog can be built, so the picked contact is dropped.
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(context.getString(
                        R.string.conversations_strings_send_contact_selector_title_txt))
                .setItems(items, clickListener).show();
    }

    /**
     * Output format chosen in the dialog and passed as the task's only execute argument.
     */
    enum Modes {
        V_CARD,
        TEXT
    }

    /**
     * Raw-typed task, so the mode arrives as an Object and the result leaves as one, each cast
     * back by hand.
     */
    final class ComposeContactAsyncTask extends AsyncTask {

        private long[] mContactIds;
        private Context mContext;

        ComposeContactAsyncTask(long[] contactIds) {
            mContactIds = contactIds;
            // The parent's context is read once here; if it is null, doInBackground returns null.
            mContext = getParent().getContext();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            if (mContext == null) {
                return null;
            }
            Modes mode = (Modes) args[0];
            Attachment result = null;
            switch (mode) {
                case V_CARD:
                    // The attachment target's current message size is passed to SendContactHelper
                    // as its size argument.
                    final int mmsMaxSize
                            = getParent().mAttachmentTarget.getCurrentMessageSize();
                    boolean isRcseCapable = false;
                    // File-transfer capability counts only when RCSe is configured and the context
                    // is a ConversationListActivity with a non-null composer; otherwise it stays
                    // false.
                    if (UiConfig.isRcseConfigured() && mContext instanceof ConversationListActivity) {
                        Composer composer = ((ConversationListActivity) mContext)
                                .mUiController.mComposer;
                        isRcseCapable = composer != null && composer.isImFileTransferCapable();
                    }
                    Bundle bundle = SendContactHelper.getVcardUri(mContext, mContactIds,
                            mmsMaxSize, isRcseCapable);
                    // A nonzero sendContact_error_code is shown as a toast and leaves result null;
                    // zero means sendContact_vcard_uri holds the vCard to attach.
                    int errorCode = bundle.getInt("sendContact_error_code");
                    Uri vCardUri = bundle.getParcelable("sendContact_vcard_uri");
                    if (errorCode != 0) {
                        ToastUtil.showLongToastAtTop(mContext, errorCode);
                    } else {
                        Attachment.Builder vCardBuilder = new Attachment.Builder();
                        vCardBuilder.mNewUri = vCardUri;
                        vCardBuilder.mNewIsContact = true;
                        result = vCardBuilder.build();
                    }
                    break;
                case TEXT:
                    StringBuilder builder = new StringBuilder();
                    // getContactsInfo appends the contacts' details to builder, and the collected
                    // string becomes the text attachment.
                    SendContactHelper.getContactsInfo(mContext, mContactIds, builder);
                    String message = builder.toString();
                    Attachment.Builder textBuilder = new Attachment.Builder();
                    textBuilder.mNewText = message;
                    textBuilder.mNewIsContact = true;
                    result = textBuilder.build();
                    break;
                default:
                    ErrorUtil.handleUnsupportedCase("Unsupported contact share");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is null when the context was missing, the vCard helper reported an error, or
            // the mode was unsupported, and is passed on unchanged.
            Attachment attachment = (Attachment) result;
            getParent().sendAttachment(attachment, ViewUtils.isPortraitMode());
        }
    }
}
