/*
 * Reads the session server's theme catalogue into Theme entries and downloads their artwork.
 * parse keeps the visible, non-revoked themes of one platform that have a well-formed id and name,
 * in their catalogue order, with colours checked (or the hub's defaults) and each image described
 * by an Asset on the theme media host. readImage fetches one Asset over HTTPS, accepts the bytes
 * only when their count and SHA-256 match the catalogue, and decodes them no larger than needed
 * for the requested edge. Duplicate ids are passed through; ThemeLibrary.Index drops them.
 */
package com.welvarix.app.channels.standalone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CentralThemeCatalog {
    /**
     * Origin of every theme image: exactly 28 characters, which ThemeLibrary.Index strips again to
     * store the path alone.
     */
    private static final String MEDIA = "https://media.fausto.example";
    /**
     * Largest source image accepted from the catalogue (8 MiB); the decoded copy is re-encoded by
     * ThemeLibrary under its own limit.
     */
    private static final long IMAGE_LIMIT = 8L * 1024 * 1024;
    /**
     * The hub's own colours, used for a theme whose palette entry is missing or malformed.
     */
    private static final String PRIMARY = "#070E20", SECONDARY = "#14233F", FOCUS = "#F5C542", BORDER = "#2E4470";

    private CentralThemeCatalog() {}

    static final class Listing {
        final List<Theme> themes;

        Listing(List<Theme> themes) {
            this.themes = themes;
        }
    }

    static final class Theme {
        final String id, label, group, primary, secondary, focus, border;
        final Asset thumbnail, poster;

        Theme(String id, String label, String group, String primary, String secondary, String focus,
              String border, Asset thumbnail, Asset poster) {
            this.id = id;
            this.label = label;
            this.group = group;
            this.primary = primary;
            this.secondary = secondary;
            this.focus = focus;
            this.border = border;
            this.thumbnail = thumbnail;
            this.poster = poster;
        }
    }

    /**
     * url is MEDIA plus the catalogue path; sha is the lowercase SHA-256 hex of the file and bytes
     * its exact size.
     */
    static final class Asset {
        final String url;
        final String sha;
        final long bytes;

        Asset(String url, String sha, long bytes) {
            this.url = url;
            this.sha = sha;
            this.bytes = bytes;
        }
    }

    /**
     * Throws JSONException for a schema other than 1 or a missing themes array. A theme is listed
     * when it is visible, not named in revoked, offered on platform (no "platforms" array means
     * every platform) and has an id of lowercase words joined by hyphens and a name; a malformed
     * image is left out rather than failing the theme.
     */
    static Listing parse(JSONObject raw, String platform) throws JSONException {
        if (raw.optInt("schemaVersion", 1) != 1) throw new JSONException("Catálogo de temas incompatível");
        JSONArray items = raw.getJSONArray("themes");
        Set<String> revoked = new HashSet<>();
        JSONArray withdrawn = raw.optJSONArray("revoked");
        for (int i = 0; withdrawn != null && i < withdrawn.length(); i++) revoked.add(withdrawn.optString(i));
        List<int[]> order = new ArrayList<>();
        List<Theme> kept = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !Boolean.TRUE.equals(item.opt("visible"))) continue;
            String id = item.optString("id", "");
            String label = item.optString("name", "").trim();
            if (id.length() > 64 || !id.matches("[a-z0-9]+(?:-[a-z0-9]+)*") || revoked.contains(id)
                    || label.isEmpty() || label.length() > 80 || !offered(item.optJSONArray("platforms"), platform)) continue;
            JSONObject palette = item.optJSONObject("palette");
            kept.add(new Theme(id, label, item.optString("group", "").trim(),
                    colour(palette, "primary", PRIMARY), colour(palette, "secondary", SECONDARY),
                    colour(palette, "focus", FOCUS), colour(palette, "border", BORDER),
                    asset(item.optJSONObject("thumbnail")), asset(item.optJSONObject("poster"))));
            // A missing order keeps the theme at its position in the array.
            order.add(new int[] { item.optInt("order", i), kept.size() - 1 });
        }
        // Stable: equal orders keep their array order.
        Collections.sort(order, (left, right) -> left[0] != right[0]
                ? Integer.compare(left[0], right[0]) : Integer.compare(left[1], right[1]));
        List<Theme> sorted = new ArrayList<>();
        for (int[] entry : order) sorted.add(kept.get(entry[1]));
        return new Listing(sorted);
    }

    /**
     * Downloads the asset and decodes it with the largest power-of-two reduction that keeps its
     * longest side at or above edge. Returns null when the verified bytes are not an image.
     */
    static Bitmap readImage(Asset asset, int edge) throws IOException {
        byte[] data = download(asset);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // A 3840x2160 source asked for edge 320 decodes at an eighth of its size, 480x270.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= edge) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] download(Asset asset) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(asset.url).openConnection();
        try {
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(9000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Imagem indisponível");
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) asset.bytes);
            byte[] buffer = new byte[32768];
            try (InputStream input = connection.getInputStream()) {
                for (int count; (count = input.read(buffer)) != -1;) {
                    // A body longer than the catalogue says is refused as soon as it passes.
                    if (output.size() + count > asset.bytes) throw new IOException("Imagem inválida");
                    output.write(buffer, 0, count);
                }
            }
            byte[] data = output.toByteArray();
            if (data.length != asset.bytes || !asset.sha.equals(sha256(data))) throw new IOException("Imagem inválida");
            return data;
        } finally {
            connection.disconnect();
        }
    }

    private static boolean offered(JSONArray platforms, String platform) {
        if (platforms == null) return true;
        for (int i = 0; i < platforms.length(); i++) if (platform.equals(platforms.optString(i))) return true;
        return false;
    }

    private static String colour(JSONObject palette, String name, String fallback) {
        String value = palette == null ? "" : palette.optString(name, "");
        return value.matches("#[0-9a-fA-F]{6}") ? value.toUpperCase(java.util.Locale.ROOT) : fallback;
    }

    /**
     * Null unless the path is a plain file under /downloads/themes/ with an image extension, the
     * sha is 64 lowercase hex digits and the size is within IMAGE_LIMIT.
     */
    private static Asset asset(JSONObject value) {
        if (value == null) return null;
        String path = value.optString("path", "");
        String sha = value.optString("sha256", "");
        long bytes = value.optLong("bytes");
        if (path.length() > 2048 || !path.startsWith("/downloads/themes/") || path.contains("//")
                || path.contains("..") || !path.matches("/[a-zA-Z0-9_./-]+[.](?:jpg|jpeg|png|webp)")
                || !sha.matches("[a-f0-9]{64}") || bytes <= 0 || bytes > IMAGE_LIMIT) return null;
        return new Asset(MEDIA + path, sha, bytes);
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder(64);
            for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
