/*
 * Collects optional usage and error events, plus guest visitor counts, into a JSON queue stored in
 * preferences, and posts that queue in batches on one background thread. record and recordVisitor
 * clean an event, prune the queue and append to it, then call flush, which schedules send; send
 * takes up to 20 events and removes the ones the server acknowledges. Consent gates each of these
 * paths: allowed needs acceptance, the same VERSION stored here as policy, and the matching
 * toggle. install adds crash capture and a scan of recent process exits. Shared static state and
 * queue rewrites go through LOCK, while network I/O runs outside it.
 */
package cn.rentalio.brain;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Optional usage and diagnostic records, queued locally and sent in batches. */
final class Insights {
    /**
     * Guards session, connection, scheduled, again, pending, recent and every read-modify-write
     * of the stored queue.
     */
    private static final Object LOCK = new Object();
    /**
     * Kinds governed by the usage toggle; record refuses any kind found in neither this set nor
     * ERRORS.
     */
    private static final Set<String> USAGE = new HashSet<>(Arrays.asList("app_open", "page_view", "training_start", "training_complete", "engagement"));
    /**
     * Kinds governed by the diagnostics toggle; record gives them name and stack fields, duplicate
     * suppression and an immediate flush.
     */
    private static final Set<String> ERRORS = new HashSet<>(Arrays.asList("js_error", "promise_rejection", "resource_error", "startup_error", "startup_timeout", "native_crash", "webview_crash", "webview_killed"));
    // Visitor counts are allowed for guests or with usage consent.
    private static final Set<String> VISITS = new HashSet<>(Arrays.asList("visitor_open", "visitor_active"));
    /**
     * Random id shared by events in this process, created lazily in record and reset when all
     * collection stops or data is cleared.
     */
    private static String session = "";
    /**
     * The in-flight send's connection, kept so settings and clear can abort it.
     */
    private static HttpURLConnection connection;
    /**
     * A single daemon thread runs every send, so sends never overlap and do not keep the process
     * alive.
     */
    private static final ScheduledExecutorService WORK = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "brain-insights"); t.setDaemon(true); return t; });
    /**
     * scheduled stays true from scheduling until a send finishes; again asks for one more send
     * right after the current one.
     */
    private static boolean scheduled, again;
    /**
     * The send not yet started; the task nulls it when it begins, so scheduled with a null pending
     * means a send is running.
     */
    private static ScheduledFuture<?> pending;
    /**
     * Time in seconds at which each error signature was last queued, used for a 60-second
     * duplicate window.
     */
    private static final Map<String, Long> recent = new HashMap<>();
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("optional_insights", Context.MODE_PRIVATE); }
    /**
     * A toggle counts only while both the consent and this file's stored policy equal the current
     * VERSION; a toggle never set reads as off.
     */
    private static boolean allowed(Context c, boolean error) {
        return ConsentState.accepted(c) && ConsentState.VERSION.equals(prefs(c).getString("policy", ""))
                && prefs(c).getBoolean(error ? "diagnostics" : "usage", false);
    }
    /**
     * Guests pass on guest status alone; an accepted user needs usage consent.
     */
    private static boolean visitsAllowed(Context c) { return ConsentState.guest(c) || allowed(c, false); }
    /**
     * Re-checks a stored event against current consent so pruning drops events whose kind has lost
     * permission; kinds outside VISITS and ERRORS fall under usage.
     */
    private static boolean queuedAllowed(Context c, JSONObject event) {
        return VISITS.contains(event.optString("kind")) ? visitsAllowed(c) : allowed(c, ERRORS.contains(event.optString("kind")));
    }

    /**
     * Reports effective rather than stored toggles, so both read false before acceptance or under
     * an old policy.
     */
    static String preferences(Context c) {
        synchronized (LOCK) {
            try {
                JSONObject out = new JSONObject().put("policy", ConsentState.VERSION)
                        .put("usage", allowed(c, false)).put("diagnostics", allowed(c, true))
                        // The device id is exposed only while some collection is enabled.
                        .put("device", !allowed(c, false) && !allowed(c, true) ? "" : prefs(c).getString("device", ""));
                return out.toString();
            } catch (Exception e) { return "{}"; }
        }
    }

    /** Re-applies the stored choices under the current policy; both default to enabled. */
    static boolean acceptPolicy(Context c) {
        synchronized (LOCK) {
            // After revoke, clear has emptied this file, so a new acceptance starts with both
            // toggles on again.
            return settings(c, prefs(c).getBoolean("usage", true), prefs(c).getBoolean("diagnostics", true));
        }
    }

    static boolean settings(Context c, boolean usage, boolean diagnostics) {
        synchronized (LOCK) {
            // Refused before acceptance, so guest mode can never turn on usage or diagnostics.
            if (!ConsentState.accepted(c)) return false;
            // Never keep transmitting already-queued data after collection is reduced; abort then prune.
            if (connection != null) { connection.disconnect(); connection = null; }
            JSONArray old = queue(c), kept = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject event = old.optJSONObject(i);
                // Visitor kinds are not in ERRORS, so they survive only while usage stays on.
                if (event != null && (ERRORS.contains(event.optString("kind")) ? diagnostics : usage)) kept.put(event);
            }
            // Read before the edit commits, so this is the previous effective state that decides
            // whether diagnosticSince restarts.
            boolean wasDiagnostics = allowed(c, true);
            SharedPreferences.Editor editor = prefs(c).edit().putString("policy", ConsentState.VERSION)
                    .putBoolean("usage", usage).putBoolean("diagnostics", diagnostics).putString("queue", kept.toString());
            // Diagnostics start when enabled; do not retroactively report older crashes.
            if (diagnostics && !wasDiagnostics) editor.putLong("diagnosticSince", System.currentTimeMillis());
            // Dropping lastExit and lastJavaCrash makes a later re-enable scan exits only from its
            // new diagnosticSince.
            if (!diagnostics) editor.remove("diagnosticSince").remove("lastExit").remove("lastJavaCrash");
            if (!diagnostics) recent.clear();
            // With both toggles off the device id is removed, so re-enabling makes record create a
            // fresh one.
            if (!usage && !diagnostics) { editor.remove("device"); session = ""; }
            return editor.commit();
        }
    }

    /**
     * Aborts any send and erases every stored value, including device, queue and policy, so
     * allowed stays false until acceptPolicy stores the policy again.
     */
    static void clear(Context c) {
        synchronized (LOCK) {
            if (connection != null) { connection.disconnect(); connection = null; }
            prefs(c).edit().clear().commit();
            recent.clear();
            session = "";
        }
    }

    private static JSONArray queue(Context c) {
        // A corrupt stored queue reads as empty, and the next rewrite replaces it.
        try { return new JSONArray(prefs(c).getString("queue", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Strips every character outside letters, digits, space and ._()+- and truncates to max; for
     * example "AB-12/x" becomes "AB-12x", and null gives "".
     */
    private static String safe(String s, int max) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9 ._()+-]", "").substring(0, Math.min(max, s.replaceAll("[^A-Za-z0-9 ._()+-]", "").length()));
    }

    /**
     * Each call wraps whatever default handler is current, then scans recent process exits once.
     */
    static void install(Context c) {
        Context appContext = c.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                if (allowed(appContext, true)) {
                    StringBuilder stack = new StringBuilder();
                    int depth = 0;
                    // Walks the exception and at most two causes, adding no frames once the text
                    // passes 2400 characters; frames use the Class.method(File:line) form that
                    // record's stack filter accepts, with negative line numbers clamped to 0.
                    for (Throwable t = error; t != null && depth < 3; t = t.getCause(), depth++) {
                        for (StackTraceElement e : t.getStackTrace()) {
                            if (stack.length() > 2400) break;
                            stack.append(e.getClassName()).append('.').append(e.getMethodName()).append('(')
                                    .append(e.getFileName()).append(':').append(Math.max(0, e.getLineNumber())).append(")\n");
                        }
                    }
                    // flush is false, so the crash is only stored in the queue and sent by a later
                    // flush.
                    diagnostic(appContext, "native_crash", error.getClass().getName(), stack.toString(), false);
                    // Lets recoverProcessExit skip a REASON_CRASH exit within 10 seconds of this
                    // time.
                    prefs(appContext).edit().putLong("lastJavaCrash", System.currentTimeMillis()).commit();
                }
            } catch (Throwable ignored) {}
            // Handing on to the previous handler keeps the platform's normal crash handling;
            // without one the process is killed directly.
            if (previous != null) previous.uncaughtException(thread, error);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
        recoverProcessExit(appContext);
    }

    private static void recoverProcessExit(Context c) {
        // Exit records are available only from API R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !allowed(c, true)) return;
        try {
            // The cursor is the later of when diagnostics began and the newest exit already seen;
            // without diagnosticSince it is Long.MAX_VALUE, so nothing is reported.
            long last = prefs(c).getLong("diagnosticSince", Long.MAX_VALUE);
            last = Math.max(last, prefs(c).getLong("lastExit", 0));
            long latest = last, now = System.currentTimeMillis();
            for (ApplicationExitInfo info : ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(c.getPackageName(), 0, 5)) {
                long at = info.getTimestamp();
                // Skips exits already seen or older than seven days.
                if (at <= last || at < now - 7L * 86_400_000L) continue;
                // The cursor moves past every new exit, including reasons that are not reported,
                // so each is examined only once.
                latest = Math.max(latest, at);
                int reason = info.getReason();
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_CRASH) {
                    // Avoid double-counting a process that also left an uncaught Java crash report.
                    if (reason == ApplicationExitInfo.REASON_CRASH && Math.abs(at - prefs(c).getLong("lastJavaCrash", 0)) < 10_000) continue;
                    // Passes unknownVersion so the event carries "unknown" instead of the
                    // installed version name; occurred goes in seconds and record clamps it to the
                    // past week.
                    record(c, new JSONObject().put("kind", "native_crash")
                            .put("error", reason == ApplicationExitInfo.REASON_ANR ? "AppNotResponding" : reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "NativeProcessCrash" : "ProcessCrash")
                            .put("occurred", at / 1000).toString(), false, true);
                }
            }
            // The cursor is stored even when nothing was reported.
            prefs(c).edit().putLong("lastExit", latest).commit();
        } catch (Exception ignored) {}
    }

    static boolean recordVisitor(Context c, String kind) {
        // Visitor events come only from guests; accepted users are never counted here.
        if (!ConsentState.guest(c) || !VISITS.contains(kind)) return false;
        synchronized (LOCK) {
            try {
                SharedPreferences p = prefs(c);
                String device = p.getString("device", "");
                if (device.isEmpty()) device = UUID.randomUUID().toString();
                long now = System.currentTimeMillis() / 1000;
                // Start of the current day in UTC+8.
                long day = ((now + 28_800) / 86_400) * 86_400 - 28_800;
                // Carries only id, device, kind and the day start, with no session or device
                // details.
                JSONObject event = new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("device", device).put("kind", kind).put("occurred", day);
                JSONArray queue = queue(c), kept = new JSONArray();
                // Keeps at most the last 99 stored events that are under a week old and still
                // permitted, so this append leaves at most 100.
                for (int i = Math.max(0, queue.length() - 99); i < queue.length(); i++) {
                    JSONObject old = queue.optJSONObject(i);
                    if (old != null && old.optLong("occurred") >= now - 604_800 && queuedAllowed(c, old)) kept.put(old);
                }
                kept.put(event);
                if (!p.edit().putString("device", device).putString("queue", kept.toString()).commit()) return false;
            } catch (Exception e) { return false; }
        }
        // Visitor counts are sent without delay.
        flush(c, 0);
        return true;
    }

    static void diagnostic(Context c, String kind, String error, String stack, boolean flush) {
        // Goes through record's filters, so stack lines that match neither frame pattern are
        // dropped.
        try { record(c, new JSONObject().put("kind", kind).put("error", error).put("stack", stack).toString(), flush); }
        catch (Exception ignored) {}
    }

    static boolean record(Context c, String raw, boolean flush) { return record(c, raw, flush, false); }
    /**
     * Builds a fresh event from whitelisted fields only, so unknown input keys never reach the
     * queue; any parse or storage failure returns false.
     */
    private static boolean record(Context c, String raw, boolean flush, boolean unknownVersion) {
        Context app = c.getApplicationContext(); boolean flushError;
        synchronized (LOCK) {
            try {
                // Input over 7000 characters is refused before parsing.
                if (raw == null || raw.length() > 7000) return false;
                JSONObject in = new JSONObject(raw), out = new JSONObject();
                String kind = in.optString("kind"); boolean error = ERRORS.contains(kind);
                if (!(error || USAGE.contains(kind)) || !allowed(c, error)) return false;
                long now = System.currentTimeMillis() / 1000;
                out.put("kind", kind).put("id", UUID.randomUUID().toString());
                SharedPreferences p = prefs(c); String device = p.getString("device", "");
                // The id is stored before first use, so every event shares it until it is removed.
                if (device.isEmpty()) { device = UUID.randomUUID().toString(); if (!p.edit().putString("device", device).commit()) return false; }
                if (session.isEmpty()) session = UUID.randomUUID().toString();
                out.put("device", device).put("session", session);
                // Clamps occurred to the past week; for example now + 100 becomes now, and a
                // missing value becomes now.
                out.put("occurred", Math.min(now, Math.max(now - 604_800, in.optLong("occurred", now))));
                out.put("platform", "android");
                out.put("version", unknownVersion ? "unknown"
                        : safe(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName, 30))
                        .put("channel", NotificationRecovery.xiaomi(c) ? "xiaomi" : "generic")
                                .put("model", safe(Build.MANUFACTURER + " " + Build.MODEL, 80))
                                .put("android", safe(Build.VERSION.RELEASE, 30));
                PackageInfo webview = WebView.getCurrentWebViewPackage();
                out.put("webview", webview == null ? "unknown" : safe(webview.versionName, 40));
                String page = in.optString("page", "unknown");
                // Any page outside this list is sent as "unknown".
                out.put("page", page.matches("home|library|mine|data|member|setup|play|result|settings|privacy|about|account|support|profile|brain-age|diary|calendar|records|unknown") ? page : "unknown");
                String game = in.optString("game", "");
                out.put("game", game.matches("[a-z]{0,30}") ? game : "");
                String attempt = in.optString("attempt", "");
                // An attempt id is kept only when it is 20 to 64 letters, digits or dashes.
                out.put("attempt", attempt.matches("[A-Za-z0-9-]{20,64}") ? attempt : "");
                double seconds = in.optDouble("seconds", 0);
                // Limited to 0 to 14,400; for example 20,000 becomes 14,400, and NaN or infinity
                // becomes 0.
                out.put("seconds", Double.isNaN(seconds) || Double.isInfinite(seconds) ? 0 : Math.max(0, Math.min(14_400, seconds)));
                if (error) {
                    String name = in.optString("error", "Error").replaceAll("[^A-Za-z0-9_.$-]", "");
                    out.put("error", name.substring(0, Math.min(80, name.length())));
                    StringBuilder stack = new StringBuilder();
                    for (String line : in.optString("stack", "").split("\n")) {
                        if (stack.length() > 2400) break;
                        // Keeps only whole lines in Java frame form or bare file.js:line:column
                        // form; messages and other text are dropped.
                        if (line.matches("[A-Za-z0-9_.$<>-]+\\([A-Za-z0-9_.-]+\\.java:[0-9]+\\)")
                                || line.matches("[A-Za-z0-9_.-]+\\.js:[0-9]+:[0-9]+")) stack.append(line).append('\n');
                    }
                    out.put("stack", stack.toString());
                    // The signature uses the cleaned name and filtered stack, so events that
                    // differ only in dropped text count as repeats.
                    String repeat = kind + name + stack;
                    Long last = recent.get(repeat);
                    // A repeat within 60 seconds returns true without queuing, so callers see no
                    // failure.
                    if (last != null && now - last < 60) return true;
                    // Past 50 entries the whole map is cleared, bounding memory at the cost of
                    // forgetting recent signatures.
                    if (recent.size() > 50) recent.clear();
                    recent.put(repeat, now);
                }
                JSONArray old = queue(c), kept = new JSONArray();
                // The same prune as recordVisitor: at most 99 recent, permitted events plus this
                // one.
                for (int i = Math.max(0, old.length() - 99); i < old.length(); i++) {
                    JSONObject keep = old.optJSONObject(i);
                    if (keep != null && keep.optLong("occurred") >= now - 604_800 && queuedAllowed(c, keep)) kept.put(keep);
                }
                kept.put(out);
                if (!p.edit().putString("queue", kept.toString()).commit()) return false;
                flushError = error;
            } catch (Exception e) { return false; }
        }
        // Errors are sent at once and other events after 10 seconds, so nearby events can share a
        // batch.
        if (flush) flush(app, flushError ? 0 : 10); return true;
    }

    static void flush(Context c, int delaySeconds) {
        Context app = c.getApplicationContext(); synchronized (LOCK) {
            // The scheduled flag keeps one send pending or running. A call due sooner brings the
            // pending send forward, and a call during a send asks for one more after it. Nothing
            // is scheduled when no collection and no guest mode applies.
            if (!allowed(app, true) && !allowed(app, false) && !ConsentState.guest(app)) return;
            if (scheduled && pending == null) { again = true; return; }
            // Keeps the pending send when it is due no later than asked, or when cancel fails
            // because it has just started; otherwise reschedules. Example: pending due in 7
            // seconds, flush(0) cancels it and schedules at 0, while flush(10) leaves it.
            if (scheduled && (pending.getDelay(TimeUnit.SECONDS) <= delaySeconds || !pending.cancel(false))) return;
            scheduled = true;
            // scheduled is cleared in finally, so a failed send still lets later flushes schedule;
            // the nested flush re-enters LOCK, which synchronized allows.
            pending = WORK.schedule(() -> { synchronized (LOCK) { pending = null; } try { send(app); } finally { synchronized (LOCK) { scheduled = false; if (again) { again = false; flush(app, 0); } } } }, delaySeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs only on WORK: builds the batch under LOCK, does network I/O without the lock so record
     * can keep queuing, then removes acknowledged ids under LOCK again.
     */
    private static void send(Context c) {
        HttpURLConnection active = null; try {
            JSONArray batch = new JSONArray(); synchronized (LOCK) {
                JSONArray old = queue(c), retained = new JSONArray(); long cutoff = System.currentTimeMillis() / 1000 - 604_800;
                // In one pass, drops stale or no-longer-permitted events from storage and takes,
                // in order, up to 20 events whose JSON stays under 60,000 characters; events that
                // do not fit stay queued.
                for (int i = 0; i < old.length(); i++) { JSONObject keep = old.optJSONObject(i); if (keep != null && keep.optLong("occurred") >= cutoff && queuedAllowed(c, keep)) { retained.put(keep); if (batch.length() < 20 && batch.toString().length() + keep.toString().length() < 60_000) batch.put(keep); } }
                prefs(c).edit().putString("queue", retained.toString()).commit();
                // An empty batch ends the send before any connection is opened.
                if (batch.length() == 0) return;
                // The endpoint can be replaced through a system property.
                active = (HttpURLConnection) new URL(System.getProperty("cn.rentalio.brain.insights", "https://insights.example/api/insights")).openConnection();
                // Redirects are not followed, so a 3xx is treated like any other non-200 code and
                // the batch stays queued.
                active.setInstanceFollowRedirects(false);
                active.setConnectTimeout(8000); active.setReadTimeout(8000);
                active.setRequestMethod("POST"); active.setRequestProperty("Origin", "https://appassets.androidplatform.net");
                active.setRequestProperty("Content-Type", "application/json"); active.setRequestProperty("User-Agent", "RentalioBrain");
                // Publishing the connection lets settings or clear disconnect it mid-send; the
                // write or read then throws and nothing is removed here.
                active.setDoOutput(true); connection = active;
            }
            byte[] body = new JSONObject().put("events", batch).toString().getBytes("UTF-8");
            // Fixed-length mode streams the body with its exact byte count.
            active.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = active.getOutputStream()) { out.write(body); }
            Set<String> accepted = new HashSet<>(); int code = active.getResponseCode();
            // On 200 only ids in the response's accepted array are removed; a body over 8192 bytes
            // throws and nothing is removed.
            if (code == 200) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(); try (InputStream in = active.getInputStream()) {
                    byte[] chunk = new byte[1024]; int n; while ((n = in.read(chunk)) != -1) { buffer.write(chunk, 0, n); if (buffer.size() > 8192) throw new IOException("response too large"); }
                }
                JSONArray list = new JSONObject(buffer.toString("UTF-8")).optJSONArray("accepted"); if (list != null) for (int i = 0; i < list.length(); i++) accepted.add(list.optString(i));
            } else if (code == 400 || code == 413) {
                // A 400 or 413 removes every event in the batch so it is not resent; any other
                // code keeps them all for a later send.
                for (int i = 0; i < batch.length(); i++) accepted.add(batch.getJSONObject(i).getString("id"));
            }
            // Removes by id from a fresh read, so events queued during the send are kept. While a
            // send removes some, what is left goes in the next one.
            synchronized (LOCK) { JSONArray old = queue(c), kept = new JSONArray(); for (int i = 0; i < old.length(); i++) { JSONObject keep = old.optJSONObject(i); if (keep != null && !accepted.contains(keep.optString("id"))) kept.put(keep); } prefs(c).edit().putString("queue", kept.toString()).commit(); if (kept.length() > 0 && kept.length() < old.length()) again = true; }
        } catch (Exception ignored) {
        } finally { synchronized (LOCK) { if (connection == active) connection = null; } if (active != null) active.disconnect(); }
    }
}
