/*
 * Turns a PNG data URL from the WebView into a saved or shared image file on a background thread,
 * and reports the outcome to the page as a brain-image-result event. export checks the call and
 * claims the busy flag. Its worker then does one of three things: it writes a cache file that
 * ResultImageProvider serves and opens a share chooser; on Android 10 and later it inserts the
 * image into MediaStore; on older releases it parks the bytes and opens a create-document picker.
 * That last path is finished by onResult, which only works if the host activity forwards its
 * activity results. done releases busy and posts the event.
 */
package cn.rentalio.brain;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ResultImageExporter {
    private final Activity activity;
    private final WebView web;
    /**
     * Allows one export at a time. It is claimed in export and cleared only in done, so on the
     * pre-Q save path it stays set until onResult reports.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Bytes handed from the pre-Q save branch to onResult. They are written on the UI thread just
     * before the picker opens and cleared as soon as onResult reads them.
     */
    private byte[] pending;
    private String pendingRequest;

    ResultImageExporter(Activity activity, WebView web) { this.activity = activity; this.web = web; }
    /**
     * Releases busy before posting. JSONObject.quote turns each string into a quoted JS literal,
     * so quotes or backslashes in a message cannot break the script. The event is skipped if the
     * activity is already destroyed, but busy is still released.
     */
    private void done(String request, String action, boolean ok, String message) {
        busy.set(false);
        activity.runOnUiThread(() -> {
            if (activity.isDestroyed()) return;
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('brain-image-result',{detail:{request:" + JSONObject.quote(request) + ",action:" + JSONObject.quote(action) + ",ok:" + ok + ",message:" + JSONObject.quote(message) + "}}))", null);
        });
    }

    /**
     * Rejects the call synchronously in any of these cases: no consent; an action other than save
     * or share; a request id that is not 1 to 40 lowercase letters or digits; a name over 100
     * chars; a data URL over 8,000,000 chars or not a base64 PNG URL; another export in flight.
     * busy is tested last, so a rejected call never leaves it set. A true result only means the
     * work started.
     */
    boolean export(String action, String name, String dataUrl, String request) {
        if (!ConsentState.accepted(activity) || (!"save".equals(action) && !"share".equals(action)) || request == null || !request.matches("[a-z0-9]{1,40}") || name == null || name.length() > 100 || dataUrl == null || dataUrl.length() > 8_000_000 || !dataUrl.startsWith("data:image/png;base64,") || !busy.compareAndSet(false, true)) return false;
        // Turns "my score.png" into "my_score.png" rather than "my_score.png.png", because one
        // trailing .png is stripped before .png is appended.
        String file = name.replaceAll("[^\\p{L}\\p{N}._-]", "_").replaceAll("\\.png$", "") + ".png";
        new Thread(() -> {
            try {
                // 22 is the length of the checked data:image/png;base64, prefix, so only the
                // payload is decoded. Bad base64 throws into the outer catch.
                byte[] bytes = Base64.decode(dataUrl.substring(22), Base64.DEFAULT);
                byte[] signature = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
                // The length check runs before the loop, so the eight indexed signature bytes are
                // always in range. Decoded size is capped at 6,000,000 bytes.
                if (bytes.length < 32 || bytes.length > 6_000_000) throw new IOException();
                for (int i = 0; i < signature.length; i++) if (bytes[i] != signature[i]) throw new IOException();
                // Reads only the header dimensions, without allocating pixels. Anything other than
                // exactly 1080 by 1440 is refused.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); if (bounds.outWidth != 1080 || bounds.outHeight != 1440) throw new IOException();
                // Consent is checked again after decoding and before each platform call, so a
                // withdrawal during background work stops the export.
                if (!ConsentState.accepted(activity)) throw new IOException();
                if ("share".equals(action)) {
                    File directory = new File(activity.getCacheDir(), "shared_results");
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                    File[] stale = directory.listFiles();
                    // Deletes files that match the 32-hex-digit names made below and are older
                    // than 604,800,000 ms, which is seven days. Other files are left alone.
                    if (stale != null) for (File old : stale) if (old.getName().matches("[a-f0-9]{32}\\.png") && old.lastModified() < System.currentTimeMillis() - 604_800_000L) old.delete();
                    // A dashless random UUID is 32 lowercase hex chars, the exact pattern
                    // ResultImageProvider accepts, so the URI below resolves back to this file.
                    File output = new File(directory, UUID.randomUUID().toString().replace("-", "") + ".png");
                    try (OutputStream stream = new FileOutputStream(output)) { stream.write(bytes); }
                    Uri shared = Uri.parse("content://" + ResultImageProvider.AUTHORITY + "/" + output.getName());
                    activity.runOnUiThread(() -> {
                        try {
                            if (!ConsentState.accepted(activity)) throw new IOException();
                            // The read-grant flag plus ClipData carrying the same URI let the
                            // chosen app open it. Success is reported once the chooser launches,
                            // not when sharing ends.
                            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); send.setClipData(ClipData.newRawUri("\u6210\u7ee9\u56fe\u7247", shared)); activity.startActivity(Intent.createChooser(send, "\u5206\u4eab\u6210\u7ee9\u56fe\u7247")); done(request, action, true, "\u5df2\u6253\u5f00\u7cfb\u7edf\u5206\u4eab\uff0c\u8bf7\u9009\u62e9\u63a5\u6536\u5e94\u7528\u3002");
                        } catch (Exception failed) { done(request, action, false, "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5206\u4eab\uff0c\u8bf7\u5c1d\u8bd5\u4fdd\u5b58\u56fe\u7247\u3002"); }
                    });
                    return;
                }
                // Inserts a pending MediaStore row, writes the bytes, then clears IS_PENDING so
                // the image becomes visible. If the write fails, the row is deleted and the
                // exception is rethrown to the outer catch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.DISPLAY_NAME, file); values.put(MediaStore.Images.Media.MIME_TYPE, "image/png"); values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/\u8f7b\u677e\u7ec3\u8111"); values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); if (uri == null) throw new IOException();
                    try {
                        try (OutputStream stream = activity.getContentResolver().openOutputStream(uri)) { if (stream == null) throw new IOException(); stream.write(bytes); }
                        values = new ContentValues(); values.put(MediaStore.Images.Media.IS_PENDING, 0); activity.getContentResolver().update(uri, values, null, null);
                    }
                    catch (Exception failed) { activity.getContentResolver().delete(uri, null, null); throw failed; }
                    done(request, action, true, "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c \u00b7 \u8f7b\u677e\u7ec3\u8111\u3002");
                } else activity.runOnUiThread(() -> { try {
                    if (!ConsentState.accepted(activity)) throw new IOException();
                    // On success done is not called here, so busy stays set until onResult. 23 is
                    // the request code onResult matches.
                    pending = bytes; pendingRequest = request; activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE, file), 23);
                } catch (Exception failed) { pending = null; pendingRequest = null; done(request, action, false, "\u65e0\u6cd5\u6253\u5f00\u4fdd\u5b58\u4f4d\u7f6e\uff0c\u8bf7\u91cd\u8bd5\u3002"); } });
            } catch (Exception failed) { done(request, action, false, "\u56fe\u7247\u5904\u7406\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\u540e\u518d\u8bd5\u3002"); }
        }, "result-image").start();
        return true;
    }

    /**
     * Both fields are cleared before any check, so a repeated result cannot write twice. Other
     * request codes return false so other handlers can take them. A result with no stored request
     * is consumed without an event.
     */
    boolean onResult(int code, int result, Intent data) {
        if (code != 23) return false; byte[] bytes = pending; String request = pendingRequest; pending = null; pendingRequest = null; if (request == null) return true;
        // A cancelled picker, or a result with no URI, is reported as a failed save.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) { done(request, "save", false, "\u5df2\u53d6\u6d88\u4fdd\u5b58\u3002"); return true; }
        Uri uri = data.getData();
        // The write runs off the UI thread, and consent is checked once more before it.
        new Thread(() -> { try { if (!ConsentState.accepted(activity) || bytes == null) throw new IOException(); try (OutputStream stream = activity.getContentResolver().openOutputStream(uri)) { if (stream == null) throw new IOException(); stream.write(bytes); } done(request, "save", true, "\u56fe\u7247\u5df2\u4fdd\u5b58\u5230\u6240\u9009\u4f4d\u7f6e\u3002"); } catch (Exception failed) { done(request, "save", false, "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002"); } }, "save-result-image").start();
        return true;
    }
}
