/*
 * Subclass of VCardInvalidLineException with no added state, thrown with or without a message.
 */
package com.velnenor.android.vcard.exception;

public class VCardInvalidCommentLineException
    extends VCardInvalidLineException {
    public VCardInvalidCommentLineException() {
    }

    public VCardInvalidCommentLineException(String message) {
        super(message);
    }
}
