/*
 * Runs a foreground Android service that owns one Linphone Core, registers a single SIP account
 * over TCP from stored credentials, and places, answers, holds and ends up to two calls. Other
 * components drive it with service intents carrying the ACTION_ constants and read its state from
 * the ACTION_STATE broadcast that almost every method ends with. Linphone listener callbacks feed
 * handleRegistration and handleCall, which update the shared fields (registered, status,
 * activeCall, waitingCall, incoming, answering) that the notifications and broadcasts render. Two
 * main-thread runnables keep it going: health re-asserts the core, locks and registration every 10
 * seconds, and ticker refreshes the call notification every second while a call lasts. Credentials
 * persist in the "hpbx" preferences, so a recreated service can register again without user input.
 */
package online.zallevia.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaDirection;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

public class HpbxSipService extends Service {
    /**
     * Actions accepted by onStartCommand; ACTION_STATE is only sent, as the action of the
     * broadcast built in broadcastState.
     */
    public static final String ACTION_START = "online.zallevia.phone.START";
    public static final String ACTION_STOP = "online.zallevia.phone.STOP";
    public static final String ACTION_REGISTER = "online.zallevia.phone.REGISTER";
    public static final String ACTION_CALL = "online.zallevia.phone.CALL";
    public static final String ACTION_ANSWER = "online.zallevia.phone.ANSWER";
    public static final String ACTION_HANGUP = "online.zallevia.phone.HANGUP";
    public static final String ACTION_MUTE = "online.zallevia.phone.MUTE";
    public static final String ACTION_SPEAKER = "online.zallevia.phone.SPEAKER";
    public static final String ACTION_STATE = "online.zallevia.phone.STATE";

    /**
     * Extra keys read by onStartCommand: EXTRA_USER and EXTRA_PASS with ACTION_REGISTER, and
     * EXTRA_NUMBER with ACTION_CALL.
     */
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_PASS = "pass";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_FROM_PUSH = "from_push";

    /**
     * Status and call notifications share NOTIF_ID, so every startForeground call here replaces
     * the single visible notification instead of adding another.
     */
    private static final String CH_STATUS = "hpbx_v4_status";
    private static final String CH_CALL = "hpbx_v5_fullscreen_calls";
    private static final int NOTIF_ID = 44;
    /**
     * Used as the auth realm, the identity host, the registrar address and the host appended to
     * bare numbers in makeCall.
     */
    public static final String DOMAIN = "voip.example";

    /**
     * The core is created once by ensureCore and is stopped only in logoutAndStop or onDestroy;
     * account is the single account that register replaces each time.
     */
    private Core core;
    private Account account;
    private CoreListenerStub listener;
    /**
     * activeCall is the call in focus; waitingCall holds a second incoming call that rang while
     * activeCall was live, which setMaxCalls(2) allows.
     */
    private Call activeCall;
    private Call waitingCall;

    /**
     * Kept as fields so each lock is created once, re-acquired by acquireLocks and released in
     * releaseLocks.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock proximityLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Main-looper handler, so ticker, health, the delayed accept in answer and the post-call
     * recovery attempts all run on the main thread, one at a time alongside the service lifecycle
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Empty strings mean logged out; health, onStartCommand, onTaskRemoved and onDestroy all test
     * for emptiness before registering or restarting.
     */
    private String extension = "";
    private String sipPassword = "";
    /**
     * status is the text shown to the user; registered is this service's own view of registration,
     * which handleRegistration and the post-call code keep true across short gaps.
     */
    private String status = "Starting";
    private String remote = "Unknown";
    private boolean registered = false;
    /**
     * incoming means an unanswered call is ringing; answering means answer has started and its
     * delayed accept is pending, so repeated answer intents are absorbed.
     */
    private boolean incoming = false;
    private boolean answering = false;
    private boolean muted = false;
    private boolean speaker = false;
    /**
     * callStartedAt stays 0 until media first runs, so the displayed duration counts from audio,
     * not from dialling or ringing.
     */
    private long callStartedAt = 0;
    private long lastOkAt = 0;
    /**
     * Millisecond timestamps used to throttle the health loop's re-register and refresh steps.
     */
    private long lastRegisterAttempt = 0;
    private long lastPeriodicRefresh = 0;

    /**
     * Broadcasts state and rebuilds the call notification so its elapsed time advances; it reposts
     * itself only while hasCall is true, so the chain ends by itself once the call is over.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            broadcastState();
            if (hasCall()) {
                startForeground(NOTIF_ID, callNotification());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Watchdog loop; the repost sits outside the try, so one failing pass never ends the loop.
     */
    private final Runnable health = new Runnable() {
        @Override public void run() {
            try {
                ensureCore();
                acquireLocks();
                if (core != null) {
                    // Re-asserted on every pass so the core keeps treating the network as up even
                    // after the system reports otherwise.
                    core.enterForeground();
                    core.setNetworkReachable(true);
                    core.setSipNetworkReachable(true);
                    core.setMediaNetworkReachable(true);
                    try { core.iterate(); } catch (Throwable ignored) {}
                    long now = System.currentTimeMillis();
                    if (!hasCall() && !extension.isEmpty() && !sipPassword.isEmpty()) {
                        // At most one attempt per 60 s; since 60000 is not greater than 60000,
                        // with 10-second passes an attempt at t=0 is followed by the next one at
                        // t=70 s.
                        if (!registered && now - lastRegisterAttempt > 60000) {
                            lastRegisterAttempt = now;
                            try { core.ensureRegistered(); } catch (Throwable ignored) {}
                        }
                        // lastPeriodicRefresh starts at 0, so the first registered pass refreshes
                        // at once, then roughly every 250 s (the first 10-second pass past 240000
                        // ms), ahead of the 300 s expiry set in register.
                        if (registered && now - lastPeriodicRefresh > 4 * 60 * 1000) {
                            lastPeriodicRefresh = now;
                            try { if (account != null) account.refreshRegister(); } catch (Throwable ignored) {}
                            try { core.refreshRegisters(); } catch (Throwable ignored) {}
                            try { core.ensureRegistered(); } catch (Throwable ignored) {}
                            // Reposting the status notification keeps the foreground notification
                            // current after the refresh.
                            startForeground(NOTIF_ID, statusNotification("HPBX", "Available"));
                        }
                    }
                }
            } catch (Throwable ignored) {}
            // Runs whether or not the pass succeeded, so listeners always get a state update every
            // 10 seconds.
            broadcastState();
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Chains the existing default handler: the throwable text is saved to preferences first,
        // then the previous handler still runs so the crash proceeds as usual.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { saveCrash(e); if (system != null) system.uncaughtException(t, e); });
        // Channels must exist before startForeground posts a notification on them; startForeground
        // comes early because the service is started as a foreground service.
        createChannels();
        loadSaved();
        ensureCore();
        acquireLocks();
        startForeground(NOTIF_ID, statusNotification("HPBX", "Phone service running"));
        // Removing before posting keeps a single health chain even if onCreate runs again on a new
        // instance tied to the same main looper.
        handler.removeCallbacks(health);
        handler.post(health);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start so a service recreated by START_STICKY rebuilds the core and
        // reloads credentials; a null intent from such a restart is treated as ACTION_START.
        ensureCore();
        loadSaved();
        String action = intent == null || intent.getAction() == null ? ACTION_START : intent.getAction();
        try {
            // START_NOT_STICKY here so the system does not recreate the service after a logout.
            if (ACTION_STOP.equals(action)) {
                logoutAndStop();
                return START_NOT_STICKY;
            }
            if (ACTION_REGISTER.equals(action)) {
                String u = intent.getStringExtra(EXTRA_USER);
                String p = intent.getStringExtra(EXTRA_PASS);
                // Registers only when both extras are present; register itself also rejects blank
                // values.
                if (u != null && p != null) register(u, p);
            } else if (ACTION_CALL.equals(action)) {
                makeCall(intent.getStringExtra(EXTRA_NUMBER));
            } else if (ACTION_ANSWER.equals(action)) {
                answer();
            } else if (ACTION_HANGUP.equals(action)) {
                hangup();
            } else if (ACTION_MUTE.equals(action)) {
                toggleMute();
            } else if (ACTION_SPEAKER.equals(action)) {
                toggleSpeaker();
            } else if (!extension.isEmpty() && !sipPassword.isEmpty() && !registered) {
                register(extension, sipPassword);
            }
        } catch (Throwable e) {
            // A failure in any action is recorded and shown as status; the service still returns
            // START_STICKY.
            saveCrash(e);
            status = "Phone error";
        }
        broadcastState();
        return START_STICKY;
    }

    /**
     * Stored values win; the in-memory values are only the defaults, so after logoutAndStop clears
     * the preferences both fields come back as empty strings.
     */
    private void loadSaved() {
        SharedPreferences sp = getSharedPreferences("hpbx", MODE_PRIVATE);
        extension = sp.getString("u", extension == null ? "" : extension);
        sipPassword = sp.getString("p", sipPassword == null ? "" : sipPassword);
    }

    /**
     * Idempotent: returns at once while core is non-null; if creation throws, the error is
     * recorded and status says the engine failed.
     */
    private void ensureCore() {
        if (core != null) return;
        try {
            Factory.instance().setDebugMode(false, "HPBX");
            core = Factory.instance().createCore(null, null, getApplicationContext());
            core.setUserAgent("HPBX Android", "4.1.7");
            // Two calls allow one call on hold while a second is answered, which answer and
            // handleCall depend on.
            core.setMaxCalls(2);
            core.setNetworkReachable(true);
            core.setSipNetworkReachable(true);
            core.setMediaNetworkReachable(true);
            core.setKeepAliveEnabled(true);
            // The core iterates itself every 20 ms in both foreground and background; the health
            // loop's iterate is an extra nudge.
            core.setAutoIterateEnabled(true);
            core.setAutoIterateForegroundSchedule(20);
            core.setAutoIterateBackgroundSchedule(20);
            core.setRegisterOnlyWhenNetworkIsUp(false);
            core.setIpv6Enabled(false);
            // RTP audio ports are drawn from 40000 to 50000.
            core.setAudioPortRange(40000, 50000);
            core.setAudioJittcomp(120);
            core.setAudioAdaptiveJittcompEnabled(true);
            core.setAdaptiveRateControlEnabled(true);
            core.setEchoCancellationEnabled(true);
            core.setMicEnabled(true);
            core.setMediaEncryption(MediaEncryption.None);
            // Kept in its own try so a failure in these optional setters does not abort the rest
            // of the setup.
            try { core.setPushNotificationEnabled(false); core.setPushIncomingCallTimeout(0); } catch (Throwable ignored) {}
            preferCodecs();

            // Account and proxy-config registration callbacks both map to handleRegistration; the
            // listener is kept in a field so logoutAndStop and onDestroy can remove it.
            listener = new CoreListenerStub() {
                @Override
                public void onAccountRegistrationStateChanged(Core lc, Account acc, RegistrationState st, String msg) {
                    handleRegistration(st);
                }
                @Override
                public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState st, String msg) {
                    handleRegistration(st);
                }
                @Override
                public void onCallStateChanged(Core lc, Call c, Call.State st, String msg) {
                    handleCall(c, st);
                }
            };
            core.addListener(listener);
            // Started after the listener is attached, so the first registration and call events
            // reach it.
            core.start();
        } catch (Throwable e) {
            saveCrash(e);
            status = "Phone engine failed";
        }
    }

    /**
     * Enables only PCMU, PCMA, G722 and OPUS, matched case-insensitively ("opus" becomes "OPUS"),
     * disables every other codec, and writes the array back in the order the core returned it.
     */
    private void preferCodecs() {
        try {
            if (core == null) return;
            PayloadType[] pts = core.getAudioPayloadTypes();
            for (PayloadType pt : pts) {
                String m = pt.getMimeType() == null ? "" : pt.getMimeType().toUpperCase();
                boolean ok = m.equals("PCMU") || m.equals("PCMA") || m.equals("G722") || m.equals("OPUS");
                pt.enable(ok);
            }
            core.setAudioPayloadTypes(pts);
        } catch (Throwable ignored) {}
    }

    private void register(String user, String pass) {
        // Null or blank input changes nothing; otherwise trimmed values are saved before the core
        // work, so even a failed setup leaves credentials for the health loop to retry.
        if (user == null || pass == null || user.trim().isEmpty() || pass.trim().isEmpty()) return;
        extension = user.trim();
        sipPassword = pass.trim();
        getSharedPreferences("hpbx", MODE_PRIVATE).edit().putString("u", extension).putString("p", sipPassword).apply();
        ensureCore();
        acquireLocks();
        try {
            if (core == null) return;
            // Marks the attempt so the health loop waits 60 s before its own ensureRegistered.
            lastRegisterAttempt = System.currentTimeMillis();
            core.enterForeground();
            // Clearing all auth info and removing every account first leaves exactly one account,
            // so a repeated register replaces rather than adds.
            core.clearAllAuthInfo();
            for (Account a : core.getAccountList()) {
                try { core.removeAccount(a); } catch (Throwable ignored) {}
            }
            // Username is the extension, realm is DOMAIN, and the other fields are left null.
            AuthInfo auth = Factory.instance().createAuthInfo(extension, null, sipPassword, null, null, DOMAIN, null);
            AccountParams params = core.createAccountParams();
            Address identity = Factory.instance().createAddress("sip:" + extension + "@" + DOMAIN);
            Address server = Factory.instance().createAddress("sip:" + DOMAIN);
            // The registrar is reached over TCP.
            server.setTransport(TransportType.Tcp);
            params.setIdentityAddress(identity);
            params.setServerAddress(server);
            params.setRegisterEnabled(true);
            // Requests a 300 s registration expiry and keeps the registration when the core stops;
            // wrapped so a missing setter does not abort registration.
            try { params.setExpires(300); params.setUnregisterAtStopEnabled(false); } catch (Throwable ignored) {}
            try { params.setPushNotificationAllowed(false); params.setRemotePushNotificationAllowed(false); } catch (Throwable ignored) {}
            account = core.createAccount(params);
            core.addAuthInfo(auth);
            core.addAccount(account);
            core.setDefaultAccount(account);
            // Stays false until handleRegistration receives Ok for this account.
            registered = false;
            status = "Connecting securely…";
        } catch (Throwable e) {
            saveCrash(e);
            registered = false;
            status = "Could not connect phone";
        }
        broadcastState();
    }

    /**
     * Maps registration callbacks onto registered with grace windows: after Ok at time t, Progress
     * at t+90 s keeps registered (under 120 s), Failed at t+20 s is ignored (under 30 s), and
     * Failed at t+45 s with no call gives "Unavailable". Other states only rebroadcast.
     */
    private void handleRegistration(RegistrationState st) {
        long now = System.currentTimeMillis();
        if (st == RegistrationState.Ok) {
            registered = true;
            lastOkAt = now;
            // A call status such as "Call active" is not overwritten by a registration event.
            status = hasCall() ? status : "Available";
            acquireLocks();
        } else if (st == RegistrationState.Progress || st == RegistrationState.Refreshing) {
            // A refresh shortly after a successful registration still counts as registered.
            if (now - lastOkAt < 120000) {
                registered = true;
            } else if (!hasCall()) {
                registered = false;
                status = "Connecting securely…";
            }
        } else if (st == RegistrationState.Failed || st == RegistrationState.Cleared) {
            // Ignore failures during a call or within 30 seconds of the last successful registration.
            if (!hasCall() && now - lastOkAt >= 30000) {
                registered = false;
                status = "Unavailable";
            } else {
                registered = true;
            }
        }
        broadcastState();
        // During a call the call notification stays; otherwise the status notification shows the
        // new state.
        if (!hasCall()) startForeground(NOTIF_ID, statusNotification("HPBX", registered ? "Available" : "Connecting"));
    }

    /**
     * Search order is waitingCall, activeCall, every core call, then the core's current call, and
     * the first one in an incoming state wins, so a second ringing call is preferred; each step
     * falls through if its lookup throws.
     */
    private Call findIncomingCall() {
        try {
            if (waitingCall != null && isIncomingState(waitingCall.getState())) return waitingCall;
        } catch (Throwable ignored) {}
        try {
            if (activeCall != null && isIncomingState(activeCall.getState())) return activeCall;
        } catch (Throwable ignored) {}
        try {
            if (core != null) {
                for (Call c : core.getCalls()) {
                    if (c != null && isIncomingState(c.getState())) return c;
                }
            }
        } catch (Throwable ignored) {}
        try {
            if (core != null && core.getCurrentCall() != null && isIncomingState(core.getCurrentCall().getState())) {
                return core.getCurrentCall();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private boolean isIncomingState(Call.State st) {
        return st == Call.State.IncomingReceived || st == Call.State.IncomingEarlyMedia || st == Call.State.PushIncomingReceived;
    }

    private boolean isMediaState(Call.State st) {
        return st == Call.State.Connected || st == Call.State.StreamsRunning;
    }

    /**
     * A call counts as live unless it reached End, Released or Error; if reading the state throws,
     * a non-null activeCall alone counts.
     */
    private boolean hasCall() {
        try {
            return activeCall != null && activeCall.getState() != Call.State.End && activeCall.getState() != Call.State.Released && activeCall.getState() != Call.State.Error;
        } catch (Throwable ignored) {
            return activeCall != null;
        }
    }

    /**
     * Reference identity; two nulls never count as the same call.
     */
    private boolean isSameCall(Call a, Call b) {
        return a != null && b != null && a == b;
    }

    /**
     * Without a number or a registration, only the status changes and no call is attempted.
     */
    private void makeCall(String number) {
        if (number == null || number.trim().isEmpty()) {
            status = "Enter number";
            broadcastState();
            return;
        }
        if (!registered) {
            status = "Connecting securely…";
            broadcastState();
            return;
        }
        try {
            ensureCore();
            acquireLocks();
            String n = number.trim();
            // "1001" becomes sip:1001@DOMAIN, "bob@host" becomes sip:bob@host, and "sip:bob@host"
            // is used unchanged.
            String sipUri = n.contains("@") ? (n.startsWith("sip:") ? n : "sip:" + n) : "sip:" + n + "@" + DOMAIN;
            Address addr = Factory.instance().createAddress(sipUri);
            // The call uses TCP like the registration.
            addr.setTransport(TransportType.Tcp);
            CallParams params = core.createCallParams(null);
            prepareParams(params);
            // The new outgoing call takes over activeCall; callStartedAt is reset so the timer
            // starts only when media runs.
            activeCall = core.inviteAddressWithParams(addr, params);
            remote = n;
            incoming = false;
            answering = false;
            callStartedAt = 0;
            status = "Calling " + n;
            startForeground(NOTIF_ID, callNotification());
            // Removing before posting keeps a single ticker chain.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        } catch (Throwable e) {
            saveCrash(e);
            status = "Call failed";
        }
        broadcastState();
    }

    /**
     * Two stages: immediately marks answering, finds the ringing call, holds any other live call
     * and shows "Connecting audio…"; 150 ms later on the handler it accepts. A repeated answer
     * during that window only refreshes the status.
     */
    private void answer() {
        try {
            if (answering) {
                incoming = false;
                status = "Connecting audio…";
                broadcastState();
                return;
            }
            answering = true;
            incoming = false;
            status = "Connecting audio…";
            broadcastState();

            ensureCore();
            acquireLocks();
            Call c = findIncomingCall();
            if (c == null) {
                answering = false;
                status = "No incoming call";
                broadcastState();
                return;
            }

            // A different live call is put on hold before the ringing one becomes active;
            // handleCall resumes it when the new call ends.
            if (activeCall != null && !isSameCall(activeCall, c) && hasCall()) {
                try { activeCall.pause(); } catch (Throwable ignored) {}
            }
            activeCall = c;
            waitingCall = null;
            remote = remoteNameFrom(c);
            // Cancelling NOTIF_ID removes the ringing notification, and startForeground then posts
            // a status notification under the same id.
            clearIncomingNotification();
            startForeground(NOTIF_ID, statusNotification("HPBX", "Connecting audio…"));

            // Accept shortly afterwards, unless media is already running.
            handler.postDelayed(() -> {
                try {
                    if (activeCall == null) {
                        answering = false;
                        status = "No incoming call";
                        broadcastState();
                        return;
                    }
                    Call.State st = activeCall.getState();
                    if (isMediaState(st)) {
                        onMediaReady(activeCall);
                        return;
                    }
                    CallParams params = core.createCallParams(activeCall);
                    prepareParams(params);
                    // A non-zero return code counts as failure and clears answering, so another
                    // answer intent can retry.
                    int rc = activeCall.acceptWithParams(params);
                    if (rc != 0) {
                        status = "Answer failed";
                        answering = false;
                    }
                } catch (Throwable e) {
                    saveCrash(e);
                    answering = false;
                    status = "Answer failed";
                }
                broadcastState();
            }, 150);
        } catch (Throwable e) {
            saveCrash(e);
            answering = false;
            incoming = false;
            status = "Answer failed";
            broadcastState();
        }
    }

    /**
     * Audio-only, send and receive, microphone following the mute flag, and the devices chosen by
     * the pick methods; an exception leaves whatever was already set on the params.
     */
    private void prepareParams(CallParams p) {
        try {
            p.setAudioEnabled(true);
            p.setVideoEnabled(false);
            p.setMicEnabled(!muted);
            p.setAudioDirection(MediaDirection.SendRecv);
            p.setMediaEncryption(MediaEncryption.None);
            p.setLowBandwidthEnabled(false);
            AudioDevice in = pickInputDevice();
            AudioDevice out = pickOutputDevice(speaker);
            if (in != null) p.setInputAudioDevice(in);
            if (out != null) p.setOutputAudioDevice(out);
        } catch (Throwable ignored) {}
    }

    /**
     * Shared entry point once media is up; the timer starts only if callStartedAt is still 0, so
     * repeated Connected and StreamsRunning events do not reset the duration.
     */
    private void onMediaReady(Call c) {
        try {
            answering = false; incoming = false;
            registered = true;
            activeCall = c;
            status = "Call active";
            if (callStartedAt == 0) callStartedAt = System.currentTimeMillis();
            configureAudio(true);
            routeCallAudio(c);
            updateProximityForCall();
            clearIncomingNotification();
            startForeground(NOTIF_ID, callNotification());
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        } catch (Throwable e) { saveCrash(e); }
        broadcastState();
    }

    /**
     * Dispatches by state: incoming calls ring or become waiting, Connected and StreamsRunning
     * bring up audio, and End, Released or Error tear down and possibly resume a held call.
     */
    private void handleCall(Call c, Call.State st) {
        try {
            if (c != null) remote = remoteNameFrom(c);
            if (isIncomingState(st)) {
                // A second call arriving while another is live goes into waitingCall instead of
                // replacing activeCall.
                if (hasCall() && !isSameCall(activeCall, c)) {
                    waitingCall = c;
                    status = "Call waiting";
                } else {
                    activeCall = c;
                    status = "Incoming call";
                }
                incoming = true;
                answering = false;
                registered = true;
                acquireLocks();
                showIncomingNotification();
            } else if (st == Call.State.Connected) {
                // The waiting call's Connected event does not steal focus; StreamsRunning below
                // does promote it.
                if (!isSameCall(waitingCall, c)) activeCall = c;
                incoming = false; answering = false;
                status = "Connecting audio…";
                configureAudio(true);
                routeCallAudio(c);
                updateProximityForCall();
                startForeground(NOTIF_ID, callNotification());
            } else if (st == Call.State.StreamsRunning) {
                // Streaming media makes this call the focused one and empties the waiting slot.
                activeCall = c;
                waitingCall = null;
                onMediaReady(c);
                // Returns because onMediaReady has already broadcast.
                return;
            } else if (st == Call.State.End || st == Call.State.Released || st == Call.State.Error) {
                // Only the ended call's slot is cleared, so declining a waiting call leaves the
                // active call and its audio untouched.
                if (isSameCall(waitingCall, c)) waitingCall = null;
                if (isSameCall(activeCall, c) || activeCall == null) {
                    activeCall = null; callStartedAt = 0;
                    releaseProximity();
                    configureAudio(false);
                    handler.removeCallbacks(ticker);
                    // Resumes the first other paused call: if call A was held for call B in
                    // answer, B ending makes A active again.
                    for (Call held : core.getCalls()) if (held != c && held.getState() == Call.State.Paused) { activeCall = held; held.resume(); break; }
                }
                // Stays true only if a waiting call is still ringing.
                incoming = waitingCall != null && isIncomingState(waitingCall.getState());
                answering = false;
                clearIncomingNotification();
                registered = true;  // keep UI green immediately after call-end, then verify with refreshes
                // Restarting lastOkAt at call end makes handleRegistration ignore a Failed or
                // Cleared report arriving within the next 30 s.
                lastOkAt = System.currentTimeMillis();
                status = activeCall != null ? "Call active" : "Available";
                startForeground(NOTIF_ID, activeCall != null ? callNotification() : statusNotification("HPBX", "Available"));
                schedulePostCallRegistrationRecovery();
            }
        } catch (Throwable e) { saveCrash(e); }
        broadcastState();
    }

    /**
     * For a call sets communication mode and speakerphone per the flag, and raises the voice-call
     * volume to at least 75 % of max without ever lowering it: max 7 gives 5 (5.25 truncated), max
     * 1 gives 0 raised to 1. For false, normal mode with speakerphone off.
     */
    private void configureAudio(boolean inCall) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(inCall && speaker);
                if (inCall) {
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    int target = Math.max(1, (int) (max * 0.75f));
                    if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < target) {
                        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0);
                    }
                }
            }
            // Then applies the same state inside the core: audio session, device reload,
            // microphone and default and current devices.
            if (core != null) {
                core.configureAudioSession();
                core.activateAudioSession(inCall);
                core.reloadSoundDevices();
                core.setMicEnabled(!muted);
                AudioDevice in = pickInputDevice();
                AudioDevice out = pickOutputDevice(speaker);
                if (in != null) { core.setDefaultInputAudioDevice(in); core.setInputAudioDevice(in); }
                if (out != null) { core.setDefaultOutputAudioDevice(out); core.setOutputAudioDevice(out); }
            }
        } catch (Throwable e) { saveCrash(e); }
    }

    /**
     * Per-call settings: microphone mute follows the flag, playback is unmuted, both gains set to
     * 1.0 and the chosen devices applied.
     */
    private void routeCallAudio(Call c) {
        if (c == null) return;
        try {
            c.setMicrophoneMuted(muted);
            c.setSpeakerMuted(false);
            c.setMicrophoneVolumeGain(1.0f);
            c.setSpeakerVolumeGain(1.0f);
            AudioDevice in = pickInputDevice();
            AudioDevice out = pickOutputDevice(speaker);
            if (in != null) c.setInputAudioDevice(in);
            if (out != null) c.setOutputAudioDevice(out);
        } catch (Throwable e) { saveCrash(e); }
    }


    /**
     * Returns the first extended device that can record and is a microphone, otherwise the core
     * default input, or null without a core.
     */
    private AudioDevice pickInputDevice() {
        try {
            if (core != null) {
                for (AudioDevice d : core.getExtendedAudioDevices()) {
                    if (d != null && d.hasCapability(AudioDevice.Capabilities.CapabilityRecord) && d.getType() == AudioDevice.Type.Microphone) return d;
                }
            }
        } catch (Throwable ignored) {}
        try {
            return core != null ? core.getDefaultInputAudioDevice() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * loud picks the first playback-capable speaker; otherwise the first earpiece, falling back to
     * the first speaker seen and then to the core default output, so an earpiece listed after a
     * speaker still wins.
     */
    private AudioDevice pickOutputDevice(boolean loud) {
        try {
            if (core != null) {
                AudioDevice fallback = null;
                for (AudioDevice d : core.getExtendedAudioDevices()) {
                    if (d != null && d.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                        if (loud && d.getType() == AudioDevice.Type.Speaker) return d;
                        if (!loud && d.getType() == AudioDevice.Type.Earpiece) return d;
                        if (fallback == null && d.getType() == AudioDevice.Type.Speaker) fallback = d;
                    }
                }
                if (fallback != null) return fallback;
                return core.getDefaultOutputAudioDevice();
            }
        } catch (Throwable ignored) {}
        return null;
    }


    /**
     * Three attempts at 0.5, 3 and 8 s after a call ends or is hung up; each re-registers fully if
     * the account is missing or cleared, otherwise re-enables and refreshes it, then marks
     * registered without waiting for a callback.
     */
    private void schedulePostCallRegistrationRecovery() {
        int[] delays = new int[]{500, 3000, 8000};
        for (int d : delays) {
            handler.postDelayed(() -> {
                try {
                    // After logoutAndStop empties the credentials, pending attempts do nothing.
                    if (extension == null || extension.isEmpty() || sipPassword == null || sipPassword.isEmpty()) return;
                    ensureCore();
                    acquireLocks();
                    if (core == null) return;
                    core.enterForeground();
                    core.setNetworkReachable(true);
                    core.setSipNetworkReachable(true);
                    core.setMediaNetworkReachable(true);
                    if (account == null || account.getState() == RegistrationState.Cleared) {
                        register(extension, sipPassword);
                        return;
                    }
                    try {
                        // Params are cloned, changed and set back, the same pattern logoutAndStop
                        // uses to disable registration.
                        AccountParams p = account.getParams().clone();
                        p.setRegisterEnabled(true);
                        account.setParams(p);
                    } catch (Throwable ignored) {}
                    try { account.refreshRegister(); } catch (Throwable ignored) {}
                    try { core.refreshRegisters(); } catch (Throwable ignored) {}
                    try { core.ensureRegistered(); } catch (Throwable ignored) {}
                    registered = true;
                    lastOkAt = System.currentTimeMillis();
                    if (!hasCall()) status = "Available";
                    broadcastState();
                    if (!hasCall()) startForeground(NOTIF_ID, statusNotification("HPBX", "Available"));
                } catch (Throwable e) { saveCrash(e); }
            }, d);
        }
    }

    /**
     * With a waiting call ringing, this declines only that call and leaves the active one;
     * otherwise it ends the active call, or every call when none is tracked. Recovery is scheduled
     * in both cases.
     */
    private void hangup() {
        try {
            if (incoming && waitingCall != null) {
                waitingCall.terminate();
                waitingCall = null;
                incoming = false;
            } else {
                incoming = false; answering = false;
                if (activeCall != null) activeCall.terminate();
                else if (core != null) core.terminateAllCalls();
            }
            schedulePostCallRegistrationRecovery();
        } catch (Throwable ignored) {}
        broadcastState();
    }

    /**
     * Applied at both core and call level; prepareParams also reads muted for later calls.
     */
    private void toggleMute() {
        muted = !muted;
        try {
            if (core != null) core.setMicEnabled(!muted);
            if (activeCall != null) activeCall.setMicrophoneMuted(muted);
        } catch (Throwable ignored) {}
        broadcastState();
    }

    /**
     * Without a live call configureAudio(false) is used, which leaves normal mode with
     * speakerphone off; the flag still applies to the next call.
     */
    private void toggleSpeaker() {
        speaker = !speaker;
        configureAudio(hasCall());
        routeCallAudio(activeCall);
        updateProximityForCall();
        broadcastState();
    }

    /**
     * The proximity lock is held only during a live, answered call on the earpiece; ringing or
     * speaker mode releases it.
     */
    private void updateProximityForCall() {
        if (hasCall() && !incoming && !speaker) acquireProximity();
        else releaseProximity();
    }

    private void acquireProximity() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            if (proximityLock == null) {
                // Not reference-counted, so a single release undoes any number of acquires; the
                // isHeld check skips redundant acquires.
                proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "HPBX:PROXIMITY");
                proximityLock.setReferenceCounted(false);
            }
            if (!proximityLock.isHeld()) proximityLock.acquire();
        } catch (Throwable e) { saveCrash(e); }
    }

    private void releaseProximity() {
        try { if (proximityLock != null && proximityLock.isHeld()) proximityLock.release(); } catch (Throwable ignored) {}
    }

    /**
     * Lazily creates a partial wake lock and a high-performance Wi-Fi lock and re-acquires either
     * one if it is not held; each sits in its own try so a Wi-Fi failure does not affect the CPU
     * lock.
     */
    private void acquireLocks() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) { wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HPBX:V4PHONE"); wakeLock.setReferenceCounted(false); }
            }
            // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours; the health loop
            // re-acquires it after it lapses.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(6L * 60 * 60 * 1000);
        } catch (Throwable ignored) {}
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null) { wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "HPBX:V4WIFI"); wifiLock.setReferenceCounted(false); }
            }
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Throwable ignored) {}
    }

    private void releaseLocks() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
        releaseProximity();
    }

    /**
     * The status channel is low importance; the call channel is high importance, visible on the
     * lock screen, vibrating and allowed to bypass Do Not Disturb.
     */
    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel st = new NotificationChannel(CH_STATUS, "HPBX status", NotificationManager.IMPORTANCE_LOW);
        st.setDescription("HPBX registration status");
        nm.createNotificationChannel(st);
        NotificationChannel ca = new NotificationChannel(CH_CALL, "HPBX Full Screen Calls", NotificationManager.IMPORTANCE_HIGH);
        ca.setDescription("Full-screen incoming HPBX call alerts");
        ca.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ca.enableVibration(true);
        ca.setBypassDnd(true);
        nm.createNotificationChannel(ca);
    }

    /**
     * Ongoing, low-priority notification that opens MainActivity when tapped.
     */
    @SuppressWarnings("deprecation")
    private Notification statusNotification(String title, String text) {
        Notification.Builder b = new Notification.Builder(this, CH_STATUS);
        b.setSmallIcon(android.R.drawable.stat_sys_phone_call).setContentTitle(title).setContentText(text).setContentIntent(openPi(1)).setOngoing(true).setShowWhen(false).setPriority(Notification.PRIORITY_LOW);
        b.setColor(Color.rgb(6, 182, 212));
        return b.build();
    }

    /**
     * Shows "remote • mm:ss" with a Hang up action that sends ACTION_HANGUP back to this service;
     * ticker rebuilds it every second.
     */
    @SuppressWarnings("deprecation")
    private Notification callNotification() {
        Notification.Builder b = new Notification.Builder(this, CH_CALL);
        b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("HPBX call")
                .setContentText(remote + " • " + callTime())
                .setContentIntent(openPi(2))
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Hang up", pi(ACTION_HANGUP, 22));
        b.setColor(Color.rgb(124, 58, 237));
        return b.build();
    }

    /**
     * Uses a full-screen intent to IncomingCallActivity plus Answer and Decline actions that send
     * ACTION_ANSWER and ACTION_HANGUP back to this service; posted through startForeground so it
     * replaces the current notification.
     */
    @SuppressWarnings("deprecation")
    private void showIncomingNotification() {
        try {
            Notification.Builder b = new Notification.Builder(this, CH_CALL);
            b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                    .setContentTitle("Incoming HPBX call")
                    .setContentText(remote)
                    .setContentIntent(incomingScreenPi(3))
                    .setFullScreenIntent(incomingScreenPi(4), true)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setShowWhen(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setVibrate(new long[]{0, 700, 350, 700})
                    .addAction(android.R.drawable.sym_call_incoming, "Answer", pi(ACTION_ANSWER, 31))
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", pi(ACTION_HANGUP, 32));
            b.setColor(Color.rgb(124, 58, 237));
            startForeground(NOTIF_ID, b.build());
        } catch (Throwable e) { saveCrash(e); }
    }

    private void clearIncomingNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable ignored) {}
    }

    /**
     * Distinct request codes keep these PendingIntents separate, and FLAG_UPDATE_CURRENT refreshes
     * the caller extra on an existing one.
     */
    private PendingIntent incomingScreenPi(int code) {
        Intent i = new Intent(this, IncomingCallActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("caller", remote);
        return PendingIntent.getActivity(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent pi(String action, int code) {
        Intent i = new Intent(this, HpbxSipService.class);
        i.setAction(action);
        return PendingIntent.getService(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent openPi(int code) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Delivered only within this app's package; seconds is time since media started, for example
     * 95 for a call whose media began 95,000 ms ago, and 0 before that.
     */
    private void broadcastState() {
        Intent i = new Intent(ACTION_STATE);
        i.setPackage(getPackageName());
        i.putExtra("registered", registered);
        i.putExtra("status", status);
        i.putExtra("extension", extension);
        i.putExtra("incoming", incoming);
        i.putExtra("hasCall", hasCall());
        i.putExtra("remote", remote);
        i.putExtra("seconds", callStartedAt > 0 ? (System.currentTimeMillis() - callStartedAt) / 1000 : 0L);
        i.putExtra("muted", muted);
        i.putExtra("speaker", speaker);
        sendBroadcast(i);
    }

    /**
     * Uses the username part of the remote address, or "Unknown" when it is missing or reading it
     * throws.
     */
    private String remoteNameFrom(Call c) {
        try {
            if (c != null && c.getRemoteAddress() != null && c.getRemoteAddress().getUsername() != null) return c.getRemoteAddress().getUsername();
        } catch (Throwable ignored) {}
        return "Unknown";
    }

    /**
     * Minutes are not capped at 59: 125 s gives "02:05" and 3725 s gives "62:05".
     */
    private String callTime() {
        long s = callStartedAt > 0 ? (System.currentTimeMillis() - callStartedAt) / 1000 : 0;
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /**
     * Only the latest throwable's text is kept; each call overwrites the previous one.
     */
    private void saveCrash(Throwable e) {
        try { getSharedPreferences("hpbx", MODE_PRIVATE).edit().putString("last_crash", e.toString()).apply(); } catch (Throwable ignored) {}
    }

    /**
     * Ends calls, disables registration on each account before removing it, stops the core, wipes
     * the preferences, resets the fields, stops both loops, releases audio and locks, and then
     * stops the service.
     */
    private void logoutAndStop() {
        try {
            if (core != null) {
                try { core.terminateAllCalls(); } catch (Throwable ignored) {}
                for (Account a : core.getAccountList()) {
                    try {
                        AccountParams p = a.getParams().clone();
                        p.setRegisterEnabled(false);
                        a.setParams(p);
                    } catch (Throwable ignored) {}
                    try { core.removeAccount(a); } catch (Throwable ignored) {}
                }
                core.clearAllAuthInfo();
                if (listener != null) core.removeListener(listener);
                core.stop();
            }
        } catch (Throwable ignored) {}
        // Preferences are cleared before the fields are reset, so a later loadSaved also yields
        // empty credentials.
        getSharedPreferences("hpbx", MODE_PRIVATE).edit().clear().apply();
        registered = false; incoming = false; answering = false; activeCall = null; waitingCall = null; extension = ""; sipPassword = ""; status = "Not logged in";
        handler.removeCallbacks(health); handler.removeCallbacks(ticker); releaseProximity(); configureAudio(false); releaseLocks();
        broadcastState();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Asks for a new start with ACTION_START only while credentials are held, so a logged-out
     * service is never restarted.
     */
    private void restartSelfIfLoggedIn() {
        try {
            if (extension == null || extension.isEmpty() || sipPassword == null || sipPassword.isEmpty()) return;
            Intent i = new Intent(getApplicationContext(), HpbxSipService.class);
            i.setAction(ACTION_START);
            getApplicationContext().startForegroundService(i);
        } catch (Throwable ignored) {}
    }

    /**
     * When the app's task is removed, keeps the registration alive and asks for the service to be
     * started again.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            acquireLocks();
            if (!extension.isEmpty() && !sipPassword.isEmpty()) {
                ensureCore();
                core.enterForeground();
                core.ensureRegistered();
                restartSelfIfLoggedIn();
            }
        } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    /**
     * While logged in, drops every pending handler message, stops the core and requests a restart;
     * after logoutAndStop the credentials are empty, so only the locks are released.
     */
    @Override
    public void onDestroy() {
        try {
            if (!extension.isEmpty() && !sipPassword.isEmpty()) {
                handler.removeCallbacksAndMessages(null);
                releaseLocks();
                if (core != null) { core.removeListener(listener); core.stop(); }
                restartSelfIfLoggedIn();
            } else {
                releaseLocks();
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * Binding is not supported; clients talk to the service through start intents and the
     * ACTION_STATE broadcast.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
