/*
 * Downloads a theme media file into a cache directory, names it by its SHA-256, and returns it
 * only once size and hash match. obtain checks its inputs and serialises work per media type under
 * a static lock. A cached copy is reused if it verifies; otherwise the body is streamed over HTTPS
 * into a .part file that is renamed into place. cancel may come from another thread: it sets a
 * volatile flag that is checked between steps and chunks, and disconnects the live connection to
 * unblock reads.
 */
package com.welvarix.app.channels.standalone;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

final class ThemeFile {
    /**
     * Audio and video each serialise on their own lock, so work on one type never waits for the
     * other.
     */
    private static final Object AUDIO_LOCK = new Object();
    private static final Object VIDEO_LOCK = new Object();

    private final String path;
    private final String sha;
    private final int bytes;
    private final String extension;
    private final long limit;
    /**
     * Set by the downloading thread so cancel, running on another thread, can disconnect it.
     */
    private volatile HttpsURLConnection connection;
    private volatile boolean cancelled;

    ThemeFile(String path, String sha, int bytes, String extension, long limit) {
        this.path = path;
        this.sha = sha;
        this.bytes = bytes;
        this.extension = extension;
        this.limit = limit;
    }

    void cancel() {
        cancelled = true;
        HttpsURLConnection item = connection;
        // Disconnecting on a new thread keeps cancel from blocking its caller on network teardown.
        if (item != null) new Thread(item::disconnect, "FaustoCancelTheme").start();
    }

    boolean cancelled() {
        return cancelled;
    }

    File obtain(File directory) throws IOException {
        require(".ogg".equals(extension) || ".mp4".equals(extension));
        require(bytes > 0 && bytes <= limit && sha != null && sha.matches("[a-f0-9]{64}"));
        // Fixed prefix, matching extension, no "//" or "..", and only letters, digits, _, ., / and
        // -.
        require(path != null && path.length() <= 2048 && path.startsWith("/downloads/themes/") && path.endsWith(extension) && !path.contains("//") && !path.contains("..") && path.matches("/[a-zA-Z0-9_./-]+"));
        Object lock = ".ogg".equals(extension) ? AUDIO_LOCK : VIDEO_LOCK;
        synchronized (lock) {
            try { return obtainLocked(directory); }
            catch (IOException error) { throw error; }
            catch (Exception error) { throw new IOException("Mídia do tema indisponível", error); }
        }
    }

    private File obtainLocked(File directory) throws Exception {
        check();
        require(directory.isDirectory() || directory.mkdirs());
        File target = new File(directory, sha + extension);
        // Reuse a cached copy when its size and hash still match.
        if (target.isFile() && target.length() == bytes) {
            try (FileInputStream input = new FileInputStream(target)) {
                if (verify(input, null)) {
                    // Touching the timestamp makes it most recently used, so reserve evicts it
                    // last.
                    target.setLastModified(System.currentTimeMillis());
                    // A zero reserve with keep set counts this file toward the total but never
                    // evicts it.
                    reserve(directory, target, 0);
                    return target;
                }
            }
        }
        check();
        // A copy that fails verification is deleted before the new download.
        require(!target.exists() || target.delete());
        // Room for the incoming bytes is made before any data arrives.
        reserve(directory, target, bytes);
        File part = new File(directory, sha + ".part");
        HttpsURLConnection item = (HttpsURLConnection) new URL("https://media.example" + path).openConnection();
        connection = item;
        try {
            check();
            item.setUseCaches(false);
            // Redirects are not followed, so a 3xx fails the 200 check below.
            item.setInstanceFollowRedirects(false);
            item.setConnectTimeout(5000);
            item.setReadTimeout(9000);
            // Identity encoding makes the body bytes equal the stored file, so Content-Length can
            // match bytes.
            item.setRequestProperty("Accept-Encoding", "identity");
            require(item.getResponseCode() == HttpsURLConnection.HTTP_OK);
            String header = item.getHeaderField("Content-Length");
            // A missing length is accepted because verify enforces the exact count anyway.
            require(header == null || Long.parseLong(header) == bytes);
            check();
            try (InputStream input = item.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                require(verify(input, output));
            }
            check();
            // The target appears only after full verification, so it never holds partial data.
            require(part.renameTo(target));
            return target;
        } finally {
            connection = null;
            // On failure the partial file is removed; after a successful rename no part file
            // remains.
            if (part.exists()) part.delete();
            item.disconnect();
        }
    }

    // Removes partial downloads and evicts the oldest files of this type until the cache fits the limit.
    private void reserve(File directory, File keep, long reserve) throws IOException {
        File[] files = directory.listFiles();
        require(files != null);
        long size = reserve;
        for (File file : files) {
            if (file.getName().endsWith(".part")) require(file.delete() || !file.exists());
            else if (file.isFile()) size += file.length();
        }
        // With a 16 MiB limit, 10 MiB already cached plus 8 MiB reserved totals 18 MiB, so the
        // oldest matching files are deleted until the total is 16 MiB or less.
        if (size <= limit) return;
        Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        for (File file : files) {
            if (size <= limit) break;
            // Files of the other extension count toward size but are never evicted, so the final
            // require fails if they alone overflow the limit.
            if (!file.equals(keep) && file.getName().endsWith(extension)) {
                long length = file.length();
                if (file.delete()) size -= length;
            }
        }
        require(size <= limit);
    }

    // Hashes the stream, optionally copying it, and checks the expected size and SHA-256 within a time budget.
    private boolean verify(InputStream input, FileOutputStream output) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32_768];
        int total = 0;
        // The whole read, cached or downloaded, must finish within 45 seconds.
        long deadline = SystemClock.elapsedRealtime() + 45000L;
        for (int read; (read = input.read(buffer)) != -1;) {
            check();
            total += read;
            // Reading past the expected size fails at once, so an oversized body is never fully
            // written.
            require(total <= bytes && SystemClock.elapsedRealtime() < deadline);
            digest.update(buffer, 0, read);
            if (output != null) output.write(buffer, 0, read);
        }
        // A short stream returns false instead of throwing, letting the cache path fall through to
        // a fresh download.
        if (total != bytes) return false;
        byte[] value = digest.digest();
        // Digest byte i is compared with the hex pair at sha characters 2i and 2i+1.
        for (int i = 0; i < value.length; i++) if ((value[i] & 0xff) != Integer.parseInt(sha.substring(i * 2, i * 2 + 2), 16)) return false;
        return true;
    }

    private void check() throws IOException {
        // Aborts on cancel() and on thread interrupts, such as the one from request.cancel(true).
        require(!cancelled && !Thread.currentThread().isInterrupted());
    }

    private static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("Mídia do tema indisponível");
    }
}
