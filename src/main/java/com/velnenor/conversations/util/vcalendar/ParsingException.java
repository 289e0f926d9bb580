package com.velnenor.conversations.util.vcalendar;

/**
 * Exception thrown when parsing a vCalendar failed.
 */
public class ParsingException extends Exception {
    /**
     * Fixed so that the serialized form stays compatible across builds.
     */
    private static final long serialVersionUID = 9048666351376210755L;

    /**
     * Constructs a new {@link ParsingException} with msg as message.
     *
     * @param msg message of the exception
     */
    public ParsingException(String msg) {
        super(msg);
    }
}
