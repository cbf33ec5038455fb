/*
 * Runs a web app inside a full-screen WebView and serves every request for a fixed virtual host
 * from an on-device copy of its files. Requests to that host are answered from internal storage
 * first, then from the APK's bundled assets, then by downloading the file from the remote base URL
 * and caching it. At startup, bundled assets are copied into internal storage, overwriting the
 * copies when the stored bundle version code is lower than the current one. A background thread
 * then refreshes the cache, either from a Git Trees listing compared by SHA or by conditional
 * ETag/Last-Modified requests. A JavaScript bridge named AndroidNative, plus a script injected
 * into each page, lets the page vibrate, open outside links and control the status bar and
 * immersive mode.
 */
package ru.mirinex.mathapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity that owns the WebView, the cache directory and the preference store. The UI
 * fields are set in onCreate and later changed by bridge callbacks posted to the main thread. The
 * sync helpers run on a separate background thread.
 */
public class MainActivity extends Activity {

/**
 * All native log lines use this tag; web console output is logged under its own tag in
 * onConsoleMessage.
 */
private static final String TAG = "MiriNexApp";
/**
 * The page sees this value through getAppVersion on the bridge, through window.APP_VERSION set by
 * BRIDGE_JS and through the app-version meta tag injected into index.html. It is also sent in the
 * User-Agent header of every sync request.
 */
private static final String APP_VERSION = "1.2.0";
// Current Android WebView numeric bundle version.
private static final int APP_VERSION_CODE = 3;
/**
 * One preference file holds bundled_version_code plus per-file keys prefixed sha_, etag_ and lm_.
 * Each per-file key uses the path relative to the cache root.
 */
private static final String PREFS_NAME = "MiriNexPrefs";
/**
 * Virtual host used by the start URL. handleResourceIntercept answers only requests whose host
 * equals this value, ignoring case. A request that no local or remote source can satisfy falls
 * through to the WebView's normal network loading.
 */
private static final String HOST_DOMAIN = "local-app.example";
/**
 * Remote base for downloads, which can be overridden with a system property. Relative paths are
 * appended straight after it, so the value has to end with a slash, as the default does.
 */
private static final String PLATFORM_BASE_URL = System.getProperty("mirinex.platform.url", "https://platform-site.example/");
/**
 * Recursive Git Trees listing whose JSON "tree" array of blob entries, each with a path and a sha,
 * drives syncWithRepoTree. It can be overridden with a system property.
 */
private static final String GITHUB_TREE_API = System.getProperty("mirinex.tree.url", "https://api.github.com/repos/example-owner/example-repo/git/trees/main?recursive=1");

// Files that must NEVER be cached locally or fetched remotely by the WebView
private static final Set<String> EXCLUDED_FILES = new HashSet<>(Arrays.asList(
    "MiriNex.apk", "icon-192.png", "favicon.png", "apple-touch-icon.png"
));

// Files synced one by one (ETag / Last-Modified) when the GitHub Tree API is unavailable
private static final String[] FALLBACK_FILES = new String[]{
    "index.html",
    "style.css",
    "script.js",
    "draft-canvas.js",
    "task-generator.js",
    "oge-1-5-generator.js",
    "oge-sheets.js",
    "privacy.html",
    "terms.html",
    "icon-512.png",
    "manifest.json",
    "app-version.json"
};

// Interface exposing native Android capabilities to Javascript as window.AndroidNative
public class WebAppInterface {
    /**
     * Null when the system has no vibrator service; vibrate then returns without doing anything.
     */
    private final Vibrator vibrator;

    public WebAppInterface(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Clamps the duration before vibrating, so 0 or a negative value becomes 15 ms and 2500
     * becomes 1000 ms. On API 26 and above it builds a one-shot VibrationEffect through
     * reflection, using amplitude -1, which VibrationEffect defines as DEFAULT_AMPLITUDE. If any
     * reflective step throws, it uses the legacy vibrate(long) call instead.
     */
    @JavascriptInterface
    public void vibrate(long durationMs) {
        if (vibrator == null) return;
        if (!vibrator.hasVibrator()) return;
        
        if (durationMs <= 0) {
            durationMs = 15; // Subtle default tap vibration
        } else if (durationMs > 1000) {
            durationMs = 1000; // Cap to 1 second maximum
        }

        // A successful reflective call returns early. The legacy call below therefore runs only
        // below API 26 or after the reflection path threw.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Safe reflection-based invocation to avoid compiler errors if VibrationEffect is missing
                Class<?> vibrationEffectClass = Class.forName("android.os.VibrationEffect");
                java.lang.reflect.Method createOneShotMethod = vibrationEffectClass.getMethod("createOneShot", long.class, int.class);
                // The static factory is invoked with a null receiver; the long and int arguments
                // are autoboxed to match the signature passed to getMethod.
                Object effect = createOneShotMethod.invoke(null, durationMs, -1);
                
                java.lang.reflect.Method vibrateMethod = vibrator.getClass().getMethod("vibrate", vibrationEffectClass);
                vibrateMethod.invoke(vibrator, effect);
                return;
            }
        } catch (Throwable ignored) {
            // Reflection safety fallback (if VibrationEffect is unsupported or unavailable)
        }

        // Fallback for Android API < 26 or failed reflection
        try {
            // Errors are logged and not thrown back across the JavaScript bridge to the page.
            vibrator.vibrate(durationMs);
        } catch (Throwable ex) {
            Log.e(TAG, "Vibrate error: " + ex.getMessage());
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, so every window change is posted
     * to mainHandler. insetsController is checked inside the Runnable because its value is read
     * when the Runnable runs, not when it is posted.
     */
    @JavascriptInterface
    public void setAppearanceLightStatusBars(final boolean isLight) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (insetsController != null) {
                    insetsController.setAppearanceLightStatusBars(isLight);
                }
            }
        });
    }

    /**
     * Alias of setAppearanceLightStatusBars, so pages that call either name get the same result.
     * BRIDGE_JS defines window wrappers for both names.
     */
    @JavascriptInterface
    public void setLightStatusBar(boolean isLight) {
        setAppearanceLightStatusBars(isLight);
    }

    /**
     * Leaves the bar colour unchanged and only chooses icon contrast from the luma of the colour.
     * For "#1e88e5": 0.299·30 + 0.587·136 + 0.114·229 ≈ 114.9, and 114.9 / 255 ≈ 0.45, which is
     * not above 0.55. Light appearance is therefore switched off and the icons stay light. A
     * string that cannot be parsed becomes white (luma 1.0), which gives dark icons.
     */
    @JavascriptInterface
    public void setStatusBarColor(final String colorStr) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int color = parseColorString(colorStr);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    // Luma calculation
                    double luma = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
                    // Set light status bars if background is light (luma > 0.55)
                    if (insetsController != null) {
                        // A light appearance means dark icons: white (luma 1.0) gives true and
                        // black (luma 0) gives false.
                        insetsController.setAppearanceLightStatusBars(luma > 0.55);
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Posted to the main thread because applyImmersiveMode reads and writes the saved immersive
     * state and the window insets controller.
     */
    @JavascriptInterface
    public void setImmersiveMode(final boolean enabled) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                applyImmersiveMode(enabled);
            }
        });
    }

    /**
     * Goes through the same handleUrlNavigation used for link clicks, and its boolean result is
     * ignored here. URLs that method declines, such as the platform host or javascript:, data:,
     * blob: and file: URLs, are not loaded by this path.
     */
    @JavascriptInterface
    public void openExternalUrl(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleUrlNavigation(webView, url);
            }
        });
    }

    @JavascriptInterface
    public String getAppVersion() {
        return APP_VERSION;
    }

    /**
     * Same integer that ensureInitialAssets stores as bundled_version_code, so the page can
     * compare bundle versions as numbers.
     */
    @JavascriptInterface
    public int getAppVersionCode() {
        return APP_VERSION_CODE;
    }
}

/**
 * Self-invoking script that runs at page start and page finish and is also inlined into the head
 * of index.html, so it can run several times per page. It replaces navigator.vibrate with a call
 * that uses a number or the first array element: [40, 20, 40] vibrates for 40 ms, and any other
 * argument gives 15 ms. Its window.open resolves the URL against the current page. A host other
 * than HOST_DOMAIN goes to the native openExternalUrl, other string URLs replace the current
 * location, and non-string arguments reach the earlier window.open.
 */
private static final String BRIDGE_JS = "(function(){\n" +
    "  function bindVibrate(){\n" +
    "    if(window.AndroidNative && window.AndroidNative.vibrate){\n" +
    "      navigator.vibrate = function(pattern){\n" +
    "        try{\n" +
    "          var ms = 15;\n" +
    "          if(typeof pattern === 'number'){ ms = pattern; }\n" +
    "          else if(Array.isArray(pattern) && pattern.length > 0){ ms = pattern[0]; }\n" +
    "          window.AndroidNative.vibrate(ms);\n" +
    "          return true;\n" +
    "        }catch(e){ return false; }\n" +
    "      };\n" +
    "    }\n" +
    "  }\n" +
    "  bindVibrate();\n" +
    "  window.addEventListener('DOMContentLoaded', bindVibrate);\n" +
    "  window.addEventListener('load', bindVibrate);\n" +
    "  var origOpen = window.open;\n" +
    "  window.open = function(url, target, features){\n" +
    "    if(url && typeof url === 'string'){\n" +
    "      if(window.AndroidNative && window.AndroidNative.openExternalUrl){\n" +
    "        try{\n" +
    "          var u = new URL(url, window.location.href);\n" +
    "          if(u.host && u.host.toLowerCase() !== '" + HOST_DOMAIN + "'){\n" +
    "            window.AndroidNative.openExternalUrl(u.href);\n" +
    "            return window;\n" +
    "          }\n" +
    "        }catch(e){}\n" +
    "      }\n" +
    "      window.location.href = url;\n" +
    "      return window;\n" +
    "    }\n" +
    "    return origOpen ? origOpen.apply(this, arguments) : null;\n" +
    "  };\n" +
    "  window.openExternalUrl = function(url){\n" +
    "    if(window.AndroidNative && window.AndroidNative.openExternalUrl){\n" +
    "      window.AndroidNative.openExternalUrl(url);\n" +
    "    }else{\n" +
    "      window.location.href = url;\n" +
    "    }\n" +
    "  };\n" +
    "  window.setAppearanceLightStatusBars = function(isLight){\n" +
    "    if(window.AndroidNative && window.AndroidNative.setAppearanceLightStatusBars){\n" +
    "      window.AndroidNative.setAppearanceLightStatusBars(!!isLight);\n" +
    "    }\n" +
    "  };\n" +
    "  window.setLightStatusBar = function(isLight){\n" +
    "    if(window.AndroidNative && window.AndroidNative.setLightStatusBar){\n" +
    "      window.AndroidNative.setLightStatusBar(!!isLight);\n" +
    "    }\n" +
    "  };\n" +
    "  window.setStatusBarColor = function(c){\n" +
    "    if(window.AndroidNative && window.AndroidNative.setStatusBarColor){\n" +
    "      window.AndroidNative.setStatusBarColor(c);\n" +
    "    }\n" +
    "  };\n" +
    "  window.setImmersiveMode = function(enabled){\n" +
    "    if(window.AndroidNative && window.AndroidNative.setImmersiveMode){\n" +
    "      window.AndroidNative.setImmersiveMode(!!enabled);\n" +
    "    }\n" +
    "  };\n" +
    "  window.APP_VERSION = '" + APP_VERSION + "';\n" +
    "  window.appVersion = '" + APP_VERSION + "';\n" +
    "  window.getAppVersion = function(){\n" +
    "    if(window.AndroidNative && window.AndroidNative.getAppVersion){\n" +
    "      try{ return window.AndroidNative.getAppVersion(); }catch(e){}\n" +
    "    }\n" +
    "    return '" + APP_VERSION + "';\n" +
    "  };\n" +
    "})();";

/**
 * Created in onCreate and null-checked in the lifecycle methods. The background updater posts
 * JavaScript to it after a sync has changed files.
 */
private WebView webView;
/**
 * Root of the cache in internal storage. Every cached path and every temporary download file
 * resolves under this directory.
 */
private File platformDir;
private SharedPreferences prefs;
/**
 * Bound to the main looper. Bridge calls and the updater thread both post UI work here, because
 * they run off the main thread.
 */
private final Handler mainHandler = new Handler(Looper.getMainLooper());
/**
 * Obtained in onCreate. applyImmersiveMode fetches it again if it is still null.
 */
private WindowInsetsControllerCompat insetsController;
/**
 * Guards the saving of the pre-immersive values. A second enable call while already hidden
 * therefore does not overwrite the saved state with the hidden one.
 */
private boolean isImmersiveModeActive = false;
/**
 * Bar behaviour restored when immersive mode is turned off. It stays at the default if disable is
 * called without an earlier enable.
 */
private int preImmersiveBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT;
/**
 * Starts as true to match the light status bar appearance onCreate sets by default.
 */
private boolean preImmersiveLightStatusBars = true;
private FrameLayout rootLayout;

/**
 * The order of steps matters. requestWindowFeature must run before setContentView. prefs must
 * exist before ensureInitialAssets reads and writes it. The bundled files are copied to disk
 * before loadUrl, so the first request finds them there. The updater starts last, and the page
 * learns of later changes through the platform-updated event.
 */
@SuppressLint("SetJavaScriptEnabled")
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Lock to portrait to ensure PWA aesthetics
    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
    // Remove title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Белый фон всего окна, чтобы закрасить белым и полосу свайпа снизу
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

    // Настройка edge-to-edge (экран рисуется под статус-бар и навигационную панель)
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    // Sets the display cutout mode through reflection on the LayoutParams field: ALWAYS on API 30
    // and above, SHORT_EDGES on API 28–29. Any failure is ignored and the default mode is kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lp.getClass().getField("layoutInDisplayCutoutMode").setInt(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS); // API 30+
            } else {
                lp.getClass().getField("layoutInDisplayCutoutMode").setInt(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES); // allow cutout for notch
            }
            getWindow().setAttributes(lp);
        } catch (Throwable ignored) {}
    }

    // Transparent bars together with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS let the page show through
    // behind the status and navigation bars. On API 29 and above, contrast enforcement is switched
    // off through reflection so the system does not draw its own scrim over them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                w.getClass().getMethod("setStatusBarContrastEnforced", boolean.class).invoke(w, false);
                w.getClass().getMethod("setNavigationBarContrastEnforced", boolean.class).invoke(w, false);
            } catch (Throwable ignored) {}
        }
    }

    // Контроллер для управления прозрачностью
    insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    if (insetsController != null) {
        // По умолчанию (если в WebView не переопределено другое) ставим светлый статус-бар с тёмными иконками
        insetsController.setAppearanceLightStatusBars(true);
    }

    // Read in ensureInitialAssets and in every sync helper, so it has to be assigned before step
    // 2.
    prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    // 1. Initialize local cache directory
    platformDir = new File(getFilesDir(), "web_platform");
    // Created only on first launch. Later launches reuse the directory, which is how downloaded
    // files persist between runs.
    if (!platformDir.exists()) {
        platformDir.mkdirs();
    }

    // 2. Copy bundled assets into the cache (overwriting them when the bundle version changed)
    ensureInitialAssets();

    // 3. Create WebView layout overlay
    rootLayout = new FrameLayout(this);
    rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // fitsSystemWindows is false on both the root and the WebView, so no inset padding is added
    // and the page draws under the bars. The page handles insets itself, helped by the
    // viewport-fit=cover rewrite in injectBridgeStream.
    rootLayout.setFitsSystemWindows(false);
    rootLayout.setBackgroundColor(Color.WHITE);

    // 4. Create WebView
    webView = new WebView(this);
    webView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    webView.setFitsSystemWindows(false);
    webView.setBackgroundColor(Color.WHITE);
    webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);

    // 5. Configure WebSettings
    configureWebSettings(webView.getSettings());

    // 6. Register the Native Android bridge as window.AndroidNative
    webView.addJavascriptInterface(new WebAppInterface(this), "AndroidNative");

    // 7. Setup WebViewClient
    setupWebViewClient();

    // 8. Display WebView directly
    rootLayout.addView(webView);
    // The window features and flags above are already set, so content can be attached now.
    setContentView(rootLayout);

    // 9. Load main page
    String startUrl = "https://" + HOST_DOMAIN + "/index.html";
    // The start URL uses the virtual host, so handleResourceIntercept serves it from the local
    // copy with the bridge injected into index.html.
    webView.loadUrl(startUrl);

    // 10. Start background updater
    startBackgroundUpdater();
}

/**
 * DOM storage and the database keep page state between runs. Pinch zoom works while the on-screen
 * zoom buttons stay hidden. With multiple windows off, links aimed at a new window load in this
 * same WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
private void configureWebSettings(WebSettings settings) {
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setAllowUniversalAccessFromFileURLs(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
}

/**
 * Every navigation goes through handleUrlNavigation. Both shouldInterceptRequest overloads lead to
 * handleResourceIntercept, and console output is sent to logcat.
 */
private void setupWebViewClient() {
    webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlNavigation(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Injection at page start may run before the page's own scripts, while the second
            // injection at page finish binds the globals again once they have run.
            injectBridgeScript(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectBridgeScript(view);
        }

        // Intercept requests so platform-host resources are served from the local cache first
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Older String overload, which some WebView versions call. It ends in the same handler
            // as the request-based overload.
            return handleResourceIntercept(Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The request-based overload exists only from API 21, so the super call here covers
            // older runtimes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return handleResourceIntercept(request.getUrl());
            }
            return super.shouldInterceptRequest(view, request);
        }
    });

    webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            // Returning true marks the message as handled, so the WebView's default console
            // logging is skipped.
            Log.d("MiriNexWeb", msg.message() + " -- Line " + msg.lineNumber());
            return true;
        }
    });
}

private boolean isPlatformHost(String host) {
    if (host == null || host.trim().isEmpty()) return true;
    String h = host.toLowerCase().trim();
    return h.equals(HOST_DOMAIN.toLowerCase()) ||
           h.endsWith("." + HOST_DOMAIN.toLowerCase()) ||
           h.equals("localhost") ||
           h.equals("127.0.0.1");
}

/**
 * Returns true when the navigation was consumed, whether handed to another app or dropped, and
 * false to let the WebView load it. Scheme rules are checked first; only URLs that none of them
 * catches reach the host test.
 */
private boolean handleUrlNavigation(WebView view, String url) {
    if (url == null || url.trim().isEmpty()) return false;
    try {
        Uri parsed = Uri.parse(url);
        String scheme = parsed.getScheme();
        
        if (scheme != null) {
            String s = scheme.toLowerCase();
            // These schemes are run by the WebView itself and never handed to other apps.
            if ("javascript".equals(s) || "data".equals(s) || "blob".equals(s) || "file".equals(s)) {
                return false; // Let standard chromium handlers execute natively inside WebView
            }
            if ("intent".equals(s)) {
                try {
                    // Adds BROWSABLE and clears the component and selector, so the target is
                    // chosen by normal intent resolution rather than by a class named inside the
                    // URI. A URI that fails to parse or launch is still consumed, so the WebView
                    // does not try to load it as a page.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    }
                } catch (Throwable ex) {
                    Log.e(TAG, "Failed parsing intent URI: " + ex.getMessage());
                    return true;
                }
            }
            // These schemes are always consumed, even when no app can handle them, so the WebView
            // never tries to load them.
            if ("mailto".equals(s) || "tel".equals(s) || "sms".equals(s) || "market".equals(s)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                } catch (Throwable ex) {
                    Log.e(TAG, "Failed launching external app for scheme " + s + ": " + ex.getMessage());
                }
                return true;
            }
        }

        // A hostless URL with an unfamiliar scheme, such as "foo:bar", has a null host. It is
        // treated as the platform and returns false. Any other URL with a foreign host goes to the
        // system with ACTION_VIEW.
        String host = parsed.getHost();
        if (isPlatformHost(host)) return false;
        
        // Standard http/https external links, open in standard external browser
        Log.i(TAG, "Opening external URL in system browser: " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    } catch (Throwable ex) {
        Log.e(TAG, "Error handling external URL: " + url, ex);
        try {
            Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(fallback);
            return true;
        } catch (Throwable e2) {
            return false;
        }
    }
}

/**
 * The result callback is null, so whatever the script returns is discarded.
 */
private void injectBridgeScript(WebView view) {
    if (view != null) {
        view.evaluateJavascript(BRIDGE_JS, null);
    }
}

/**
 * Reads the whole stream into memory as UTF-8 and closes the source. It then patches the viewport
 * meta tag and inserts the version meta tag and the bridge script right after the first literal
 * "<head>". A head tag written differently, such as "<HEAD>" or "<head lang=...>", is not matched,
 * and the block is put at the very start of the document instead.
 */
private InputStream injectBridgeStream(InputStream source) {
    try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = source.read(buf)) != -1) {
            baos.write(buf, 0, read);
        }
        source.close();

        String html = baos.toString("UTF-8");
        
        // 1. Добавляем viewport-fit=cover, если его нет в мета-теге viewport
        if (!html.contains("viewport-fit=cover") && html.contains("name=\"viewport\"")) {
            // The lookahead picks the first meta tag containing name="viewport" and adds text
            // before its closing content quote. For example, content="width=device-width" becomes
            // content="width=device-width, viewport-fit=cover". Only double-quoted attributes
            // match, so single-quoted ones are left as they are.
            html = html.replaceFirst("(<meta(?=[^>]*name=\"viewport\")[^>]*content=\"[^\"]*)\"", "$1, viewport-fit=cover\"");
        }

        String bridgeScript = 
            "<meta name=\"app-version\" content=\"" + APP_VERSION + "\">\n" +
            "<script>\n" + BRIDGE_JS + "\n</script>\n";

        int headIndex = html.indexOf("<head>");
        if (headIndex != -1) {
            // 6 is the length of "<head>", so the block lands straight after the opening tag.
            html = html.substring(0, headIndex + 6) + "\n" + bridgeScript + html.substring(headIndex + 6);
        } else {
            html = bridgeScript + html;
        }
        return new ByteArrayInputStream(html.getBytes("UTF-8"));
    } catch (Exception e) {
        Log.e(TAG, "Failed injecting native bridge script: " + e.getMessage());
        return source;
    }
}

/**
 * True for null or blank names and for paths containing "..". It is also true for names in
 * EXCLUDED_FILES, checked both as the full path and as the base name, so "img/favicon.png" is
 * excluded. Paths starting with ".git" after leading slashes are stripped, such as ".github/x" or
 * ".gitignore", are excluded too. Only downloads and syncs consult it; files already on disk or in
 * assets are still served.
 */
private boolean isExcluded(String filename) {
    if (filename == null || filename.trim().isEmpty()) return true;
    String fn = filename.trim();
    
    while (fn.startsWith("/")) {
        fn = fn.substring(1);
    }
    if (fn.isEmpty() || fn.contains("..")) return true;
    
    if (EXCLUDED_FILES.contains(fn)) return true;
    int lastSlash = fn.lastIndexOf('/');
    String baseName = lastSlash != -1 ? fn.substring(lastSlash + 1) : fn;
    if (EXCLUDED_FILES.contains(baseName)) return true;
    
    if (fn.startsWith(".git")) return true;
    return false;
}

/**
 * Encodes each segment on its own so the slashes are kept. URLEncoder produces form encoding, so
 * the "+" it writes for spaces is turned into %20: "a/b c.css" becomes "a/b%20c.css". A literal
 * "+" in a name is encoded as %2B first and is not affected. split drops trailing empty segments,
 * so "dir/" becomes "dir".
 */
private String encodeUrlPath(String path) {
    String[] segments = path.split("/");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < segments.length; i++) {
        if (i > 0) sb.append("/");
        try {
            sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
        } catch (Exception ex) {
            sb.append(segments[i]);
        }
    }
    return sb.toString();
}

// ============================================================================
// Core logic of the "Intercept + Cache + Fetch on demand" state
// ============================================================================

private WebResourceResponse handleResourceIntercept(Uri uri) {
    // Returning null lets the WebView load the URL normally. Matching requests are looked up in
    // three places, in order: the disk cache, the APK assets, then a remote download that is saved
    // to disk.
    if (uri == null) return null;
    if (!HOST_DOMAIN.equalsIgnoreCase(uri.getHost())) {
        return null; // Handle all external domains normally via network
    }

    String path = uri.getPath();
    // The bare root and an empty path both map to index.html.
    if (path == null || path.isEmpty() || path.equals("/")) {
        path = "/index.html";
    }
    // Strip leading '/' for local filesystem mapping
    while (path.startsWith("/")) {
        path = path.substring(1);
    }

    // Paths containing ".." are rejected before the File is built, so the lookup below stays under
    // platformDir.
    if (path.isEmpty() || path.contains("..")) return null;

    // 1. Read from local disk cache
    File targetFile = new File(platformDir, path);
    // Zero-length files count as absent, so an empty file on disk falls through to the assets or a
    // download.
    if (targetFile.exists() && targetFile.isFile() && targetFile.length() > 0) {
        try {
            InputStream is = new FileInputStream(targetFile);
            // Only index.html, at any depth, gets the bridge inlined. Other HTML pages rely on the
            // injection in onPageStarted and onPageFinished.
            if (path.equals("index.html") || path.endsWith("/index.html")) {
                is = injectBridgeStream(is);
            }
            return createWebResponse(getMimeType(path), is);
        } catch (Exception e) {
            Log.e(TAG, "Error reading local cached file: " + path, e);
        }
    }

    // 2. Not cached locally. Try loading from bundled APK assets/platform/<path>
    try {
        // AssetManager.open throws for a missing entry, which is caught so the lookup falls
        // through to step 3. This step matters when copying the asset to disk failed at startup.
        InputStream is = getAssets().open("platform/" + path);
        if (path.equals("index.html") || path.endsWith("/index.html")) {
            is = injectBridgeStream(is);
        }
        return createWebResponse(getMimeType(path), is);
    } catch (Exception ignored) {
        // Not in APK assets
    }

    // 3. Not found locally. Fetch on-demand.
    if (!isExcluded(path) && isNetworkConnected()) {
        try {
            // Unlike the tree sync, no ?v= query is added, so the plain path is requested.
            String fullUrl = PLATFORM_BASE_URL + encodeUrlPath(path);
            boolean ok = downloadFile(fullUrl, targetFile);
            if (ok && targetFile.exists() && targetFile.length() > 0) {
                InputStream fIs = new FileInputStream(targetFile);
                if (path.equals("index.html") || path.endsWith("/index.html")) {
                    fIs = injectBridgeStream(fIs);
                }
                return createWebResponse(getMimeType(path), fIs);
            }
        } catch (Exception ex) {
            Log.w(TAG, "On-demand fetch failed for: " + path + " -> " + ex.getMessage());
        }
    }

    // 4. Not found anywhere
    Log.w(TAG, "Resource not found locally or remotely: " + path);
    // With null, the WebView tries the real host over the network and shows its own error if that
    // fails.
    return null; // standard WebView error handler kicks in
}

/**
 * Every cached hit is reported as 200 OK with UTF-8 declared. The wildcard CORS header lets
 * scripts fetch these files, and no-cache asks the WebView to check again rather than reuse a
 * stored copy.
 */
private WebResourceResponse createWebResponse(String mimeType, InputStream is) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Access-Control-Allow-Origin", "*");
    headers.put("Cache-Control", "no-cache");
    return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, is);
}

/**
 * Matches extensions ignoring case. Anything not listed, such as .webp, .ico or .mjs, is served as
 * text/plain.
 */
private String getMimeType(String path) {
    String p = path.toLowerCase();
    if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".js")) return "application/javascript";
    if (p.endsWith(".json")) return "application/json";
    if (p.endsWith(".png")) return "image/png";
    if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
    if (p.endsWith(".svg")) return "image/svg+xml";
    if (p.endsWith(".gif")) return "image/gif";
    if (p.endsWith(".woff2")) return "font/woff2";
    if (p.endsWith(".woff")) return "font/woff";
    if (p.endsWith(".ttf")) return "font/ttf";
    return "text/plain";
}

// ============================================================================
// Initialization & Asset bootstrap
// ============================================================================

private void ensureInitialAssets() {
    // The stored value defaults to 0, so a fresh install always copies with overwrite. If the
    // stored value is 2 and APP_VERSION_CODE is 3, every bundled file overwrites its cached copy.
    // If it is 3, only missing or empty files are copied. The new version is written after the
    // copy, even if individual files failed, since those failures are only logged.
    int bundledVer = prefs.getInt("bundled_version_code", 0);
    // Overwrite cached assets with the bundled ones if the bundle version changed
    boolean needsForceRefresh = bundledVer < APP_VERSION_CODE;

    copyAssetsRecursively(getAssets(), "platform", platformDir, needsForceRefresh);

    if (needsForceRefresh) {
        prefs.edit().putInt("bundled_version_code", APP_VERSION_CODE).apply();
    }
}

/**
 * AssetManager.list returns entries for a directory and an empty list for a file, which is how
 * this tells the two apart. Each level calls itself with the path extended by "/" and a matching
 * File under target.
 */
private void copyAssetsRecursively(AssetManager am, String path, File target, boolean forceOverwrite) {
    try {
        String[] list = am.list(path);
        if (list != null && list.length > 0) {
            if (!target.exists()) {
                target.mkdirs();
            }
            for (String item : list) {
                copyAssetsRecursively(am, path + "/" + item, new File(target, item), forceOverwrite);
            }
        } else {
            // It's a file
            if (forceOverwrite || !target.exists() || target.length() == 0) {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = am.open(path);
                    os = new FileOutputStream(target);
                    byte[] buf = new byte[8192];
                    int read;
                    while ((read = is.read(buf)) != -1) {
                        os.write(buf, 0, read);
                    }
                    os.flush();
                    // Drops the leading "platform/", so "platform/js/app.js" becomes "js/app.js",
                    // which matches the keys the sync methods use. Clearing the sha, etag and lm
                    // keys means the tree sync sees an empty stored sha and downloads the file
                    // again, while the ETag sync sends an unconditional request.
                    String rel = path.substring(path.indexOf('/') + 1);
                    prefs.edit().remove("sha_" + rel).remove("etag_" + rel).remove("lm_" + rel).apply();
                } catch (Exception e) {
                    Log.e(TAG, "Failed copying asset to internal storage: " + path, e);
                } finally {
                    try { if (is != null) is.close(); } catch (Exception ignored) {}
                    try { if (os != null) os.close(); } catch (Exception ignored) {}
                }
            }
        }
    } catch (Exception e) {
        Log.e(TAG, "Failed listing asset path: " + path, e);
    }
}

// ============================================================================
// Background Synchronization Thread
// ============================================================================

private void startBackgroundUpdater() {
    // Plain thread with one pass per onCreate. It is not tied to the activity lifecycle and does
    // not retry.
    new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // When offline, the cached files are used as they are and nothing is checked.
                if (!isNetworkConnected()) {
                    Log.i(TAG, "Offline mode - using cached local files");
                    return;
                }

                boolean updated = false;
                try {
                    // Try Git Trees API sync first
                    updated = syncWithRepoTree();
                } catch (Exception e) {
                    Log.w(TAG, "GitHub Tree API sync failed, falling back to direct HTML/ETag sync: " + e.getMessage());
                    updated = syncWithFallbackList();
                }

                if (updated) {
                    Log.i(TAG, "Files were updated from platform-site.example. Informing web view.");
                    // Notify client script in WebView
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript(
                                "if (window.dispatchEvent) { window.dispatchEvent(new CustomEvent('platform-updated')); }", null);
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e(TAG, "Background updater encountered an issue: " + ex.getMessage());
            }
        }
    }).start();
}

/**
 * Reads the whole listing line by line without the line breaks, which JSON parsing does not need.
 * Each blob that is not excluded is downloaded when its file is missing or empty, or when its sha
 * differs from the stored one. The sha is saved only after a successful download, so a failed file
 * is retried on the next launch. Returns true if any file was replaced.
 */
private boolean syncWithRepoTree() throws Exception {
    URL url = new URL(GITHUB_TREE_API);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    conn.setRequestProperty("User-Agent", "MiriNex-Android-Client/" + APP_VERSION);
    conn.setRequestProperty("Accept", "application/vnd.github.v3+json");
    // Shorter connect timeout than the read timeout, because the recursive listing can be large.
    conn.setConnectTimeout(8000);
    conn.setReadTimeout(12000);

    int code = conn.getResponseCode();
    if (code == HttpURLConnection.HTTP_OK) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            br.close();
        }

        JSONObject root = new JSONObject(sb.toString());
        JSONArray tree = root.getJSONArray("tree");
        
        boolean updated = false;
        for (int i = 0; i < tree.length(); i++) {
            JSONObject obj = tree.getJSONObject(i);
            String type = obj.optString("type");
            // Entries that are not blobs, such as directories, are skipped. Their folders are
            // created by downloadFile when a file inside them is saved.
            if (!"blob".equals(type)) continue;

            String path = obj.getString("path");
            if (isExcluded(path)) continue;

            String sha = obj.getString("sha");
            String storedSha = prefs.getString("sha_" + path, "");
            File localFile = new File(platformDir, path);

            if (!localFile.exists() || localFile.length() == 0 || !sha.equals(storedSha)) {
                // Different version or not downloaded. Cache-bust the URL with the short sha
                String shortSha = sha.length() > 8 ? sha.substring(0, 8) : sha;
                String downloadUrl = PLATFORM_BASE_URL + encodeUrlPath(path) + "?v=" + shortSha;
                Log.i(TAG, "Syncing repo file: " + path + " (sha: " + shortSha + ")");
                
                boolean success = downloadFile(downloadUrl, localFile);
                if (success) {
                    prefs.edit().putString("sha_" + path, sha).apply();
                    updated = true;
                }
            }
        }
        return updated;
    } else {
        conn.disconnect();
        throw new Exception("GitHub Tree API response code: " + code);
    }
}

/**
 * index.html is synced first, so the copy that is parsed is the newest one. The LinkedHashSet
 * keeps the fixed list's order, then appends discovered paths and drops duplicates, so a script
 * both listed and referenced is fetched once. Returns true if index.html or any other file was
 * replaced.
 */
private boolean syncWithFallbackList() {
    boolean updatedAny = false;
    
    // 1. Build files set to sync (start with fallback list)
    Set<String> filesToSync = new LinkedHashSet<>(Arrays.asList(FALLBACK_FILES));
    
    // 2. Sync index.html first to parse and discover dynamic new assets
    if (syncSingleFileWithEtag("index.html")) {
        updatedAny = true;
    }
    
    // 3. Parse local index.html to extract referenced local scripts and stylesheets
    File indexHtml = new File(platformDir, "index.html");
    // If index.html could not be downloaded and no local copy exists, only the fixed list is
    // synced.
    if (indexHtml.exists() && indexHtml.length() > 0) {
        List<String> dynamicAssets = extractLocalAssetsFromHtml(indexHtml);
        filesToSync.addAll(dynamicAssets);
    }

    // 4. Sync all files in our comprehensive set (excluding index.html which is already done)
    for (String filename : filesToSync) {
        if ("index.html".equals(filename) || isExcluded(filename)) continue;
        
        if (syncSingleFileWithEtag(filename)) {
            updatedAny = true;
        }
    }
    return updatedAny;
}

/**
 * Scans the raw text with a regex rather than parsing the DOM, so any src or href counts,
 * including anchors and text inside comments. Group 1 stops at a quote, "#" or "?", so
 * "script.js?v=2" gives "script.js", while "#top" does not match at all. A list that may contain
 * duplicates is returned, and the caller's set removes them.
 */
private List<String> extractLocalAssetsFromHtml(File file) {
    List<String> assets = new ArrayList<>();
    FileInputStream fis = null;
    try {
        fis = new FileInputStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = fis.read(buf)) != -1) {
            baos.write(buf, 0, read);
        }
        String html = baos.toString("UTF-8");
        
        // Regex to find src="path", href="path" attributes
        // Group 1 captures the value up to any '#' or '?'
        Pattern tagPattern = Pattern.compile(
            "(?:src|href)\\s*=\\s*[\"']([^\"'#?]+)[^\"']*[\"']", 
            Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = tagPattern.matcher(html);
        
        while (matcher.find()) {
            // trim removes spaces around the value, so href=" style.css " still yields style.css.
            String pathRef = matcher.group(1).trim();
            if (pathRef.isEmpty()) continue;
            
            // We only want local relative paths (skip urls, mailing, tels, dataview)
            String lower = pathRef.toLowerCase();
            // Absolute URLs, protocol-relative URLs and these schemes are skipped, because they
            // are not files under the platform root.
            if (lower.startsWith("http://") || lower.startsWith("https://") || 
                lower.startsWith("//") || lower.startsWith("data:") || 
                lower.startsWith("javascript:") || lower.startsWith("mailto:") || 
                lower.startsWith("tel:")) {
                continue;
            }
            
            // Remove leading local paths like ./script.js -> script.js, /style.css -> style.css
            while (pathRef.startsWith("./")) pathRef = pathRef.substring(2);
            while (pathRef.startsWith("/")) pathRef = pathRef.substring(1);
            
            // A relative path such as "../x.js" is dropped here because isExcluded rejects "..".
            if (!isExcluded(pathRef)) {
                assets.add(pathRef);
            }
        }
    } catch (Exception e) {
        Log.w(TAG, "Could not parse assets from index.html: " + e.getMessage());
    } finally {
        try { if (fis != null) fis.close(); } catch (Exception ignored) {}
    }
    return assets;
}

/**
 * Sends If-None-Match and If-Modified-Since only when a non-empty local file exists, so a missing
 * file is fetched unconditionally even if old validators remain. 304 returns false. 200 writes a
 * temporary file and replaces the cached file only if the download is non-empty, then stores the
 * new validators. Any other status returns false without changing anything.
 */
private boolean syncSingleFileWithEtag(String filename) {
    HttpURLConnection conn = null;
    try {
        String remoteUrl = PLATFORM_BASE_URL + encodeUrlPath(filename);
        File localFile = new File(platformDir, filename);
        String etag = prefs.getString("etag_" + filename, "");
        String lastModified = prefs.getString("lm_" + filename, "");

        conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "MiriNex-Android-Client/" + APP_VERSION);
        
        if (localFile.exists() && localFile.length() > 0) {
            if (!etag.isEmpty()) {
                conn.setRequestProperty("If-None-Match", etag);
            }
            if (!lastModified.isEmpty()) {
                conn.setRequestProperty("If-Modified-Since", lastModified);
            }
        }
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(12000);
        
        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // Confirmed: file is cached and unchanged on server. No overwrite needed.
            return false;
        } else if (code == HttpURLConnection.HTTP_OK) {
            // Downloaded new version. Overwrite local cache!
            String newEtag = conn.getHeaderField("ETag");
            String newLastModified = conn.getHeaderField("Last-Modified");
            
            // Guarantee parent structure exists
            File parent = localFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            
            // Save contents to a temporary file first to prevent corruption!
            File tempFile = new File(platformDir, filename.replace("/", "_") + ".tmp");
            InputStream is = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            } finally {
                is.close();
                fos.close();
            }
            
            // Replace the actual file with the temp file
            if (tempFile.length() > 0) {
                if (localFile.exists()) {
                    localFile.delete();
                }
                tempFile.renameTo(localFile);
                
                SharedPreferences.Editor editor = prefs.edit();
                // A header the server did not send leaves the previous stored validator in place.
                if (newEtag != null) {
                    editor.putString("etag_" + filename, newEtag);
                }
                if (newLastModified != null) {
                    editor.putString("lm_" + filename, newLastModified);
                }
                editor.apply();
                Log.i(TAG, "Updated file: " + filename + " from platform-site.example");
                return true;
            }
        }
    } catch (Exception e) {
        Log.e(TAG, "Error checking platform file " + filename + ": " + e.getMessage());
    } finally {
        if (conn != null) conn.disconnect();
    }
    return false;
}

/**
 * Streams into a uniquely named temporary file, built from the name, the current milliseconds and
 * ".tmp", and replaces the target only after a 200 response with a non-empty body. It returns the
 * result of the rename. The finally block deletes any leftover temporary file, so a non-200 or
 * empty download leaves the existing target untouched.
 */
private boolean downloadFile(String fullUrl, File targetFile) {
    HttpURLConnection conn = null;
    InputStream is = null;
    FileOutputStream os = null;
    File tempFile = new File(platformDir, targetFile.getName() + "_" + System.currentTimeMillis() + ".tmp");
    try {
        // Create parent folders if needed
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        URL url = new URL(fullUrl);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "MiriNex-Android-Client/" + APP_VERSION);
        // no-cache on the request asks proxies to return a fresh copy rather than a stored one.
        conn.setRequestProperty("Cache-Control", "no-cache"); // Ask intermediate caches for fresh files
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            is = conn.getInputStream();
            os = new FileOutputStream(tempFile);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
            
            if (tempFile.length() > 0) {
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                // The old target is deleted first because File.renameTo may fail when the
                // destination already exists.
                return tempFile.renameTo(targetFile);
            }
        }
    } catch (Exception e) {
        Log.e(TAG, "Failed downloading " + targetFile.getName(), e);
    } finally {
        try { if (is != null) is.close(); } catch (Exception ignored) {}
        try { if (os != null) os.close(); } catch (Exception ignored) {}
        if (conn != null) conn.disconnect();
        if (tempFile.exists()) tempFile.delete();
    }
    return false;
}

/**
 * Uses the active-network check and reports offline rather than failing when the service or the
 * permission is unavailable.
 */
private boolean isNetworkConnected() {
    try {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected();
    } catch (Exception e) {
        return false;
    }
}

// ============================================================================
// Standard Android lifecycles
// ============================================================================

@Override
public void onBackPressed() {
    // Back first steps through the WebView's history and leaves the activity only when no page
    // remains to go back to.
    if (webView != null && webView.canGoBack()) {
        webView.goBack();
    } else {
        super.onBackPressed();
    }
}

@Override
protected void onResume() {
    super.onResume();
    if (webView != null) {
        // Forwards the activity's resume to the WebView, which had been paused in onPause.
        webView.onResume();
    }
}

@Override
protected void onPause() {
    super.onPause();
    if (webView != null) {
        webView.onPause();
    }
}

@Override
protected void onDestroy() {
    // The WebView is destroyed before the activity's own teardown.
    if (webView != null) {
        webView.destroy();
    }
    super.onDestroy();
}

/**
 * Разбирает строку цвета из веб-сайта (#RRGGBB, rgb(), rgba()) для корректного перевода в Android-формат Color.parseColor.
 */
private int parseColorString(String colorStr) {
    // Falls back to white for null, empty, "transparent" or any string that cannot be read, which
    // leads to dark icons. "#abc" becomes "#aabbcc". In "rgba(0, 0, 0, 0.5)" the alpha is
    // round(0.5 · 255) = 128, and an alpha above 1 such as 200 is taken on the 0–255 scale. An
    // alpha of 0.1 gives 26, which is below 30, so white is returned. Slashes are treated as
    // separators, so "rgb(0 0 0 / 0.5)" also parses.
    if (colorStr == null) return Color.WHITE;
    String str = colorStr.trim();
    if (str.isEmpty() || "transparent".equalsIgnoreCase(str)) return Color.WHITE;

    // Поддержка формата #RGB
    if (str.startsWith("#")) {
        // Only the exact four-character short form is expanded. "#rgba" is passed on as it is,
        // fails every parser and ends as white.
        if (str.length() == 4) {
            char r = str.charAt(1);
            char g = str.charAt(2);
            char b = str.charAt(3);
            str = "#" + r + r + g + g + b + b;
        }
        try {
            return Color.parseColor(str);
        } catch (Exception ignored) {}
    }

    // Поддержка rgb() и rgba()
    if (str.startsWith("rgb")) {
        int start = str.indexOf('(');
        int end = str.indexOf(')');
        if (start != -1 && end != -1) {
            String inner = str.substring(start + 1, end);
            inner = inner.replace('/', ' ').replace(',', ' ').trim();
            String[] parts = inner.split("\\s+");
            if (parts.length >= 3) {
                try {
                    // Channels are clamped to 0–255, so 300 becomes 255. A decimal or percentage
                    // such as "12.5" or "50%" throws, which skips to the final parse attempt and
                    // then to white.
                    int r = Math.min(255, Math.max(0, Integer.parseInt(parts[0].trim())));
                    int g = Math.min(255, Math.max(0, Integer.parseInt(parts[1].trim())));
                    int b = Math.min(255, Math.max(0, Integer.parseInt(parts[2].trim())));
                    int a = 255;
                    if (parts.length >= 4) {
                        float alphaFloat = Float.parseFloat(parts[3].trim());
                        if (alphaFloat <= 1.0f) {
                            a = Math.round(alphaFloat * 255);
                        } else {
                            a = Math.min(255, Math.round(alphaFloat));
                        }
                        // If alpha is almost fully transparent (below 30/255), treat it as white background to avoid black status bars!
                        if (a < 30) {
                            return Color.WHITE;
                        }
                    }
                    return Color.argb(a, r, g, b);
                } catch (Exception ignored) {}
            }
        }
    }

    // Последняя попытка - попросить Android самому распарсить стандартные названия цветов (например "red", "blue")
    try {
        // Handles named colours such as "red". A "#" string that failed above simply fails again
        // here.
        return Color.parseColor(str);
    } catch (Exception ignored) {}
    return Color.WHITE;
}

/**
 * Hides or shows only the status bars; the navigation bar is never changed. Enabling saves the
 * current bar behaviour and icon appearance the first time only. Disabling restores them, or the
 * field defaults if immersive mode was never enabled. Both paths keep drawing edge to edge without
 * inset padding.
 */
private void applyImmersiveMode(boolean enabled) {
    if (insetsController == null) {
        insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }
    if (insetsController != null) {
        // Allow drawing edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        if (enabled) {
            if (!isImmersiveModeActive) {
                preImmersiveBehavior = insetsController.getSystemBarsBehavior();
                preImmersiveLightStatusBars = insetsController.isAppearanceLightStatusBars();
                isImmersiveModeActive = true;
            }
            // Полностью скрываем статус-бар, но оставляем возможность свайпа для временного показа
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insetsController.hide(WindowInsetsCompat.Type.statusBars());
        } else {
            // Полностью восстанавливаем системные панели (в том числе их отображение)
            insetsController.setSystemBarsBehavior(preImmersiveBehavior);
            insetsController.show(WindowInsetsCompat.Type.statusBars());
            insetsController.setAppearanceLightStatusBars(preImmersiveLightStatusBars);
            isImmersiveModeActive = false;
        }

        // Keep the layout drawing under the system bars
        if (rootLayout != null) {
            rootLayout.setFitsSystemWindows(false);
        }
        if (webView != null) {
            webView.setFitsSystemWindows(false);
        }
    }
}

@Override
public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bars shown by a swipe, the notification shade or a dialog can stay visible after focus
    // returns. While immersive mode is on, the status bar is hidden again here, and the icon
    // appearance is left unchanged.
    if (hasFocus && isImmersiveModeActive && insetsController != null) {
        // Re-apply edge-to-edge and re-hide status bars when window gains focus (e.g. after tapping shade)
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.statusBars());
        if (rootLayout != null) {
            rootLayout.setFitsSystemWindows(false);
        }
        if (webView != null) {
            webView.setFitsSystemWindows(false);
        }
    }
}
}
