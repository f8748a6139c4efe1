/*
 * Shows the privacy policy from the policy host in a WebView, inside a layout built in code with
 * back, title, reload and a status line. Every navigation and subresource request passes through
 * allows(): a blocked navigation shows a toast and stays on the current page, and a blocked
 * subresource gets an empty text response. The failed flag ties the page callbacks together:
 * load() and onPageStarted clear it, main-frame, HTTP and TLS errors set it through showError, and
 * onPageFinished hides the status only while it is clear. onConfigurationChanged reapplies theme
 * colours, and onDestroy stops and destroys the WebView.
 */
package cn.rentalio.brain;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

public class PrivacyPolicyActivity extends Activity {
    /**
     * Must itself pass allows(), or shouldInterceptRequest would replace the policy page with an
     * empty response.
     */
    public static final String URL = "https://policy-site.example/legal/privacy.html";

    private WebView web;
    private TextView status, title;
    private LinearLayout root;
    /**
     * Set by showError and cleared at each load or page start; onPageFinished reads it to decide
     * whether the status line stays.
     */
    private boolean failed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        AppTheme.apply(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 8, 16, 0);
        root.setBackgroundColor(AppTheme.background(this));
        LinearLayout bar = new LinearLayout(this);
        Button back = new Button(this); back.setText("返回");
        back.setOnClickListener(v -> finish()); bar.addView(back);
        title = new TextView(this); title.setText("隐私政策");
        title.setTextSize(20); title.setTextColor(AppTheme.text(this));
        title.setGravity(Gravity.CENTER); bar.addView(title,
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        Button reload = new Button(this); reload.setText("重新加载");
        reload.setOnClickListener(v -> load()); bar.addView(reload);
        root.addView(bar);
        status = new TextView(this); status.setTextSize(16);
        status.setTextColor(AppTheme.text(this)); root.addView(status);
        web = new WebView(this); web.setBackgroundColor(AppTheme.surface(this));
        // JavaScript, file and content access are off, mixed content is refused and the cache is
        // bypassed, so each load fetches the page afresh.
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Height 0 with weight 1 lets the WebView take whatever space the bar and status line
        // leave.
        root.addView(web, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0, 1));
        setContentView(root);
        // The bar and cutout insets are added to the base 16/8 padding.
        AppTheme.padForBars(root);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                // Returning true cancels the navigation, so a blocked link leaves the current page
                // in place.
                boolean blocked = !allows(request.getUrl());
                if (blocked) {
                    Toast.makeText(PrivacyPolicyActivity.this,
                        "此处仅查阅官网协议与清单", Toast.LENGTH_SHORT).show();
                }
                return blocked;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // null lets the WebView fetch normally; any other URL gets an empty text/plain
                // body, so off-host images, styles or scripts load as nothing.
                if (allows(request.getUrl())) return null;
                return new WebResourceResponse("text/plain", "UTF-8",
                    new ByteArrayInputStream(new byte[0]));
            }

            // Each page start clears an earlier error, so a reload can recover from a failed
            // attempt.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                failed = false;
                status.setVisibility(View.VISIBLE);
                status.setText("正在加载官网隐私政策…");
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Error callbacks set failed during the load, so an errored page keeps its message
                // visible here.
                if (!failed) status.setVisibility(View.GONE);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Subresource failures are ignored; only a failed main document hides the page.
                if (request.isForMainFrame()) showError();
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (request.isForMainFrame()) showError();
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError error) {
                // Cancelling refuses the certificate instead of proceeding, and the page is
                // replaced by the error text.
                handler.cancel();
                showError();
            }
        });
        load();
    }

    // Only plain HTTPS pages under /legal/ on the policy host may load.
    static boolean allows(Uri uri) {
        // A path like /legal/privacy.html with no port, or port 443, passes; any query, another
        // port, user info, http, a path outside /legal/, one not ending in .html, or one
        // containing .. fails.
        return "https".equals(uri.getScheme())
            && "policy-site.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null
            && uri.getQuery() == null
            && uri.getPath() != null
            && uri.getPath().startsWith("/legal/")
            && uri.getPath().endsWith(".html")
            && !uri.getPath().contains("..");
    }

    /**
     * Clears failed and shows the WebView again, since showError hid it; used both at creation and
     * by the reload button.
     */
    private void load() {
        failed = false;
        web.setVisibility(View.VISIBLE);
        web.loadUrl(URL);
    }

    /**
     * Hides the WebView so a half-loaded or error page is not shown beside the message.
     */
    private void showError() {
        failed = true;
        web.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setText("官网隐私政策暂时无法加载，请检查网络后点击“重新加载”。");
    }

    @Override public void onBackPressed() {
        // Steps back through WebView history before leaving the activity.
        if (web.canGoBack()) web.goBack(); else finish();
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Views were coloured once at creation, so each colour is reassigned after the theme is
        // reapplied.
        AppTheme.apply(this);
        root.setBackgroundColor(AppTheme.background(this));
        status.setTextColor(AppTheme.text(this));
        title.setTextColor(AppTheme.text(this));
        web.setBackgroundColor(AppTheme.surface(this));
    }

    @Override protected void onDestroy() {
        // stopLoading ends any fetch in progress before destroy releases the WebView.
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }
}
