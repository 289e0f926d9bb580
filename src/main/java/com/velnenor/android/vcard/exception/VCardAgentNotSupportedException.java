/*
 * Subclass of VCardNotSupportedException that adds no state, built with or without a message.
 */
package com.velnenor.android.vcard.exception;

public class VCardAgentNotSupportedException
    extends VCardNotSupportedException
{
    public VCardAgentNotSupportedException() {
    }

    public VCardAgentNotSupportedException(String message) {
        super(message);
    }
}
