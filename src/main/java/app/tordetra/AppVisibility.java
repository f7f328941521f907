/*
 * Cross-thread flag, true while MainActivity is resumed; MonitorService's worker reads it.
 */
package app.tordetra;

final class AppVisibility {
    static volatile boolean visible;

    private AppVisibility() {
    }
}
