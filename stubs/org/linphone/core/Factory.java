// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// Factory: the entry point that makes the core, auth infos and addresses.
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() { return INSTANCE; }

    /** Logging of the native engine, which this stand-in does not have. */
    public void setDebugMode(boolean enable, String tag) {}

    public Core createCore(String configPath, String factoryConfigPath, Context context) { return new Core(); }

    /**
     * Only username and password are kept; userid, ha1, realm, domain and algorithm are dropped.
     */
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain, String algorithm) { return new AuthInfo(username, passwd); }

    public Address createAddress(String address) { return new Address(address); }
}
