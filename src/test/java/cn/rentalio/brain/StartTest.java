/*
 * Launches MainActivity and prints the URL its WebView loaded and the page served for it. It then
 * checks that the application is BrainApplication, that a default uncaught-exception handler is
 * set, and that ORIGIN's home page was loaded.
 */
package cn.rentalio.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;

/** The start: `mvn -B test -Dtest=StartTest` prints what MainActivity loaded. */
public class StartTest extends Host {
    @Test public void launcherStartsTheAppAndLoadsTheLocalPage() throws Exception {
        MainActivity activity = launch().get();
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        String page = body(serve(activity, url, Collections.emptyMap()));
        System.out.println("MainActivity loaded " + url + "\n" + page);
        assertTrue(app() instanceof BrainApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != null);
        assertEquals(ORIGIN, url);
        assertTrue(page.contains("data-page=\"home\""));
    }
}
