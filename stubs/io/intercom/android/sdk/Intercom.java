// Stand-in for the Intercom messenger SDK (not served by the registry): only the members the app
// calls. It keeps the registered user in memory and talks to no service.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

public final class Intercom {
    private static final Intercom client = new Intercom();
    private String userId;

    public static Intercom client() {
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
    }

    public synchronized void reset() {
        userId = null;
    }

    public void displayMessenger() {
    }

    public synchronized String getUserId() {
        return userId;
    }
}
