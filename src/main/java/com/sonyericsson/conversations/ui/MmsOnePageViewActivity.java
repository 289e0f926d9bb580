/*
 * An Activity that shows one MMS message on its own page. onCreate reads the conversation id from
 * an intent extra and the message Uri from the intent data. It uses the message from ModelCache
 * when present and otherwise loads it in QueryAsyncTask, which shows a progress dialog only if
 * loading lasts over 500 ms. setMessage inflates the MMS item view, routes its click and
 * long-press callbacks here, and builds a MessageActionsController whose visibility flags decide
 * the context-menu items. Menu picks and taps on attachments or links are carried out through
 * MessageActionsController, and a finished delete or a cancelled dialog closes the page.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.Glide;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.ui.util.MessageActionsController;
import com.sonyericsson.conversations.util.ThemeUtil;
import com.google.android.mms.ContentType;

public class MmsOnePageViewActivity extends Activity
    implements DialogInterface.OnCancelListener, MessageContent, MessageContentClickable.OnShortClickListener,
        MessageActionsController.DeleteListener {

    /**
     * These are the 'what' codes for mHandler. The show message is posted with a delay and removed
     * once loading ends, so a quick load never shows the dialog.
     */
    static final int HANDLER_SHOW_PROGRESS_DIALOG = 0x01;

    static final int HANDLER_DISMISS_PROGRESS_DIALOG = 0x02;

    private com.sonyericsson.conversations.model.Message mMessage;

    private ConversationId mConversationId;

    private ContextMenu mContextMenu;

    private ContextMenu mContextMenuForTest;

    private MessageActionsController mMessageActionsController;

    private QueryAsyncTask mQueryAsyncTask = null;

    private SomcProgressDialog mPd = null;

    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public final boolean handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, so no dialog appears on a closing
            // page.
            if (isFinishing()) {
                return false;
            }
            switch (msg.what) {
                case (HANDLER_SHOW_PROGRESS_DIALOG):
                    if (!isFinishing()) {
                        // Any earlier dialog is closed first, so mPd holds at most one.
                        dismissProgressDlg();
                        mPd = SomcProgressDialog
                                .newInstance(getString(R.string.conversations_strings_mms_browser_view_opening_dlg_txt));
                        mPd.show(getFragmentManager(), "dialog");
                    }
                    break;
                case (HANDLER_DISMISS_PROGRESS_DIALOG):
                    dismissProgressDlg();
                    break;
            }
            return true;
        }
    });

    public MmsOnePageViewActivity() {
        super();
        // Holds the none id until onCreate replaces it with the id from the intent.
        mConversationId = GenericConversationId.CONVERSATION_ID_NONE;
    }

    private void dismissProgressDlg() {
        if (mPd != null) {
            // dismissAllowingStateLoss also works after the instance state has been saved, where a
            // plain dismiss would throw.
            mPd.dismissAllowingStateLoss();
        }
        mPd = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mConversationId = (ConversationId) intent.getSerializableExtra("INTENT_EXTRA_CONVERSATION_ID");
        Uri uri = intent.getData();

        // The cache is keyed by thread id and message Uri. On a hit the message renders at once
        // with no background task or dialog.
        mMessage = ModelCache.getInstance().getMessage(mConversationId.getThreadId(), uri);
        if (mMessage != null) {
            setMessage(mMessage, mConversationId);
        } else {
            mQueryAsyncTask = new QueryAsyncTask(this);
            mQueryAsyncTask.execute(uri);
        }
        ThemeUtil.setLightNavigationBar(this, getWindow().getDecorView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items are added only for the message item view, and only after setMessage has built the
        // controller. The ids must match onContextItemSelected: 0 resend, 1 download, 2 forward, 3
        // delete, 4 slideshow, 5 copy.
        if (v instanceof MessageItemView) {
            if (mMessageActionsController != null) {

                if (mMessageActionsController.isCopyVisible()) {
                    menu.add(0, 5, 0,
                            R.string.conversations_strings_copy_text_to_clipboard_txt);
                }

                if (mMessageActionsController.isPlaySlideshowVisible()) {
                    menu.add(0, 4, 0,
                            R.string.conversations_strings_action_play_slideshow_txt);
                }

                if (mMessageActionsController.isResendVisible()) {
                    menu.add(0, 0, 0,
                            R.string.conversations_strings_action_message_resend_txt);
                }

                if (mMessageActionsController.isDownloadVisible()) {
                    menu.add(0, 1, 0,
                            R.string.conversations_strings_action_message_download_txt);
                }

                // Forward needs both the controller's option and MessageUtil's check that the
                // message can be forwarded.
                if ((mMessageActionsController.isForwardVisible()) && (MessageUtil
                        .isForwardable(mMessageActionsController.mMessage))) {
                    menu.add(0, 2, 0,
                            R.string.conversations_strings_action_message_forward_txt);
                }

                // Delete is offered whenever the controller exists.
                menu.add(0, 3, 0,
                        R.string.conversations_strings_action_message_delete_txt);
            }

        }
        mContextMenuForTest = menu;
        // Kept so that onShortClick can tell a menu was just built.
        mContextMenu = menu;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids come from onCreateContextMenu, and any other id falls through to super.
        switch (item.getItemId()) {
            case 0: {
                if (mMessageActionsController != null) {
                    mMessageActionsController.resendMessage();
                }
                return true;
            }
            case 1: {
                if (mMessageActionsController != null) {
                    mMessageActionsController.downloadMessage();
                }
                return true;
            }
            case 2: {
                if (mMessageActionsController != null) {
                    mMessageActionsController.forwardMessage();
                }
                return true;
            }
            case 4: {
                if (mMessageActionsController != null) {
                    mMessageActionsController.playSlideshow();
                }
                return true;
            }
            case 5: {
                if (mMessageActionsController != null) {
                    mMessageActionsController.copyTextToClipboard();
                }
                return true;
            }
            case 3: {
                // Delete asks first; onContentDeleted closes the page once it is gone.
                if (mMessage == null) {
                    return true;
                }
                // The controller deletes only when the user confirms in the dialog.
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        mMessageActionsController.deleteMessage();
                    }
                };
                String message = getResources()
                        .getString(R.string.conversations_strings_action_confirm_message_delete_txt);
                ConversationDialogFragment.showConfirmDialog(message, cl, getFragmentManager());
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @SuppressLint("InflateParams")
    @Override
    public void setMessage(final com.sonyericsson.conversations.model.Message message,
            ConversationId conversationId) {
        // Only MMS messages are shown, and any other message leaves the page unchanged.
        if (!(message instanceof MmsMessage)) {
            return;
        }
        MmsMessage messageMms = (MmsMessage) message;
        mMessage = messageMms;

        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.semc_message_mms_item, null);
        // If the layout's root is not a MessageItemMmsView, nothing is shown, but mMessage has
        // already been replaced.
        if (!(view instanceof MessageItemMmsView)) {
            return;
        }
        MessageItemMmsView messageMmsItemView = (MessageItemMmsView) view;
        Context actContext = this;
        // Binding Glide to this activity ties image loads in the item view to the activity's
        // lifecycle.
        messageMmsItemView.setRequestManager(Glide.with(actContext));
        setContentView(messageMmsItemView);

        // Long presses on attachments and on linked text build their menus through the two
        // listeners at the end of this class.
        messageMmsItemView.setOnObjectLongPressedListener(mObjectContextListener);
        messageMmsItemView.setOnTextLongPressedListener(mTextViewContextListener);

        // Receive short clicks on the message content in this activity
        messageMmsItemView.setOnShortClickListener(this);

        // The controller uses the mConversationId field, while the view receives the argument.
        // Both shown callers pass that same field.
        mMessageActionsController = new MessageActionsController(this, mConversationId, messageMms,
                MessageActionsController.getDefaultMessageOptions(messageMms));
        // With this listener set, onContentDeleted closes the page after a delete. onDestroy
        // clears it again.
        mMessageActionsController.mDeleteListener = this;

        messageMmsItemView.setMessage(messageMms, conversationId);

        // A long press on the item view then calls this activity's onCreateContextMenu, which adds
        // the message actions.
        registerForContextMenu(messageMmsItemView);

        // A null or empty subject falls back to the no-subject string.
        String title = messageMms.mSubject;
        if (TextUtils.isEmpty(title)) {
            title = getResources().getString(R.string.conversations_strings_no_subject_txt);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The action bar shows a plain title with the home icon, and neither home nor up is
            // clickable.
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    @Override
    protected void onDestroy() {
        if (mMessageActionsController != null) {
            // Drops the back reference so a late delete callback cannot reach a destroyed
            // activity.
            mMessageActionsController.mDeleteListener = null;
        }
        // A pending show message would otherwise fire after destruction.
        mHandler.removeMessages(HANDLER_SHOW_PROGRESS_DIALOG);
        // Cancel first query process
        if (mQueryAsyncTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so setMessage is
            // never called on a destroyed page.
            mQueryAsyncTask.cancel(true);
            mQueryAsyncTask = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the MMS from its Uri off the main thread and hands the result to setMessage.
     */
    final class QueryAsyncTask extends AsyncTask<Uri, Void, MmsMessage> {

        private Context mContext;
        private Uri mUri;

        QueryAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected final MmsMessage doInBackground(Uri... params) {
            // Only the first Uri is used, and onCreate passes exactly one.
            mUri = params[0];
            return MmsMessage.fromUri(
                    mContext,
                    mUri);
        }

        @Override
        protected final void onPostExecute(MmsMessage mms) {
            // Removing the pending show and then sending a dismiss covers both cases. A dialog
            // that has not yet appeared never appears, and one already shown is closed.
            mHandler.removeMessages(HANDLER_SHOW_PROGRESS_DIALOG);
            mHandler.sendMessage(mHandler.obtainMessage(HANDLER_DISMISS_PROGRESS_DIALOG));

            if (mms != null) {
                setMessage(mms, mConversationId);
            } else {
                // Message could not be loaded, close this view.
                finish();
            }
        }

        @Override
        protected final void onPreExecute() {
            // Example: a load that ends after 300 ms removes the show message before it fires,
            // while one that takes 800 ms shows the dialog at 500 ms.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_SHOW_PROGRESS_DIALOG),
                    500L);
        }

    }

    @Override
    public final void onContentDeleted(boolean deleted) {
        // The page closes whatever the deleted flag says.
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog that reports to this listener closes the page.
        finish();
    }

    @Override
    public final void onShortClick(View view, Uri uri, String contentLocationOrMimeType) {
        // If a menu with visible items was built, this click only counts as the tap that closes
        // it. Clearing the field lets the next click act.
        if (mContextMenu != null && mContextMenu.hasVisibleItems()) {
            // If there is an open context menu, just close it by clearing the
            // context menu member.
            mContextMenu = null;
            return;
        }

        // Clicks without a Uri, such as the plain taps the content view sends through onClick, do
        // nothing here.
        if (uri == null) {
            return;
        }

        String mimeType = contentLocationOrMimeType;
        // The third argument is treated as a MIME type. Image types open the media viewer, and
        // other types go to the controller.
        if (ContentType.isImageType(mimeType)) {
            IntentFactory factory = IntentFactory.getFactory();
            Intent intent = factory.getMediaViewerIntentForSingleImagePreview(
                    getApplicationContext(), uri, mimeType, view);
            startActivity(intent);
        } else {
            MessageActionsController controller = new MessageActionsController(view.getContext(),
                    mConversationId, mMessage, uri, mimeType);
            // A vCard, matched case-insensitively, is saved as a contact, and any other object is
            // opened through viewObject.
            if ((!TextUtils.isEmpty(mimeType)) && (mimeType.equalsIgnoreCase("text/x-vCard"))) {
                controller.saveVCardContact();
            } else {
                controller.viewObject();
            }
        }
    }

    /**
     * onClick, onTouchDown and onTouchUp are empty because this page reacts only to short clicks
     * carrying a Uri.
     */
    @Override
    public final void onClick() {
    }

    @Override
    public final void onTouchDown() {
    }

    @Override
    public final void onTouchUp() {
    }

    /**
     * Attachment views carry their caption and Uri as view tags. A tag that is not a Uri leaves
     * uri null for the controller.
     */
    private View.OnCreateContextMenuListener mObjectContextListener = new View.OnCreateContextMenuListener() {

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            Object caption = v.getTag(R.id.mms_attachment_caption);
            String captionString = null;
            if (caption != null) {
                captionString = caption.toString();
            }

            Object uriObject = v.getTag(R.id.mms_attachment_icon);
            Uri uri = null;
            if (uriObject instanceof Uri) {
                uri = (Uri) uriObject;
            }

            MessageActionsController controller = new MessageActionsController(
                    v.getContext(),
                    mConversationId,
                    mMessage,
                    uri,
                    captionString);
            controller.createObjectContextMenu(menu);
            mContextMenu = menu;
        }
    };

    private View.OnCreateContextMenuListener mTextViewContextListener = new View.OnCreateContextMenuListener() {

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A menu is built only for linked text with a pending clickable Uri. The Uri is then
            // cleared, so a later long press without a new link builds no menu.
            if (v instanceof LinkifyTextView) {
                LinkifyTextView tv = (LinkifyTextView) v;
                Uri uri = tv.getClickableUri();
                if (uri != null) {
                    uri = tv.getClickableUri();
                    MessageActionsController controller = new MessageActionsController(v.getContext(),
                            mConversationId, mMessage, uri, null);
                    controller.createLinkContextMenu(menu);
                    mContextMenu = menu;
                    tv.setClickableUri(null);
                }
            }
        }
    };
}
