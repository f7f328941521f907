/*
 * Runs the app once end to end and prints each step instead of asserting: loading the page, arming
 * a watch through the bridge, one MonitorService cycle against the local alerts server, the posted
 * notifications, tapping Stop, and a boot broadcast. It reuses MainActivityTest's webView() and
 * call() and MonitorServiceTest's awaitCycle(), so changes to those helpers change this run. The
 * alerts file, point and radius come from system properties, with defaults.
 */
package app.tordetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Paths;

import nws.NwsStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app on Robolectric, its Android host here, with the NWS stand-in of stubs/.
 * Kept out of the plain test run by its name; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The alerts path is relative to the working directory unless the alerts property names
        // another file.
        NwsStub nws = new NwsStub(Paths.get(System.getProperty("alerts", "stubs/alerts.json")));
        // Must be set before the service starts so its requests go to the local server.
        System.setProperty("nws.api", nws.url());
        System.out.println("NWS stand-in: " + nws.url());

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = MainActivityTest.webView(activity.get());
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("isArmed() = " + MainActivityTest.call(webView, "isArmed"));
        String lat = System.getProperty("lat", "35.47");
        String lon = System.getProperty("lon", "-97.52");
        String radius = System.getProperty("radius", "30");
        // "1" arms the watch, which queues the service start picked up below.
        MainActivityTest.call(webView, "setWatch", lat, lon, radius, "1");
        System.out.println("setWatch(" + lat + ", " + lon + ", " + radius + ", 1), then isArmed() = "
            + MainActivityTest.call(webView, "isArmed"));

        // Pausing and stopping takes the page out of the foreground, since the service posts no
        // alerts while the activity is resumed.
        activity.pause().stop();
        ServiceController<MonitorService> service =
            Robolectric.buildService(MonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        MonitorServiceTest.awaitCycle(service.get());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            // Notifications without actions have a null array, so an empty one is used in its
            // place.
            for (Notification.Action action : posted.actions == null ? new Notification.Action[0] : posted.actions) {
                actions.append(" [").append(action.title).append("]");
            }
            System.out.println("Notification on " + posted.getChannelId() + ": "
                + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }

        // Notification 1 is the ongoing watch, whose first action is Stop; sending it queues a
        // start intent that the next line delivers as start id 2.
        shadowOf(notifications).getNotification(1).actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        System.out.println("Stop tapped, then isArmed() = " + MainActivityTest.call(webView, "isArmed"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The Stop intent was already taken from the queue above, so this shows only what the boot
        // broadcast started; after Stop disarmed the watch, it prints false.
        System.out.println("BOOT_COMPLETED: MonitorService asked for: " + (shadowOf(app).getNextStartedService() != null));
        // Cleanup runs only if every step above succeeded; an exception leaves the service and
        // server running.
        service.destroy();
        nws.stop();
    }
}
