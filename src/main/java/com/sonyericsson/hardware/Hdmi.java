package com.sonyericsson.hardware;

/**
 * <p>
 * This contains information about the Broadcast action relevant to HDMI.
 * </p>
 */
public class Hdmi {

    /**
     * Broadcast Action: an HDMI event
     */
    public static final String ACTION_HDMI_EVENT = "com.sonyericsson.intent.action.HDMI_EVENT";

    /**
     *  Extra: state of the HDMI (OFF or IN_USE)
     */
    public static final String EXTRA_HDMI_STATE = "com.sonyericsson.intent.extra.HDMI_STATE";

    /**
     *  Value: state of the HDMI: HDMI is in use
     */
    public static final String EXTRA_HDMI_STATE_IN_USE = "HDMI_IN_USE";

    /**
     *  Value: state of the HDMI: HDMI is turned off
     */
    public static final String EXTRA_HDMI_STATE_OFF = "HDMI_OFF";
}
