/*
 * Offers a choice between sending files at their original size or at an estimated resized size,
 * with a checkbox to keep that choice as a persistent resize setting. The file list and both sizes
 * travel in the fragment arguments, so they survive recreation. onCreate reads them back and
 * builds the listeners, onCreateDialog inflates the layout into mRootView, and onActivityCreated,
 * which runs afterwards, wires up that view. The chosen option lives in mResizeSendOption and the
 * remember flag in mRememberChoiceBool. On OK both are read, the setting may be written, and the
 * choice is passed to mListener.
 */
package com.sonyericsson.conversations.messages.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.util.FileSize;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImSettingApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dialog Fragment that shows options for resizing files being sent.
 */
public class ImResizeDialog extends DialogFragment {

    /**
     * {@link ImResizeDialog} tag
     */
    public static final String DIALOG_FRAGMENT_TAG_NAME = ImResizeDialog.class
            .toString();

    /**
     * Only its size is used here, to pick a singular or plural title.
     */
    private List<Uri> mFileUris;

    /**
     * Byte count from the arguments, formatted into the original-size radio button label.
     */
    private long mOriginalSize;

    /**
     * Estimated byte count from the arguments, formatted into the resized radio button label.
     */
    private long mResizedSize;

    /**
     * Written by the checkbox listener and read in the OK handler. Only the checkbox listener
     * changes it after onCreate.
     */
    private AtomicBoolean mRememberChoiceBool;

    private RadioGroup.OnCheckedChangeListener mRadioGroupSelectListener;

    private DialogInterface.OnClickListener mDialogClickListener;

    /**
     * Stays null until a radio button is found checked. While it is null the OK button is
     * disabled.
     */
    private FileResizeSendOption mResizeSendOption = null;

    private CompoundButton.OnCheckedChangeListener mCheckBoxChangedListener;

    /**
     * Receives the result and is set by the caller. It must be set before OK is pressed, because
     * the click handler calls it without a null check.
     */
    public ImResizeDialogListener mListener;

    /**
     * Set in onCreateDialog. Views inside it are looked up there and in onActivityCreated.
     */
    private ViewGroup mRootView;

    /**
     * Possible user options
     */
    public enum FileResizeSendOption {

        /**
         * Resize FileSize
         */
        RESIZED,

        /**
         * DO Not Resize File Size
         */
        ORIGINAL
    }

    /**
     *
     * @param fileUris Uris to objects being sent
     * @param originalFileSize Original file size in bytes
     * @param estimatedResizedSize Estimated file size in bytes
     * @return instance of {@link ImResizeDialog}
     */
    public static ImResizeDialog newInstance(List<Uri> fileUris, long originalFileSize,
            long estimatedResizedSize) {
        ImResizeDialog dialog = new ImResizeDialog();
        Bundle bundle = new Bundle();
        // Copied into an ArrayList because Bundle.putParcelableArrayList takes that type. The
        // three keys must match the ones onCreate reads.
        bundle.putParcelableArrayList("media_content_original_content", new ArrayList<>(fileUris));
        bundle.putLong("media_content_resized_size", estimatedResizedSize);
        bundle.putLong("media_content_original_size", originalFileSize);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileUris = getArguments().getParcelableArrayList("media_content_original_content");
        mOriginalSize = getArguments().getLong("media_content_original_size");
        mResizedSize = getArguments().getLong("media_content_resized_size");
        // Starts false. After this only the checkbox listener changes it.
        mRememberChoiceBool = new AtomicBoolean(false);
        mRadioGroupSelectListener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Maps the checked button id to an option. An unknown id is reported and leaves
                // the previous option in place.
                switch (checkedId) {
                case R.id.resize_dialog_radio_button_original:
                    mResizeSendOption = FileResizeSendOption.ORIGINAL;
                    break;

                case R.id.resize_dialog_radio_button_resize:
                    mResizeSendOption = FileResizeSendOption.RESIZED;
                    break;

                default:
                    ErrorUtil.handleUnsupportedCase("Unknown button id " + checkedId);
                    break;
                }

                // Enables OK as soon as an option exists, for example after the first tap on
                // either button. The cast relies on onCreateDialog returning an AlertDialog.
                if (mResizeSendOption == null) {
                    ((AlertDialog) getDialog()).getButton(
                            DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(false);
                } else {
                    ((AlertDialog)getDialog()).getButton(
                            DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(true);
                }

            }
        };

        mDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Read once so whichever branch runs uses the same value.
                boolean rememberChoice = mRememberChoiceBool.get();

                // Example: original chosen with remember ticked stores NEVER_RESIZE and then
                // reports ORIGINAL. With remember unticked, the store is skipped and ORIGINAL is
                // only reported.
                if (mResizeSendOption.equals(FileResizeSendOption.ORIGINAL)) {

                    if (rememberChoice) {
                        try {
                            ApiHolder.getApis().getImSettingApi()
                                    .setFileResizeOption(ImSettingApi.FileResizeOption.NEVER_RESIZE);
                        } catch (ImServiceException ise) {
                            // A failed store is logged only, and the choice is still reported to
                            // the listener below.
                            LogUtil.log("Could not set file resize option").flushAsError(ise);
                        }
                    }
                    mListener.onResizeDialogChoice(FileResizeSendOption.ORIGINAL);

                } else if (mResizeSendOption.equals(FileResizeSendOption.RESIZED)) {

                    if (rememberChoice) {
                        try {
                            ApiHolder.getApis().getImSettingApi()
                                    .setFileResizeOption(ImSettingApi.FileResizeOption.ALWAYS_RESIZE);
                        } catch (ImServiceException ise) {
                            // As in the original branch, a failed ALWAYS_RESIZE store does not
                            // stop the RESIZED choice from being reported.
                            LogUtil.log("Could not set file resize option").flushAsError(ise);
                        }
                    }
                    mListener.onResizeDialogChoice(FileResizeSendOption.RESIZED);
                }
            }
        };

        mCheckBoxChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Records the latest checkbox state. The previous value that getAndSet returns is
                // not needed.
                mRememberChoiceBool.getAndSet(isChecked);
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mRootView was set by onCreateDialog, which the fragment calls before this method.
        RadioGroup radioGroup = (RadioGroup)mRootView.findViewById(R.id.resize_dialog_radio_button_group);

        radioGroup.setOnCheckedChangeListener(mRadioGroupSelectListener);

        // FileSize splits each byte count into a formatted number and a unit. The unit's string
        // resource supplies the unit text in each label.
        FileSize resizedFs = FileSize.newInstance(mResizedSize);
        FileSize originalFs = FileSize.newInstance(mOriginalSize);
        String resizedSizeUnit = getString(resizedFs.mUnit.getUnitResId());
        String originalSizeUnit = getString(originalFs.mUnit.getUnitResId());

        RadioButton originalButton = (RadioButton)radioGroup
                .findViewById(R.id.resize_dialog_radio_button_original);
        originalButton.setText(getString(R.string.conversation_strings_original_file_size,
                originalFs.getFormattedSize(), originalSizeUnit));

        RadioButton resizedButton = (RadioButton)radioGroup
                .findViewById(R.id.resize_dialog_radio_button_resize);
        resizedButton.setText(getString(R.string.conversation_strings_resized_file_size_estimate,
                resizedFs.getFormattedSize(), resizedSizeUnit));

        // Picks up a button that is already checked when this runs, so OK can start enabled. If
        // neither is checked the option stays null.
        if (originalButton.isChecked()) {
            mResizeSendOption = FileResizeSendOption.ORIGINAL;
        } else if (resizedButton.isChecked()) {
            mResizeSendOption = FileResizeSendOption.RESIZED;
        }

        CheckBox checkBox = (CheckBox)mRootView.findViewById(
                R.id.resize_dialog_checkbox_remember_this);
        checkBox.setOnCheckedChangeListener(mCheckBoxChangedListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // One URI gets the singular title and two or more get the plural one. An empty list also
        // gets the singular title.
        if (mFileUris.size() > 1) {
            builder.setTitle(R.string.conversation_strings_resize_videos_title_multi);
        } else {
            builder.setTitle(R.string.conversation_strings_resize_video_title_single);
        }
        // Only a positive button is set. Its listener acts on the stored option and remember flag.
        builder.setPositiveButton(android.R.string.ok, mDialogClickListener);

        mRootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                R.layout.somc_conversation_resize_files_dialog, null);
        builder.setView(mRootView);

        final AlertDialog dialog = builder.create();
        // Runs once the dialog is shown, after onActivityCreated may have set an option, and sets
        // OK's initial enabled state from it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                if (mResizeSendOption == null) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        TextView infoText = (TextView)mRootView.findViewById(R.id.resize_checkbox_change_later_description);
        infoText.setTextDirection(View.TEXT_DIRECTION_LTR);
        infoText.setText(R.string.conversations_strings_joyn_change_in_settings);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes this fragment whenever the host pauses, so the dialog is not kept once the
        // screen is left.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The null check lets a dialog with no listener be dismissed without a callback.
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }

    /**
     * Interface used for communicating the results of the chosen option back to the listener
     */
    public interface ImResizeDialogListener {

        /**
         * Called when an option has been chosen
         *
         * @param sendOption Option chosen by user
         */
        void onResizeDialogChoice(FileResizeSendOption sendOption);

        /**
         * Called when the dialog was dismissed.
         */
        void onDialogDismissed();
    }
}
