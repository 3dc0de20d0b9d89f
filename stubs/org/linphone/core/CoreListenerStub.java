// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// CoreListenerStub: what a listener of the core may override.
package org.linphone.core;

public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    /**
     * The core here never calls this; only the account callback fires.
     */
    public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
}
