/*
 * Base class for the Robolectric tests: it launches MainActivity with the package's launch intent,
 * finds the activity's private WebView by reflection, and calls the JavaScript interface
 * registered as BrainNative the same way page script would. After every bridge call it drains the
 * main looper so work the call posted has run before the test asserts. The remaining helpers wait
 * for named worker threads, read the last evaluated script, and build and serve
 * WebResourceRequests through the activity's WebViewClient.
 */
package cn.rentalio.brain;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and talks to it as its page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String ORIGIN = "https://appassets.androidplatform.net/";

    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * setup() takes the activity through create, start and resume, so it is in front when
     * returned.
     */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
            app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static WebView web(MainActivity activity) throws Exception {
        return (WebView) field(activity, "web");
    }

    /** Calls the BrainNative bridge the way the page does. */
    static Object bridge(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("BrainNative");
        // Picks the first declared method whose name and parameter count both match; argument
        // types are not checked, and a null argument is passed through as null.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // Primitive results come back boxed, which is why tests compare against true or
                // false objects.
                Object result = method.invoke(bridge, args);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return result;
            }
        }
        // Thrown when no method of that name takes the given number of arguments.
        throw new NoSuchMethodException(name);
    }

    static void accept(MainActivity activity) throws Exception {
        bridge(activity, "acceptLegal", ConsentState.VERSION);
    }

    /** Waits for the app's worker thread of that name, then runs what it posted. */
    static void finishThread(String name) throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to 60 seconds for each live thread with that name; a thread that already
            // ended is no longer listed, so only the looper is drained.
            if (thread.getName().equals(name)) thread.join(60_000);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String lastScript(MainActivity activity) throws Exception {
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture,
                                      Map<String, String> headers) {
        // Always a GET that is not a redirect; only URL, main-frame, gesture and headers vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceResponse serve(MainActivity activity, String url, Map<String, String> headers)
        throws Exception {
        // Sends the request as a sub-resource without a gesture, the way the page's own fetches
        // arrive.
        return shadowOf(web(activity)).getWebViewClient()
            .shouldInterceptRequest(web(activity), request(url, false, false, headers));
    }

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole response body and closes the stream, then decodes it as UTF-8.
        try (InputStream in = response.getData()) { in.transferTo(out); }
        return out.toString("UTF-8");
    }
}
