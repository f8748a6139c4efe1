/*
 * Checks optional usage records: which ones the BrainNative bridge accepts under consent, guest
 * mode and the user's category choices, how they sit in a JSON array stored in the
 * "optional_insights" prefs, and how they are sent to an InsightsServer whose URL is given through
 * a system property. Sending happens off the test thread while Insights' static "scheduled" flag
 * is set, so each test and the setup and teardown wait on that flag before reading the queue or
 * the server's received events.
 */
package cn.rentalio.brain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.InsightsServer;

/** Usage records, sent to the stand-in insights server. */
public class InsightsTest extends Host {
    private InsightsServer server;

    @Before public void serve() throws Exception {
        // Waits out any send left from an earlier test before a new server takes over the URL.
        settle();
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        server = new InsightsServer(0, null);
        System.setProperty("cn.rentalio.brain.insights", server.url());
    }

    @After public void stop() throws Exception {
        settle();
        server.stop();
    }

    /** Waits until no send is pending. */
    private static void settle() throws Exception {
        Field scheduled = Insights.class.getDeclaredField("scheduled");
        scheduled.setAccessible(true);
        // Polls every 100 ms, at most 300 times, so a send that never finishes costs about 30
        // seconds instead of hanging the test.
        for (int i = 0; i < 300 && scheduled.getBoolean(null); i++) Thread.sleep(100);
    }

    private static JSONArray queue() throws Exception {
        // An empty array is assumed when nothing has been queued yet.
        return new JSONArray(app().getSharedPreferences("optional_insights", Context.MODE_PRIVATE)
            .getString("queue", "[]"));
    }

    @Test public void pageViewReachesTheServerAndLeavesTheQueue() throws Exception {
        MainActivity activity = launch().get();
        accept(activity);
        assertEquals(true, bridge(activity, "recordInsight", "{\"kind\":\"page_view\",\"page\":\"home\"}"));
        assertEquals(1, queue().length());
        bridge(activity, "flushInsights");
        settle();
        assertEquals(1, server.events.size());
        JSONObject sent = server.events.get(0);
        assertEquals("page_view", sent.getString("kind"));
        assertEquals("home", sent.getString("page"));
        // The sender adds a platform field the page never supplied.
        assertEquals("android", sent.getString("platform"));
        assertEquals(0, queue().length());
    }

    @Test public void recordsNeedTheirCategory() throws Exception {
        MainActivity activity = launch().get();
        // Before consent even a diagnostics record is refused.
        assertEquals(false, bridge(activity, "recordInsight", "{\"kind\":\"js_error\"}"));
        accept(activity);
        // The two arguments are usage and diagnostics, as the preferences read back below show.
        assertEquals(true, bridge(activity, "setInsightPreferences", false, true));
        assertEquals(false, bridge(activity, "recordInsight", "{\"kind\":\"page_view\"}"));
        // A kind outside the known ones is refused whatever the category settings are.
        assertEquals(false, bridge(activity, "recordInsight", "{\"kind\":\"made_up\"}"));
        assertEquals(true, bridge(activity, "recordInsight", "{\"kind\":\"js_error\",\"error\":\"Needs\"}"));
        JSONObject preferences = new JSONObject((String) bridge(activity, "insightPreferences"));
        assertFalse(preferences.getBoolean("usage"));
        assertTrue(preferences.getBoolean("diagnostics"));
        // Visitor records are refused for a user who has accepted the terms.
        assertEquals(false, bridge(activity, "recordVisitor", "visitor_open"));
    }

    @Test public void guestsSendVisitorRecordsOnly() throws Exception {
        MainActivity activity = launch().get();
        assertEquals(true, bridge(activity, "chooseGuest"));
        // A guest may send only the visitor_open kind, through recordVisitor and not
        // recordInsight.
        assertEquals(false, bridge(activity, "recordVisitor", "page_view"));
        assertEquals(false, bridge(activity, "recordInsight", "{\"kind\":\"page_view\"}"));
        assertEquals(true, bridge(activity, "recordVisitor", "visitor_open"));
        settle();
        assertEquals("visitor_open", server.events.get(0).getString("kind"));
        // The visitor record reaches the server and nothing is left in the queue.
        assertEquals(0, queue().length());
    }

    @Test public void switchingACategoryOffPrunesTheQueue() throws Exception {
        // With the server down, sends fail and both records stay queued for the pruning check.
        server.stop();
        MainActivity activity = launch().get();
        accept(activity);
        bridge(activity, "recordInsight", "{\"kind\":\"page_view\"}");
        bridge(activity, "recordInsight", "{\"kind\":\"js_error\",\"error\":\"Prune\"}");
        settle();
        assertEquals(2, queue().length());
        bridge(activity, "setInsightPreferences", false, true);
        // Turning usage off removes the queued page_view at once, keeping the diagnostics record.
        assertEquals(1, queue().length());
        assertEquals("js_error", queue().getJSONObject(0).getString("kind"));
        bridge(activity, "clearInsights");
        assertEquals(0, queue().length());
    }

    @Test public void anEventTheServerRefusesStaysQueued() throws Exception {
        MainActivity activity = launch().get();
        accept(activity);
        // The stored event has only a kind and a time in seconds; the checks below expect the
        // server not to record it.
        JSONArray stored = new JSONArray().put(new JSONObject().put("kind", "page_view")
            .put("occurred", System.currentTimeMillis() / 1000));
        app().getSharedPreferences("optional_insights", Context.MODE_PRIVATE).edit()
            .putString("queue", stored.toString()).commit();
        bridge(activity, "flushInsights");
        settle();
        assertTrue(server.events.isEmpty());
        assertEquals(1, queue().length());
    }

    @Test public void crashesAndStartupTimeoutsBecomeDiagnostics() throws Exception {
        MainActivity activity = launch().get();
        accept(activity);
        settle();
        server.stop();
        // Advancing the main looper 20 seconds without the page settling produces a
        // startup_timeout diagnostics record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A no-op handler is made the default before install, so whatever handler is default
        // afterwards is the one that receives the exception below.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        Insights.install(app());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
            new IllegalStateException("boom"));
        settle();
        String queued = queue().toString();
        assertTrue(queued.contains("\"startup_timeout\""));
        // The queued error names the exception class.
        assertTrue(queued.contains("\"error\":\"java.lang.IllegalStateException\""));
    }
}
