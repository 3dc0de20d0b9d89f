// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// AudioDevice: a sound card of the phone (microphone, earpiece, speaker).
package org.linphone.core;

public class AudioDevice {
    public enum Type { Microphone, Earpiece, Speaker }
    public enum Capabilities { CapabilityRecord, CapabilityPlay }

    private final Type type;
    private final Capabilities capability;

    AudioDevice(Type type, Capabilities capability) { this.type = type; this.capability = capability; }

    public Type getType() { return type; }

    /**
     * Each device here has exactly one capability, while an SDK device may both record and play.
     */
    public boolean hasCapability(Capabilities capability) { return this.capability == capability; }
}
