/*
 * Runs as a foreground service whose worker thread polls the National Weather Service
 * active-alerts API every 45 seconds while the watch is armed. Tornado warnings and severe
 * thunderstorm warnings near the saved point become notifications. checkOnce reads the point and
 * radius from WatchPrefs and fetches both feeds; collect keeps features within the radius,
 * measured with GeoMath, and keeps severe thunderstorm warnings only when their text mentions
 * tornado, funnel or rotation. Hits are sorted nearest first, and the nearest unseen id is alerted
 * unless AppVisibility shows the activity in front. Ids are tracked in a "seen" set in WatchPrefs'
 * preferences. A "stop" action disarms and stops the service, and a partial wake lock keeps the
 * CPU running between polls.
 */
package app.tordetra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorService extends Service {
    /**
     * Fixed notification ids: each startForeground call replaces the ongoing notification in
     * place, and every alert reuses ALERT_ID, so a new alert replaces the previous one instead of
     * stacking.
     */
    private static final int ONGOING_ID = 1;
    private static final int ALERT_ID = 2;
    /**
     * Sent as the User-Agent header on each request.
     */
    private static final String UA =
        "TordeTra/1.0 (android weather safety)";

    private Thread worker;
    /**
     * Written on the main thread in onStartCommand and onDestroy and read by the worker thread,
     * hence volatile.
     */
    private volatile boolean running;
    private PowerManager.WakeLock wakeLock;

    /**
     * One matching warning: id for de-duplication, title and area for the notification text, and
     * miles for ordering.
     */
    private static final class Hit {
        String id;
        String title;
        String area;
        double miles;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sent by the ongoing notification's Stop action; disarming first means the worker, the
        // page bridge and BootReceiver all see the watch as off.
        if (intent != null && "stop".equals(intent.getAction())) {
            WatchPrefs.disarm(this);
            running = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Runs on every non-stop start, since a service begun with startForegroundService must
        // enter the foreground promptly; repeated calls only refresh the same notification.
        startForeground(ONGOING_ID, ongoingNotification());
        acquireLock();

        // A repeat start while the thread is alive reuses it. running is set before start so the
        // new loop doesn't exit at once.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(this::loop, "tordetra-monitor");
            worker.start();
        }

        // START_STICKY has the system recreate a killed service with a null intent, which skips
        // the stop branch and starts a new worker.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;

        if (worker != null) {
            // interrupt wakes the worker from Thread.sleep so it returns now rather than up to 45
            // s later.
            worker.interrupt();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    private void loop() {
        // Any failure other than an interrupt, such as malformed JSON, is swallowed and the loop
        // waits the same 45 s before retrying; an interrupt ends the thread.
        while (running) {
            try {
                // The armed flag is re-read on each pass, so disarming from the page pauses checks
                // without restarting the thread.
                if (WatchPrefs.isArmed(this)) {
                    checkOnce();
                }
                Thread.sleep(45_000);
            } catch (InterruptedException stopped) {
                return;
            } catch (Exception ignored) {
                try {
                    Thread.sleep(45_000);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }
    }

    private void checkOnce() throws Exception {
        double lat = WatchPrefs.lat(this);
        double lon = WatchPrefs.lon(this);
        // NaN means no location was saved or it didn't parse, so the pass is skipped.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return;
        }

        double radius = WatchPrefs.radius(this);
        // The nws.api system property points the service at another server, such as a stand-in.
        String api = System.getProperty("nws.api", "https://api.weather.gov");
        // Both queries ask for active, actual (not test) alert messages of a single event type;
        // %20 encodes the space in the event name.
        String tornado =
            api + "/alerts/active" +
            "?status=actual&message_type=alert" +
            "&event=Tornado%20Warning";
        String severe =
            api + "/alerts/active" +
            "?status=actual&message_type=alert" +
            "&event=Severe%20Thunderstorm%20Warning";

        List<Hit> hits = new ArrayList<>();
        // A failed fetch yields an empty string, which collect ignores, so one feed failing
        // doesn't block the other. Only the severe feed is passed true for the tornado-language
        // filter.
        collect(
            hits,
            fetch(tornado),
            lat,
            lon,
            radius,
            false
        );
        collect(
            hits,
            fetch(severe),
            lat,
            lon,
            radius,
            true
        );

        if (hits.isEmpty()) {
            return;
        }

        // Nearest first, so the loop below picks the closest warning not yet notified.
        hits.sort((left, right) ->
            Double.compare(left.miles, right.miles)
        );

        Hit fresh = null;
        for (Hit hit : hits) {
            if (!seen(hit.id)) {
                fresh = hit;
                break;
            }
        }

        // With nothing new, or with the activity in front, every current hit is marked seen so
        // none of them alerts later once the app is in the background.
        if (fresh == null || AppVisibility.visible) {
            for (Hit hit : hits) {
                remember(hit.id);
            }
            return;
        }

        // Only the nearest fresh hit is alerted per pass; other fresh hits stay unseen and can
        // alert on later passes, 45 s apart.
        remember(fresh.id);
        // Distances under 0.2 mi, including the 0 GeoMath returns for a point inside the polygon,
        // count as covering the location; otherwise miles are rounded, so 12.6 becomes "13 mi
        // away."
        String distance = fresh.miles < 0.2
            ? "It covers your location."
            : Math.round(fresh.miles) + " mi away.";
        alert(fresh.title, fresh.area + ". " + distance);
    }

    private void collect(
        List<Hit> output,
        String json,
        double lat,
        double lon,
        double radius,
        boolean requireTornadoLanguage
    ) throws Exception {
        if (json == null || json.isEmpty()) {
            return;
        }

        // Invalid JSON throws here, and the exception propagates up to loop.
        JSONObject collection = new JSONObject(json);
        JSONArray features = collection.optJSONArray("features");
        if (features == null) {
            return;
        }

        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.optJSONObject(i);
            if (feature == null) {
                continue;
            }

            JSONObject props = feature.optJSONObject("properties");
            if (props == null) {
                continue;
            }

            String event = props.optString("event");
            // Event, headline and description are joined and uppercased so the keyword checks
            // below ignore case; missing fields become empty strings through optString.
            String text = (
                event + " " +
                props.optString("headline") + " " +
                props.optString("description")
            ).toUpperCase();

            if (
                requireTornadoLanguage &&
                    !text.contains("TORNADO") &&
                    !text.contains("FUNNEL") &&
                    !text.contains("ROTATION")
            ) {
                continue;
            }

            // Features with no usable geometry get infinite distance, so they fail the radius
            // check for any finite radius.
            double distance = GeoMath.distanceToGeometry(
                lat,
                lon,
                feature.optJSONObject("geometry")
            );
            if (distance > radius) {
                continue;
            }

            // The feature's own id is preferred; without one, event plus area description is used,
            // so repeats of the same warning for the same area share an id.
            String id = feature.optString(
                "id",
                event + ":" +
                    props.optString("areaDesc")
            );
            // EMERGENCY anywhere in the text overrides the title; otherwise the feed decides it,
            // giving "Tornado warning" for the tornado feed and "Tornado possible" for the severe
            // feed.
            String title = text.contains("EMERGENCY")
                ? "Tornado emergency"
                : (
                    requireTornadoLanguage
                        ? "Tornado possible"
                        : "Tornado warning"
                );

            Hit hit = new Hit();
            hit.id = id;
            hit.title = title;
            hit.area = props.optString("areaDesc", "Nearby");
            hit.miles = distance;
            output.add(hit);
        }
    }

    private String fetch(String endpoint) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection)
                new URL(endpoint).openConnection();
            // Connect and read timeouts of 12 s and 20 s keep a stalled request from holding the
            // loop indefinitely.
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("User-Agent", UA);
            connection.setRequestProperty(
                "Accept",
                "application/geo+json, application/json"
            );

            // Non-200 responses, like any exception below, collapse to an empty string, which
            // collect treats as no data.
            if (connection.getResponseCode() != 200) {
                return "";
            }

            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    connection.getInputStream(),
                    StandardCharsets.UTF_8
                )
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped when joining; JSON needs none between tokens, and
                    // newlines inside strings arrive escaped.
                    out.append(line);
                }
            }

            return out.toString();
        } catch (Exception failed) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean seen(String id) {
        // A missing key reads as an empty set, so every id counts as unseen.
        return WatchPrefs.prefs(this)
            .getStringSet("seen", new HashSet<>())
            .contains(id);
    }

    private void remember(String id) {
        SharedPreferences prefs = WatchPrefs.prefs(this);
        // The set is copied before adding, because the set returned by getStringSet must not be
        // modified.
        Set<String> values = new HashSet<>(
            prefs.getStringSet("seen", new HashSet<>())
        );
        values.add(id);

        // Past 300 ids the whole history is cleared, including the id just added, which keeps
        // storage bounded; after a clear, warnings that are still active can alert again.
        if (values.size() > 300) {
            values.clear();
        }

        prefs.edit().putStringSet("seen", values).apply();
    }

    /**
     * createNotificationChannel leaves an existing channel's importance as it is, so calling this
     * on every onCreate keeps user changes.
     */
    private void ensureChannels() {
        NotificationManager manager =
            getSystemService(NotificationManager.class);

        NotificationChannel monitor = new NotificationChannel(
            "watch",
            "Monitoring",
            NotificationManager.IMPORTANCE_LOW
        );
        monitor.setDescription(
            "Shown while Hook Echo is armed"
        );

        NotificationChannel alerts = new NotificationChannel(
            "alerts",
            "Tornado warnings",
            NotificationManager.IMPORTANCE_HIGH
        );
        alerts.setDescription(
            "A tornado threat entered your radius"
        );
        alerts.enableVibration(true);

        manager.createNotificationChannel(monitor);
        manager.createNotificationChannel(alerts);
    }

    /**
     * The low-importance, ongoing notification the foreground service shows; tapping it opens the
     * activity, and its Stop action sends the "stop" intent handled in onStartCommand.
     */
    private Notification ongoingNotification() {
        return new NotificationCompat.Builder(
            this,
            "watch"
        )
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Hook Echo is watching")
            .setContentText(
                "Checking National Weather Service tornado warnings"
            )
            .setOngoing(true)
            .setContentIntent(openApp())
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop",
                stopIntent()
            )
            .build();
    }

    /**
     * Static so the page bridge can post alerts when the service isn't running; the channel is
     * created here if missing, because the service's onCreate may never have run.
     */
    static void alert(
        Context context,
        String title,
        String body
    ) {
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);

        if (
            manager.getNotificationChannel("alerts") == null
        ) {
            NotificationChannel alerts = new NotificationChannel(
                "alerts",
                "Tornado warnings",
                NotificationManager.IMPORTANCE_HIGH
            );
            alerts.enableVibration(true);
            manager.createNotificationChannel(alerts);
        }

        Intent open = new Intent(
            context,
            MainActivity.class
        ).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // Request code 0 with the same SINGLE_TOP intent as openApp means both resolve to one
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent click = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE
        );

        manager.notify(
            ALERT_ID,
            new NotificationCompat.Builder(
                context,
                "alerts"
            )
                .setSmallIcon(
                    android.R.drawable.ic_dialog_alert
                )
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(
                    new NotificationCompat.BigTextStyle()
                        .bigText(body)
                )
                .setPriority(
                    NotificationCompat.PRIORITY_MAX
                )
                .setCategory(
                    NotificationCompat.CATEGORY_ALARM
                )
                .setAutoCancel(true)
                .setContentIntent(click)
                .build()
        );
    }

    private void alert(String title, String body) {
        alert(this, title, body);
    }

    private PendingIntent openApp() {
        Intent open = new Intent(
            this,
            MainActivity.class
        ).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        return PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    private PendingIntent stopIntent() {
        Intent stop = new Intent(
            this,
            MonitorService.class
        ).setAction("stop");

        // Request code 1 keeps this separate from openApp's PendingIntent; its "stop" action is
        // handled at the top of onStartCommand.
        return PendingIntent.getService(
            this,
            1,
            stop,
            PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void acquireLock() {
        // Returning early avoids replacing a held lock with a second one on repeated starts.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }

        PowerManager manager =
            getSystemService(PowerManager.class);
        wakeLock = manager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "tordetra:monitor"
        );
        // Not reference counted, so one release in onDestroy frees it however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        // The 6-hour timeout (6 × 60 × 60 × 1000 ms) releases the lock even if onDestroy never
        // runs; the next onStartCommand after expiry finds it not held and acquires a fresh one.
        wakeLock.acquire(6L * 60L * 60L * 1000L);
    }
}
