// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// Account: one SIP registration of the core; its state changes reach the core's listeners.
package org.linphone.core;

public class Account {
    private final Core core;
    AccountParams params;
    RegistrationState state;

    Account(Core core, AccountParams params) { this.core = core; this.params = params; }

    public AccountParams getParams() { return params; }

    public void setParams(AccountParams params) { this.params = params; refreshRegister(); }

    public void refreshRegister() { core.register(this); }

    /**
     * Before the first report runs, this gives null, unlike the SDK, whose accounts start in the
     * None state.
     */
    public RegistrationState getState() { return state; }
}
