package com.sonyericsson.conversations.ui.setting.template;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sonyericsson.conversations.R;
import com.velnenor.template.sms.TextTemplate;

public class TextTemplateDialogFragment extends DialogFragment {

    public static final int MODE_ADD = 1;

    public static final int MODE_EDIT = 2;

    // Instance state of the mode: Either MODE_ADD or MODE_EDIT.
    public static final String INSTANCE_MODE = "mode";

    // Instance state of the original text template
    public static final String INSTANCE_TEXT_TEMPLATE = "textTemplate";

    // The fragment tag name.
    public static final String DIALOG_FRAGMENT_TAG_NAME = "text-template-dialog";

    private int mMode;

    private TextTemplate mOriginalTemplate;

    // Template edit text widget
    private EditText mEditText;

    // Done button
    private Button mDoneButton;

    // Cancel button
    private Button mCancelButton;

    private TextTemplateChangedListener mChangedListener;

    /**
     * A callback interface to be notified when a text template is added or edited
     */
    public static interface TextTemplateChangedListener {
        public void onTextTemplateChanged(int mode, String text);
    }

    /**
     * Public default constructor to satisfy fragment manager requirements
     */
    public TextTemplateDialogFragment() {
    }

    /**
     * Public constructor for use with adding or editing a text template
     *
     * @param mode MODE_ADD or MODE_EDIT
     * @param originalTemplate the template to edit
     */
    public TextTemplateDialogFragment(int mode, TextTemplate originalTemplate) {
        mMode = mode;
        mOriginalTemplate = originalTemplate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.semc_text_template_setting_item_edit, container,
                false);

        mEditText = (EditText)view.findViewById(R.id.semc_text_template_input_edit_string);

        InputFilter[] filter = new InputFilter[1];
        // Input is capped at 70 characters.
        filter[0] = new InputFilter.LengthFilter(70);
        mEditText.setFilters(filter);

        // Either condition fills the field, so MODE_EDIT with a null template would fail here.
        if (mMode == MODE_EDIT || mOriginalTemplate != null) {
            mEditText.setText(mOriginalTemplate.getText());
            mEditText.setSelection(mOriginalTemplate.getText().length());
        }

        initButtonActions(view);
        return view;
    }

    /**
     * Creates the dialog, restores the saved state and sets the title for the current mode
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Saved state overrides constructor values after recreation; this runs before onCreateView
        // so the restored template fills the field.
        getInstanceState(savedInstanceState);
        if (mMode == MODE_ADD) {
            dialog.setTitle(R.string.conversations_strings_settings_add_text_template_txt);
        } else {
            dialog.setTitle(R.string.conversations_strings_settings_edit_text_template_txt);
        }

        return dialog;
    }

    // init press button actions for done and cancel button
    private void initButtonActions(View view) {
        if (view != null) {
            mDoneButton = (Button)view.findViewById(R.id.text_template_done_button);
            mDoneButton.setOnClickListener(mDoneButtonOnClickListener);

            mCancelButton = (Button)view.findViewById(R.id.text_template_cancel_button);
            mCancelButton.setOnClickListener(mCancelButtOnClickListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the listener is lost; the fragment in the settings container is used
        // and must implement the interface.
        if (mChangedListener == null) {
            Fragment f = getFragmentManager().findFragmentById(R.id.settings_detail_container);
            if (f != null) {
                setTextTemplateChangedListener((TextTemplateChangedListener)f);
            }
        }
    }

    /**
     * Updates the listener for changes to the text template
     *
     * @param listener The listener to notify when a template is added or edited
     */
    public void setTextTemplateChangedListener(TextTemplateChangedListener listener) {
        mChangedListener = listener;
    }

    /**
     * Save the mode and text template to instance state before de-initialization
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current model state for configuration changes
        outState.putInt(INSTANCE_MODE, mMode);
        outState.putSerializable(INSTANCE_TEXT_TEMPLATE, mOriginalTemplate);
        super.onSaveInstanceState(outState);
    }

    /**
     * If there are saved instance params, get mode and template from instance state.
     *
     * @param savedInstanceState The saved instance params bag
     */
    private void getInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt(INSTANCE_MODE);
            mOriginalTemplate = (TextTemplate)savedInstanceState.getSerializable(
                    INSTANCE_TEXT_TEMPLATE);
        }
    }

    private View.OnClickListener mDoneButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener the click does nothing, so no edit is lost silently into a null
            // call.
            if (mChangedListener == null) {
                Fragment f = getFragmentManager().findFragmentById(R.id.settings_detail_container);
                if (f == null) {
                    return;
                }
                setTextTemplateChangedListener((TextTemplateChangedListener)f);
            }

            String trimString = "";
            String inputString = "";
            if (mEditText.getText() != null) {
                inputString = mEditText.getText().toString();
                trimString = mEditText.getText().toString().trim();
            }

            // Text that is only whitespace is rejected, but accepted text is passed on untrimmed.
            if (TextUtils.isEmpty(trimString)) {
                Toast.makeText(getActivity(),
                        R.string.conversation_strings_settings_cannot_empty_text_template_txt,
                        Toast.LENGTH_SHORT).show();
            } else {
                // Dismissed before notifying so the listener sees the dialog already closed.
                dismiss();
                // Any mode other than MODE_ADD is reported as an edit.
                if (mMode == MODE_ADD) {
                    mChangedListener.onTextTemplateChanged(MODE_ADD, inputString);
                } else {
                    mChangedListener.onTextTemplateChanged(MODE_EDIT, inputString);
                }
            }
        }
    };

    private View.OnClickListener mCancelButtOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
}
