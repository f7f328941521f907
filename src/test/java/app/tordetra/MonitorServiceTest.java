/*
 * Runs MonitorService's worker against a local HTTP server that serves GeoJSON alerts from a temp
 * file, and checks which notification, if any, each poll posts. Before each test the server URL
 * goes into the nws.api system property, the app is marked not visible, and an armed watch at
 * 35.0, -97.0 with a 30 mile radius is saved. cycle() then writes the features, starts the service
 * as Android would, waits for one poll, destroys the service and reads notification 2 back as
 * "title: text (channel)". Other tests cover the Stop action, the boot receiver and GeoMath's
 * distance.
 */
package app.tordetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import nws.NwsStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private Path alerts;
    private NwsStub nws;

    @Before
    public void startStandIn() throws Exception {
        // A fresh file per test; each cycle overwrites it, and the server reads it again on every
        // request.
        alerts = Files.createTempFile("alerts", ".json");
        nws = new NwsStub(alerts);
        // Set before any service starts, so the worker's requests go to the local server.
        System.setProperty("nws.api", nws.url());
        // Starts each test with the app not visible, so cycles post alerts; the test opening
        // MainActivity shows nothing is posted while it is resumed.
        AppVisibility.visible = false;
        WatchPrefs.save(app, "35.0", "-97.0", "30", true);
    }

    @After
    public void stopStandIn() {
        nws.stop();
    }

    /** A square warning 0.2° of latitude tall, 0.1° of longitude wide from west; the point is 35, -97. */
    static String warning(String area, String event, String text, double west) {
        // Locale.ROOT keeps a dot as the decimal mark, which the JSON needs. The area doubles as
        // the alert id, so the seen set holds area names. With west -97.05 the square spans -97.05
        // to -96.95 and holds the point; with west -96.8 its nearest edge is 0.2° east of it.
        return String.format(Locale.ROOT, "{\"id\":\"%s\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
            + "[[[%f,34.9],[%f,34.9],[%f,35.1],[%f,35.1],[%f,34.9]]]},\"properties\":{\"status\":\"Actual\","
            + "\"messageType\":\"Alert\",\"event\":\"%s\",\"areaDesc\":\"%s\",\"description\":\"%s\"}}",
            area, west, west + 0.1, west + 0.1, west, west, event, area, text);
    }

    static String tornado(String area, double west) {
        return warning(area, "Tornado Warning", "", west);
    }

    /** Starts the service as Android does, lets its worker run one cycle, and gives the alert it posted. */
    private String cycle(String... features) throws Exception {
        // With no features this still writes a valid, empty collection.
        Files.writeString(alerts, "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", features) + "]}");
        // Cancelling first keeps an alert from an earlier cycle from being read as this cycle's.
        notifications.cancel(2);
        ServiceController<MonitorService> service =
            Robolectric.buildService(MonitorService.class, new Intent(app, MonitorService.class)).create().startCommand(0, 1);
        // The service is destroyed only after the wait, so every cycle starts a new service
        // reading the current prefs.
        awaitCycle(service.get());
        service.destroy();
        Notification alert = shadowOf(notifications).getNotification(2);
        // Null when the cycle posted nothing.
        return alert == null ? null : alert.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
            + alert.extras.getCharSequence(Notification.EXTRA_TEXT) + " (" + alert.getChannelId() + ")";
    }

    /** Waits until the service's worker has run its first cycle and sleeps until the next. */
    static void awaitCycle(MonitorService service) throws Exception {
        // Reads the private field named worker by reflection, so renaming that field or changing
        // its type breaks this helper.
        Field field = MonitorService.class.getDeclaredField("worker");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(service);
        // Polls every 10 ms up to 2000 times, about 20 seconds, and takes TIMED_WAITING as the
        // worker sleeping after its cycle; on timeout it returns quietly and the caller's
        // assertion fails instead.
        for (int i = 0; i < 2000 && worker.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);
        }
    }

    private Set<String> seen() {
        // An empty set stands in when nothing has been stored yet.
        return WatchPrefs.prefs(app).getStringSet("seen", new HashSet<>());
    }

    @Test
    public void alertsForTheNearestTornadoWarningWithinTheRadius() throws Exception {
        assertEquals("Tornado warning: Cleveland. It covers your location. (alerts)", cycle(tornado("Cleveland", -97.05)));
        // 0.2° of longitude east at 35° N is 11.3 mi; 1° is 56.6 mi, beyond the 30 mi radius.
        assertEquals("Tornado warning: Pottawatomie. 11 mi away. (alerts)",
            cycle(tornado("Tulsa", -96.0), tornado("Seminole", -96.6), tornado("Pottawatomie", -96.8)));
        // Tulsa alone is 56.6 mi away, past the radius, so nothing is posted.
        assertNull(cycle(tornado("Tulsa", -96.0)));
    }

    @Test
    public void severeStormsCountOnlyWithTornadoLanguage() throws Exception {
        // A severe thunderstorm warning posts only when its text speaks of a tornado, here a
        // funnel cloud; a tornado warning whose text says TORNADO EMERGENCY gets the emergency
        // title.
        assertNull(cycle(warning("Hail", "Severe Thunderstorm Warning", "Golf ball size hail.", -97.05)));
        assertEquals("Tornado possible: Funnel. It covers your location. (alerts)",
            cycle(warning("Funnel", "Severe Thunderstorm Warning", "A funnel cloud was seen.", -97.05)));
        assertEquals("Tornado emergency: Moore. It covers your location. (alerts)",
            cycle(warning("Moore", "Tornado Warning", "TORNADO EMERGENCY for Moore.", -97.05)));
    }

    @Test
    public void seenWarningsStayQuietAndNothingIsPostedWhileTheAppIsOpen() throws Exception {
        assertEquals("Tornado warning: Cleveland. It covers your location. (alerts)", cycle(tornado("Cleveland", -97.05)));
        // The same id a second time posts nothing, because the first cycle stored it as seen.
        assertNull(cycle(tornado("Cleveland", -97.05)));

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // With the activity resumed nothing is posted, yet both ids are stored as seen, so after
        // pause the same warnings stay quiet too.
        assertNull(cycle(tornado("Logan", -97.05), tornado("Lincoln", -96.8)));
        assertTrue(seen().contains("Logan") && seen().contains("Lincoln"));
        activity.pause();
        assertNull(cycle(tornado("Logan", -97.05), tornado("Lincoln", -96.8)));

        // Past 300 remembered ids the set starts again.
        Set<String> many = new HashSet<>();
        // The set holds exactly 300 ids; after the Kay cycle it is empty, so Kay itself is not
        // kept either.
        for (int i = 0; i < 300; i++) {
            many.add("old" + i);
        }
        WatchPrefs.prefs(app).edit().putStringSet("seen", many).apply();
        assertEquals("Tornado warning: Kay. It covers your location. (alerts)", cycle(tornado("Kay", -97.05)));
        assertTrue(seen().isEmpty());
    }

    @Test
    public void aMissingPointSkipsTheCycleAndABadRadiusMeansForty() throws Exception {
        WatchPrefs.save(app, "", "-97.0", "30", true);
        // An empty latitude, then a non-numeric longitude, each skips the cycle before any
        // request, which the zero request count proves across both.
        assertNull(cycle(tornado("Cleveland", -97.05)));
        WatchPrefs.save(app, "35.0", "west", "30", true);
        assertNull(cycle(tornado("Cleveland", -97.05)));
        assertEquals(0, nws.requests.get());

        // 0.6° of longitude east is 34 mi.
        WatchPrefs.save(app, "35.0", "-97.0", "", true);
        // 34 mi is past 30 but within 40, so a posted alert shows the empty and the non-numeric
        // radius both fall back to 40.
        assertEquals("Tornado warning: Grady. 34 mi away. (alerts)", cycle(tornado("Grady", -96.4)));
        WatchPrefs.save(app, "35.0", "-97.0", "far", true);
        assertEquals("Tornado warning: Caddo. 34 mi away. (alerts)", cycle(tornado("Caddo", -96.4)));
    }

    @Test
    public void stopActionDisarmsAndRemovesTheOngoingNotification() throws Exception {
        ServiceController<MonitorService> service =
            Robolectric.buildService(MonitorService.class, new Intent(app, MonitorService.class)).create().startCommand(0, 1);
        // Starting the service alone posts the ongoing notification with id 1, whose first action
        // is Stop; no cycle is awaited here.
        Notification ongoing = shadowOf(notifications).getNotification(1);
        assertEquals("Hook Echo is watching", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stop", ongoing.actions[0].title.toString());

        ongoing.actions[0].actionIntent.send();
        // The Stop action starts the service again, so the queued intent is delivered as start id
        // 2; handling it disarms, stops the service and removes notification 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(!WatchPrefs.isArmed(app) && shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(1));
        service.destroy();
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenArmed() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver; the first broadcast starts the service
        // because @Before saved the watch armed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        WatchPrefs.disarm(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void distanceTakesTheNearestPartAndNoneForOtherShapes() throws Exception {
        // A MultiPolygon made from the 1° and 0.2° squares: the distance is to the nearer part,
        // 11.3 mi within 0.05.
        JSONObject parts = new JSONObject("{\"type\":\"MultiPolygon\",\"coordinates\":[" + new JSONObject(tornado("a", -96.0))
            .getJSONObject("geometry").getJSONArray("coordinates") + "," + new JSONObject(tornado("b", -96.8))
            .getJSONObject("geometry").getJSONArray("coordinates") + "]}");
        assertEquals(11.3, GeoMath.distanceToGeometry(35, -97, parts), 0.05);
        // Null and any geometry other than a polygon give positive infinity, which is farther than
        // every radius.
        assertEquals(Double.POSITIVE_INFINITY, GeoMath.distanceToGeometry(35, -97, null), 0);
        assertEquals(Double.POSITIVE_INFINITY,
            GeoMath.distanceToGeometry(35, -97, new JSONObject("{\"type\":\"Point\",\"coordinates\":[-97,35]}")), 0);
    }
}
