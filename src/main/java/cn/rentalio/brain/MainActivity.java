/*
 * Hosts a single-page web app in a WebView and serves its files from the bundled "web" assets
 * under a fixed virtual HTTPS origin. Navigation away from that origin is cancelled, except for
 * one exact external page opened in a browser. Page scripts reach native code through the
 * BrainNative bridge object, which stores consent, chess checkpoints, theme and analytics
 * settings, starts payments, and opens document pickers whose results come back through
 * onActivityResult by request code. Lifecycle callbacks forward foreground, background and
 * appearance changes to the page as window events. A renderer crash swaps the WebView for a retry
 * button.
 */
package cn.rentalio.brain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Virtual origin the page loads from; shouldOverrideUrlLoading and shouldInterceptRequest
     * compare full URL strings against this prefix, so it must keep its trailing slash and match
     * what url() builds.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    /**
     * Static and public, true between onResume and onPause; the startup watchdog and the
     * notification bridge calls check it so they act only while this screen is in front.
     */
    public static boolean visible = false;
    private WebView web;
    /**
     * Pending file-chooser callback from the page; each path that drops it first answers null so
     * the page's file input is never left waiting.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Backup text held between exportData and the create-document result with request code 21.
     */
    private String pendingExport;
    private AlipayBridge alipay;
    private WechatBridge wechat;
    private ResultImageExporter imageExporter;
    /**
     * Set once the page calls insightsReady; if still false 20 seconds after onCreate, a
     * startup-timeout diagnostic is recorded.
     */
    private boolean insightsReady = false;
    /**
     * One of five recognised board names or empty; applyBoardSurface maps it to the window colors.
     */
    private String boardTheme = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Hardware volume keys adjust media volume, which covers audio the page plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AppTheme.apply(this);
        // Remote WebView debugging is switched on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        FrameLayout host = new FrameLayout(this);
        host.setBackgroundColor(AppTheme.background(this));
        web = new WebView(this);
        web.setBackgroundColor(AppTheme.background(this));
        host.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(host);
        // The host pads itself by the bar and cutout insets to keep the page out from under them.
        AppTheme.padForBars(host);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // File URLs are refused; page assets are instead served through shouldInterceptRequest
        // under ORIGIN.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(true);
        web.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Both automatic darkening switches are off so the WebView never recolors the page; the
        // page restyles itself on brain-appearance events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            web.getSettings().setAlgorithmicDarkeningAllowed(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            web.getSettings().setForceDark(android.webkit.WebSettings.FORCE_DARK_OFF);
        }
        alipay = new AlipayBridge(this, web);
        wechat = new WechatBridge(this, web);
        imageExporter = new ResultImageExporter(this, web);
        // Exposes the Bridge methods to page scripts as window.BrainNative.
        web.addJavascriptInterface(new Bridge(), "BrainNative");
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A new chooser request while one is pending cancels the older one with null.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                // Without accepted consent the chooser is answered empty at once; returning true
                // still tells WebView the request was handled.
                if (!ConsentState.accepted(MainActivity.this)) {
                    callback.onReceiveValue(null);
                    return true;
                }
                fileCallback = callback;
                Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 22 routes the picked document back through onActivityResult.
                startActivityForResult(open, 22);
                return true;
            }
        });
        // Startup watchdog on the main looper: it logs a timeout only if the page never reported
        // readiness and the screen is still shown and not finishing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!insightsReady && visible && !isFinishing()) {
                Insights.diagnostic(MainActivity.this, "startup_timeout",
                        "StartupTimeout", "", true);
            }
        }, 20_000);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash separates a renderer crash from the system killing the renderer; each
                // gets its own event name.
                Insights.diagnostic(MainActivity.this,
                        detail.didCrash() ? "webview_crash" : "webview_killed",
                        detail.didCrash() ? "RendererCrash" : "RendererKilled",
                        "", true);
                // The dead WebView is detached, any pending chooser cancelled, then destroyed; web
                // is nulled so lifecycle and bridge code skip it afterwards.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                view.destroy();
                if (web == view) web = null;
                // The button replaces the whole content view; tapping it recreates the activity,
                // which builds a fresh WebView and reloads the page.
                Button retry = new Button(MainActivity.this);
                retry.setText("页面暂时无法运行，点击重新打开\n训练记录仍保留");
                retry.setOnClickListener(v -> recreate());
                setContentView(retry);
                // Returning true reports the renderer loss as handled so the app process keeps
                // running.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only a user-tapped, top-level link to one exact HTTPS host and path, on the
                // default port with no user info, goes to an external browser; any other variation
                // falls through.
                if (request.isForMainFrame() && request.hasGesture()
                        && "https".equals(uri.getScheme())
                        && "opendocs.alipay.com".equals(uri.getHost())
                        && uri.getPort() == -1 && uri.getUserInfo() == null
                        && "/open/54/01g6qm".equals(uri.getPath())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(MainActivity.this, "请安装浏览器后查看 SDK 隐私政策",
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                // True cancels the load, so only URLs starting with ORIGIN load inside the
                // WebView.
                return !uri.toString().startsWith(ORIGIN);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // Subresource requests that ApiAccess accepts reach the network only after
                // consent; returning null lets WebView fetch them itself.
                if (!request.isForMainFrame() && ApiAccess.allows(request.getUrl().toString())
                        && ConsentState.accepted(MainActivity.this)) {
                    return null;
                }
                // Every other request outside ORIGIN gets an empty body instead of reaching the
                // network.
                if (!request.getUrl().toString().startsWith(ORIGIN)) {
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                String path = request.getUrl().getPath();
                // The site root maps to index.html, so ORIGIN itself opens asset web/index.html.
                if (path.equals("/")) path = "/index.html";
                if (path.contains("..")) return null;
                try {
                    // Videos honour the Range header so the player can seek; header names match
                    // case-insensitively, the last Range header wins, and available() on the asset
                    // stream is passed as the total length.
                    if (path.endsWith(".mp4")) {
                        InputStream input = openWebAsset(path);
                        String range = null;
                        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                            if ("Range".equalsIgnoreCase(header.getKey())) {
                                range = header.getValue();
                            }
                        }
                        return AssetVideo.response(input, input.available(), range);
                    }
                    // Type comes from the extension and anything unlisted is served as text/html;
                    // e.g. /app.js gives text/javascript while /data.json gives text/html.
                    String type = path.endsWith(".js") ? "text/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".webp") ? "image/webp"
                            : path.endsWith(".png") ? "image/png"
                            : path.endsWith(".jpg") ? "image/jpeg"
                            : path.endsWith(".svg") ? "image/svg+xml"
                            : path.endsWith(".webmanifest") ? "application/manifest+json"
                            : "text/html";
                    return new WebResourceResponse(type, "UTF-8", openWebAsset(path));
                } catch (IOException e) {
                    Log.e("BrainAssets", "Unable to load web" + path, e);
                    // A missing asset becomes a 404 with an empty body rather than an exception
                    // inside WebView.
                    return new WebResourceResponse("text/plain", "UTF-8", 404,
                            "Not found", Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0]));
                }
            }
        });
        // The first load carries the launching intent's game extra as a hash fragment.
        web.loadUrl(url(getIntent()));
    }

    private InputStream openWebAsset(String path) throws IOException {
        // Request paths start with a slash, so /index.html opens asset web/index.html.
        return getAssets().open("web" + path);
    }

    private String url(Intent intent) {
        String game = intent.getStringExtra("game");
        // The extra counts only if it is one or more lowercase ASCII letters; "sudoku" gives
        // ORIGIN + "#game=sudoku", while null or "Sudoku" gives plain ORIGIN.
        return ORIGIN + (game != null && game.matches("[a-z]+") ? "#game=" + game : "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // After a renderer crash there is no WebView, so the activity is rebuilt and reads the new
        // intent in onCreate.
        if (web == null) { recreate(); return; }
        // Before consent the page is fully reloaded with the new hash; after consent the running
        // page gets an event instead, keeping its state.
        if (!ConsentState.accepted(this)) {
            web.loadUrl(url(intent));
            return;
        }
        String game = intent.getStringExtra("game");
        // The same letters-only check lets the name sit inside a single-quoted script string with
        // no escaping.
        if (game != null && game.matches("[a-z]+")) {
            web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('brain-open-game',{detail:'"
                            + game + "'}))", null);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Pending analytics are flushed with a zero argument each time the screen comes to the
        // front.
        Insights.flush(this, 0);
        if (web != null) {
            web.onResume();
            // Foreground event first, then colors are re-applied, since the system theme may have
            // changed while in the background.
            web.evaluateJavascript("window.dispatchEvent(new Event('brain-foreground'))", null);
            syncAppearance();
        }
        // The notification schedule is re-synced on every resume.
        BrainNotifications.sync(this);
    }

    /**
     * Re-applies the app theme, then picks one solid color: each recognised board theme has a dark
     * and a light variant, and anything else uses AppTheme.background. The same color goes to the
     * status bar, navigation bar, window, content view, WebView and its host so no seam shows
     * between them.
     */
    private void applyBoardSurface() {
        AppTheme.apply(this);
        boolean dark = AppTheme.dark(this);
        int color = "tapping".equals(boardTheme)
                ? (dark ? 0xFF171E27 : 0xFFF4F5F7)
                : "member".equals(boardTheme)
                ? (dark ? 0xFF151619 : 0xFFF7F8FA)
                : "training-detail".equals(boardTheme)
                ? (dark ? 0xFF14221F : 0xFFF5F8F6)
                : "xiangqi".equals(boardTheme)
                ? (dark ? 0xFF241F1B : 0xFFF5EFE5)
                : "gomoku".equals(boardTheme)
                ? (dark ? 0xFF1B2420 : 0xFFF0F1EC)
                : AppTheme.background(this);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
        View content = findViewById(android.R.id.content);
        if (content != null) content.setBackgroundColor(color);
        if (web != null) {
            web.setBackgroundColor(color);
            ((View) web.getParent()).setBackgroundColor(color);
        }
    }

    private void syncAppearance() {
        // Native colors change first, then brain-appearance tells the page to restyle.
        applyBoardSurface();
        if (web != null) {
            web.evaluateJavascript("window.dispatchEvent(new Event('brain-appearance'))", null);
        }
    }

    /**
     * Any configuration change that reaches this callback re-runs syncAppearance, so a dark-mode
     * switch updates both native colors and the page.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        syncAppearance();
    }

    @Override protected void onPause() {
        // visible is cleared first so bridge callbacks arriving during the pause do nothing; the
        // background event is sent before web.onPause so the page receives it while still running.
        visible = false;
        if (web != null) {
            web.evaluateJavascript("window.dispatchEvent(new Event('brain-background'))", null);
            web.onPause();
        }
        super.onPause();
    }

    @Override public void onBackPressed() {
        // With no WebView, back simply closes the screen.
        if (web == null) { finish(); return; }
        // The callback gets the result as JSON text, so only a literal true (brainBack exists and
        // returned true) keeps the screen; false, undefined or null finishes it.
        web.evaluateJavascript("typeof window.brainBack==='function'&&window.brainBack()",
                result -> { if (!"true".equals(result)) finish(); });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The image exporter gets first look at every result and returns true when the request
        // code is its own.
        if (imageExporter != null && imageExporter.onResult(request, result, data)) {
            return;
        }
        if (request == 22 && fileCallback != null) {
            // A cancelled or empty pick answers null, so the page's input sees no files.
            fileCallback.onReceiveValue(result == RESULT_OK && data != null
                    ? new Uri[]{data.getData()} : null);
            fileCallback = null;
        }
        // Writes the backup as UTF-8 to the chosen document; any exception shows the failure
        // toast, and pendingExport is cleared after the attempt either way.
        if (request == 21 && result == RESULT_OK && data != null && pendingExport != null) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                out.write(pendingExport.getBytes("UTF-8"));
                Toast.makeText(this, "已导出备份", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "导出失败，请重试", Toast.LENGTH_LONG).show();
            } finally { pendingExport = null; }
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Request code 71 triggers a notification re-sync after the permission answer.
        if (request == 71) BrainNotifications.sync(this);
    }

    /**
     * Called from page scripts on a WebView background thread, not the main thread, so UI work and
     * fields the main thread reads are handed over through runOnUiThread.
     */
    private class Bridge {
        @JavascriptInterface public String appVersion() {
            // Returns JSON with versionName and versionCode, or "{}" if the lookup fails.
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                return new JSONObject().put("versionName", info.versionName)
                        .put("versionCode", info.versionCode).toString();
            } catch (Exception ignored) {
                return "{}";
            }
        }

        @JavascriptInterface public boolean openUpdateDownload(String channel) {
            // Only three channel names pass, and the name becomes the path segment before
            // latest.apk; returns false for any other name or when no app can open the link.
            if (!"standard".equals(channel) && !"oppo".equals(channel)
                    && !"xiaomi".equals(channel)) return false;
            Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://updates.example/downloads/android/"
                                    + channel + "/latest.apk"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ignored) {
                return false;
            }
        }

        @JavascriptInterface public boolean chooseGuest() {
            return ConsentState.chooseGuest(MainActivity.this);
        }

        @JavascriptInterface
        public boolean recordVisitor(String kind) {
            return Insights.recordVisitor(MainActivity.this, kind);
        }

        @JavascriptInterface
        public String insightPreferences() {
            return Insights.preferences(MainActivity.this);
        }

        @JavascriptInterface
        public boolean setInsightPreferences(boolean usage, boolean errorReports) {
            return Insights.settings(MainActivity.this, usage, errorReports);
        }

        @JavascriptInterface
        public void clearInsights() {
            Insights.clear(MainActivity.this);
        }

        @JavascriptInterface
        public boolean recordInsight(String json) {
            return Insights.record(MainActivity.this, json, true);
        }

        @JavascriptInterface
        public void flushInsights() {
            Insights.flush(MainActivity.this, 0);
        }

        @JavascriptInterface
        public void insightsReady() {
            // Set on the UI thread, where the startup watchdog also reads it.
            runOnUiThread(() -> insightsReady = true);
        }

        @JavascriptInterface
        public boolean openPrivacyPolicy() {
            // The native policy screen opens only when NotificationRecovery.xiaomi is true;
            // otherwise the call returns false.
            if (!NotificationRecovery.xiaomi(MainActivity.this)) return false;
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this,
                    PrivacyPolicyActivity.class)));
            return true;
        }

        /**
         * Reports true unconditionally, while wechatAvailable asks its bridge.
         */
        @JavascriptInterface public boolean alipayAvailable() { return true; }
        @JavascriptInterface public boolean wechatAvailable() { return wechat.available(); }
        /**
         * Both payment calls pass their arguments to the bridges in reverse order, the signed or
         * raw payload first and the order id second.
         */
        @JavascriptInterface public boolean payWechat(String orderId, String signedOrder) {
            return wechat.pay(signedOrder, orderId);
        }
        @JavascriptInterface public String takeWechatResult() { return wechat.takeResult(); }
        @JavascriptInterface public boolean payAlipay(String orderId, String rawPayload) {
            return alipay.pay(rawPayload, orderId);
        }

        @JavascriptInterface
        public void notificationsReady() {
            runOnUiThread(() -> {
                // Visibility is checked on the UI thread because the page may call this after
                // onPause.
                if (visible) BrainNotifications.sync(MainActivity.this);
            });
        }

        @JavascriptInterface
        public void offerNotifications() {
            runOnUiThread(() -> {
                // An offer is made only when the page's body reports data-page home and no dialog
                // is open; visible is checked again in the async result because the screen may
                // have paused in between.
                if (!visible || web == null) return;
                web.evaluateJavascript(
                        "document.body.dataset.page==='home'&&!document.querySelector('dialog[open]')",
                        value -> { if (visible && "true".equals(value)) BrainNotifications.offer(MainActivity.this); });
            });
        }

        @JavascriptInterface public String legalVersion() {
            return ConsentState.version(MainActivity.this);
        }

        @JavascriptInterface public boolean acceptLegal(String version) {
            return ConsentState.accept(MainActivity.this, version);
        }

        @JavascriptInterface public boolean revokeLegal() {
            return ConsentState.revoke(MainActivity.this);
        }

        @JavascriptInterface public void exitApp() {
            // Finishes this activity and every activity below it in the task.
            runOnUiThread(MainActivity.this::finishAffinity);
        }

        @JavascriptInterface
        public String readChessState(String game) {
            // Only the gomoku and xiangqi keys can be read, and only after consent; anything else
            // returns null.
            if (!ConsentState.accepted(MainActivity.this)
                    || (!"gomoku".equals(game) && !"xiangqi".equals(game))) return null;
            return getSharedPreferences("chess_checkpoints", MODE_PRIVATE).getString(game, null);
        }

        @JavascriptInterface
        public boolean writeChessState(String game, String state) {
            // Writes are limited to those two keys and 250,000 characters; a null state deletes
            // the checkpoint, and commit writes synchronously so the return value says whether it
            // was stored.
            if (!ConsentState.accepted(MainActivity.this)
                    || (!"gomoku".equals(game) && !"xiangqi".equals(game))
                    || (state != null && state.length() > 250_000)) return false;
            SharedPreferences.Editor editor = getSharedPreferences(
                    "chess_checkpoints", MODE_PRIVATE).edit();
            if (state == null) editor.remove(game);
            else editor.putString(game, state);
            return editor.commit();
        }

        @JavascriptInterface public boolean isSystemDark() {
            return AppTheme.systemDark(MainActivity.this);
        }

        @JavascriptInterface public void setAppearance(String mode) {
            // The mode is saved on the bridge thread, then colors are re-applied on the UI thread.
            AppTheme.set(MainActivity.this, mode);
            runOnUiThread(MainActivity.this::applyBoardSurface);
        }

        @JavascriptInterface
        public void setBoardTheme(String theme) {
            // Unrecognised names, null included, become empty, which applyBoardSurface renders
            // with the default background.
            String value = "tapping".equals(theme) || "xiangqi".equals(theme)
                    || "gomoku".equals(theme) || "training-detail".equals(theme)
                    || "member".equals(theme) ? theme : "";
            runOnUiThread(() -> {
                // The field is written on the UI thread, where applyBoardSurface reads it.
                boardTheme = value;
                applyBoardSurface();
            });
        }

        @JavascriptInterface
        public void openReminderSettings() {
            // Reminder settings open only after consent.
            if (!ConsentState.accepted(MainActivity.this)) return;
            runOnUiThread(() -> startActivity(new Intent(
                    MainActivity.this, ReminderSettingsActivity.class)));
        }

        @JavascriptInterface public void exportData(String name, String content) {
            // Requires consent and at most 5,000,000 characters; otherwise the request is silently
            // dropped.
            if (!ConsentState.accepted(MainActivity.this)
                    || content == null || content.length() > 5_000_000) return;
            runOnUiThread(() -> {
                // Content is stashed before the picker opens and written in onActivityResult for
                // code 21; slashes and backslashes in the suggested name become underscores, so
                // "a/b.json" is offered as "a_b.json".
                pendingExport = content;
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE,
                                name.replaceAll("[/\\\\]", "_")), 21);
            });
        }

        @JavascriptInterface
        public boolean resultImage(String action, String name, String dataUrl, String request) {
            // Delegates to ResultImageExporter, whose picker results are routed back from
            // onActivityResult.
            return imageExporter.export(action, name, dataUrl, request);
        }
    }
}
