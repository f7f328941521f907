/*
 * On any broadcast it receives, it starts MonitorService as a foreground service, but only when
 * WatchPrefs says the watch is armed.
 */
package app.tordetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WatchPrefs.isArmed(context)) {
            return;
        }
        // Any exception from starting the service is swallowed, so a failed start still lets the
        // receiver return normally.
        try {
            ContextCompat.startForegroundService(
                context,
                new Intent(context, MonitorService.class)
            );
        } catch (Exception ignored) {
        }
    }
}
