package com.sonyericsson.conversations.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.SimMessage;
import com.sonyericsson.conversations.ui.util.MessageActionsController;

/**
 * A fragment that will show sim message dialog content.
 */
public class SimMessageFragment extends DialogFragment implements MessageActionsController.DeleteListener {

    /**
     * Used as menu item ids and matched in mMenuItemClickListener; any other id is reported as not
     * handled.
     */
    public static final int MENU_ID_SAVE_NUMBER = 1;
    public static final int MENU_ID_TEXT_COPY = 2;
    public static final int MENU_ID_DELETE = 3;
    public static final String DIALOG_FRAGMENT_TAG_NAME = "sim-message-dialog";
    private static final Uri ICC_URI = Uri.parse("content://sms/icc");
    private MessageItemBubbleView mBubbleView;
    private MessageActionsController mMessageActionsController;
    private String mIndex;

    /**
     * Set while the context menu is built and read when an item is clicked, so the menu listener
     * below must run before the click listener.
     */
    private Uri mUri;
    private ContextMenu mCM;
    private TextView mTextView;

    private static final String RESTORE_KEY_DATE = "restore_date";
    private static final String RESTORE_KEY_ADDR = "restore_address";
    private static final String RESTORE_KEY_BODY = "restore_body";
    private static final String RESTORE_KEY_INDEX = "restore_index";
    private Long mDate;
    private String mAddress;
    private String mMsgBody;

    /**
     * Creates a new fragment instance.
     */
    public SimMessageFragment() { // default constructor is needed by fragment manager
    }

    /**
     * @param date date
     * @param address address
     * @param msgBody message
     * @param index index
     */
    public SimMessageFragment(Long date, String address, String msgBody, String index) {
        mDate = date;
        mAddress = address;
        mMsgBody = msgBody;
        mIndex = index;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.conversations_strings_settings_sim_messages_txt);

        return dialog;
    }

    private void initMessageActionsController(Message message) {
        mMessageActionsController = new MessageActionsController(getActivity(), 0,
                message, MessageActionsController.getDefaultMessageOptions(message));
        mMessageActionsController.setContentDeleteLinstener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBubbleView = (MessageItemBubbleView) inflater.inflate(R.layout.semc_message_item_received, container, false);
        // Saved state wins over constructor values, since the framework recreates the fragment
        // through the empty constructor and only the bundle carries the message.
        if (savedInstanceState != null) {
            mDate = savedInstanceState.getLong(RESTORE_KEY_DATE);
            mAddress = savedInstanceState.getString(RESTORE_KEY_ADDR);
            mMsgBody = savedInstanceState.getString(RESTORE_KEY_BODY);
            mIndex = savedInstanceState.getString(RESTORE_KEY_INDEX);
        }
        mBubbleView.setSimMessage(mDate, mAddress, mMsgBody);

        View view = mBubbleView.findViewById(R.id.message_item);
        view.setOnCreateContextMenuListener(mTextViewContextListener);

        return mBubbleView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The four fields written here are exactly the ones read back in onCreateView, under the
        // same keys.
        outState.putLong(RESTORE_KEY_DATE, mDate);
        outState.putString(RESTORE_KEY_ADDR, mAddress);
        outState.putString(RESTORE_KEY_BODY, mMsgBody);
        outState.putString(RESTORE_KEY_INDEX, mIndex);
    }

    public ContextMenu getContextMenu() {
        return mCM;
    }

    /**
     * Does nothing before onCreateView has inflated the bubble.
     */
    public void refresh() {
        if (mBubbleView != null) {
            mBubbleView.setSimMessage(mDate, mAddress, mMsgBody);
        }
    }

    private MenuItem.OnMenuItemClickListener mMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = true;
            Intent intent;
            switch (item.getItemId()) {
                case MENU_ID_SAVE_NUMBER:
                    intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, mUri);
                    startActivity(intent);
                    break;

                case MENU_ID_TEXT_COPY:
                    ClipboardManager cbm = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cbm.setPrimaryClip(ClipData.newPlainText("sms body",
                            mTextView.getText()));
                    Toast.makeText(getActivity(),
                            R.string.conversations_strings_text_copied_to_clipboard_txt,
                            Toast.LENGTH_SHORT).show();
                    break;

                case MENU_ID_DELETE: {
                    final DialogInterface.OnClickListener deleteBtnListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The controller is built on first delete only; later deletes reuse it
                            // with the same SIM URI built from mIndex.
                            if (mMessageActionsController == null) {
                                Uri uri = ICC_URI.buildUpon().appendPath(mIndex).build();
                                Message message = new SimMessage(getActivity(), uri);
                                initMessageActionsController(message);
                            }
                            mMessageActionsController.deleteMessage();
                            // In two-pane mode the activity stays open, so the dialog closes
                            // itself; in single-pane mode onContentDeleted finishes the activity
                            // instead.
                            if (UiConfig.isUseTwoPane()) {
                                dismiss();
                            }
                        }
                    };
                    String confirmMessage = getResources()
                            .getString(R.string.conversations_strings_action_confirm_message_delete_txt);
                    ConversationDialogFragment.showConfirmDialog(confirmMessage,
                            R.string.gui_delete_txt, deleteBtnListener,
                            R.string.gui_cancel_txt, null, getFragmentManager());
                }
                break;

                default:
                    handled = false;
                    break;
            }
            return handled;

        }
    };

    private View.OnCreateContextMenuListener mTextViewContextListener =
        new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Stored so the copy action later reads the body text of the view that opened the
                // menu.
                mTextView = (TextView) v.findViewById(R.id.message_item_body_text);

                if (mTextView.hasSelection()) {
                    Spannable buf = (Spannable) mTextView.getText();
                    ClickableSpan[] spans = buf.getSpans(mTextView.getSelectionStart(),
                            mTextView.getSelectionEnd(), ClickableSpan.class);
                    // Only the first clickable span inside the selection is used; with none, mUri
                    // is null and no save number item is added.
                    mUri = spans.length > 0 ? Uri.parse(((URLSpan) spans[0]).getURL()) : null;

                    if (mUri != null && mUri.getScheme().equals("tel")) {
                        MenuItem item = menu.add(0, MENU_ID_SAVE_NUMBER, 0,
                                R.string.conversations_strings_action_messagelink_save_number_txt);
                        item.setOnMenuItemClickListener(mMenuItemClickListener);
                    }
                    // The selection is cleared once its link has been read, so it does not stay
                    // highlighted behind the menu.
                    Selection.removeSelection(buf);
                }
                MenuItem item = menu.add(0, MENU_ID_TEXT_COPY, 0,
                        R.string.conversations_strings_copy_text_to_clipboard_txt);
                item.setOnMenuItemClickListener(mMenuItemClickListener);

                item = menu.add(0, MENU_ID_DELETE, 0,
                        R.string.conversations_strings_action_message_delete_txt);
                item.setOnMenuItemClickListener(mMenuItemClickListener);

                // Kept so getContextMenu can return the most recently built menu.
                mCM = menu;
            }
        };

    @Override
    public void onContentDeleted() {
        if (!UiConfig.isUseTwoPane()) {
            getActivity().finish();
        }
    }

}
