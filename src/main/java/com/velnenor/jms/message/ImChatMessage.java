package com.velnenor.jms.message;

/**
 * This interface represents a IM chat message that has a status.
 */
public interface ImChatMessage {
        /**
         * Enum representing the message status.
         */
        enum Status {
                /**
                 * The message is rejected<p>
                 *
                 */
                REJECTED,

                /**
                 * The message is queued<p>
                 *
                 */
                QUEUED,

                /**
                 * The message is being sent<p>
                 *
                 */
                SENDING,

                /**
                 * The message is sent (server report)<p>
                 *
                 */
                SENT,

                /**
                 * The message failed to be sent<p>
                 *
                 */
                FAILED,

                /**
                 * The message was delivered (explicit report)<p>
                 *
                 */
                DELIVERED,

                /**
                 * A display report was requested for the message<p>
                 *
                 */
                DISPLAY_REPORT_REQUESTED,

                /**
                 * The message was received<p>
                 *
                 */
                RECEIVED,

                /**
                 * The message was displayed (explicit report)<p>
                 *
                 */
                DISPLAYED,

                /**
                 * The message failed to be sent
                 *
                 */
                FAILED_SEND,

                /**
                 * The message sent failed to be delivered
                 *
                 */
                FAILED_DELIVERY,

                /**
                 * The message was not displayed (explicit report)
                 *
                 */
                FAILED_DISPLAY,

                /**
                 * The message was rejected because of spam
                 *
                 */
                REJECTED_SPAM
        }

}
