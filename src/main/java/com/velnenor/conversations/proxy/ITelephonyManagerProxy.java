package com.velnenor.conversations.proxy;

/**
 * The calls on the platform's TelephonyManager that the app makes.
 */
public interface ITelephonyManagerProxy {

    /**
     * Mirrors TelephonyManager.getPhoneType().
     */
    int getPhoneType();

    /**
     * Mirrors TelephonyManager.isVoiceCapable().
     */
    boolean isVoiceCapable();
}
