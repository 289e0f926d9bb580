package com.velnenor.conversations.util;

import java.util.regex.Pattern;

/**
 * Precompiled patterns shared by the text utilities.
 */
public final class ConversationPatterns {

    /** One or more whitespace characters. */
    public static final Pattern WHITESPACES_PATTERN = Pattern.compile("\\s+");

    /**
     * Holds constants only.
     */
    private ConversationPatterns() {
    }
}
