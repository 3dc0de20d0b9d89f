// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// PayloadType: an audio codec the core may offer.
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    boolean enabled = true;

    PayloadType(String mimeType) { this.mimeType = mimeType; }

    public String getMimeType() { return mimeType; }

    /**
     * This is only stored; no call offer reads it, unlike the SDK's codec list.
     */
    public int enable(boolean enabled) { this.enabled = enabled; return 0; }
}
