package com.android.ex.chips;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Builds the rows of the recipient dropdown and of the popup shown for a tapped chip. Subclasses
 * give the layouts and bind the entries.
 */
public abstract class DropdownChipLayouter {

    /**
     * The kind of list a row is for.
     */
    public enum AdapterType {
        /** The suggestions shown while typing. */
        BASE_RECIPIENT,
        /** The popup of one chip, with its delete button. */
        SINGLE_RECIPIENT
    }

    /**
     * Told when the delete button of a chip's popup is clicked.
     */
    public interface ChipDeleteListener {
        void onChipDelete();
    }

    protected final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Set by RecipientEditTextView each time it shows a chip's popup, so only the latest popup's
     * chip is deleted.
     */
    protected ChipDeleteListener mDeleteListener;

    public DropdownChipLayouter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Binds an entry to a row view.
     *
     * @param filter the text typed so far, for BASE_RECIPIENT rows
     * @param deleteDrawable the delete icon of a SINGLE_RECIPIENT row, or null
     */
    public abstract View bindView(View convertView, ViewGroup parent, RecipientEntry entry,
            AdapterType type, String filter, StateListDrawable deleteDrawable);

    public abstract int getItemLayoutResId(AdapterType type);

    public abstract int getAlternateItemLayoutResId(AdapterType type);

    protected View reuseOrInflateView(View convertView, ViewGroup parent, AdapterType type) {
        // A recycled view is returned as is; it is assumed to come from the layout of the same
        // type.
        if (convertView != null) {
            return convertView;
        }
        // The row is not attached here because the list attaches it itself. Passing the parent
        // still gives the row its layout params.
        return mInflater.inflate(getItemLayoutResId(type), parent, false);
    }

    /**
     * Shows the text in the view, or hides the view when there is no text.
     */
    protected static void bindTextToView(CharSequence text, TextView view) {
        // The view is null when the row layout lacks that id.
        if (view == null) {
            return;
        }
        if (text != null) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the row closes up. An empty, non-null text still
            // leaves the view visible.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The views of a row: the name (android:id/title), the destination (android:id/text1) and
     * the delete button (android:id/icon1).
     */
    protected static class ViewHolder {
        public final TextView displayNameView;
        public final TextView destinationView;
        public final ImageView deleteView;

        public ViewHolder(View view) {
            // Each view is null when the layout has no view with that id; bindTextToView accepts
            // that.
            displayNameView = (TextView) view.findViewById(android.R.id.title);
            destinationView = (TextView) view.findViewById(android.R.id.text1);
            deleteView = (ImageView) view.findViewById(android.R.id.icon1);
        }
    }

    /**
     * Click listener of a delete button: tells the delete listener while the button shows its
     * icon.
     */
    public class DeleteClickListener implements View.OnClickListener {
        private final StateListDrawable mDeleteDrawable;

        public DeleteClickListener(StateListDrawable deleteDrawable) {
            mDeleteDrawable = deleteDrawable;
        }

        @Override
        public void onClick(View view) {
            // A click does nothing while no listener is set or while the drawable shows nothing
            // for its current state.
            if (mDeleteListener != null && mDeleteDrawable.getCurrent() != null) {
                mDeleteListener.onChipDelete();
            }
        }
    }
}
