/*
 * Shows a titled list dialog of the attachment bar's overflow entries and runs the chosen entry's
 * action. When the dialog is created, the AttachmentBarMenuItem enum values are filtered to those
 * flagged as overflow items whose action reports itself available for the current context. The
 * remaining entries, in enum order, go to an adapter that inflates one icon-and-text row per
 * entry. The click listener finds the entry in that same adapter array by position and fires its
 * action at most once per listener instance.
 */
package com.sonyericsson.conversations.ui.attachments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarFragment.AttachmentBarMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the available overflow items of the attachment bar.
 */
public final class AttachmentBarOverflowDialog extends DialogFragment {

    /**
     * Backs the list with a fixed array whose indexes are the list positions, so getView and the
     * click listener agree on which entry a row stands for.
     */
    static final class Adapter extends BaseAdapter {

        final AttachmentBarMenuItem[] mMenuItems;

        private Adapter(final AttachmentBarMenuItem[] menuItems) {
            mMenuItems = menuItems;
        }

        @Override
        public int getCount() {
            return mMenuItems.length;
        }

        @Override
        public Object getItem(final int position) {
            return mMenuItems[position];
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // convertView is never reused, so each call inflates a fresh row; the lint suppression
            // above covers that.
            final View v = View.inflate(parent.getContext(), R.layout.attachment_bar_overflow_dialog_list_item, null);
            final ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
            final TextView text = (TextView) v.findViewById(R.id.item_text);
            final AttachmentBarMenuItem menuItem = mMenuItems[position];
            icon.setImageResource(menuItem.getIconResId());
            text.setText(menuItem.getItemStringResId());
            return v;
        }
    }

    public static AttachmentBarOverflowDialog newInstance() {
        return new AttachmentBarOverflowDialog();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Adapter adapter = createAdapter();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_activity_conversation_toolbar_more)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    // Latches after the first click, so a second click delivered to this listener
                    // does not run an action again; a new dialog gets a new listener and a fresh
                    // flag.
                    private boolean itemSelected = false;

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (!itemSelected) {
                            itemSelected = true;
                            adapter.mMenuItems[which].getAction().handleButtonClicked();
                        }
                    }
                })
                .create();
    }

    private Adapter createAdapter() {
        final List<AttachmentBarMenuItem> extraMenuItems = new ArrayList<>();
        for (final AttachmentBarMenuItem menuItem : AttachmentBarMenuItem.values()) {
            // An entry is listed only when both conditions hold; if none pass, the dialog shows
            // its title over an empty list.
            if (menuItem.isOverflowItem() && menuItem.getAction().isAvailable(getContext())) {
                extraMenuItems.add(menuItem);
            }
        }
        // Passing an exactly sized array makes toArray fill that array in list order, keeping the
        // enum order.
        final AttachmentBarMenuItem[] menuItems
                = extraMenuItems.toArray(new AttachmentBarMenuItem[extraMenuItems.size()]);
        return new Adapter(menuItems);
    }
}
