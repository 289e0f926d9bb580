package com.sonyericsson.conversations.model;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menus opened from views of a custom action bar, e.g. the select-all menu of the
 * selection count in mark mode. A click on an item of any of them goes to mListener.
 */
public final class CustomMenu {

    public final Context mContext;

    public final List<DropDownMenu> mMenus = new ArrayList<DropDownMenu>();

    public PopupMenu.OnMenuItemClickListener mListener;

    public CustomMenu(Context context) {
        mContext = context;
    }

    /**
     * A menu resource shown as a popup below its anchor view when the anchor is clicked.
     */
    public static final class DropDownMenu {

        public final PopupMenu mPopupMenu;

        public DropDownMenu(Context context, View anchor, int menuRes, final CustomMenu customMenu) {
            mPopupMenu = new PopupMenu(context, anchor);
            mPopupMenu.inflate(menuRes);
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return customMenu.mListener != null && customMenu.mListener.onMenuItemClick(item);
                }
            });
            anchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupMenu.show();
                }
            });
        }

        public MenuItem findItem(int id) {
            return mPopupMenu.getMenu().findItem(id);
        }
    }
}
