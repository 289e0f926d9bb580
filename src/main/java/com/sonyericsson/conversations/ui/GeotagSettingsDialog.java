package com.sonyericsson.conversations.ui;

/**
 * Geotag Settings - Dialog that allows you to change the geotagging setting.
 */
final class GeotagSettingsDialog {

}
