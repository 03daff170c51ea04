/*
 * Decides which addresses native media code may fetch at all. safeSource accepts an absolute
 * http or https URL with a host, no user info, no whitespace or control characters and at most
 * 8192 characters. Whether the host is public is left to SafeMediaHttp, which checks literal
 * addresses here and named hosts in its DNS hook.
 */
package com.welvarix.launcher.preview;

import java.net.URI;

final class NativeWebPolicy {
    private NativeWebPolicy() {}

    static boolean safeSource(String url) {
        if (url == null || url.isEmpty() || url.length() > 8192
                || url.matches("(?s).*[\\x00-\\x20\\x7f].*")) return false;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Credentials in the address would travel to the media host, so user info refuses it.
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && host != null && !host.isEmpty()
                    && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }
}
