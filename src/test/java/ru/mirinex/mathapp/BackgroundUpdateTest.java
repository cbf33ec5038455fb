/*
 * Tests the update MainActivity runs in the background on launch, against two PlatformSiteStub
 * servers on the loopback address that both serve one temp folder: one plays the platform site,
 * the other the repository tree listing. Each test launches the activity, joins the new update
 * threads and drains the main looper, then checks three things: the requests the platform stub
 * recorded, the files cached under files/web_platform, and whether a 'platform-updated' script was
 * evaluated. The folder and both servers are static and shared by every test, so a file a test
 * leaves in the folder or a server it stops carries over into later tests.
 */
package ru.mirinex.mathapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mirinex.mathapp.MainActivityTest.read;
import static ru.mirinex.mathapp.MainActivityTest.write;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.mirinex.mathapp.stubs.PlatformSiteStub;

// The fallback test stops the tree listing, so the tests run by name and it runs last.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackgroundUpdateTest {

    /**
     * Folder both stubs serve; the stub hashes files at each request, so edits made here show up
     * at the next launch.
     */
    private static File site;
    private static PlatformSiteStub platform;
    /**
     * Kept as a separate server on its own port so the fallback test can stop it while the
     * platform stub keeps serving files.
     */
    private static PlatformSiteStub treeListing;

    @BeforeClass
    public static void startStandIns() throws IOException {
        site = Files.createTempDirectory("site").toFile();
        write(new File(site, "index.html"), "<html><head><script src=\"./app.js?x=1\"></script></head><body>site</body></html>");
        write(new File(site, "app.js"), "var version = 1;");
        // Present on the site so the tests can check that the update neither downloads nor caches
        // it.
        write(new File(site, "MiriNex.apk"), "apk");
        platform = new PlatformSiteStub(0, site);
        treeListing = new PlatformSiteStub(0, site);
        // MainActivity reads these when it is first loaded, after this
        System.setProperty("mirinex.platform.url", platform.url());
        System.setProperty("mirinex.tree.url", treeListing.url() + "repos/owner/repo/git/trees/main?recursive=1");
    }

    @AfterClass
    public static void stopStandIns() {
        platform.stop();
        treeListing.stop();
    }

    /** Waits until the threads started since {@code threadsBefore} (the update) end, then runs what they posted. */
    static void awaitBackgroundUpdate(Set<Thread> threadsBefore) throws InterruptedException {
        // Only threads created since the snapshot and still carrying the default "Thread-" name
        // are joined, which skips the runner's own threads; each join gives up after 30 s, and the
        // test then goes on with whatever the update finished.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(30000);
            }
        }
        // The update's results on the main thread, such as the evaluated script, only run once the
        // paused main looper is idled; without this, platformUpdated would see nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean platformUpdated(MainActivity activity) {
        // Only the most recent evaluated script is inspected, so the event counts only if it was
        // the last script run.
        String script = shadowOf(MainActivityTest.webViewOf(activity)).getLastEvaluatedJavascript();
        return script != null && script.contains("'platform-updated'");
    }

    private static MainActivity launchAndAwaitUpdate() throws InterruptedException {
        // The snapshot must come before setup(), because setup starts the update thread that has
        // to be told apart.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitBackgroundUpdate(threadsBefore);
        return activity;
    }

    private static String requestByTree(Context context, String path) {
        // Builds the request path the tree sync is expected to send: the path, then "?v=" and the
        // first 8 characters of the sha stored under "sha_<path>", e.g. "/app.js?v=" followed by
        // those 8 hex digits.
        String sha = context.getSharedPreferences("MiriNexPrefs", Context.MODE_PRIVATE).getString("sha_" + path, "");
        return "/" + path + "?v=" + sha.substring(0, 8);
    }

    @Test
    public void missingFileIsFetchedOnDemandUnlessExcluded() throws Exception {
        MainActivity activity = launchAndAwaitUpdate();
        WebView webView = MainActivityTest.webViewOf(activity);
        // Added after the sync, so it is missing from the cache and only an on-demand fetch can
        // supply it.
        File extra = new File(site, "extra.js");
        write(extra, "var extra = 1;");
        try {
            WebResourceResponse response = MainActivityTest.clientOf(activity)
                    .shouldInterceptRequest(webView, "https://local-app.example/extra.js");
            assertEquals("application/javascript", response.getMimeType());
            assertEquals("var extra = 1;", MainActivityTest.body(response));
            assertNull(MainActivityTest.clientOf(activity)
                    .shouldInterceptRequest(webView, "https://local-app.example/MiriNex.apk"));
            assertFalse(platform.requests.contains("/MiriNex.apk"));
        } finally {
            // Deleted even on failure, because the tree sync test expects exactly index.html and
            // app.js to be requested.
            extra.delete();
        }
    }

    @Test
    public void offlineLaunchSyncsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the launch must send the platform no request at all and announce
        // no update.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        platform.requests.clear();
        MainActivity activity = launchAndAwaitUpdate();
        assertTrue(platform.requests.isEmpty());
        assertFalse(platformUpdated(activity));
    }

    @Test
    public void syncByTreeDownloadsEachChangedFileOnce() throws Exception {
        platform.requests.clear();
        MainActivity first = launchAndAwaitUpdate();
        File cache = new File(first.getFilesDir(), "web_platform");
        assertEquals(read(new File(site, "index.html")), read(new File(cache, "index.html")));
        assertEquals("var version = 1;", read(new File(cache, "app.js")));
        assertFalse(new File(cache, "MiriNex.apk").exists());
        // Compared as sets, so the order in which the files were downloaded does not matter.
        assertEquals(new HashSet<>(Arrays.asList(requestByTree(first, "index.html"), requestByTree(first, "app.js"))),
                new HashSet<>(platform.requests));
        assertTrue(platformUpdated(first));

        platform.requests.clear();
        // Only app.js changes, so only its sha differs from the stored one and the second launch
        // requests just that file.
        write(new File(site, "app.js"), "var version = 2;");
        MainActivity second = launchAndAwaitUpdate();
        assertEquals(List.of(requestByTree(second, "app.js")), platform.requests);
        assertEquals("var version = 2;", read(new File(cache, "app.js")));
        assertTrue(platformUpdated(second));

        platform.requests.clear();
        MainActivity third = launchAndAwaitUpdate();
        assertTrue(platform.requests.isEmpty());
        assertFalse(platformUpdated(third));

        // An app update puts the bundled copy back, so the site's copy is fetched again
        third.getSharedPreferences("MiriNexPrefs", Context.MODE_PRIVATE).edit().putInt("bundled_version_code", 0).commit();
        launchAndAwaitUpdate();
        // After the bundle is copied back, the sync is expected to leave the site's index.html in
        // the cache, not the bundled one.
        assertEquals(read(new File(site, "index.html")), read(new File(cache, "index.html")));
    }

    @Test
    public void syncFallsBackToEtagsWhenTreeListingFails() throws Exception {
        // With the listing down, the sync is expected to fall back to plain per-file requests,
        // seen here as "/app.js" without a "?v=" query; the server stays down for the rest of the
        // class.
        treeListing.stop();
        platform.requests.clear();
        MainActivity first = launchAndAwaitUpdate();
        File cache = new File(first.getFilesDir(), "web_platform");
        assertEquals(read(new File(site, "index.html")), read(new File(cache, "index.html")));
        assertEquals(read(new File(site, "app.js")), read(new File(cache, "app.js")));
        assertTrue(platform.requests.contains("/app.js"));
        assertTrue(platformUpdated(first));

        // The site's file is unchanged, so the stub answers a conditional request with 304; the
        // test expects the edited cached copy to survive and no update to be announced.
        write(new File(cache, "app.js"), "cached copy");
        MainActivity second = launchAndAwaitUpdate();
        assertEquals("cached copy", read(new File(cache, "app.js")));
        assertFalse(platformUpdated(second));
    }
}
