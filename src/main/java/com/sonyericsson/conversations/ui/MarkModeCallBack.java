/*
 * Drives the action mode used to mark several messages: it inflates the options menu and a custom
 * title view whose text opens a drop-down of selection choices, then forwards every choice to a
 * MarkableListener. Clicks from the drop-down go through the same onActionItemClicked as the
 * action bar items, so both paths behave alike. onCreateActionMode must run before
 * setTitleOnSelectedView or onDestroyActionMode, because those use customView and selectionMenu,
 * which it creates. Destroying the mode clears the listener, so a new listener must be set for
 * each mode.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.CustomMenu;
import com.sonyericsson.conversations.util.PackageUtil;

/**
 * Holds call backs to deliver call backs related to mark mode.
 */

public final class MarkModeCallBack implements ActionMode.Callback {

    public Menu actionMenu;
    public CustomMenu.DropDownMenu selectionMenu;
    MarkableListener mMarkListener;
    ActionMode mMultiSelectionMode;
    public View customView;
    private Context mContext;

    public MarkModeCallBack(Context context) {
        this.mContext = context;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Kept so the drop-down listener can pass the live mode into onActionItemClicked.
        mMultiSelectionMode = actionMode;
        actionMode.getMenuInflater().inflate(R.menu.multi_select_options_menu, menu);
        actionMenu = menu;
        CustomMenu menuPlate = new CustomMenu(mContext);
        customView = LayoutInflater.from(mContext).inflate
                (R.layout.action_mode_selection, null);
        mMultiSelectionMode.setCustomView(customView);
        TextView selectedView = (TextView) customView.findViewById(R.id.select_item_num);
        CustomMenu.DropDownMenu dropDownMenu = new CustomMenu.DropDownMenu(menuPlate.mContext,
                selectedView, R.menu.multi_select_custom_menu, menuPlate);

        // Registering the drop-down with its CustomMenu lets selection choices reach the listener
        // set just below.
        menuPlate.mMenus.add(dropDownMenu);
        selectionMenu = dropDownMenu;
        menuPlate.mListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onActionItemClicked(mMultiSelectionMode, item);
            }
        };
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // With no listener yet, the menu stays as inflated and the mode is still shown.
        if (mMarkListener != null) {
            mMarkListener.onUpdateActionMenu();
        }
        return true;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Without a listener every click is reported as handled but does nothing.
        if (mMarkListener == null) {
            return true;
        }
        switch (menuItem.getItemId()) {
            case R.id.action_select_all:
                mMarkListener.onMarkAll();
                break;
            case R.id.action_deselect_all:
                mMarkListener.onUnMarkAll();
                break;
            case R.id.menu_delete:
                // Deleting needs the default SMS role; otherwise the user is sent to make this app
                // the default and nothing is deleted, which requires mContext to be an Activity.
                if (ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp) {
                    mMarkListener.onDeleteMarkedItems();
                } else {
                    PackageUtil.setAsDefaultApp((Activity) mContext);
                }
                break;
            default:
                // Unknown item ids return false so the framework may handle them elsewhere.
                return false;
        }
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        // The popup is dismissed first so it does not outlive the mode.
        selectionMenu.mPopupMenu.dismiss();
        if (mMarkListener != null) {
            mMarkListener.onNotifyActionModeDestroy();
            // The listener is notified before it is dropped; a later mode starts without one until
            // setMarkCallBackListener is called again.
            mMarkListener = null;
        }
        selectionMenu = null;
        actionMenu = null;
    }

    public final void setMarkCallBackListener(MarkableListener listener) {
        mMarkListener = listener;
    }

    public final void setTitleOnSelectedView(String string) {
        // Relies on customView from onCreateActionMode; calling earlier would fail on a null view.
        TextView textView = (TextView) customView.findViewById(R.id.select_item_num);
        textView.setText(string);
    }

    /**
     * Should be implemented by who wants to listen to select events.
     */
    public interface MarkableListener {
        void onMarkAll();

        void onUnMarkAll();

        void onUpdateActionMenu();

        void onDeleteMarkedItems();

        void onNotifyActionModeDestroy();
    }
}
