package com.velnenor.jms.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception utilities.
 */
public final class ExceptionUtil {

    /**
     * Only static methods; no instance is made.
     */
    private ExceptionUtil() {
    }

    /**
     * Returns the stack trace of the throwable as printed, its causes included.
     */
    public static String getFullStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes each cause and suppressed exception; a null throwable throws
        // NullPointerException here.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
