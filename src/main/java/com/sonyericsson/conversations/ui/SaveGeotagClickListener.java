/*
 * Item-tap handler for the geotag dialog: it saves the tapped index as the integer preference
 * "pref_key_geotag" and then closes the dialog. One tap both stores the choice and dismisses.
 */
package com.sonyericsson.conversations.ui;

import android.content.DialogInterface;

import com.sonyericsson.conversations.settings.SettingsManager;

/**
 * On click listener that saves new geotag setting.
 */
final class SaveGeotagClickListener implements DialogInterface.OnClickListener {
    final GeotagSettingsDialog dialog;
    final SettingsManager settings;

    SaveGeotagClickListener(GeotagSettingsDialog dialog, SettingsManager settings) {
        this.dialog = dialog;
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        settings.putIntKey("pref_key_geotag", i);
        d.dismiss();
    }
}
