package ru.mirinex.mathapp;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.mirinex.mathapp.stubs.PlatformSiteStub;

/**
 * The app's start here: the stand-in platform site serves a folder (the README start: stubs/site) on a free port,
 * and MainActivity is launched under Robolectric, which plays Android, with both addresses pointing at it.
 * The start does the WebView's part: it asks the app's WebViewClient for the start page, then waits for the
 * background update and shows what it brought into files/web_platform.
 */
public class AppStart {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        PlatformSiteStub site = new PlatformSiteStub(0, folder);
        System.setProperty("mirinex.platform.url", site.url());
        System.setProperty("mirinex.tree.url", site.url() + "repos/example-owner/example-repo/git/trees/main?recursive=1");
        System.out.println("Stand-in platform site " + site.url() + " serves " + folder);
        Result result;
        try {
            result = new JUnitCore().run(Launch.class);
        } finally {
            site.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's Android. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("ru.mirinex.mathapp", MainActivity.class.getName());
            Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

            String url = "https://local-app.example/index.html";
            WebView webView = MainActivityTest.webViewOf(activity);
            WebResourceResponse page = MainActivityTest.clientOf(activity).shouldInterceptRequest(webView, url);
            System.out.println("Served " + url + " (" + page.getMimeType() + "), first lines:");
            String[] lines = MainActivityTest.body(page).split("\n");
            for (int i = 0; i < Math.min(12, lines.length); i++) {
                System.out.println("  " + lines[i]);
            }

            BackgroundUpdateTest.awaitBackgroundUpdate(threadsBefore);
            System.out.println(BackgroundUpdateTest.platformUpdated(activity)
                    ? "Background update done: platform-updated dispatched"
                    : "Background update done: nothing changed");
            System.out.println("Files in files/web_platform:");
            Path dir = new File(activity.getFilesDir(), "web_platform").toPath();
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    System.out.println("  " + dir.relativize(file) + " (" + Files.size(file) + " bytes)");
                }
            }
        }
    }
}
