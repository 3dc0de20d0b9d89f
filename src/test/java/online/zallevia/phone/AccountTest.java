/*
 * Drives sign-in, session resume, push-token registration, call history and log out through the
 * real MainActivity, with a fresh App harness per test. Each test launches from the launcher entry
 * and acts by visible text and hints. It then checks three things: toasts and screen texts, the
 * service commands the app sent (summed up by actions()), and the "hpbx" shared preferences that
 * hold the session.
 */
package online.zallevia.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.stream.Collectors;

import online.zallevia.webapi.WebApiStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, resume, push token, call history and log out, through MainActivity against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final App app = new App();

    private SharedPreferences session() { return app.app.getSharedPreferences("hpbx", 0); }

    /**
     * Strips the package prefix and adds the credentials when the intent has "user": REGISTER with
     * user 101 and pass pw101 becomes "REGISTER(101,pw101)", a plain START becomes "START", all
     * joined by spaces.
     */
    private String actions() { return app.sent.stream().map(i -> i.getAction().replace("online.zallevia.phone.", "") + (i.hasExtra("user") ? "(" + i.getStringExtra("user") + "," + i.getStringExtra("pass") + ")" : "")).collect(Collectors.joining(" ")); }

    // job 2
    @Test public void signInChecksTheFieldsAndTheServerThenStartsThePhone() throws Exception {
        app.launch();
        // With both fields empty the click only raises a toast and the server is not asked.
        app.click("Connect phone");
        assertEquals("Enter extension and password", ShadowToast.getTextOfLatestToast());
        app.type("Extension number", "101"); app.type("Extension password", "wrong"); app.click("Connect phone");
        // A wrong password fails only after a round trip to the web API, so the toast is polled
        // for; afterwards no service command may have gone out.
        app.waitFor("the failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login failed: "));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid extension or password"));
        assertTrue(app.shown("Sign in to HPBX"));
        assertEquals("", actions());

        app.signIn("101", "pw101");
        assertFalse(app.shown("Sign in to HPBX"));
        // A good sign-in sends START, then REGISTER with the typed credentials, and saves a
        // non-empty "t" and the extension under "e".
        assertEquals("START REGISTER(101,pw101)", actions());
        assertFalse(session().getString("t", "").isEmpty());
        assertEquals("101", session().getString("e", ""));
        assertTrue(app.screen(), app.shown("Available"));
    }

    // job 3
    @Test public void reopeningWithASavedSessionGoesStraightToTheDialPad() throws Exception {
        app.launch();
        app.signIn("101", "pw101");
        app.main.pause().stop().destroy();
        // Only commands after the relaunch are counted; the saved session alone makes the new
        // activity send all three, with the saved credentials.
        app.sent.clear();
        app.launch();
        assertTrue(app.screen(), app.shown("Ready for calls") && !app.shown("Sign in to HPBX"));
        assertEquals("START REGISTER(101,pw101) START", actions());
    }

    // job 4
    @Test public void thePushTokenIsRenewedOnFirstRunAndRegisteredWithTheSession() throws Exception {
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> token[0] = t);
        // Listeners run on the main looper, so it must be idled before the token is read.
        shadowOf(Looper.getMainLooper()).idle();
        String old = token[0];
        app.launch();
        app.signIn("101", "pw101");
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> token[0] = t);
        app.pump();
        app.waitFor("the device at the web API", () -> App.api.devices("101").stream().anyMatch(d -> d.optString("push_token").equals(token[0])));
        // Signing in leaves a token different from the one read before launch, and that token is
        // saved under "fcm" and in the device record.
        assertNotEquals(old, token[0]);
        assertEquals(token[0], session().getString("fcm", ""));
        JSONObject device = App.api.devices("101").stream().filter(d -> d.optString("push_token").equals(token[0])).findFirst().get();
        assertEquals("android", device.getString("platform"));
        assertEquals("4.1.7", device.getString("app_version"));
    }

    // job 10
    @Test public void callHistoryListsTheExtensionsLatestCalls() throws Exception {
        app.launch();
        app.signIn("101", "pw101");
        app.click("Call history");
        app.waitFor("the calls", () -> app.shown("0550000031"));
        String screen = app.screen();
        // Each listed call shows one "Internal" text, so the count of "|Internal|" pieces is the
        // row count; limit -1 keeps trailing empty parts so length - 1 is exact. Of 101's 21 calls
        // only 20 appear: call 21 from 0550000031 and call 20 to 230 are there, call 1 from
        // 0550000011 is not.
        assertEquals(screen, 20, screen.split("\\|Internal\\|", -1).length - 1);
        assertTrue(screen, screen.contains("|0550000031|Inbound • Answered • 21s|2026-12-21 10:00:00|") && screen.contains("|230|Outbound • Answered • 20s|"));
        assertFalse("the 21st call is not listed", screen.contains("0550000011"));
        TextView outbound = (TextView) App.find(app.main.get(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("230"));
        // The third child of the row holding 230 must take the click, and after going back the
        // dial pad holds 230.
        assertTrue(((ViewGroup) outbound.getParent().getParent()).getChildAt(2).performClick());
        app.click("Back to Dialpad");
        assertTrue(app.screen(), app.shown("230") && app.shown("Internal extensions only"));
        app.click("Call history");
        app.waitFor("the calls", () -> app.shown("0550000031"));
        app.click("←");
        assertTrue(app.shown("230") && !app.shown("Call History"));

        app.click("Call history");
        int port = App.api.port();
        // Stopping the web API makes Refresh fail. The finally block starts a new WebApiStandIn on
        // the same data and port because the URL in hpbx.api is fixed for the whole JVM and later
        // tests use it.
        App.api.stop();
        try {
            app.click("Refresh");
            app.waitFor("the error", () -> app.shown("Call history unavailable"));
        } finally { App.api = new WebApiStandIn(App.data, port); }
    }

    @Test public void callHistoryOfAnExtensionWithoutCalls() throws Exception {
        app.launch();
        app.signIn("102", "pw102");
        app.click("Call history");
        app.waitFor("the empty list", () -> app.shown("No calls yet"));
    }

    // jobs 11 and 20
    @Test public void logOutStopsThePhoneAndClearsTheSession() throws Exception {
        app.launch();
        app.signIn("101", "pw101");
        // The Core is taken while the service still exists, since logging out stops it and pump
        // drops it.
        org.linphone.core.Core core = app.core();
        assertEquals(1, core.getAccountList().length);
        app.click("⏻");
        assertTrue(actions().endsWith(" STOP"));
        assertNull("the service stopped itself", app.service);
        assertEquals(0, core.getAccountList().length);
        assertTrue(session().getAll().isEmpty());
        assertTrue(app.screen(), app.shown("Sign in to HPBX") && app.shown("Offline"));
    }
}
