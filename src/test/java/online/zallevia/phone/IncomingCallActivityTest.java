/*
 * Rings the Core twice and opens IncomingCallActivity each time through the service's full-screen
 * notification. It checks that Decline releases the first call, while Answer brings the second to
 * StreamsRunning and starts MainActivity.
 */
package online.zallevia.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    // job 22: the full-screen notification opens IncomingCallActivity; Decline and Answer reach the service
    @Test public void fullScreenNotificationOpensTheCallScreenWhoseButtonsReachTheService() throws Exception {
        App app = new App();
        app.launch();
        app.signIn("101", "pw101");
        Call first = app.core().incomingCallFrom("0551112222");
        app.pump();
        IncomingCallActivity screen = open(app);
        assertTrue(App.screen(screen), App.screen(screen).contains("|0551112222|"));
        app.click(screen, "Decline");
        assertTrue(screen.isFinishing());
        assertEquals(Call.State.Released, first.getState());

        Call second = app.core().incomingCallFrom("0553334444");
        app.pump();
        screen = open(app);
        assertTrue(App.screen(screen).contains("|0553334444|"));
        app.click(screen, "Answer");
        // Answer only queues the acceptance; 150 ms of looper time lets the call reach
        // StreamsRunning.
        app.idleFor(150);
        assertEquals(Call.State.StreamsRunning, second.getState());
        assertTrue(app.screen(), app.shown("Connected call") && !app.shown("Incoming call from 0553334444"));
        assertEquals(MainActivity.class.getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clears earlier started activities so the next one is the one the full-screen PendingIntent
     * sent, then builds the activity from that intent, so the caller extra comes from the
     * notification itself.
     */
    private static IncomingCallActivity open(App app) throws Exception {
        Notification n = shadowOf(app.service.get()).getLastForegroundNotification();
        shadowOf(app.app).clearNextStartedActivities();
        n.fullScreenIntent.send();
        Intent i = shadowOf(app.app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
    }
}
