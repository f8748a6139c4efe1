/*
 * Drives MainActivity under Robolectric through the helpers of Host and checks what its WebView
 * meets. It covers which local assets and remote requests are served, how video ranges are cut,
 * and which navigations leave the app. It also covers how game intents, lifecycle changes and back
 * presses reach the page, and how a lost renderer is recovered.
 */
package cn.rentalio.brain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Local pages, video ranges, navigation, opening a game, lifecycle and renderer loss. */
public class PagesTest extends Host {
    /**
     * Header map for requests that carry no headers; being empty and immutable, every call can
     * share it.
     */
    private static final Map<String, String> NONE = Collections.emptyMap();

    /**
     * The root of ORIGIN must yield the home page as text/html and a missing asset a 404. A path
     * holding '..' gets null rather than the file it would resolve to, and a foreign host gets an
     * empty body.
     */
    @Test public void servesWebAssetsByTypeAndRefusesTheRest() throws Exception {
        MainActivity activity = launch().get();
        WebResourceResponse page = serve(activity, ORIGIN, NONE);
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("data-page=\"home\""));
        assertEquals(404, serve(activity, ORIGIN + "missing.js", NONE).getStatusCode());
        assertNull(serve(activity, ORIGIN + "a/../index.html", NONE));
        WebResourceResponse away = serve(activity, "https://elsewhere.example/x.js", NONE);
        assertEquals("", body(away));
        // An approved API call passes only with consent; without it, it gets the empty body.
        String api = "https://api.brain-service.example/api/member/me";
        assertEquals("", body(serve(activity, api, NONE)));
        accept(activity);
        assertNull(serve(activity, api, NONE));
        // A trailing slash is enough to fall outside the approved call, so the match is on the
        // exact path.
        assertEquals("", body(serve(activity, "https://api.brain-service.example/api/member/me/", NONE)));
    }

    /**
     * clip.mp4 is expected to hold 100 bytes. A full read is 200; 'bytes=90-' returns bytes 90 to
     * 99 as 206; a start of 100 equals the length, so it is 416. The header counts in lower and
     * upper case.
     */
    @Test public void videoAnswersRanges() throws Exception {
        MainActivity activity = launch().get();
        String clip = ORIGIN + "clip.mp4";
        WebResourceResponse whole = serve(activity, clip, NONE);
        assertEquals(200, whole.getStatusCode());
        assertEquals(100, body(whole).length());
        WebResourceResponse part = serve(activity, clip, Map.of("range", "bytes=90-"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 90-99/100", part.getResponseHeaders().get("Content-Range"));
        assertEquals(10, body(part).length());
        assertEquals(416, serve(activity, clip, Map.of("Range", "bytes=100-")).getStatusCode());
    }

    /**
     * With a 1000-byte stream, 'bytes=-300' means the last 300 bytes, 700 to 999, and
     * 'bytes=500-5000' is cut at byte 999, so 500 bytes are sent.
     */
    @Test public void rangeRules() throws Exception {
        byte[] data = new byte[1000];
        WebResourceResponse suffix = AssetVideo.response(new ByteArrayInputStream(data), 1000, "bytes=-300");
        assertEquals("bytes 700-999/1000", suffix.getResponseHeaders().get("Content-Range"));
        WebResourceResponse clamped = AssetVideo.response(new ByteArrayInputStream(data), 1000, "bytes=500-5000");
        assertEquals("500", clamped.getResponseHeaders().get("Content-Length"));
        // An empty suffix, several ranges, an end before the start and a zero-length suffix each
        // get 416, as does any range of an empty file.
        for (String bad : new String[] {"bytes=-", "bytes=0-1,5-6", "bytes=9-3", "bytes=-0"}) {
            assertEquals(bad, 416, AssetVideo.response(new ByteArrayInputStream(data), 1000, bad).getStatusCode());
        }
        assertEquals(416, AssetVideo.response(new ByteArrayInputStream(new byte[0]), 0, "bytes=0-").getStatusCode());
    }

    /**
     * Only the policy page opened by a gesture on the default port goes to an ACTION_VIEW intent;
     * returning true keeps the WebView from loading it.
     */
    @Test public void navigationOpensOnlyTheSdkPolicyOutside() throws Exception {
        MainActivity activity = launch().get();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        String policy = "https://opendocs.alipay.com/open/54/01g6qm";
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request(policy, true, true, NONE)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(policy, browser.getDataString());
        // Without a gesture, or on another port, the same page is only blocked.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request(policy, true, false, NONE)));
        assertTrue(client.shouldOverrideUrlLoading(web(activity),
            request("https://opendocs.alipay.com:444/open/54/01g6qm", true, true, NONE)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A link within ORIGIN returns false, so the WebView loads it itself, while any other host
        // is swallowed.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request(ORIGIN + "#game=gomoku", true, true, NONE)));
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("https://elsewhere.example/", true, true, NONE)));
    }

    /**
     * Before consent a game intent reloads the page with a #game fragment. After consent the game
     * goes out as a brain-open-game event instead, and a name holding a quote is dropped.
     */
    @Test public void gameIntentReloadsWithoutConsentAndTellsThePageWithIt() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        controller.newIntent(new Intent().putExtra("game", "gomoku"));
        assertEquals(ORIGIN + "#game=gomoku", shadowOf(web(activity)).getLastLoadedUrl());
        accept(activity);
        controller.newIntent(new Intent().putExtra("game", "xiangqi"));
        assertTrue(lastScript(activity).contains("'brain-open-game',{detail:'xiangqi'}"));
        controller.newIntent(new Intent().putExtra("game", "x'y"));
        assertFalse(lastScript(activity).contains("x'y"));
        // The URL is still the first one, so neither later intent reloaded the page.
        assertEquals(ORIGIN + "#game=gomoku", shadowOf(web(activity)).getLastLoadedUrl());
    }

    /**
     * Resume and pause flip MainActivity.visible and post brain-appearance and brain-background.
     * Back is put to window.brainBack(), and only its answer "false" finishes the activity.
     */
    @Test public void lifecycleEventsBackAndVersion() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertTrue(MainActivity.visible);
        assertTrue(lastScript(activity).contains("brain-appearance"));
        controller.pause();
        assertFalse(MainActivity.visible);
        assertTrue(lastScript(activity).contains("brain-background"));
        controller.resume();
        activity.onBackPressed();
        assertTrue(lastScript(activity).contains("window.brainBack()"));
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
        assertEquals("{\"versionName\":\"1.0\",\"versionCode\":1}", bridge(activity, "appVersion"));
        MainActivity other = launch().get();
        bridge(other, "exitApp");
        assertTrue(other.isFinishing());
    }

    /**
     * A known channel name opens its latest.apk under the download path, while '../x' returns
     * false and starts nothing.
     */
    @Test public void updateDownloadOpensOnlyKnownChannels() throws Exception {
        MainActivity activity = launch().get();
        assertEquals(true, bridge(activity, "openUpdateDownload", "oppo"));
        assertEquals("https://updates.example/downloads/android/oppo/latest.apk",
            shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(false, bridge(activity, "openUpdateDownload", "../x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void rendererLossShowsRetryThatRecreates() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView view = web(activity);
        // Returning true marks the crash as handled; the activity must then drop and destroy its
        // WebView and show a retry Button as the first child of its content.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertNull(web(activity));
        assertTrue(shadowOf(view).wasDestroyCalled());
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        ((Button) content.getChildAt(0)).performClick();
        // The recreation runs only once the main looper is idled; the controller then holds a new
        // activity with its own WebView.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        assertNotNull(web(controller.get()));
    }
}
