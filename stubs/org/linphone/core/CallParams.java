// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// CallParams: the media a call is made or answered with.
package org.linphone.core;

/**
 * A call reads only micEnabled, input and output; the other media settings are stored and never
 * acted on here.
 */
public class CallParams {
    boolean audioEnabled = true, videoEnabled, micEnabled = true, lowBandwidth;
    MediaDirection audioDirection = MediaDirection.SendRecv;
    MediaEncryption encryption = MediaEncryption.None;
    AudioDevice input, output;

    public void setAudioEnabled(boolean enabled) { audioEnabled = enabled; }
    public void setVideoEnabled(boolean enabled) { videoEnabled = enabled; }
    public void setMicEnabled(boolean enabled) { micEnabled = enabled; }
    public void setAudioDirection(MediaDirection direction) { audioDirection = direction; }
    public void setMediaEncryption(MediaEncryption encryption) { this.encryption = encryption; }
    public void setLowBandwidthEnabled(boolean enabled) { lowBandwidth = enabled; }
    public void setInputAudioDevice(AudioDevice device) { input = device; }
    public void setOutputAudioDevice(AudioDevice device) { output = device; }
}
