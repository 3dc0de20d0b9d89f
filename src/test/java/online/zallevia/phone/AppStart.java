/*
 * Launches the app under Robolectric and prints the screen; when an extension and password are
 * given, it also signs in and prints the dial pad and the call history.
 */
package online.zallevia.phone;

import java.nio.file.Paths;

import online.zallevia.webapi.WebApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: opens the app in its host, Robolectric, from the manifest's launcher entry, against the web API
 * stand-in (started here on its data file in stubs/ unless -Dhpbx.api points the app elsewhere), and prints what the screen shows.
 * With -Dhpbx.ext and -Dhpbx.pass it signs in, then prints the dial pad and the call history.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        // Must be set before the first new App(): App's static block then finds hpbx.api and
        // starts no server of its own.
        if (System.getProperty("hpbx.api") == null) System.setProperty("hpbx.api", "http://127.0.0.1:" + new WebApiStandIn(Paths.get(WebApiStandIn.DATA), 0).port());
        App app = new App();
        app.launch();
        System.out.println("HPBX screen: " + app.screen());
        String ext = System.getProperty("hpbx.ext"), pass = System.getProperty("hpbx.pass");
        if (ext == null || pass == null) return;
        app.signIn(ext, pass);
        System.out.println("HPBX screen: " + app.screen());
        app.click("Call history");
        // Waits until the loading text is gone, whether the list, the empty notice or an error
        // replaced it.
        app.waitFor("the call history", () -> !app.shown("Loading call history…"));
        System.out.println("HPBX screen: " + app.screen());
    }
}
