/*
 * Names the stored catalogue metadata of one owner and one type. An owner scope is derived from the
 * API origin and the session token, so two accounts (or two servers) never share a file or a
 * revision, and the token itself is never written anywhere: the scope is the first 32 hex digits
 * of SHA-256 over origin, a NUL and token. File names and preference keys carry scope and type.
 */
package com.welvarix.cinemacentral.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class TypedCatalogCacheSnapshot {
    /** Every metadata file starts with this, which is what pruning looks for. */
    static final String PREFIX = "catalog-metadata-";

    private TypedCatalogCacheSnapshot() {}

    public static String scope(String baseUrl, String token) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((baseUrl == null ? "" : baseUrl).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            final byte[] value = digest.digest(
                    (token == null ? "" : token.trim()).getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(32);
            for (int index = 0; index < 16; index++) {
                hex.append(String.format("%02x", value[index] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** For example "catalog-metadata-<scope>-movie.json". */
    public static String fileName(String scope, String type) {
        return PREFIX + scope + "-" + type + ".json";
    }

    public static String etagKey(String scope, String type) {
        return "metadata_etag_" + scope + "_" + type;
    }

    public static String verifiedKey(String scope, String type) {
        return "metadata_verified_" + scope + "_" + type;
    }
}
