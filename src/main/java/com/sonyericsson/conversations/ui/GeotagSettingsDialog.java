/*
 * Builds and shows a single-choice alert dialog for the geotag setting. The three option strings
 * come from resources in a fixed order, and the value read from SettingsManager marks one as
 * checked. A tap passes the chosen index to SaveGeotagClickListener, which stores it and closes
 * the dialog. Cancel goes to DismissClickListener, which only closes it.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.SettingsManager;

/**
 * Geotag Settings - Dialog that allows you to change the geotagging setting.
 */
final class GeotagSettingsDialog {

    /**
     * Lists the three choices in the order of their stored values: 0 always, 1 never, 2 ask.
     */
    final void show(Activity activity) {
        SettingsManager settings = SettingsManager.getInstance(activity);
        CharSequence[] items = new CharSequence[] {
                activity.getString(
                        R.string.conversations_strings_settings_always_attach_geotagged_media_info_txt),
                activity.getString(
                        R.string.conversations_strings_settings_never_attach_geotagged_media_info_txt),
                activity.getString(
                        R.string.conversations_strings_settings_ask_before_attach_geotagged_media_info_txt)
        };
        // The stored value is used directly as the checked item index, and the tapped index is
        // written back unchanged. The item order and the stored values must therefore stay
        // aligned.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.conversations_strings_geotag_ask_dialog_title_txt)
                .setSingleChoiceItems(items, settings.getGeoTagSettingValue(),
                        new SaveGeotagClickListener(this, settings))
                .setNegativeButton(R.string.gui_cancel_txt, new DismissClickListener(this))
                .show();
    }
}
