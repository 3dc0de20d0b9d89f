// Stand-in for the Linphone SDK (stubs/): the SDK is not served by the registries here and its native SIP/media engine cannot run on the JVM.
// Core: the SIP engine and, behind it, the PBX. It keeps its listeners, accounts, auth infos and calls; like the
// SDK's auto-iterate, it reports registration and call state changes on the main looper after the call that caused them returns.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Core {
    /** How long the PBX takes to answer a REGISTER. */
    private static final int ROUND_TRIP_MS = 500;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final AudioDevice microphone = new AudioDevice(AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord);
    private final AudioDevice earpiece = new AudioDevice(AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay);
    private final AudioDevice speaker = new AudioDevice(AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay);
    private PayloadType[] audioPayloadTypes = { new PayloadType("opus"), new PayloadType("speex"), new PayloadType("PCMU"), new PayloadType("PCMA"), new PayloadType("G722"), new PayloadType("GSM") };
    private AudioDevice defaultInput = microphone, defaultOutput = earpiece, input = microphone, output = earpiece;
    private Account defaultAccount;
    private boolean running, micEnabled = true;
    private int maxCalls = Integer.MAX_VALUE;

    Core() {}

    /**
     * Starting does not register accounts that were already added, unlike the SDK; they register
     * only on a later refreshRegisters, ensureRegistered, setParams or refreshRegister.
     */
    public void start() { running = true; }

    public void stop() { terminateAllCalls(); running = false; }

    public void addListener(CoreListenerStub listener) { listeners.add(listener); }

    public void removeListener(CoreListenerStub listener) { listeners.remove(listener); }

    // Settings of the native network, media and push engine, which this stand-in does not model.
    public void setUserAgent(String name, String version) {}
    public void setNetworkReachable(boolean reachable) {}
    public void setSipNetworkReachable(boolean reachable) {}
    public void setMediaNetworkReachable(boolean reachable) {}
    public void setKeepAliveEnabled(boolean enabled) {}
    public void setAutoIterateEnabled(boolean enabled) {}
    public void setAutoIterateForegroundSchedule(int ms) {}
    public void setAutoIterateBackgroundSchedule(int ms) {}
    public void setRegisterOnlyWhenNetworkIsUp(boolean enabled) {}
    public void setIpv6Enabled(boolean enabled) {}
    public void setAudioPortRange(int min, int max) {}
    public void setAudioJittcomp(int ms) {}
    public void setAudioAdaptiveJittcompEnabled(boolean enabled) {}
    public void setAdaptiveRateControlEnabled(boolean enabled) {}
    public void setEchoCancellationEnabled(boolean enabled) {}
    public void setMediaEncryption(MediaEncryption encryption) {}
    public void setPushNotificationEnabled(boolean enabled) {}
    public void setPushIncomingCallTimeout(int seconds) {}
    public void enterForeground() {}
    /** State changes are already delivered on the main looper, as with auto-iterate: nothing is left to do here. */
    public void iterate() {}

    public void setMaxCalls(int max) { maxCalls = max; }

    /**
     * This is only stored here and no call's microphone follows it, unlike the SDK, where it mutes
     * the microphone for every call.
     */
    public void setMicEnabled(boolean enabled) { micEnabled = enabled; }

    public PayloadType[] getAudioPayloadTypes() { return audioPayloadTypes.clone(); }

    public void setAudioPayloadTypes(PayloadType[] types) { audioPayloadTypes = types.clone(); }

    // ---- registration ----
    public void addAuthInfo(AuthInfo info) { authInfos.add(info); }

    public void clearAllAuthInfo() { authInfos.clear(); }

    public AccountParams createAccountParams() { return new AccountParams(); }

    public Account createAccount(AccountParams params) { return new Account(this, params); }

    public void addAccount(Account account) { if (!accounts.contains(account)) accounts.add(account); register(account); }

    public void removeAccount(Account account) {
        if (!accounts.remove(account)) return;
        if (account == defaultAccount) defaultAccount = null;
        report(account, RegistrationState.Cleared, "Unregistered", 0);
    }

    public void setDefaultAccount(Account account) { defaultAccount = account; }

    public Account[] getAccountList() { return accounts.toArray(new Account[0]); }

    public void refreshRegisters() { for (Account a : getAccountList()) register(a); }

    public void ensureRegistered() { for (Account a : getAccountList()) if (a.state != RegistrationState.Ok) register(a); }

    /** A REGISTER goes out (Progress); after a network round trip the PBX answers Ok when an auth info for the identity's username holds a password, else Failed. Register disabled: Cleared. */
    void register(Account a) {
        if (!running || !accounts.contains(a)) return;
        if (!a.params.registerEnabled) { report(a, RegistrationState.Cleared, "Unregistered", 0); return; }
        report(a, RegistrationState.Progress, "Registration in progress", 0);
        boolean known = false;
        for (AuthInfo i : authInfos) known |= i.username.equals(a.params.identity.username) && i.password != null && !i.password.isEmpty();
        report(a, known ? RegistrationState.Ok : RegistrationState.Failed, known ? "Registration successful" : "Unauthorized", ROUND_TRIP_MS);
    }

    private void report(Account a, RegistrationState state, String message, long delayMs) {
        main.postDelayed(() -> { a.state = state; for (CoreListenerStub l : new ArrayList<>(listeners)) l.onAccountRegistrationStateChanged(this, a, state, message); }, delayMs);
    }

    // ---- calls ----
    public CallParams createCallParams(Call call) { return new CallParams(); }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (!running || calls.size() >= maxCalls) return null;
        Call c = new Call(this, address);
        c.take(params);
        calls.add(c);
        // An outgoing call stops at OutgoingRinging, since nothing here answers it, while in the
        // SDK it connects once the remote side answers.
        change(c, Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging);
        return c;
    }

    /** Not part of the SDK: the PBX side of an incoming call. A call from the given number rings the default account; null when there is none or no line is free. */
    public Call incomingCallFrom(String number) {
        if (!running || defaultAccount == null || calls.size() >= maxCalls) return null;
        Call c = new Call(this, new Address("sip:" + number + "@" + defaultAccount.params.identity.domain));
        calls.add(c);
        change(c, Call.State.IncomingReceived);
        return c;
    }

    public Call[] getCalls() { return calls.toArray(new Call[0]); }

    /** The call that has the media: the newest one neither paused nor ended. */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call.State st = calls.get(i).state;
            if (st != Call.State.Paused && st != Call.State.End && st != Call.State.Released) return calls.get(i);
        }
        return null;
    }

    public void terminateAllCalls() { for (Call c : getCalls()) c.terminate(); }

    void change(Call c, Call.State... states) {
        for (Call.State st : states) main.post(() -> {
            c.state = st;
            if (st == Call.State.Released) calls.remove(c);
            for (CoreListenerStub l : new ArrayList<>(listeners)) l.onCallStateChanged(this, c, st, st.name());
        });
    }

    // ---- audio ----
    /** The phone's audio session belongs to the device, which this stand-in does not have. */
    public void configureAudioSession() {}
    public void activateAudioSession(boolean active) {}
    public void reloadSoundDevices() {}

    public AudioDevice[] getExtendedAudioDevices() { return new AudioDevice[]{ microphone, earpiece, speaker }; }

    public AudioDevice getDefaultInputAudioDevice() { return defaultInput; }
    public AudioDevice getDefaultOutputAudioDevice() { return defaultOutput; }
    public void setDefaultInputAudioDevice(AudioDevice device) { defaultInput = device; }
    public void setDefaultOutputAudioDevice(AudioDevice device) { defaultOutput = device; }
    /**
     * These are only stored: calls keep their own devices, unlike the SDK, where this switches the
     * device of the running call.
     */
    public void setInputAudioDevice(AudioDevice device) { input = device; }
    public void setOutputAudioDevice(AudioDevice device) { output = device; }
}
