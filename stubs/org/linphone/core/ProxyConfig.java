// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// ProxyConfig: the older form of an account; this stand-in registers through accounts only and reports no proxy config.
package org.linphone.core;

public class ProxyConfig {}
