/*
 * Exercises ThemeFile.obtain. It fetches a theme media file from the stub media host into a
 * directory, names the file after its hash and extension, and refuses with an IOException carrying
 * a fixed message. @Before reads the real track from the stub data, hashes it with SHA-256 and
 * builds the media path around that hash, so path, hash and size agree unless a test changes one
 * of them. The constructor's last argument is a byte budget for the directory; one test shows
 * older files of the same extension being removed to make room.
 */
package com.welvarix.app.channels.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** ThemeFile's download, size and hash checks, cache reuse and eviction against the theme media host. */
@RunWith(RobolectricTestRunner.class)
public class ThemeFileTest {
    /**
     * A fresh temporary folder for each test, so downloads from one test never show up in another.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private byte[] track;
    private String sha, path;

    @Before public void start() throws Exception {
        StubServer.start();
        track = Files.readAllBytes(Paths.get("stubs/data/session-media/aurora-ambient.ogg"));
        sha = sha256(track);
        path = "/downloads/themes/audio-v1/aurora/" + sha + "/ambient.ogg";
    }

    /**
     * A wrong hash, or a size one byte short of the real one, is refused. Either way nothing is
     * left behind in the target folder.
     */
    @Test public void aDownloadIsKeptOnlyWhenItsSizeAndHashMatch() throws Exception {
        File directory = folder.newFolder();
        File file = new ThemeFile(path, sha, track.length, ".ogg", 1 << 20).obtain(directory);
        assertEquals(sha + ".ogg", file.getName());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        File other = folder.newFolder();
        refused(new ThemeFile(path, "0".repeat(64), track.length, ".ogg", 1 << 20), other);
        refused(new ThemeFile(path, sha, track.length - 1, ".ogg", 1 << 20), other);
        assertEquals(0, other.list().length);
    }

    /**
     * A file whose content hashes to its own name is returned without any request; its path under
     * "gone" shows that no fetch was needed. A file with the right name and length but zeroed
     * content is replaced by a fresh download.
     */
    @Test public void aVerifiedCopyIsReusedAndABadOneFetchedAgain() throws Exception {
        File directory = folder.newFolder();
        byte[] cached = "a track the media host does not have".getBytes();
        File kept = new File(directory, sha256(cached) + ".ogg");
        Files.write(kept.toPath(), cached);
        assertEquals(kept, new ThemeFile("/downloads/themes/audio-v1/gone/" + sha256(cached) + "/ambient.ogg",
                sha256(cached), cached.length, ".ogg", 1 << 20).obtain(directory));
        File damaged = new File(directory, sha + ".ogg");
        Files.write(damaged.toPath(), new byte[track.length]);
        new ThemeFile(path, sha, track.length, ".ogg", 1 << 20).obtain(directory);
        assertArrayEquals(track, Files.readAllBytes(damaged.toPath()));
    }

    /**
     * The budget is the track's size plus 8000 bytes. Downloading removes the oldest ogg and keeps
     * the newer ogg. It also keeps the mp4 even though that file is older still, and deletes the
     * .part file.
     */
    @Test public void theOldestFilesOfTheSameTypeMakeRoomAndPartialFilesGo() throws Exception {
        File directory = folder.newFolder();
        File oldest = write(directory, "1".repeat(64) + ".ogg", 4000, 1_000_000L);
        File newer = write(directory, "2".repeat(64) + ".ogg", 4000, 2_000_000L);
        File video = write(directory, "3".repeat(64) + ".mp4", 4000, 500_000L);
        File part = write(directory, "4".repeat(64) + ".part", 10, 3_000_000L);
        new ThemeFile(path, sha, track.length, ".ogg", track.length + 8000L).obtain(directory);
        assertFalse(oldest.exists());
        assertTrue(newer.exists() && video.exists());
        assertFalse(part.exists());
    }

    @Test public void badInputsAndACancelledFileAreRefusedBeforeAnyRequest() throws Exception {
        File directory = folder.newFolder();
        // These are refused in turn: an unsupported extension, a path that climbs with "..", a
        // path outside the theme downloads, a budget one byte below the file's size, and a file
        // cancelled before obtain. The directory stays empty afterwards.
        refused(new ThemeFile(path, sha, track.length, ".mp3", 1 << 20), directory);
        refused(new ThemeFile("/downloads/themes/../ambient.ogg", sha, track.length, ".ogg", 1 << 20), directory);
        refused(new ThemeFile("/elsewhere/" + sha + "/ambient.ogg", sha, track.length, ".ogg", 1 << 20), directory);
        refused(new ThemeFile(path, sha, track.length, ".ogg", track.length - 1), directory);
        ThemeFile cancelled = new ThemeFile(path, sha, track.length, ".ogg", 1 << 20);
        cancelled.cancel();
        refused(cancelled, directory);
        assertEquals(0, directory.list().length);
    }

    private static void refused(ThemeFile file, File directory) {
        try {
            file.obtain(directory);
            fail("accepted");
        } catch (IOException expected) {
            // Every cause of refusal yields this same message.
            assertEquals("Mídia do tema indisponível", expected.getMessage());
        }
    }

    /**
     * Writes a zero-filled file with a set modification time. The assertion matters because
     * eviction order is judged by those times.
     */
    private static File write(File directory, String name, int size, long modified) throws Exception {
        File file = new File(directory, name);
        Files.write(file.toPath(), new byte[size]);
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff keeps negative bytes positive, so each byte becomes two lower-case hex
        // digits.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }
}
