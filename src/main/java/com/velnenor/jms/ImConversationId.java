package com.velnenor.jms;

import java.io.Serializable;

/**
 * Callers check isGroupId before converting, because the conversion for the wrong kind throws.
 */
public interface ImConversationId extends Serializable {

    boolean isGroupId();

    /**
     * Returns this id as a one to one conversation id.
     */
    ImOne2OneConversationId asOne2OneId();

    /**
     * Returns this id as a group conversation id.
     */
    ImGroupConversationId asGroupId();
}
