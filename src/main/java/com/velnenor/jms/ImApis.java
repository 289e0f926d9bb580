package com.velnenor.jms;

import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.file.ImFileApi;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.permission.ImPermissionApi;
import com.velnenor.jms.setting.ImSettingApi;

/**
 * Main interface giving access to the im apis.
 */
public interface ImApis {

    /**
     * Retrieve the core stack status and registration state.
     *
     * @return the {@link ImEnvironmentApi} object.
     */
    public ImEnvironmentApi getImEnvironmentApi();

    /**
     * Retrieve the permissions status.
     *
     * @return the {@link ImPermissionApi} object.
     */
    public ImPermissionApi getImPermissionApi();

    /**
     * Retrieve the contact manager
     *
     * @return the {@link ImContactApi} object.
     */
    public ImContactApi getImContactApi();

    /**
     * Retrieve the message storage interface.
     *
     * @return the {@link ImMessageStorageApi} object.
     */
    public ImMessageStorageApi getImMessageStorageApi();

    /**
     * Retrieve the settings storage interface.
     *
     * @return the {@link ImSettingApi} object.
     */
    public ImSettingApi getImSettingApi();

    /**
     * Retrieve the file interface.
     *
     * @return the {@link ImFileApi} object.
     */
    public ImFileApi getImFileApi();

    /**
     * Retrieve the handler to conversation related apis.
     *
     * @return the {@link ImConversationApi} object.
     */
    public ImConversationApi getImConversationApi();
}
