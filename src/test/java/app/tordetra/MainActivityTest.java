/*
 * Drives MainActivity under Robolectric and checks, through the shadows of its activity, WebView
 * and application, what the app does at start, on back, when the page script calls the native
 * bridge, and when the page asks for location. Most tests call open(), which builds and resumes
 * the activity and keeps its WebView. Permissions meant to count at start are granted before
 * open(), since the request is made during setup. The static webView() and call() helpers are also
 * used by StartExample.
 */
package app.tordetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application Robolectric builds for the running test; granted permissions and started or
     * stopped services are recorded on its shadow and read back by the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    private void open() {
        // setup() runs create, start, resume and makes the activity visible, so the page load and
        // the permission request have already happened when it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = webView(activity);
    }

    static WebView webView(Activity activity) {
        // Expects the WebView to be the first child of the content frame; any other view there
        // fails this cast with ClassCastException.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the registered bridge as the page script does. */
    static Object call(WebView webView, String name, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("TordeTraNative");
        // Matching is by name only and the first declared method with that name wins, so an
        // overloaded bridge method cannot be chosen reliably.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // The strings become the arguments one for one, so their count must equal the
                // method's parameter count or invoke throws IllegalArgumentException; an exception
                // thrown inside the method arrives wrapped in InvocationTargetException.
                return method.invoke(bridge, (Object[]) args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void opensThePageAndAsksForBothPermissionsAtOnce() throws Exception {
        open();
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(webView).getLastLoadedUrl());
        // The bridge answers with the strings "0" and "1", not a boolean, and a fresh install
        // starts disarmed.
        assertEquals("0", call(webView, "isArmed"));
        // Both permissions go in a single request, fine location first, which the array comparison
        // holds to.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
            request.requestedPermissions);
    }

    @Test
    public void asksNothingWhenBothAreGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        open();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        open();
        // With history, back calls goBack once and keeps the activity; without it, back finishes
        // the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void servesThePageFromAssetsAndNothingElse() throws Exception {
        open();
        // Robolectric's WebView fetches nothing, so the test asks the client directly for the
        // loaded URL and compares the bytes with the asset file, read relative to the working
        // directory.
        byte[] page = shadowOf(webView).getWebViewClient()
            .shouldInterceptRequest(webView, request(shadowOf(webView).getLastLoadedUrl()))
            .getData().readAllBytes();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), page);
        // A null answer leaves the request to the WebView itself, so the client serves only the
        // page and lets weather API requests through.
        assertNull(shadowOf(webView).getWebViewClient()
            .shouldInterceptRequest(webView, request("https://api.weather.gov/alerts/active")));
    }

    private static WebResourceRequest request(String url) {
        // Every proxied method returns the same Uri, so the client may call only getUrl(); a call
        // to another method, such as isForMainFrame(), would fail on the return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void armKeepsRawTextScreenOnAndStartsTheServiceDisarmUndoesIt() throws Exception {
        open();
        // The leading space in the longitude and the empty radius are stored as given, so setWatch
        // neither trims nor checks; MonitorServiceTest shows how such values are read later.
        call(webView, "setWatch", "35.47", " -97.52", "", "1");
        assertEquals(" -97.52", WatchPrefs.prefs(app).getString("lon", null));
        assertEquals("", WatchPrefs.prefs(app).getString("radius", null));
        assertEquals("1", call(webView, "isArmed"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // getNextStartedService() takes the intent off the shadow's queue, so each start is seen
        // once.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The last argument "0" disarms whatever the other values are; disarming clears the
        // keep-screen-on flag and stops the service.
        call(webView, "setWatch", "35.47", "-97.52", "30", "0");
        assertEquals("0", call(webView, "isArmed"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notifyPostsAnAlertThatOpensTheApp() throws Exception {
        open();
        call(webView, "notify", "Tornado warning", "Cleveland. It covers your location.");
        // Alerts use notification id 2 on channel "alerts"; MonitorServiceTest shows id 1 is the
        // ongoing watch notification.
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("alerts", alert.getChannelId());
        assertEquals("Tornado warning", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Cleveland. It covers your location.", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pageLocationFollowsTheFineLocationGrant() {
        open();
        // Slot 0 records the answer before fine location is granted and slot 1 the answer after,
        // so false then true shows the grant is checked at each prompt, not once at start.
        boolean[] allowed = new boolean[2];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("o", (origin, allow, retain) -> allowed[0] = allow);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("o", (origin, allow, retain) -> allowed[1] = allow);
        assertArrayEquals(new boolean[] {false, true}, allowed);
    }
}
