// Stand-in of the RCS service client API: the chat provisioning, read from the stand-in's
// provisioning (see RcsServiceControl).
package com.garvivan.services.rcs.chat;

import android.content.SharedPreferences;

public class ChatServiceConfiguration {

    private final SharedPreferences mProvisioning;

    ChatServiceConfiguration(SharedPreferences provisioning) {
        mProvisioning = provisioning;
    }

    public long getIsComposingTimeout() {
        return mProvisioning.getInt("composing_timeout", 0);
    }

    public int getGroupChatMinParticipants() {
        return mProvisioning.getInt("group_chat_min_participants", 0);
    }

    public int getGroupChatMaxParticipants() {
        return mProvisioning.getInt("group_chat_max_participants", 0);
    }

    public int getOneToOneChatMessageMaxLength() {
        return mProvisioning.getInt("one_to_one_chat_message_max_length", 0);
    }

    public int getGroupChatMessageMaxLength() {
        return mProvisioning.getInt("group_chat_message_max_length", 0);
    }

    public int getGroupChatSubjectMaxLength() {
        return mProvisioning.getInt("group_chat_subject_max_length", 0);
    }
}
