/*
 * Exercises both payment paths of the BrainNative bridge under Robolectric. Each pay call is
 * refused before consent and for a malformed request id or order. Results reach the page either as
 * a brain-alipay-result event or as a value read once through takeWechatResult. WeChat replies
 * arrive through WXPayEntryActivity and are matched against the pending payment kept in the
 * wechat_payment preferences.
 */
package cn.rentalio.brain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import cn.rentalio.brain.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Alipay and WeChat Pay through the bridge, and WeChat's reply. */
public class PaymentsTest extends Host {
    /**
     * A request id of the accepted shape; 'short' is refused.
     */
    static final String REQUEST = "order-0000000000000001";
    static final String APP = "wx0123456789abcdef";

    /**
     * Builds a WeChat Pay order with a 344-character sign and the given Unix time in seconds, so a
     * test can make it fresh or stale.
     */
    static String order(long seconds) {
        return "{\"appId\":\"" + APP + "\",\"partnerId\":\"1900000109\",\"prepayId\":\"wx2014\","
            + "\"packageValue\":\"Sign=WXPay\",\"nonceStr\":\"abc123\",\"timeStamp\":\"" + seconds
            + "\",\"sign\":\"" + "A".repeat(344) + "\"}";
    }

    /**
     * Registers a package under WeChat's package name with the Robolectric package manager, so
     * availability checks find it installed.
     */
    static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(wechat);
    }

    @Test public void alipayReportsTheSdkStatusToThePage() throws Exception {
        MainActivity activity = launch().get();
        assertEquals(true, bridge(activity, "alipayAvailable"));
        assertEquals(false, bridge(activity, "payAlipay", REQUEST, "app_id=1&sign=x"));
        accept(activity);
        assertEquals(false, bridge(activity, "payAlipay", "short", "app_id=1&sign=x"));
        assertEquals(false, bridge(activity, "payAlipay", REQUEST, null));
        // As on a WebView thread: the second call finds the first one running.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("BrainNative");
        Method pay = bridge.getClass().getDeclaredMethod("payAlipay", String.class, String.class);
        pay.setAccessible(true);
        // Reflection reaches the bridge method directly, and supplyAsync runs it on a pool thread
        // rather than the main looper.
        assertEquals(true, CompletableFuture.supplyAsync(() -> {
            try { return pay.invoke(bridge, REQUEST, "app_id=1&biz_content=x&sign=abc"); }
            catch (Exception e) { throw new RuntimeException(e); }
        }).get());
        assertEquals(false, pay.invoke(bridge, "order-0000000000000002", "app_id=1&sign=x"));
        // The main looper is drained and the payment thread finished before the page event is
        // read; that event must name the request and carry no 9000 status.
        shadowOf(Looper.getMainLooper()).idle();
        finishThread("alipay-payment");
        String event = lastScript(activity);
        assertTrue(event.contains("'brain-alipay-result',{detail:{\"request\":\"" + REQUEST + "\""));
        assertFalse(event.contains("9000"));
    }

    /**
     * WeChat counts as available only after consent. An order 301 seconds old, or one missing its
     * fields, is refused. A fresh order is accepted, but its result already reads status -1, and
     * only once.
     */
    @Test public void wechatPayEndsUnpaidWithoutAVerifiedWechat() throws Exception {
        MainActivity activity = launch().get();
        installWechat();
        long now = System.currentTimeMillis() / 1000;
        assertEquals(false, bridge(activity, "wechatAvailable"));
        assertEquals(false, bridge(activity, "payWechat", REQUEST, order(now)));
        accept(activity);
        assertEquals(true, bridge(activity, "wechatAvailable"));
        assertEquals(false, bridge(activity, "payWechat", REQUEST, order(now - 301)));
        assertEquals(false, bridge(activity, "payWechat", REQUEST, "{}"));
        assertEquals(true, bridge(activity, "payWechat", REQUEST, order(now)));
        assertEquals("{\"request\":\"" + REQUEST + "\",\"status\":\"-1\"}", bridge(activity, "takeWechatResult"));
        assertEquals("", bridge(activity, "takeWechatResult"));
    }

    /**
     * Builds a WeChat reply: a PayResp whose extData carries the request id, written into a Bundle
     * and sent through MMessageActV2 to WXPayEntryActivity. It returns the Intent Robolectric
     * captured, so a test can start that activity with it.
     */
    private static Intent reply(String request, int code) {
        PayResp response = new PayResp();
        response.errCode = code;
        response.extData = request;
        response.prepayId = "wx2014";
        Bundle fields = new Bundle();
        response.toBundle(fields);
        fields.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + APP;
        args.bundle = fields;
        assertTrue(MMessageActV2.send(app(), args));
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test public void wechatReplyLandsOnceAndBringsTheAppBack() throws Exception {
        MainActivity activity = launch().get();
        accept(activity);
        // commit writes synchronously, so the pending payment is stored before the reply activity
        // is built.
        activity.getSharedPreferences("wechat_payment", Context.MODE_PRIVATE).edit()
            .putString("appId", APP).putString("request", REQUEST).putString("prepayId", "wx2014")
            .putLong("started", System.currentTimeMillis()).commit();
        // A reply for another request finishes the entry activity and leaves no result; the
        // matching reply starts MainActivity and stores status -2 for a single read.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class,
            reply("order-0000000000000009", -2)).setup().get().isFinishing());
        assertEquals("", bridge(activity, "takeWechatResult"));
        Robolectric.buildActivity(WXPayEntryActivity.class, reply(REQUEST, -2)).setup();
        assertEquals(MainActivity.class.getName(),
            shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("{\"request\":\"" + REQUEST + "\",\"status\":\"-2\"}", bridge(activity, "takeWechatResult"));
        assertEquals("", bridge(activity, "takeWechatResult"));
    }
}
