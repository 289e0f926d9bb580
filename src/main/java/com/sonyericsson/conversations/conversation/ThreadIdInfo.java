package com.sonyericsson.conversations.conversation;

/**
 * Holds the address, the group flag and the thread id of a thread.
 */
public class ThreadIdInfo {
    final String mAddress;
    final boolean mIsGroup;
    final long mThreadId;

    public ThreadIdInfo(String address, boolean isGroup, long threadId) {
        mAddress = address;
        mIsGroup = isGroup;
        mThreadId = threadId;
    }

    public ThreadIdInfo(String address, String recipientIds, long threadId) {
        mAddress = address;
        // More than one space-separated recipient id means a group thread
        mIsGroup = recipientIds != null && recipientIds.indexOf(" ") != -1;
        mThreadId = threadId;
    }
}
