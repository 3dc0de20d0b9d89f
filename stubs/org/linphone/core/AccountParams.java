// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// AccountParams: what an account registers as, where, and whether.
package org.linphone.core;

public class AccountParams implements Cloneable {
    Address identity, server;
    boolean registerEnabled;
    int expires = 3600;

    public void setIdentityAddress(Address identity) { this.identity = identity; }
    public void setServerAddress(Address server) { this.server = server; }
    public void setRegisterEnabled(boolean enabled) { registerEnabled = enabled; }
    /**
     * The expiry is only stored here: nothing refreshes the registration, unlike the SDK, which
     * re-registers before it runs out.
     */
    public void setExpires(int seconds) { expires = seconds; }

    /** Push and unregister-at-stop options of the native engine, which this stand-in does not model. */
    public void setUnregisterAtStopEnabled(boolean enabled) {}
    public void setPushNotificationAllowed(boolean allowed) {}
    public void setRemotePushNotificationAllowed(boolean allowed) {}

    @Override public AccountParams clone() {
        try { return (AccountParams) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
