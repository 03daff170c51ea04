/*
 * Decides where catalogue metadata is kept and keeps that place tidy. Without the daily policy the
 * files sit in the app's cache directory, where the system may remove them and every entry
 * revalidates them. With it they move to a directory of their own under the app's files, which the
 * system leaves alone; there a stored revision and verification time let a type be refreshed at
 * most daily, a file left in the cache directory by an earlier version is migrated once, and files
 * of other owners (other accounts or servers) are pruned. Every step that removes or moves a file
 * first asks `live`, so a job that lost its session or was cancelled stops touching storage.
 */
package com.welvarix.cinemacentral.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogDailyRefreshPolicy {
    /** The daily directory's name under the app's files directory. */
    private static final String DAILY_DIRECTORY = "catalog-metadata";
    /** Metadata files are small; anything larger is not read back. */
    private static final long MAX_FILE = 8L * 1024 * 1024;

    private CatalogDailyRefreshPolicy() {}

    /**
     * The policy is opt-in: on only when requested and the device names its maker and model, since
     * the daily state is kept per installation of an identified device.
     */
    public static boolean enabled(boolean requested, String manufacturer, String model) {
        return requested && manufacturer != null && !manufacturer.trim().isEmpty()
                && model != null && !model.trim().isEmpty();
    }

    /**
     * The cache directory itself without the policy, else the daily directory under files; null
     * when the chosen directory cannot be created or written.
     */
    public static File directory(File cache, File files, boolean dailyPolicy) {
        final File directory = dailyPolicy
                ? (files == null ? null : new File(files, DAILY_DIRECTORY)) : cache;
        if (directory == null) return null;
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) return null;
        return directory.canWrite() ? directory : null;
    }

    /**
     * Moves a file the cache directory still holds into the daily directory when it is of the
     * given type and carries the revision recorded for it; a legacy file that does not match, or
     * that the target already replaces, is deleted. Returns true when the file was moved.
     */
    public static boolean migrate(File legacy, File target, String type, String revision,
                                  BooleanSupplier live) {
        if (legacy == null || target == null || !legacy.isFile()
                || legacy.getAbsoluteFile().equals(target.getAbsoluteFile())) return false;
        if (!live.getAsBoolean()) return false;
        if (!target.exists() && revision != null && !revision.isEmpty()) {
            final JSONObject stored = read(legacy);
            if (stored != null && type.equals(stored.optString("type"))
                    && revision.equals(stored.optString("etag"))) {
                if (!live.getAsBoolean()) return false;
                if (legacy.renameTo(target)) return true;
            }
        }
        if (live.getAsBoolean()) legacy.delete();
        return false;
    }

    /**
     * Deletes every metadata file in `dir` whose owner scope is not `scope`, stopping as soon as
     * `live` says no. Returns how many files were deleted.
     */
    public static int pruneOtherOwners(File dir, String scope, BooleanSupplier live) {
        final File[] files = dir == null ? null : dir.listFiles();
        if (files == null || scope == null || scope.isEmpty()) return 0;
        final String own = TypedCatalogCacheSnapshot.PREFIX + scope + "-";
        int removed = 0;
        for (File file : files) {
            final String name = file.getName();
            if (!file.isFile() || !name.startsWith(TypedCatalogCacheSnapshot.PREFIX)
                    || name.startsWith(own)) continue;
            if (!live.getAsBoolean()) break;
            if (file.delete()) removed++;
        }
        return removed;
    }

    /** The stored envelope of a metadata file, or null when it cannot be read. */
    static JSONObject read(File file) {
        if (file == null || !file.isFile() || file.length() > MAX_FILE) return null;
        try (InputStream input = new FileInputStream(file)) {
            final byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            while (offset < bytes.length) {
                final int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
            return new JSONObject(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        } catch (IOException | JSONException unreadable) {
            return null;
        }
    }
}
