// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
package org.linphone.core;

/**
 * Only None is defined; the SDK also offers SRTP, ZRTP and DTLS.
 */
public enum MediaEncryption { None }
