// Stand-in of the RCS service client API: tells whether the RCS service runs on the device, which
// for this stand-in is while its RcsLogProvider is registered. The service's provisioning (what
// the operator's configuration server sends) is kept in the shared preferences named PROVISIONING:
// my_contact_id, my_display_name, messaging_ux (CommonServiceConfiguration.MessagingMode ordinal),
// file_transfer and geoloc_push (own capabilities), composing_timeout,
// group_chat_min_participants, group_chat_max_participants, one_to_one_chat_message_max_length,
// group_chat_message_max_length, group_chat_subject_max_length, ft_max_size, ft_warn_size,
// ft_auto_accept_mode_changeable, ft_auto_accept, ft_image_resize_option (ImageResizeOption
// ordinal).
package com.garvivan.services.rcs;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;

public final class RcsServiceControl {

    public static final String PROVISIONING = "rcs_provisioning";

    private final Context mCtx;

    private RcsServiceControl(Context ctx) {
        mCtx = ctx;
    }

    public static RcsServiceControl getInstance(Context ctx) {
        return new RcsServiceControl(ctx);
    }

    public static SharedPreferences getProvisioning(Context ctx) {
        return ctx.getSharedPreferences(PROVISIONING, Context.MODE_PRIVATE);
    }

    public boolean isServiceStarted() throws RcsServiceException {
        ContentProviderClient client = mCtx.getContentResolver()
                .acquireContentProviderClient(RcsLogProvider.AUTHORITY);
        if (client == null) {
            return false;
        }
        client.close();
        return true;
    }
}
