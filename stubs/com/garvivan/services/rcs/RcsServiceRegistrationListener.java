// Stand-in of the RCS service client API: told when the service registers to the network or
// loses its registration.
package com.garvivan.services.rcs;

public abstract class RcsServiceRegistrationListener {

    public abstract void onServiceRegistered();

    public abstract void onServiceUnregistered(RcsServiceRegistration.ReasonCode reasonCode);
}
