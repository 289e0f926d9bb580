/*
 * Stand-in of the host's provider registry: registers the stand-ins of the host's SMS/MMS,
 * telephony, contacts, blocked-number and media providers for their authorities with Robolectric,
 * which is the host here (through its ShadowContentResolver.registerProviderInternal, reached
 * by name since Robolectric is not on the app's class path). Not in the app's manifest: on a
 * phone these providers belong to other packages.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;

import com.android.providers.contacts.BlockedNumberProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;
import com.android.providers.telephony.MmsProvider;
import com.android.providers.telephony.MmsSmsProvider;
import com.android.providers.telephony.SmsProvider;
import com.android.providers.telephony.TelephonyProvider;

public final class HostProviders {

    private HostProviders() {
    }

    /** Registers the providers; call it once the application is created. */
    public static void install(Context context) {
        register(context, new SmsProvider(), "sms");
        register(context, new MmsProvider(), "mms");
        register(context, new MmsSmsProvider(), "mms-sms");
        register(context, new TelephonyProvider(), "telephony");
        register(context, new ContactsProvider(), "com.android.contacts");
        register(context, new BlockedNumberProvider(), "com.android.blockednumber");
        register(context, new MediaProvider(), "media");
    }

    private static void register(Context context, ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        provider.attachInfo(context.getApplicationContext(), info);
        try {
            Class.forName("org.robolectric.shadows.ShadowContentResolver")
                    .getMethod("registerProviderInternal", String.class, ContentProvider.class)
                    .invoke(null, authority, provider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No Robolectric host to register " + authority, e);
        }
    }
}
