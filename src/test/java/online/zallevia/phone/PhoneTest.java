/*
 * Runs the phone end to end. Each test signs in through MainActivity via the App harness and rings
 * or dials through the test Core. It checks the same state in three places: the screen, the
 * service's ACTION_STATE broadcasts and its foreground notification. toService feeds the service
 * directly to see the status it answers with; other steps go through clicks and pump().
 * Registration, answering and the call timer are advanced with idleFor.
 */
package online.zallevia.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.TransportType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The phone: MainActivity's screens and HpbxSipService joined as the app joins them, with calls from the Linphone stand-in's PBX. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private final App app = new App();

    /**
     * Scans the broadcasts from the newest back and returns the latest ACTION_STATE one.
     */
    private Intent lastState() { List<Intent> all = shadowOf(app.app).getBroadcastIntents(); for (int i = all.size() - 1; ; i--) if (HpbxSipService.ACTION_STATE.equals(all.get(i).getAction())) return all.get(i); }

    private Notification notice() { return shadowOf(app.service.get()).getLastForegroundNotification(); }

    private String noticeText() { return String.valueOf(notice().extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /** Hands the service an intent as the app does; returns the status that it answers with. */
    private String toService(String action, String number) {
        // Called directly, so the intent is not added to app.sent; the status is read before pump,
        // so it is the service's immediate answer.
        app.service.get().onStartCommand(new Intent(app.app, HpbxSipService.class).setAction(action).putExtra("number", number), 0, 99);
        String status = lastState().getStringExtra("status");
        app.pump();
        return status;
    }

    private Core signedIn() throws Exception { app.launch(); app.signIn("101", "pw101"); return app.core(); }

    private Call ring(Core core, String from) { Call c = core.incomingCallFrom(from); app.pump(); return c; }

    // jobs 12 and 13
    @Test public void startAndRegisterShowTheStatusInTheAppAndTheNotification() throws Exception {
        app.launch();
        app.type("Extension number", "101"); app.type("Extension password", "pw101"); app.click("Connect phone");
        app.waitFor("the phone service", () -> app.service != null);
        // The foreground notification uses id 44.
        assertEquals(44, shadowOf(app.service.get()).getLastForegroundNotificationId());
        assertTrue(app.screen(), app.shown("Unavailable") && app.shown("Connecting securely…"));
        assertEquals("Connecting", noticeText());
        // One second of looper time takes both the screen and the notification from Connecting to
        // Available.
        app.idleFor(1000);
        assertTrue(app.screen(), app.shown("Available") && app.shown("Inbound-only extension"));
        assertEquals("Available", noticeText());
        // The account parameters are read by reflection from the Core's objects: identity must be
        // 101 at voip.example and the server transport TCP.
        Object params = app.core().getAccountList()[0].getParams();
        Address identity = ReflectionHelpers.getField(params, "identity"), server = ReflectionHelpers.getField(params, "server");
        assertEquals("101@voip.example", identity.getUsername() + "@" + ReflectionHelpers.getField(identity, "domain"));
        assertEquals(TransportType.Tcp, ReflectionHelpers.getField(server, "transport"));
    }

    // job 12: a crash anywhere in the process is saved and still goes on to the handler that was there before the service
    @Test public void aCrashIsSavedAndStillEndsTheProcess() {
        List<Throwable> handedOn = new java.util.ArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // The test's handler takes the place of the system one so the handing-on can be seen;
        // creating the service must wrap it, not drop it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            Robolectric.buildService(HpbxSipService.class).create();
            Throwable crash = new IllegalStateException("main thread");
            // Calls whatever handler is default after create: the crash must reach the test's
            // handler once and be saved as its toString() under "last_crash".
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
            assertEquals(crash.toString(), app.app.getSharedPreferences("hpbx", Context.MODE_PRIVATE).getString("last_crash", ""));
        } finally { Thread.setDefaultUncaughtExceptionHandler(system); }
    }

    // jobs 5, 6 and 14
    @Test public void dialPadAndInternalCalls() throws Exception {
        app.launch();
        app.type("Extension number", "101"); app.type("Extension password", "pw101"); app.click("Connect phone");
        app.waitFor("the phone service", () -> app.service != null);
        // Before registration finishes, a call is refused with the connecting status and a missing
        // number with "Enter number"; neither creates a call.
        assertEquals("Connecting securely…", toService(HpbxSipService.ACTION_CALL, "102"));
        assertEquals("Enter number", toService(HpbxSipService.ACTION_CALL, null));
        app.idleFor(1000);
        assertEquals(0, app.core().getCalls().length);

        app.click("Clear");
        assertTrue(app.screen(), app.shown("Ready for calls") && app.shown("Inbound-only extension"));
        app.click("Internal");
        assertEquals("Enter an internal extension", ShadowToast.getTextOfLatestToast());
        // Forty presses leave the field showing exactly the sevens checked next, fewer than forty,
        // and that number is refused as outside calling.
        for (int i = 0; i < 40; i++) app.click("7");
        assertTrue(app.shown("77777777777777777777777777777777"));
        app.click("Internal");
        assertEquals("Outbound PSTN calling is disabled on this HPBX account", ShadowToast.getTextOfLatestToast());
        app.click("Clear");
        // "10*#".split("") yields one key per character; a long press on 0 then appends "+", and
        // the two Backs remove "+" and "#".
        for (String k : "10*#".split("")) app.click(k);
        App.find(app.main.get(), v -> v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().equals("0")).performLongClick();
        app.pump();
        assertTrue(app.screen(), app.shown("10*#+") && app.shown("Internal extensions only"));
        app.click("Back"); app.click("Back");
        assertTrue(app.screen(), app.shown("10*"));
        app.click("Clear");
        for (String k : "102".split("")) app.click(k);
        app.click("Internal");
        // toService calls bypass app.sent, so this counts only intents from the taps, and exactly
        // one call goes out.
        assertEquals("only the internal number is sent", 1, app.sent.stream().filter(i -> HpbxSipService.ACTION_CALL.equals(i.getAction())).count());
        Call call = app.core().getCalls()[0];
        assertEquals(Call.State.OutgoingRinging, call.getState());
        assertEquals("102@voip.example", call.getRemoteAddress().getUsername() + "@" + ReflectionHelpers.getField(call.getRemoteAddress(), "domain"));
        assertEquals(TransportType.Tcp, ReflectionHelpers.getField(call.getRemoteAddress(), "transport"));
        assertEquals("Calling 102", lastState().getStringExtra("status"));
        // While calling out, the notification's first action is Hang up.
        assertEquals("Hang up", notice().actions[0].title);
    }

    // jobs 15 and 7
    @Test public void anIncomingCallRingsInTheAppAndOnTheFullScreenNotification() throws Exception {
        Core core = signedIn();
        ring(core, "0551234567");
        // A ring shows in the app while the status stays Available. The notification's full-screen
        // intent targets IncomingCallActivity, with Answer then Decline as actions.
        assertTrue(app.screen(), app.shown("Incoming call from 0551234567") && app.shown("Accept") && app.shown("Available"));
        Notification n = notice();
        assertEquals(IncomingCallActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Answer", n.actions[0].title);
        assertEquals("Decline", n.actions[1].title);
    }

    // jobs 8, 16, 9, 18, 19 and 7
    @Test public void acceptedCallRunsWithTimerMuteSpeakerAndEnds() throws Exception {
        Core core = signedIn();
        // With nothing ringing, answering returns "No incoming call".
        assertEquals("No incoming call", toService(HpbxSipService.ACTION_ANSWER, null));
        Call call = ring(core, "0551234567");
        app.click("Accept");
        // Accept leaves the call ringing until 150 ms of looper time pass.
        assertEquals(Call.State.IncomingReceived, call.getState());
        app.idleFor(150);
        assertEquals(Call.State.StreamsRunning, call.getState());
        // The real one-second sleep plus one second of looper time make the timer read 00:01, both
        // on screen and in the notification.
        Thread.sleep(1000);
        app.idleFor(1000);
        assertTrue(app.screen(), app.shown("Connected call") && app.shown("00:01") && app.shown("Call active") && !app.shown("Incoming call from 0551234567"));
        assertEquals("0551234567 • 00:01", noticeText());
        AudioManager audio = (AudioManager) app.app.getSystemService(Context.AUDIO_SERVICE);
        // Audio is in communication mode with the speaker off while the call runs, and back to
        // normal after it ends.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        app.click("Mute");
        assertTrue(app.shown("Muted"));
        // Mute is checked both on the Core's microphone and on the call's own muted flag.
        assertFalse(ReflectionHelpers.<Boolean>getField(core, "micEnabled"));
        assertTrue(ReflectionHelpers.<Boolean>getField(call, "microphoneMuted"));
        app.click("Speaker");
        assertTrue(app.shown("Speaker On"));
        assertTrue(audio.isSpeakerphoneOn());

        app.click("End call");
        assertEquals(Call.State.Released, call.getState());
        assertTrue(app.screen(), !app.shown("Connected call") && app.shown("Ready for calls"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // The history list's first row is kept; after 1200 ms of looper time a different view is
        // at index 0, so the list was rebuilt.
        LinearLayout recents = ReflectionHelpers.getField(app.main.get(), "recentsList");
        View before = recents.getChildAt(0);
        app.idleFor(1200);
        assertNotSame("the history is reloaded", before, recents.getChildAt(0));
    }

    // job 17
    @Test public void hangUpEndsTheRingingOrTheAnsweredCallButNotTheOther() throws Exception {
        Core core = signedIn();
        Call first = ring(core, "0551234567");
        app.click("Decline");
        assertEquals(Call.State.Released, first.getState());
        assertFalse(app.shown("Incoming call from 0551234567"));
        // After a decline the status is back to Available within 8000 ms of looper time.
        app.idleFor(8000);
        assertTrue(app.shown("Available"));

        Call active = ring(core, "0551234567");
        app.click("Accept");
        app.idleFor(150);
        // A second ring during a live call reports "Call waiting"; Decline then ends only the
        // waiting call.
        Call waiting = ring(core, "0559876543");
        assertEquals("Call waiting", lastState().getStringExtra("status"));
        assertTrue(app.shown("Incoming call from 0559876543"));
        app.click("Decline");
        assertEquals(Call.State.Released, waiting.getState());
        assertEquals(Call.State.StreamsRunning, active.getState());
        assertTrue(app.shown("Connected call"));

        // Accepting the second call holds the first; ending it resumes the held one.
        Call answered = ring(core, "0559876543");
        app.click("Accept");
        app.idleFor(150);
        assertEquals(Call.State.Paused, active.getState());
        assertEquals(Call.State.StreamsRunning, answered.getState());
        app.click("End call");
        assertEquals(Call.State.Released, answered.getState());
        assertEquals("the call on hold comes back", Call.State.StreamsRunning, active.getState());
        assertTrue(app.screen(), app.shown("Connected call") && app.shown("Call active"));
    }

    // job 21
    @Test public void keepsRunningWhileSignedInOnly() throws Exception {
        Core core = signedIn();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Removing the task and destroying the service each ask for ACTION_START again. Peek
        // leaves the second intent queued for idleFor's pump, which starts a fresh service.
        app.service.get().onTaskRemoved(null);
        assertEquals(HpbxSipService.ACTION_START, shadowOf(app.app).getNextStartedService().getAction());
        app.service.destroy();
        assertEquals(HpbxSipService.ACTION_START, shadowOf(app.app).peekNextStartedService().getAction());
        app.service = null;
        app.idleFor(10000);
        // The destroyed service's wake lock and Core must be dead: incomingCallFrom on the old
        // Core gives null.
        assertFalse("the destroyed service lets its wake lock go", lock.isHeld());
        assertNull("nor does its core ring any more", core.incomingCallFrom("0551234567"));
        app.click("⏻");
        assertNull(app.service);
        // After log out a fresh service asked the same starts nothing, so the restart depends on
        // being signed in.
        Robolectric.buildService(HpbxSipService.class).create().get().onTaskRemoved(null);
        assertNull(shadowOf(app.app).getNextStartedService());
    }
}
