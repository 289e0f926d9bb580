/*
 * Widens a gallery item's checkbox tap area. The run method, posted to the item view, grows the
 * checkbox hit rect by half the item's width and height on every side. For a 100×80 item, the rect
 * gains 50 on the left and right and 40 on the top and bottom. It then makes the item view
 * delegate touches in that rect to the checkbox.
 */
package com.sonyericsson.conversations.ui.gallery;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;

/**
 * Runnable for setting touch delegate to CheckBox in GalleryGridFragment.
 */
final class CheckBoxTouchDelegateRunnable implements Runnable {

    final GalleryGridFragment fragment;
    final CheckBox checkBox;
    final View view;

    CheckBoxTouchDelegateRunnable(GalleryGridFragment f, CheckBox cb, View v) {
        fragment = f;
        checkBox = cb;
        view = v;
    }

    @Override
    public void run() {
        Rect rect = new Rect();
        checkBox.getHitRect(rect);
        rect.right += view.getWidth() / 2;
        rect.bottom += view.getHeight() / 2;
        rect.left -= view.getWidth() / 2;
        rect.top -= view.getHeight() / 2;
        view.setTouchDelegate(new TouchDelegate(rect, checkBox));
    }
}
