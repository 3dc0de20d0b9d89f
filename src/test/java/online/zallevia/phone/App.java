/*
 * Joins the real MainActivity and HpbxSipService by hand for Robolectric tests. The static block
 * runs once per JVM: unless hpbx.api is already set, it writes test data to a temp file, starts
 * WebApiStandIn on it and publishes its URL in hpbx.api. Each instance drives one MainActivity.
 * pump() idles the main looper and forwards every service start to one ServiceController,
 * recording it in sent. The view helpers find, type into and click views by visible text, and
 * render the screen as a bar-separated string for shown().
 */
package online.zallevia.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import online.zallevia.webapi.WebApiStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The real MainActivity and HpbxSipService joined as the app joins them, against the web API stand-in on a loopback port. */
final class App {
    static Path data;
    static WebApiStandIn api;
    static {
        // When hpbx.api is already set, data and api stay null.
        if (System.getProperty("hpbx.api") == null) try {
            // 101 has 21 calls, odd days inbound from 0550000<day>, even days outbound to 2<day>; 102 has none
            JSONArray calls = new JSONArray();
            // Even d gives an outbound call from 101, e.g. d = 20 goes to "230" with duration 20;
            // odd d comes in to 101, e.g. d = 21 from "0550000031".
            for (int d = 1; d <= 21; d++) calls.put(new JSONObject().put("direction", d % 2 == 0 ? "Outbound" : "Inbound").put("status", "Answered").put("duration", d).put("caller_id", d % 2 == 0 ? "101" : "05500000" + (10 + d)).put("destination", d % 2 == 0 ? "2" + (10 + d) : "101").put("timestamp", String.format("2026-12-%02d 10:00:00", d)));
            JSONArray exts = new JSONArray().put(new JSONObject().put("number", "101").put("password", "pw101").put("display_name", "Front Desk").put("calls", calls)).put(new JSONObject().put("number", "102").put("password", "pw102").put("display_name", "Sales"));
            data = Files.createTempFile("webapi", ".json");
            Files.write(data, new JSONObject().put("extensions", exts).toString().getBytes());
            // Port 0 is passed and the real port is read back from port().
            api = new WebApiStandIn(data, 0);
            System.setProperty("hpbx.api", "http://127.0.0.1:" + api.port());
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;
    ServiceController<HpbxSipService> service;
    /**
     * Every intent handed to the service, in order.
     */
    final List<Intent> sent = new ArrayList<>();
    private int startId;

    /** Starts MainActivity from the manifest's launcher entry. */
    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        pump();
        return main.get();
    }

    /** Runs what is due on the main looper and hands each intent that the app started for the service to the real service. */
    void pump() {
        // Loops because a start command may post work that starts the service again; it ends only
        // when no started-service intent is left after idling.
        for (Intent i; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((i = shadowOf(app).getNextStartedService()) == null) return;
            // One controller serves all starts until the service stops itself; then it is
            // destroyed and nulled, so the next start creates a fresh service.
            if (service == null) service = Robolectric.buildService(HpbxSipService.class, i).create();
            sent.add(i);
            service.withIntent(i).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        }
    }

    /**
     * Moves the looper clock ahead, running delayed posts, then forwards any service starts they
     * made.
     */
    void idleFor(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); pump(); }

    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The 10 s deadline is in real time, since web API requests run off the main looper on
        // real threads; between checks it sleeps 10 ms and pumps. On timeout the assert message
        // carries the screen.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(10)) { assertTrue("waiting for " + what + "; screen: " + screen(), System.nanoTime() < end); pump(); }
    }

    /**
     * Reads the service's private "core" field, so a service must be live.
     */
    Core core() { return ReflectionHelpers.getField(service.get(), "core"); }

    void signIn(String ext, String pass) throws InterruptedException {
        type("Extension number", ext); type("Extension password", pass); click("Connect phone");
        waitFor("the dial pad", () -> shown("Ready for calls"));
        // This second of looper time is what moves the status from Connecting to Available in
        // PhoneTest.
        idleFor(1000);
    }

    /**
     * Matches on hint; String.valueOf turns a missing hint into "null", so the compare never
     * throws.
     */
    void type(String hint, String text) { ((TextView) find(main.get(), v -> v instanceof TextView && hint.equals(String.valueOf(((TextView) v).getHint())))).setText(text); }

    void click(String text) { click(main.get(), text); }

    /**
     * Takes the first visible TextView, Buttons included, that has a click listener and exactly
     * this text; fails the test if there is none, then pumps.
     */
    void click(Activity a, String text) { View v = find(a, t -> t instanceof TextView && t.hasOnClickListeners() && text.equals(((TextView) t).getText().toString())); assertNotNull(text + " on " + screen(), v); assertTrue(v.performClick()); pump(); }

    /**
     * The bars make the match whole-text: shown("10*") does not match a field showing "10*#".
     */
    boolean shown(String text) { return screen().contains("|" + text + "|"); }

    /** The texts that the user sees, each between bars. */
    String screen() { return screen(main.get()); }

    static String screen(Activity a) { StringBuilder s = new StringBuilder("|"); texts(a.getWindow().getDecorView(), s); return s.toString(); }

    private static void texts(View v, StringBuilder s) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so no "||" appears.
        if (v instanceof TextView && ((TextView) v).length() > 0) s.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
    }

    static View find(Activity a, java.util.function.Predicate<View> p) { return find(a.getWindow().getDecorView(), p); }

    private static View find(View v, java.util.function.Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        // Depth-first, parent before children; the first match wins.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), p); if (f != null) return f; }
        return null;
    }
}
