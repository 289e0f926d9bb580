// Stand-in of the RCS service client API: the provisioning common to all services, read from the
// stand-in's provisioning (see RcsServiceControl).
package com.garvivan.services.rcs;

import android.content.SharedPreferences;

import com.garvivan.services.rcs.contact.ContactId;

public class CommonServiceConfiguration {

    public enum MessagingMode {
        NONE, INTEGRATED, SEAMLESS, CONVERGED
    }

    public enum MessagingMethod {
        AUTOMATIC, RCS, NON_RCS
    }

    private final SharedPreferences mProvisioning;

    CommonServiceConfiguration(SharedPreferences provisioning) {
        mProvisioning = provisioning;
    }

    /**
     * The own identity comes with the provisioning; without it the service has none to give.
     */
    public ContactId getMyContactId() throws RcsGenericException {
        String contact = mProvisioning.getString("my_contact_id", null);
        if (contact == null) {
            throw new RcsGenericException("The RCS service is not provisioned");
        }
        return new ContactId(contact);
    }

    public String getMyDisplayName() {
        return mProvisioning.getString("my_display_name", null);
    }

    public MessagingMode getMessagingUX() {
        return MessagingMode.values()[mProvisioning.getInt("messaging_ux", 0)];
    }

    public boolean isConfigValid() {
        return mProvisioning.contains("my_contact_id");
    }
}
