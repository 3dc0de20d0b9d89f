// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// Address: a SIP address, sip:user@domain or sip:domain.
package org.linphone.core;

public class Address {
    final String username, domain;
    TransportType transport;

    /**
     * Any string is accepted here, while the SDK's factory gives null for an address it cannot
     * parse.
     */
    Address(String uri) {
        String s = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = s.indexOf('@');
        username = at < 0 ? null : s.substring(0, at);
        domain = s.substring(at + 1);
    }

    public String getUsername() { return username; }

    public void setTransport(TransportType transport) { this.transport = transport; }
}
