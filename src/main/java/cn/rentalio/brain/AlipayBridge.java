/*
 * Runs an Alipay payment for the page shown in the WebView and reports the outcome back to it as a
 * DOM event. pay checks its inputs and claims the shared busy flag at once. It then rechecks the
 * activity and page on the UI thread and runs the blocking PayTask on its own thread, clearing
 * busy on each exit path. result passes the status to the page as a 'brain-alipay-result' event
 * that carries the request id.
 */
package cn.rentalio.brain;

import android.app.Activity;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AlipayBridge {
  private final Activity activity;
  private final WebView web;
  /**
   * Allows one payment at a time: pay claims it with compareAndSet and each completion path sets
   * it back to false.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);

  AlipayBridge(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
  }

  /**
   * Returns true only when the payment was started, and a later event then carries the result;
   * false dispatches nothing.
   */
  boolean pay(String orderInfo, String requestId) {
    if (!ConsentState.accepted(activity) || orderInfo == null || orderInfo.length() > 16_000
        || requestId == null || !requestId.matches("[A-Za-z0-9_-]{16,64}")
        || !busy.compareAndSet(false, true)) return false;
    // WebView methods such as getUrl must run on the UI thread, and the activity may have closed
    // or navigated since the first check.
    activity.runOnUiThread(() -> {
      if (activity.isFinishing() || activity.isDestroyed() || !MainActivity.visible
          || !ConsentState.accepted(activity) || web.getUrl() == null
          || !web.getUrl().startsWith("https://appassets.androidplatform.net/")) {
        busy.set(false);
        result(requestId, "6001");
        return;
      }
      new Thread(() -> {
        String status;
        try {
          status = new PayTask(activity).payV2(orderInfo, true).get("resultStatus");
        } catch (Exception ignored) {
          status = "4000";
        } catch (Throwable failure) {
          busy.set(false);
          throw failure;
        }
        // Cleared before reporting so the page can start another payment as soon as it receives
        // the event.
        busy.set(false);
        result(requestId, status != null ? status : "4000");
      }, "alipay-payment").start();
    });
    return true;
  }

  /**
   * Building a JSONObject encodes both strings as JSON, and its text becomes the event's detail
   * object; a JSON failure is swallowed and no event is sent.
   */
  private void result(String requestId, String status) {
    try {
      JSONObject detail = new JSONObject();
      detail.put("request", requestId);
      detail.put("status", status);
      activity.runOnUiThread(() -> {
        if (!activity.isDestroyed()) {
          web.evaluateJavascript(
              "window.dispatchEvent(new CustomEvent('brain-alipay-result',{detail:"
                  + detail.toString() + "}))", null);
        }
      });
    } catch (Exception ignored) {
    }
  }
}
