/*
 * Checked VCardException subclass with no added state; VCardInvalidCommentLineException extends it
 * further.
 */
package com.velnenor.android.vcard.exception;

public class VCardInvalidLineException
    extends VCardException {

    public VCardInvalidLineException()
    {
    }

    public VCardInvalidLineException(String message)
    {
        super(message);
    }
}
