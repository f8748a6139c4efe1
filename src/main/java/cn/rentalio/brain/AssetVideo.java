/*
 * Builds a video/mp4 WebView response from an asset stream and honors an HTTP Range header when
 * one is given. The header is parsed into an inclusive start and end, and an unsatisfiable range
 * gets an empty 416 reply. Otherwise the stream is skipped forward to start and the rest is
 * wrapped so readers see at most end - start + 1 bytes.
 */
package cn.rentalio.brain;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AssetVideo {
  /**
   * total is the stream's full length and value is the raw Range header or null; null gives a full
   * 200 response. The response takes over input, which is closed here only on the 416 and
   * skip-failure paths.
   */
  static WebResourceResponse response(InputStream input, long total, String value)
      throws IOException {
    boolean partial = value != null;
    long start = 0;
    long end = total - 1;
    if (partial) {
      Matcher matcher = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(value);
      boolean valid = matcher.matches();
      try {
        if (valid && (!matcher.group(1).isEmpty() || !matcher.group(2).isEmpty())) {
          if (matcher.group(1).isEmpty()) {
            // Suffix range: the last N bytes.
            long suffix = Long.parseLong(matcher.group(2));
            valid = suffix > 0;
            start = Math.max(0, total - suffix);
          } else {
            start = Long.parseLong(matcher.group(1));
            // An open range like 'bytes=200-' keeps end at total - 1, and an end past the file is
            // clamped: with total 1000, 'bytes=200-5000' serves 200-999.
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
          }
        } else {
          valid = false;
        }
      } catch (NumberFormatException ignored) {
        valid = false;
      }
      // Reverse ranges such as 'bytes=500-100', a start at or past total, a zero suffix, overlong
      // digits and 'bytes=-' all end up here.
      if (!valid || start > end || start >= total) {
        input.close();
        Map<String, String> headers = Collections.singletonMap(
            "Content-Range", "bytes */" + total);
        return new WebResourceResponse("video/mp4", null, 416, "Range Not Satisfiable",
            headers, new ByteArrayInputStream(new byte[0]));
      }
    }
    long skipped = 0;
    while (skipped < start) {
      try {
        long next = input.skip(start - skipped);
        // skip may return 0 before the end is reached, so one byte is read to make progress or to
        // detect EOF.
        if (next <= 0) {
          if (input.read() < 0) throw new EOFException();
          next = 1;
        }
        skipped += next;
      } catch (IOException failure) {
        input.close();
        throw failure;
      }
    }
    long length = end - start + 1;
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept-Ranges", "bytes");
    headers.put("Content-Length", String.valueOf(length));
    if (partial) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
    return new WebResourceResponse("video/mp4", null, partial ? 206 : 200,
        partial ? "Partial Content" : "OK", headers, new FilterInputStream(input) {
      private long remaining = length;

      @Override public int read() throws IOException {
        if (remaining <= 0) return -1;
        int next = in.read();
        if (next >= 0) remaining--;
        return next;
      }

      @Override public int read(byte[] buffer, int offset, int count) throws IOException {
        if (count == 0) return 0;
        if (remaining <= 0) return -1;
        int next = in.read(buffer, offset, (int) Math.min(count, remaining));
        if (next > 0) remaining -= next;
        return next;
      }

      @Override public long skip(long count) throws IOException {
        long next = in.skip(Math.min(Math.max(0, count), remaining));
        remaining -= next;
        return next;
      }

      @Override public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
      }
    });
  }
}
