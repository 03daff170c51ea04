/*
 * Keeps one process-wide copy of a JSON channel guide, refreshed on a background thread that peek
 * starts only when no fetch is running and the retry time from the previous run has passed. Each
 * run loads the cache file once per process, then fetches over HTTP. It validates the body and
 * keeps it only if its generatedAt is newer than the copy already held, writing accepted bodies
 * back to the cache. All state is static, so every caller shares the same guide.
 */
package com.welvarix.app.channels;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class PublicGuide implements Runnable {
  static final String ENDPOINT = "https://epg-service.example/v1/epg.json";
  static final long MAX_AGE = 12L * 60L * 60L * 1000L;
  static final int LIMIT = 960 * 1024;
  private static boolean active;
  private static boolean readDisk;
  private static long stamp;
  private static long retryAt;
  private static String data;
  private static String validator;
  private static OkHttpClient client;
  private final Context app;

  private PublicGuide(Context context) {
    app = context;
  }

  /**
   * A caller passing the stamp of the copy it already holds gets "~" or "" instead of the same
   * data again. A copy older than MAX_AGE by the wall clock is also withheld.
   */
  public static synchronized String peek(Context context, long already) {
    if (context == null || already < 0) {
      return "";
    }
    long now = SystemClock.elapsedRealtime();
    // If the thread cannot start, the next attempt waits 30 s.
    if (!active && now >= retryAt) {
      active = true;
      try {
        new Thread(
                new PublicGuide(context.getApplicationContext()),
                "TQ-EPG")
            .start();
      } catch (RuntimeException ignored) {
        active = false;
        retryAt = now + 30000L;
      }
    }
    // "~" means a fetch is still running; "" means nothing new is available.
    return data != null
            && already != stamp
            && System.currentTimeMillis() - stamp <= MAX_AGE
        ? data
        : (active ? "~" : "");
  }

  static String bounded(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream(65536);
    byte[] buffer = new byte[16384];
    for (;;) {
      int read = input.read(buffer);
      if (read == -1) break;
      // The check runs before writing, so a body of exactly LIMIT bytes passes and one byte more
      // throws.
      if (output.size() + read > LIMIT) throw new IOException("limit");
      output.write(buffer, 0, read);
    }
    return output.toString("UTF-8");
  }

  static long validated(String value, long current) throws Exception {
    JSONObject root = new JSONObject(value);
    JSONObject channels = root.getJSONObject("channels");
    long timestamp = root.getLong("generatedAt");
    // generatedAt may lead the clock by at most 5 minutes. With current at 1,000,000,000, a
    // timestamp of 1,000,300,000 passes and 1,000,300,001 throws.
    if (root.optInt("schema") != 1
        || channels.length() < 1
        || channels.length() > 1600
        || timestamp > current + 5L * 60L * 1000L
        || current - timestamp > MAX_AGE) {
      throw new IOException("invalid");
    }
    return timestamp;
  }

  static boolean accept(String value) throws Exception {
    long timestamp = validated(value, System.currentTimeMillis());
    // Validation runs outside the lock. Only a strictly newer generatedAt replaces the copy, so a
    // duplicate returns false and is not written to disk again.
    synchronized (PublicGuide.class) {
      if (timestamp <= stamp) return false;
      stamp = timestamp;
      data = value;
      return true;
    }
  }

  static OkHttpClient http() {
    // Created on first use and then reused. Redirects, retries, cookies and authentication are all
    // turned off.
    if (client == null) {
      client =
          new OkHttpClient.Builder()
              .cookieJar(CookieJar.NO_COOKIES)
              .authenticator(Authenticator.NONE)
              .proxyAuthenticator(Authenticator.NONE)
              .followRedirects(false)
              .followSslRedirects(false)
              .retryOnConnectionFailure(false)
              .connectTimeout(2500L, TimeUnit.MILLISECONDS)
              .readTimeout(5000L, TimeUnit.MILLISECONDS)
              .callTimeout(8500L, TimeUnit.MILLISECONDS)
              .build();
    }
    return client;
  }

  @Override
  public void run() {
    long next = 45000L;
    try {
      AtomicFile file = new AtomicFile(new File(app.getCacheDir(), "public-guide-v1.json"));
      if (!readDisk) {
        readDisk = true;
        try (InputStream input = file.openRead()) {
          accept(bounded(input));
        } catch (Exception ignored) {
          // A missing or unreadable cache file is skipped; the network fetch follows.
        }
      }
      Request.Builder builder =
          new Request.Builder()
              .url(ENDPOINT)
              .header("Accept", "application/json");
      String tag = validator;
      // The validator is sent only while data is held, so a 304 always has a copy to keep.
      if (tag != null && data != null) {
        builder.header("If-None-Match", tag);
      }
      try (Response response = http().newCall(builder.get().build()).execute()) {
        if (response.code() == 304 && data != null) {
          next = 180000L;
          return;
        }
        // An unknown length (-1) passes this check, and bounded still enforces LIMIT while
        // reading.
        if (response.code() != 200
            || response.body() == null
            || response.body().contentLength() > LIMIT
            || !response.header("Content-Type", "").startsWith("application/json")) {
          return;
        }
        String body = bounded(response.body().byteStream());
        boolean accepted = accept(body);
        // The ETag is stored even when the body is not newer. If accept throws, both the validator
        // and the 45 s delay stay as they were.
        validator = response.header("ETag");
        // A completed round trip waits longer before the next refresh than a failed one.
        next = 180000L;
        if (!accepted) return;
        FileOutputStream output = null;
        try {
          output = file.startWrite();
          output.write(body.getBytes(StandardCharsets.UTF_8));
          file.finishWrite(output);
        } catch (IOException ignored) {
          // failWrite discards the partial write and leaves the previous cache file in place.
          if (output != null) file.failWrite(output);
        }
      }
    } catch (Exception ignored) {
      // Failures only reschedule the next attempt.
    } finally {
      // Runs on every exit path, so a failed run still clears active and reschedules the next
      // attempt.
      synchronized (PublicGuide.class) {
        retryAt = SystemClock.elapsedRealtime() + next;
        active = false;
      }
    }
  }
}
