/*
 * Hosts a WebView that serves the bundled index.html from the app's assets and exposes a
 * JavaScript bridge. Through the bridge the page stores the watch location, radius and armed
 * state, raises notifications, and reads the armed flag. Arming through the bridge saves to
 * WatchPrefs, keeps the screen on and starts MonitorService as a foreground service; disarming
 * saves the flag off and stops the service. onResume and onPause toggle AppVisibility so the
 * service can tell when the activity is in front. Location and notification permissions are
 * requested at creation, and page geolocation prompts are answered from the app's own
 * fine-location grant.
 */
package app.tordetra;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Guards loadPage so the page URL is requested at most once per activity instance.
     */
    private boolean pageLoaded;

    /**
     * Page JavaScript sees this as TordeTraNative. Its methods are called on a WebView background
     * thread, not the UI thread.
     */
    private final class Bridge {
        @JavascriptInterface
        public void setWatch(
            String lat,
            String lon,
            String radius,
            String armed
        ) {
            // Arguments arrive as strings and are stored unparsed, and WatchPrefs parses them on
            // read; armed counts as on only for the exact string "1".
            boolean on = "1".equals(armed);
            WatchPrefs.save(MainActivity.this, lat, lon, radius, on);
            // The bridge runs off the UI thread, so syncScreen posts its window-flag change to the
            // UI thread, while syncService runs here directly.
            syncScreen(on);
            syncService(on);
        }

        @JavascriptInterface
        public void notify(String title, String body) {
            // This posts through the same alert path the service uses, with its fixed notification
            // id, so it replaces any alert already showing.
            MonitorService.alert(MainActivity.this, title, body);
        }

        @JavascriptInterface
        public String isArmed() {
            // Returned as "1" or "0" to match the encoding setWatch accepts.
            return WatchPrefs.isArmed(MainActivity.this) ? "1" : "0";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Registered before loadPage runs, because an added interface becomes visible to page
        // script on the next load.
        webView.addJavascriptInterface(new Bridge(), "TordeTraNative");

        // Serves requests under the loader's default domain with the /assets/ path from the APK's
        // assets folder, which matches the URL loadPage opens.
        WebViewAssetLoader assetLoader =
            new WebViewAssetLoader.Builder()
                .addPathHandler(
                    "/assets/",
                    new WebViewAssetLoader.AssetsPathHandler(this)
                )
                .build();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                // The loader returns null for URLs outside its domain and path, letting WebView
                // fetch those normally.
                return assetLoader.shouldInterceptRequest(
                    request.getUrl()
                );
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(
                String origin,
                GeolocationPermissions.Callback callback
            ) {
                // The page's geolocation prompt is answered from the app's Android grant. Passing
                // false for retain means the answer isn't remembered, so each prompt checks again.
                boolean allowed = ContextCompat.checkSelfPermission(
                    MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;
                callback.invoke(origin, allowed, false);
            }
        });

        // Permission results aren't awaited; the page loads right away whether or not they are
        // granted.
        requestNeededPermissions();
        loadPage();
    }

    private void requestNeededPermissions() {
        ArrayList<String> permissions = new ArrayList<>();

        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!permissions.isEmpty()) {
            // Grant results aren't handled in this class; later checks, such as the geolocation
            // prompt, read whatever state the user chose.
            ActivityCompat.requestPermissions(
                this,
                permissions.toArray(new String[0]),
                1
            );
        }
    }

    private void loadPage() {
        if (pageLoaded) {
            return;
        }

        pageLoaded = true;
        webView.loadUrl(
            "https://appassets.androidplatform.net/assets/index.html"
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this is true, MonitorService marks new warnings as seen instead of notifying.
        AppVisibility.visible = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the service stops suppressing alerts as soon as the
        // activity leaves the front.
        AppVisibility.visible = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history; the default back behaviour runs only when there
        // is no page to return to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * FLAG_KEEP_SCREEN_ON only has effect while this window is visible.
     */
    private void syncScreen(boolean on) {
        runOnUiThread(() -> {
            if (on) {
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            } else {
                getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            }
        });
    }

    private void syncService(boolean on) {
        Intent service = new Intent(this, MonitorService.class);

        // Disarming stops the service directly; stopService on a service that isn't running does
        // nothing.
        if (!on) {
            stopService(service);
            return;
        }

        // Start failures are swallowed; the armed flag is already saved, so a later BootReceiver
        // broadcast can still start the service.
        try {
            ContextCompat.startForegroundService(this, service);
        } catch (Exception ignored) {
        }
    }
}
