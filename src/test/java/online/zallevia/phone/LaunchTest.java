/*
 * Launches with no session and checks the first screen, the three permissions asked at once, the
 * battery-optimisation request and that no service starts.
 */
package online.zallevia.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    // job 1
    @Test public void launcherEntryShowsSignInOfflineAndAsksForPermissions() {
        App app = new App();
        MainActivity a = app.launch();
        assertTrue(app.screen(), app.shown("Sign in to HPBX") && app.shown("Offline") && app.shown("Connect phone"));
        assertFalse(app.shown("Ready for calls"));
        // The order of the requested permissions is part of the check.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        assertNull("no service before sign-in", app.service);
    }
}
