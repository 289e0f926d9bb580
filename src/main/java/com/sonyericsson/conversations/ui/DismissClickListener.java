/*
 * Cancel-button handler for the geotag settings dialog: a click with any index dismisses the
 * dialog that delivered it.
 */
package com.sonyericsson.conversations.ui;

import android.content.DialogInterface;

/**
 * On click listener that just dismisses dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    final GeotagSettingsDialog dialog;

    DismissClickListener(GeotagSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        d.dismiss();
    }
}
