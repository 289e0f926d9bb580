package com.sonyericsson.conversations.settings;

/**
 * Custom exception for system settings manager.
 */
class SettingsException extends Exception {
}
