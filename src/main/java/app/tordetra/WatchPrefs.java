/*
 * Wraps the private "tordetra" SharedPreferences that MainActivity, MonitorService and
 * BootReceiver share. It holds the watch point and radius as the strings the page supplied, the
 * armed flag, and the "seen" id set that MonitorService keeps under the same name. Writes use
 * apply, so reads in this process see them at once while the disk write happens asynchronously.
 */
package app.tordetra;

import android.content.Context;
import android.content.SharedPreferences;

final class WatchPrefs {
    private static final String NAME = "tordetra";

    private WatchPrefs() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static void save(
        Context context,
        String lat,
        String lon,
        String radius,
        boolean armed
    ) {
        prefs(context)
            .edit()
            .putString("lat", lat)
            .putString("lon", lon)
            .putString("radius", radius)
            .putBoolean("armed", armed)
            .apply();
    }

    static void disarm(Context context) {
        prefs(context)
            .edit()
            .putBoolean("armed", false)
            .apply();
    }

    static boolean isArmed(Context context) {
        return prefs(context).getBoolean("armed", false);
    }

    static double lat(Context context) {
        return parse(prefs(context).getString("lat", ""));
    }

    static double lon(Context context) {
        return parse(prefs(context).getString("lon", ""));
    }

    static double radius(Context context) {
        double value = parse(
            prefs(context).getString("radius", "")
        );
        // A missing, unparsable, zero or negative radius falls back to 40 miles; NaN also fails
        // the value > 0 test.
        return value > 0 ? value : 40;
    }

    /**
     * Empty or malformed text gives NaN instead of throwing, which checkOnce treats as having no
     * location.
     */
    private static double parse(String value) {
        if (value == null || value.isEmpty()) {
            return Double.NaN;
        }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException invalid) {
            return Double.NaN;
        }
    }
}
