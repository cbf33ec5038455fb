/*
 * Robolectric tests for MainActivity's WebView shell. They cover the launch, the copying of
 * bundled files, how requests for the app host are served, how links are routed, the
 * "AndroidNative" JavaScript bridge, status bar handling, the back button and the lifecycle.
 * Static helpers reach through the view tree and Robolectric shadows to the WebView, its client
 * and the bridge; BackgroundUpdateTest and AppStart reuse webViewOf, clientOf, body, read and
 * write. Bridge effects on the window are checked only after idling the main looper, where those
 * changes get posted.
 */
package ru.mirinex.mathapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView webViewOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the layout: the content frame's first child is a ViewGroup whose first child
        // is the WebView; another layout gives a ClassCastException or the wrong view.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static WebViewClient clientOf(Activity activity) {
        // The shadow keeps the client set on the WebView, so tests can call shouldInterceptRequest
        // and shouldOverrideUrlLoading directly without a real browser engine.
        return shadowOf(webViewOf(activity)).getWebViewClient();
    }

    static String body(WebResourceResponse response) throws IOException {
        // Reads and so consumes the response stream, so each response can be read only once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static MainActivity.WebAppInterface bridgeOf(Activity activity) {
        // Looks the bridge up by the name it is registered under, the same name the injected page
        // script uses.
        return (MainActivity.WebAppInterface) shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidNative");
    }

    private static WindowInsetsControllerCompat insetsOf(Activity activity) {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    private static boolean statusBarVisible(Activity activity) {
        // Visibility comes from the decor view's root insets, which reflect hide and show calls
        // made through the insets controller.
        return activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, where the bridge posts its window
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launchLoadsStartPageWithBridgeAndCopiesBundledFiles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(webViewOf(activity));
        assertEquals("https://local-app.example/index.html", webView.getLastLoadedUrl());
        assertNotNull(webView.getJavascriptInterface("AndroidNative"));
        // The first launch copies the bundled files into files/web_platform.
        assertTrue(new File(activity.getFilesDir(), "web_platform/index.html").length() > 0);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue(insetsOf(activity).isAppearanceLightStatusBars());
    }

    @Test
    public void bundledFilesReplaceTheCacheOnlyWhenTheBundleIsNewer() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File index = new File(activity.getFilesDir(), "web_platform/index.html");
        String bundled = read(index);
        // Stands in for a copy the sync fetched; a relaunch with an unchanged bundled_version_code
        // must keep it.
        write(index, "<html>synced</html>");

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("<html>synced</html>", read(index));

        // Storing another bundled_version_code makes the next launch copy the bundle back over the
        // synced file.
        activity.getSharedPreferences("MiriNexPrefs", Context.MODE_PRIVATE).edit()
                .putInt("bundled_version_code", 2).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(bundled, read(index));
    }

    @Test
    public void platformHostIsServedFromCacheThenBundleWithBridgeInIndex() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        WebViewClient client = clientOf(activity);
        File dir = new File(activity.getFilesDir(), "web_platform");
        // Written after launch, so serving reads the cache at request time rather than at startup.
        write(new File(dir, "index.html"),
                "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>cached</body></html>");
        write(new File(dir, "style.css"), "body{}");

        // The bare root path is served as index.html.
        WebResourceResponse index = client.shouldInterceptRequest(webView, "https://local-app.example/");
        assertEquals("text/html", index.getMimeType());
        String html = body(index);
        assertTrue(html.contains("cached"));
        // The app-version meta and a script defining window.AndroidNative are injected right after
        // <head>.
        assertTrue(html.contains("<head>\n<meta name=\"app-version\" content=\"1.2.0\">\n<script>"));
        assertTrue(html.contains("window.AndroidNative"));
        // An existing viewport meta gets ", viewport-fit=cover" appended to its content.
        assertTrue(html.contains("content=\"width=device-width, viewport-fit=cover\""));

        // The query string is ignored when finding the file, and the MIME type follows the
        // extension.
        WebResourceResponse css = client.shouldInterceptRequest(webView, "https://local-app.example/style.css?v=1");
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{}", body(css));

        // With no cached index.html, the bundled one is served, and it gets the same bridge
        // injection.
        new File(dir, "index.html").delete();
        String bundled = body(client.shouldInterceptRequest(webView, "https://local-app.example/index.html"));
        assertTrue(bundled.contains("<h1>MiriNex</h1>"));
        assertTrue(bundled.contains("window.AndroidNative"));
    }

    @Test
    public void parentPathsAndOtherHostsAreNotServed() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        WebViewClient client = clientOf(activity);
        // Sits one level above web_platform, so a "../" path would reach it if parent paths were
        // resolved.
        write(new File(activity.getFilesDir(), "secret.txt"), "secret");

        assertNull(client.shouldInterceptRequest(webView, "https://local-app.example/../secret.txt"));
        assertNull(client.shouldInterceptRequest(webView, "https://other.example/index.html"));
    }

    @Test
    public void linksStayInTheWebViewOrOpenTheirApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        WebViewClient client = clientOf(activity);
        ShadowActivity started = shadowOf(activity);

        // Returning false lets the WebView load the URL itself: pages on the app host, javascript:
        // URLs and the empty string, and none of them starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://local-app.example/terms.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "javascript:void(0)"));
        assertFalse(client.shouldOverrideUrlLoading(webView, ""));
        assertNull(started.getNextStartedActivity());

        // Other web hosts open outside through a browsable ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        Intent browser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/page", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:team@example.org"));
        Intent mail = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:team@example.org", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scan;component=com.example.scan/.Scan;end"));
        Intent intent = started.getNextStartedActivity();
        assertEquals("zxing://scan/", intent.getDataString());
        assertEquals("com.example.scan", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());

        // The bridge posts the start to the main thread, so the intent only appears after idling.
        bridgeOf(activity).openExternalUrl("https://example.org/help");
        idle();
        assertEquals("https://example.org/help", started.getNextStartedActivity().getDataString());
    }

    @Test
    public void bridgeVibrationIsClamped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // The duration is clamped to 15..1000 ms: 0 becomes 15 and 5000 becomes 1000.
        bridgeOf(activity).vibrate(0);
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
        bridgeOf(activity).vibrate(5000);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void bridgeStatusBarIconsFollowThePageColour() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WebAppInterface bridge = bridgeOf(activity);

        bridge.setLightStatusBar(false);
        idle();
        assertFalse(insetsOf(activity).isAppearanceLightStatusBars());
        // Icon style follows the colour's lightness: "#fff" is light and "#000" dark. A 5% black
        // is still light, so alpha counts, not just RGB.
        bridge.setStatusBarColor("#fff");
        idle();
        assertTrue(insetsOf(activity).isAppearanceLightStatusBars());
        bridge.setStatusBarColor("#000");
        idle();
        assertFalse(insetsOf(activity).isAppearanceLightStatusBars());
        bridge.setStatusBarColor("rgba(0,0,0,0.05)");
        idle();
        assertTrue(insetsOf(activity).isAppearanceLightStatusBars());
    }

    @Test
    public void bridgeImmersiveModeHidesStatusBarUntilTurnedOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WebAppInterface bridge = bridgeOf(activity);
        bridge.setStatusBarColor("#000");

        bridge.setImmersiveMode(true);
        idle();
        assertFalse(statusBarVisible(activity));
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                insetsOf(activity).getSystemBarsBehavior());

        // Showing the bar by hand and then regaining focus must hide it again while immersive mode
        // is on.
        insetsOf(activity).show(WindowInsets.Type.statusBars());
        idle();
        activity.onWindowFocusChanged(true);
        idle();
        assertFalse(statusBarVisible(activity));
        bridge.setStatusBarColor("#fff");

        // Turning immersive mode off shows the bar and restores the default behaviour; the icons
        // are expected to match "#000", not the "#fff" set while immersive.
        bridge.setImmersiveMode(false);
        idle();
        assertTrue(statusBarVisible(activity));
        assertFalse(insetsOf(activity).isAppearanceLightStatusBars());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT, insetsOf(activity).getSystemBarsBehavior());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(webViewOf(activity));

        webView.pushEntryToHistory("https://local-app.example/index.html");
        webView.pushEntryToHistory("https://local-app.example/terms.html");
        // With two history entries back goes back once and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, back finishes the activity, and goBack is not called again.
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        // setup() runs create, start and resume, so the WebView has already been resumed; pause
        // and destroy must also be passed on to it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView webView = shadowOf(webViewOf(controller.get()));
        assertTrue(webView.wasOnResumeCalled());

        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(webView.wasDestroyCalled());
    }
}
