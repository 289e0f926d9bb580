package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.idd.api.Idd;

import java.util.ArrayList;
import java.util.List;

public class ConversationRecipientEditorFragment extends Fragment implements
        RecipientsEditor.RecipientEditorListener {

    public static final int RECIPIENTS_ALL_VALID = 0;
    public static final int RECIPIENTS_PART_VALID = 1;
    public static final int RECIPIENTS_ALL_INVALID = 2;

    /**
     * Caps the length of the raw recipients text through the length filter set in onCreateView.
     */
    public static final int FILTER_STRING_MAX_LENGTH = 2048;

    private static final String TAG = ConversationRecipientEditorFragment.class.getSimpleName();

    private static final int REQUEST_CODE_PICK_ADD_RECIPIENT_EDITOR = 104;

    private RecipientsEditor mRecipientsEditor;
    private ImageButton mAddRecipeintButton;
    private int mMaxRecipientCount = 0;

    /**
     * Listener notified of changes in the recipients editor.
     */
    public interface RecipientEditorPanelListener {
        void onParticipantsEditorChanged(List<String> phones);

        void onRecipientsEditorFocusChange(boolean hasFocus);
    }

    private RecipientEditorPanelListener mEditorListener = null;

    /**
     * Default Constructor.
     */
    public ConversationRecipientEditorFragment() {

    }

    /**
     * Constructor that accepts a listener.
     *
     * @param editorListener
     */
    public ConversationRecipientEditorFragment(RecipientEditorPanelListener editorListener) {
        this.mEditorListener = editorListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params are set by hand below.
        View view = inflater.inflate(R.layout.semc_conversation_recipients_editor_panel, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mRecipientsEditor = (RecipientsEditor) view.findViewById(R.id.recipients_editor);

        mRecipientsEditor.setImeActionLabel(getResources().getString(R.string.gui_next_txt),
                EditorInfo.IME_ACTION_NEXT);

        RecipientBubble bubble = new RecipientBubble((int) mRecipientsEditor.getTextSize(),
                mRecipientsEditor);
        RecipientsAdapter adapter = new RecipientsAdapter(getActivity(), bubble);
        mRecipientsEditor.setAdapter(adapter);

        mRecipientsEditor.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(FILTER_STRING_MAX_LENGTH)
        });

        mRecipientsEditor.requestFocus();
        mRecipientsEditor.registerEditorListener(this);

        // The maximum is read once per view creation; the add button compares the current count
        // against it.
        mMaxRecipientCount = MmsConfig.getMaxRecipientCount();

        mRecipientsEditor.setMaxRecipientCount(mMaxRecipientCount);

        if (mAddRecipeintButton == null) {
            mAddRecipeintButton = (ImageButton) view.findViewById(R.id.button_add_recipient);
        }

        mAddRecipeintButton.setOnClickListener(mAddButtonClickListener);
        return view;
    }

    /**
     * Check to see if the recipient editor has any valid address.
     *
     * @return True is there is valid address, false otherwise.
     */
    public boolean hasValidRecipient() {
        // Before onCreateView and after onDestroyView the editor is null, so these getters fall
        // back to false, null or 0.
        return mRecipientsEditor == null ? false : mRecipientsEditor.hasValidRecipient();
    }

    /**
     * Get a list of invalid recipients.
     *
     * @return A list of invalid recipients.
     */
    public ArrayList<String> getInvalidRecipients() {
        return mRecipientsEditor == null ? null : mRecipientsEditor.getInvalidRecipients();
    }

    /**
     * Get a list of valid recipients.
     *
     * @return A list of valid recipients.
     */
    public ArrayList<String> getValidRecipients() {
        return mRecipientsEditor == null ? null : mRecipientsEditor.getValidRecipients();
    }

    /**
     * Get the whole count of recipients in this recipient editor's TO field.
     *
     * @return The whole count.
     */
    public int getAllInputRecipientCount() {
        return mRecipientsEditor == null ? 0 : mRecipientsEditor.getAllRecipientCount();
    }

    /**
     * Reset the To field of the recipient editor by deleting all recipients.
     */
    public void resetToField() {
        // Span list and text are cleared together only when there is at least one recipient.
        if (getAllInputRecipientCount() > 0) {
            mRecipientsEditor.clearSpanList();
            mRecipientsEditor.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_ADD_RECIPIENT_EDITOR) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The contact picker returns its selection as a list of URIs under this extra key.
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("msg_uris");
                final List<String> addresses = Conversation.extractAddressFromContactPickerIntent(
                        uris,
                        getActivity());

                // Recipients are added on a separate thread; the editor is checked again there
                // because onDestroyView may have cleared it since the result arrived.
                Thread thread = new Thread("add participant2editor thread") {
                    public void run() {

                        if (ConversationRecipientEditorFragment.this.mRecipientsEditor != null) {

                            ConversationRecipientEditorFragment.this.mRecipientsEditor
                                    .addParticipiantToEditorAsync(addresses);
                        }
                    }
                };
                thread.start();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRecipientsEditor != null) {
            // The adapter is assumed to be a CursorAdapter; changing to a null cursor closes the
            // old cursor when the view goes away.
            Adapter adapter = mRecipientsEditor.getAdapter();
            if (adapter != null) {
                CursorAdapter recipientsAdapter = (CursorAdapter) adapter;
                recipientsAdapter.changeCursor(null);
            }
            mRecipientsEditor.unRegisterEditorListener();
            mRecipientsEditor = null;
        }
        mAddRecipeintButton = null;

    }

    @Override
    public void onEditorTextChanged() {
        if (mRecipientsEditor != null) {
            // Text changes clear the dirty flag before the listener is given the current numbers.
            mRecipientsEditor.setRecipientDirty(false);
            if (mEditorListener != null) {
                List<String> phones = mRecipientsEditor.getNumbers();
                mEditorListener.onParticipantsEditorChanged(phones);
            }
        }
    }

    @Override
    public void onEditorFocusChanged(boolean hasFocus) {
        if (mEditorListener != null) {
            mEditorListener.onRecipientsEditorFocusChange(hasFocus);
        }
    }

    /**
     * Check to see if the recipient editor is changed by the user since created. It is changed
     * either by the item removed or by a new item added or directly letting an item in the To field
     * gain focus, becoming an editable text.
     *
     * @return True if the recipient has been modified after loading.
     */
    public boolean isRecipientDirty() {
        return mRecipientsEditor != null ? mRecipientsEditor.isRecipientDirty() : false;
    }

    /**
     * Gives focus to the the recipient view.
     *
     * @param hasFocus Unused
     * @see View#requestFocus()
     */
    public void setFocus(boolean hasFocus) {
        if (mRecipientsEditor != null) {
            mRecipientsEditor.requestFocus();
        }
    }

    private View.OnClickListener mAddButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // KPI Counter: Number of times 'add recipient' pushed
            Idd.incCounter("com.sonyericsson.conversations", "Cnt_Button_AddRecipient", 1);

            // The limit is checked before opening the picker, so no picker opens once the editor
            // is full.
            if (mMaxRecipientCount > 0
                    && mRecipientsEditor.getAllRecipientCount() >= mMaxRecipientCount) {
                Toast.makeText(getActivity(),
                        R.string.conversations_strings_recipients_not_added_txt,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent recipientPicker = IntentFactory.getFactory().getRecipientPicker();

                // A maximum of 0 sends no limit to the picker; the picker is told only how many
                // slots remain, for example 20 - 3 = 17.
                if (mMaxRecipientCount != 0) {
                    recipientPicker.putExtra("max_recipient",
                            mMaxRecipientCount - mRecipientsEditor.getAllRecipientCount());
                }

                startActivityForResult(recipientPicker,
                        REQUEST_CODE_PICK_ADD_RECIPIENT_EDITOR);
            }
        }
    };

}
