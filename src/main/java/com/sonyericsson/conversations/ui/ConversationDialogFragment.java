/*
 * Holds a dialog's title, icon, message, optional checkbox, button labels and listeners, and list
 * content in fields, and onCreateDialog turns them into an AlertDialog built with a themed
 * AlertDialog.Builder. Setters called before the dialog exists only store values; setters called
 * once the fragment is added and the dialog is created also push the change onto the live dialog
 * or its views. The static showConfirmDialog overloads narrow down to one method that fills a new
 * instance and shows it under the tag "alert-dialog". A restored instance removes itself in
 * onCreate, and dismissal drops the button and cancel listeners.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

/**
 * DialogFragment with support for different button configurations.
 */
public class ConversationDialogFragment extends DialogFragment {

    /**
     * Found only in the checkbox layout; stays null when the plain message layout is used.
     */
    private TextView mChangeLaterTextView;

    /**
     * Message view of whichever layout onCreateDialog inflated; setMessage writes to it once it
     * exists.
     */
    private TextView mBodyText;

    /**
     * Set only by setSingleChoiceItems; picks setSingleChoiceItems over setItems when mItems is
     * built.
     */
    private boolean mItemInSingleChoiceMode = false;

    private Drawable mIcon;

    private CharSequence mTitleText;

    private CharSequence mMessageText;

    private CharSequence mPositiveBtnText;

    private CharSequence mNegativeBtnText;

    private CharSequence mNeutralBtnText;

    private CharSequence[] mItems;

    /**
     * Dialog made by onCreateDialog; setters test it to decide between a live update and storing
     * for later, and getDialog returns it.
     */
    private AlertDialog mDlg;

    private View mView;

    /**
     * Resource id fields treat a value above 0 as set, and a set id wins over the matching text
     * field; 0 means unset.
     */
    private int mTitleId;

    private int mCheckBoxTextId;

    private int mChangeLaterTextId;

    /**
     * Public so showConfirmDialog can assign it directly on a new instance.
     */
    public int mIconId;

    public int mIconAttributeId;

    private int mMessageId;

    private int mPositiveBtnResId;

    private int mNegativeBtnResId;

    private int mNeutralBtnResId;

    private ListAdapter mAdapter = null;

    private int mCheckedItem;

    private DialogInterface.OnClickListener mPositiveButtonClickListener = null;

    private DialogInterface.OnClickListener mNegativeButtonClickListener = null;

    private DialogInterface.OnClickListener mNeutralButtonClickListener = null;

    private DialogInterface.OnClickListener mAdapterItemClickListener = null;

    private DialogInterface.OnClickListener mItemClickListener = null;

    private DialogInterface.OnCancelListener mOnCancelListener = null;

    private CompoundButton.OnCheckedChangeListener mOnCheckboxChangedListener = null;

    /**
     * Exists only after the checkbox layout has been inflated.
     */
    private CheckBox mCheckBox = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Ensure that the dialog is dismissed if the
            // fragment is restored from a saved state.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // No field here is written to the saved-state bundle, so a restored instance would
            // come back without its text and listeners; removing it closes the dialog instead.
            ft.remove(this);
            ft.commit();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        super.onCreateDialog(savedInstanceState);
        // Every dialog from this fragment uses R.style.EditorialTheme_Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.EditorialTheme_Dialog);
        // For example, mTitleId 5 with mTitleText "Hi" shows resource 5; the text is used only
        // when the id is 0.
        if (mTitleId > 0) {
            builder.setTitle(mTitleId);
        } else if (mTitleText != null) {
            builder.setTitle(mTitleText);
        }

        if (mIconId > 0) {

            builder.setIcon(mIconId);

        } else if (mIcon != null) {

            builder.setIcon(mIcon);
        }
        // Applied after the icon step, whatever icon was chosen there.
        if (mIconAttributeId > 0) {
            builder.setIconAttribute(mIconAttributeId);
        }

        if (mView != null) {
            builder.setView(mView);
        }

        // When a message exists, the inflated layout below is passed to setView after mView, so it
        // is the view the dialog shows.
        if (mMessageId > 0 || mMessageText != null) {
            View view = null;
            // A checkbox text id above 0 selects the checkbox layout; otherwise the plain message
            // layout is used.
            if (mCheckBoxTextId > 0) {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.somc_conversation_dialog_checkbox, null);
                mBodyText = (TextView) view.findViewById(R.id.content_description);
                mBodyText.setTextDirection(View.TEXT_DIRECTION_LTR);
                mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_with_description);
                if (mCheckBoxTextId > 0) {
                    mCheckBox.setText(mCheckBoxTextId);
                }
                if (mOnCheckboxChangedListener != null) {
                    mCheckBox.setOnCheckedChangeListener(mOnCheckboxChangedListener);
                }
                mChangeLaterTextView = (TextView) view.findViewById(R.id.checkbox_change_later_description);
                // The change-later text appears only if setChangeLater ran before creation;
                // otherwise its view is GONE.
                if (mChangeLaterTextId > 0) {
                    mChangeLaterTextView.setTextDirection(View.TEXT_DIRECTION_LTR);
                    mChangeLaterTextView.setText(mChangeLaterTextId);
                } else {
                    mChangeLaterTextView.setVisibility(View.GONE);
                }
            } else {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.somc_conversation_dialog, null);
                mBodyText = (TextView) view.findViewById(R.id.content_description);
                mBodyText.setTextDirection(View.TEXT_DIRECTION_LTR);

            }
            builder.setView(view);
            // Text is set after inflation because mBodyText is only found in the inflated view;
            // the id wins over the text.
            if (mMessageId > 0) {
                mBodyText.setText(mMessageId);
            } else if (mMessageText != null) {
                mBodyText.setText(mMessageText);
            }
        }

        // Each button uses its id if above 0, else its text, and no button is added when neither
        // is set.
        if (mPositiveBtnResId > 0) {
            builder.setPositiveButton(mPositiveBtnResId, mPositiveButtonClickListener);
        } else if (mPositiveBtnText != null) {
            builder.setPositiveButton(mPositiveBtnText, mPositiveButtonClickListener);
        }
        if (mNegativeBtnResId > 0) {
            builder.setNegativeButton(mNegativeBtnResId, mNegativeButtonClickListener);
        } else if (mNegativeBtnText != null) {
            builder.setNegativeButton(mNegativeBtnText, mNegativeButtonClickListener);
        }
        if (mNeutralBtnResId > 0) {
            builder.setNeutralButton(mNeutralBtnResId, mNeutralButtonClickListener);
        } else if (mNeutralBtnText != null) {
            builder.setNeutralButton(mNeutralBtnText, mNeutralButtonClickListener);
        }
        // Adapter and item array are applied independently, so both go to the builder when both
        // are set.
        if (mAdapter != null) {
            builder.setAdapter(mAdapter, mAdapterItemClickListener);
        }
        if (mItems != null) {
            if (mItemInSingleChoiceMode) {
                // mCheckedItem is the index shown as preselected.
                builder.setSingleChoiceItems(mItems, mCheckedItem, mItemClickListener);
            } else {
                builder.setItems(mItems, mItemClickListener);
            }
        }

        mDlg = builder.create();
        return mDlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the three button listeners and the cancel listener are cleared; the adapter, item
        // and checkbox listeners stay in place.
        super.onDismiss(dialog);
        // Release the listeners once the dialog is dismissed.
        mNegativeButtonClickListener = null;
        mPositiveButtonClickListener = null;
        mNeutralButtonClickListener = null;
        mOnCancelListener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The stored listener runs before the fragment's own cancel handling.
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    /**
     * Set Title for dialog window
     *
     * @param id Title resource Id.
     *
     */
    public final void setTitle(int id) {
        mTitleId = id;
        // A live update needs the fragment added and the dialog built; otherwise the id is only
        // read later in onCreateDialog.
        if (isAdded() && mDlg != null) {
            mDlg.setTitle(mTitleId);
        }
    }

    /**
     * Set Title for dialog window
     *
     * @param Title Title CharSequence.
     *
     */
    public final void setTitle(CharSequence Title) {
        mTitleText = Title;
        if (isAdded() && mDlg != null) {
            mDlg.setTitle(mTitleText);
        }
    }

    /**
     * Set checkbox for dialog window
     *
     * @param id Checkbox text resource Id.
     * @param listener Checked change listener.
     *
     */
    public final void setCheckBox(int id, CompoundButton.OnCheckedChangeListener listener) {
        mCheckBoxTextId = id;
        mOnCheckboxChangedListener = listener;
        // Only the checkbox layout has a checkbox, so after creation this changes text and
        // listener but cannot add a checkbox that was not inflated.
        if (isAdded() && mCheckBox != null) {
            if (mCheckBoxTextId > 0) {
                mCheckBox.setText(mCheckBoxTextId);
            }
            mCheckBox.setOnCheckedChangeListener(mOnCheckboxChangedListener);
        }
    }

    /**
     * Set the "change later" description text below the checkbox
     *
     */
    public final void setChangeLater() {
        // Always the same string resource, written to the view only if that view was found; a view
        // hidden at creation keeps its visibility.
        mChangeLaterTextId = R.string.conversations_strings_geotag_ask_part2_txt;
        if (mChangeLaterTextView != null) {
            mChangeLaterTextView.setText(mChangeLaterTextId);
        }
    }

    /**
     * Set message string to construction dialog window
     *
     * @param id Message string resource Id.
     *
     */
    public final void setMessage(int id) {
        mMessageId = id;
        if (isAdded() && mBodyText != null) {
            mBodyText.setText(mMessageId);
        }
    }

    /**
     * Set message string to construction dialog window
     *
     * @param message Message string.
     *
     */
    public final void setMessage(CharSequence message) {
        mMessageText = message;
        if (isAdded() && mBodyText != null) {
            mBodyText.setText(mMessageText);
        }
    }

    /**
     * Set string to construction of the Positive
     * button dialog window
     *
     * @param text Text string.
     * @param listener Click listener.
     *
     */
    private void setPositiveButton(CharSequence text,
            DialogInterface.OnClickListener listener) {
        // Reached only from setPositiveButton(int, ...) once the dialog exists, with the id
        // already resolved to text.
        mPositiveBtnText = text;
        mPositiveButtonClickListener = listener;
        if (isAdded() && mDlg != null) {
            mDlg.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveBtnText,
                    mPositiveButtonClickListener);
        }
    }

    /**
     * Set string to construction of the Positive
     * button dialog window
     *
     * @param id Text resource id.
     * @param listener Click listener.
     *
     */
    public final void setPositiveButton(int id,
            DialogInterface.OnClickListener listener) {
        // Before creation only the id and listener are stored; afterwards the id is resolved with
        // getString and set on the live dialog.
        mPositiveBtnResId = id;
        if (isAdded() && mDlg != null) {
            setPositiveButton(getString(mPositiveBtnResId), listener);
        } else {
            mPositiveButtonClickListener = listener;
        }
    }

    /**
     * Set the cancel listener of the dialog window
     *
     * @param listener Cancel listener.
     *
     */
    public final void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        // The listener is stored for onCancel and, once the dialog exists, also set on it
        // directly.
        mOnCancelListener = listener;
        if (isAdded() && mDlg != null) {
            mDlg.setOnCancelListener(mOnCancelListener);
        }
    }

    /**
     * Set string to construction of the Negative
     * button dialog window
     *
     * @param id Text resource id.
     * @param listener Click listener.
     *
     */
    public final void setNegativeButton(int id,
            DialogInterface.OnClickListener listener) {
        // Same split as setPositiveButton: store before creation, resolve and apply to the live
        // dialog after.
        mNegativeBtnResId = id;
        if (isAdded() && mDlg != null) {
            setNegativeButton(getString(mNegativeBtnResId), listener);
        } else {
            mNegativeButtonClickListener = listener;
        }
    }

    /**
     * Set string to construction of the Negative
     * button dialog window
     *
     * @param text Text string.
     * @param listener Click listener.
     *
     */
    private void setNegativeButton(CharSequence text,
            DialogInterface.OnClickListener listener) {
        mNegativeBtnText = text;
        mNegativeButtonClickListener = listener;
        if (isAdded() && mDlg != null) {
            mDlg.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeBtnText,
                    mNegativeButtonClickListener);
        }
    }

    /**
     * Set ListAdapter to construction dialog window
     *
     * @param adapter List adapter
     * @param clickListener Click listener.
     *
     */
    public final void setAdapter(ListAdapter adapter, DialogInterface.OnClickListener clickListener) {
        // No live update; the adapter only affects a dialog built afterwards.
        mAdapter = adapter;
        mAdapterItemClickListener = clickListener;
    }

    /**
     * Set layout with single choice list items to construction dialog window
     *
     * @param items Items array
     * @param checkedItem Pre checked item
     * @param listener Click listener
     *
     */
    public final void setSingleChoiceItems(CharSequence[] items, int checkedItem,
            DialogInterface.OnClickListener listener) {
        // Cloning the array means later changes to the caller's array do not alter the list; a
        // null array throws here.
        mItems = items.clone();
        mCheckedItem = checkedItem;
        mItemClickListener = listener;
        mItemInSingleChoiceMode = true;
    }

    @Override
    public Dialog getDialog() {
        // Null until onCreateDialog has run.
        return mDlg;
    }

    public static void showConfirmDialog(String editName, OnClickListener positiveListener,
            FragmentManager fm) {

        // Labels are the delete and cancel strings, and the negative button gets no listener.
        showConfirmDialog(editName, R.string.gui_delete_txt, positiveListener,
                R.string.gui_cancel_txt, null, fm);
    }

    /**
     * The given string ids and negative listener are passed on; no cancel listener is set.
     */
    public static void showConfirmDialog(String editName, int positiveStringResId,
            OnClickListener positiveListener, int negativeStringResId,
            OnClickListener negativeListener, FragmentManager fm) {

        // A null title also means the icon ids are not applied.
        showConfirmDialog(editName, positiveStringResId, positiveListener,
                negativeStringResId, negativeListener, null, fm, 0, null , null, 0, 0);
    }

    public static void showConfirmDialog(String editName, int positiveStringResId,
            OnClickListener positiveListener, int negativeStringResId,
            OnClickListener negativeListener, OnCancelListener cancelListener, FragmentManager fm,
            int checkboxStrId, CompoundButton.OnCheckedChangeListener listener,
            String title, int iconId, int iconAttributeId) {

        ConversationDialogFragment dialog = new ConversationDialogFragment();
        // Icon ids are copied only together with a title.
        if (title != null) {
            dialog.setTitle(title);
            dialog.mIconId = iconId;
            dialog.mIconAttributeId = iconAttributeId;
        }
        // A message is always set, so onCreateDialog always inflates one of the two message
        // layouts.
        dialog.setMessage(editName);
        dialog.setAdapter(null, null);
        // The fragment is not added yet, so these setters only store values for onCreateDialog.
        dialog.setPositiveButton(positiveStringResId, positiveListener);
        dialog.setNegativeButton(negativeStringResId, negativeListener);
        dialog.setOnCancelListener(cancelListener);
        // A checkbox text id of 0 selects the plain message layout, so no checkbox is shown then.
        dialog.setCheckBox(checkboxStrId, listener);
        // Showing commits the fragment, after which onCreateDialog reads the stored fields.
        dialog.show(fm, "alert-dialog");
    }
}
