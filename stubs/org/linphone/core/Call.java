// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// Call: one call of the core; its state changes reach the core's listeners.
package org.linphone.core;

public class Call {
    public enum State { IncomingReceived, PushIncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Paused, Resuming, IncomingEarlyMedia, Error, End, Released }

    private final Core core;
    private final Address remote;
    State state;
    boolean microphoneMuted, speakerMuted;
    float microphoneGain = 1, speakerGain = 1;
    AudioDevice input, output;

    Call(Core core, Address remote) { this.core = core; this.remote = remote; }

    /**
     * Until the first posted change runs, this gives null, unlike the SDK, whose calls start Idle.
     */
    public State getState() { return state; }

    public Address getRemoteAddress() { return remote; }

    /** Answers a ringing call: it connects and its media runs. */
    public int acceptWithParams(CallParams params) {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) return -1;
        take(params);
        core.change(this, State.Connected, State.StreamsRunning);
        return 0;
    }

    /** The call takes the microphone and the audio devices of the params it is made or answered with. */
    void take(CallParams params) {
        microphoneMuted = !params.micEnabled;
        if (params.input != null) input = params.input;
        if (params.output != null) output = params.output;
    }

    public int pause() {
        if (state != State.StreamsRunning && state != State.Connected) return -1;
        // The call goes straight to Paused, with no Pausing state as the SDK has.
        core.change(this, State.Paused);
        return 0;
    }

    public int resume() {
        if (state != State.Paused) return -1;
        core.change(this, State.Resuming, State.StreamsRunning);
        return 0;
    }

    public int terminate() {
        if (state == State.End || state == State.Released) return -1;
        core.change(this, State.End, State.Released);
        return 0;
    }

    public void setMicrophoneMuted(boolean muted) { microphoneMuted = muted; }
    public void setSpeakerMuted(boolean muted) { speakerMuted = muted; }
    public void setMicrophoneVolumeGain(float gain) { microphoneGain = gain; }
    public void setSpeakerVolumeGain(float gain) { speakerGain = gain; }
    public void setInputAudioDevice(AudioDevice device) { input = device; }
    public void setOutputAudioDevice(AudioDevice device) { output = device; }
}
