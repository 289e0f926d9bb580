package com.sonyericsson.conversations.ui.controller;

import android.os.Bundle;
import android.view.View;

import com.sonyericsson.conversations.ui.SettingsActivity;

/**
 * Module for handling one pane UI settings. The settings detail area is hidden on creation.
 */
public class SettingsOnePaneController extends SettingsController {

    /**
     * The detail area starts hidden because one pane shows only the list until a setting is
     * chosen.
     */
    private static final String TAG = "SettingsOnePaneController";

    /**
     * Initialiser.
     *
     * @param activity The {@link SettingsActivity}.
     */
    public SettingsOnePaneController(final SettingsActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, which is assumed to set up mSettingsDetailArea before it
        // is hidden.
        mSettingsDetailArea.setVisibility(View.GONE);
    }
}
