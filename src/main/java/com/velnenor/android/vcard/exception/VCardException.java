/*
 * Base checked exception for the other vcard exceptions shown, carrying only an optional message.
 */
package com.velnenor.android.vcard.exception;

public class VCardException extends Exception {

    public VCardException() {
    }

    public VCardException(String message) {
        super(message);
    }
}
