/*
 * Starts a WeChat app payment from a JSON order supplied by the WebView and carries the outcome
 * back to the page through SharedPreferences. pay checks the order, then on the UI thread records
 * appId, request, prepayId and start time before sending. callbackApi rebuilds an API object from
 * that record. onPaymentResponse stores a result only when request and prepayId match, then brings
 * MainActivity forward. takeResult hands the result out once, and clear wipes the record.
 */
package cn.rentalio.brain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class WechatBridge {
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("wechat_payment", Context.MODE_PRIVATE); }
    /**
     * sending allows one pay at a time. It is cleared on failed validation, or in the UI-thread
     * finally block once the send succeeds or fails.
     */
    private final Activity activity; private final WebView web; private final AtomicBoolean sending = new AtomicBoolean(false);
    WechatBridge(Activity activity, WebView web) { this.activity = activity; this.web = web; }
    /**
     * A missing package throws, so it reads as unavailable.
     */
    boolean available() { if (!ConsentState.accepted(activity)) return false; try { return activity.getPackageManager().getApplicationInfo("com.tencent.mm", 0).enabled; } catch (Exception ignored) { return false; } }

    boolean pay(String payload, String request) {
        // Rejects before any state change in any of these cases: no consent; app unavailable;
        // payload over 8192 chars; request id not 16 to 64 letters, digits, underscores or
        // hyphens; a pay already in flight.
        if (!ConsentState.accepted(activity) || !available() || payload == null || payload.length() > 8192 || request == null || !request.matches("[A-Za-z0-9_-]{16,64}") || !sending.compareAndSet(false, true)) return false;
        PayReq req = new PayReq();
        try {
            JSONObject o = new JSONObject(payload);
            // The request id travels in extData so that onPaymentResponse can match the response
            // to this call. signType is fixed, not read from the payload.
            req.appId = o.getString("appId"); req.partnerId = o.getString("partnerId"); req.prepayId = o.getString("prepayId"); req.packageValue = o.getString("packageValue"); req.nonceStr = o.getString("nonceStr"); req.timeStamp = o.getString("timeStamp"); req.sign = o.getString("sign"); req.signType = "RSA"; req.extData = request;
            // timeStamp must be within 300 seconds of the device clock, so one 400 seconds old is
            // refused. A missing field, a parse error or a format mismatch clears sending and
            // returns false.
            if (!req.appId.matches("wx[a-fA-F0-9]{16}") || !req.partnerId.matches("[0-9]{8,12}") || !req.prepayId.matches("[A-Za-z0-9_-]{1,64}") || !"Sign=WXPay".equals(req.packageValue) || !req.nonceStr.matches("[A-Za-z0-9]{1,64}") || !req.timeStamp.matches("[0-9]{10,12}") || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(req.timeStamp)) > 300 || !req.sign.matches("[A-Za-z0-9+/=]{300,1024}")) throw new IllegalArgumentException();
        } catch (Exception invalid) { sending.set(false); return false; }
        activity.runOnUiThread(() -> {
            IWXAPI api = null;
            try {
                // Runs after pay has already returned true. It refuses if the activity is going
                // away or not visible, consent was withdrawn, or the page is not on the appassets
                // origin.
                if (activity.isFinishing() || activity.isDestroyed() || !MainActivity.visible || !ConsentState.accepted(activity) || web.getUrl() == null || !web.getUrl().startsWith("https://appassets.androidplatform.net/")) throw new IllegalStateException();
                api = WXAPIFactory.createWXAPI(activity, req.appId, true);
                if (!api.isWXAppInstalled() || !api.registerApp(req.appId)) throw new IllegalStateException();
                // The record is committed synchronously before sendReq so the callback can find
                // it, and any earlier result is removed. A failed commit or a failed send counts
                // as a start failure.
                if (!prefs(activity).edit().putString("appId", req.appId).putString("request", request).putString("prepayId", req.prepayId).putLong("started", System.currentTimeMillis()).remove("result").commit() || !api.sendReq(req)) throw new IllegalStateException();
            }
            catch (Exception notStarted) {
                // A failure to start is stored as status -1, and a brain-appearance event is
                // dispatched to the page.
                result(activity, request, "-1");
                web.evaluateJavascript("window.dispatchEvent(new Event('brain-appearance'))", null);
            }
            finally { if (api != null) api.detach(); sending.set(false); }
        });
        return true;
    }

    /**
     * Returns null unless the appId has the expected form, a request is stored, and the start was
     * 0 to 7,200,000 ms ago. A missing start time reads as 0, so the age is far too large.
     */
    public static IWXAPI callbackApi(Context context) {
        if (!ConsentState.accepted(context)) return null;
        SharedPreferences stored = prefs(context);
        String appId = stored.getString("appId", "");
        long age = System.currentTimeMillis() - stored.getLong("started", 0);
        return appId.matches("wx[a-fA-F0-9]{16}") && age >= 0 && age <= 7_200_000 && !stored.getString("request", "").isEmpty() ? WXAPIFactory.createWXAPI(context, appId, true) : null;
    }

    public static void onPaymentResponse(Activity activity, BaseResp response) {
        if (!(response instanceof PayResp) || !ConsentState.accepted(activity)) return;
        PayResp payment = (PayResp) response;
        SharedPreferences stored = prefs(activity);
        String request = stored.getString("request", "");
        // Drops responses whose extData or prepayId differ from the stored ones, including any
        // response after clear.
        if (request.isEmpty() || !request.equals(payment.extData) || !stored.getString("prepayId", "").equals(payment.prepayId)) return;
        result(activity, request, String.valueOf(payment.errCode));
        // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward instead of stacking a
        // new one.
        activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Overwrites any previous result. JSON errors are swallowed so failure paths do not throw.
     */
    private static void result(Context context, String request, String code) {
        try {
            prefs(context).edit().putString("result", new JSONObject().put("request", request).put("status", code).toString()).commit();
        } catch (Exception ignored) { }
    }

    /**
     * The result is removed before it is returned. If the removal cannot be committed, an empty
     * string is returned, so the result is never delivered twice.
     */
    String takeResult() {
        if (!ConsentState.accepted(activity)) return "";
        SharedPreferences stored = prefs(activity);
        String current = stored.getString("result", "");
        if (!current.isEmpty() && !stored.edit().remove("result").commit()) return "";
        return current;
    }

    static void clear(Context context) { prefs(context).edit().clear().commit(); }
}
