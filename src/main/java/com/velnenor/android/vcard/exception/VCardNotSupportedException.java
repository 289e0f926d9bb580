/*
 * VCardException subclass without extra state, parent of VCardAgentNotSupportedException,
 * optionally carrying a message.
 */
package com.velnenor.android.vcard.exception;

public class VCardNotSupportedException
    extends VCardException {

    public VCardNotSupportedException() {
    }

    public VCardNotSupportedException(String message) {
        super(message);
    }
}
