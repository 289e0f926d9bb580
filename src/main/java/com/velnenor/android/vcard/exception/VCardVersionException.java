/*
 * VCardException subclass with no added fields, constructed either bare or with a message.
 */
package com.velnenor.android.vcard.exception;

public class VCardVersionException
    extends VCardException {

    public VCardVersionException() {
    }

    public VCardVersionException(String message) {
        super(message);
    }
}
