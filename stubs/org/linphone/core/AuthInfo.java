// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// AuthInfo: the credentials the core answers the PBX's challenge with.
package org.linphone.core;

public class AuthInfo {
    final String username, password;

    AuthInfo(String username, String password) { this.username = username; this.password = password; }
}
