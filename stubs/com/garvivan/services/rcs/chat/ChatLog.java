// Stand-in of the RCS service client API: the chat message and group chat logs (RcsLogProvider)
// and the values their entries hold.
package com.garvivan.services.rcs.chat;

import android.net.Uri;

import com.garvivan.services.rcs.RcsLogProvider;

public final class ChatLog {

    public static final class Message {

        public static final Uri CONTENT_URI = RcsLogProvider.uri("message");

        public static final class Content {

            public enum Status {
                QUEUED, SENDING, SENT, FAILED, DELIVERED, DISPLAY_REPORT_REQUESTED, RECEIVED,
                DISPLAYED;

                public int toInt() {
                    return ordinal();
                }
            }

            public enum ReasonCode {
                UNSPECIFIED, FAILED_SEND, FAILED_DELIVERY, FAILED_DISPLAY, REJECTED_SPAM;

                public int toInt() {
                    return ordinal();
                }
            }

            private Content() {
            }
        }

        public static final class GroupChatEvent {

            public enum Status {
                JOINED, DEPARTED;

                public int toInt() {
                    return ordinal();
                }
            }

            private GroupChatEvent() {
            }
        }

        private Message() {
        }
    }

    public static final class GroupChat {

        public static final Uri CONTENT_URI = RcsLogProvider.uri("groupchat");

        private GroupChat() {
        }
    }

    private ChatLog() {
    }
}
