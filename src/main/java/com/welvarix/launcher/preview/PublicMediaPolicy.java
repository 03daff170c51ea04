/*
 * Static checks for media requests. requestTarget drops fragments, publicAddress accepts only
 * public IPv4 and global-unicast IPv6 addresses, and allowedRedirect refuses targets that fail
 * NativeWebPolicy.safeSource or that go from https to http.
 */
package com.welvarix.launcher.preview;

import java.net.InetAddress;
import java.net.URI;

final class PublicMediaPolicy {
    static String requestTarget(String url) {
        // Everything from the first # onward is removed, so a request never carries a fragment.
        int fragment = url.indexOf('#');
        return fragment < 0 ? url : url.substring(0, fragment);
    }

    static boolean publicAddress(InetAddress address) {
        if (address == null || address.isAnyLocalAddress()
                || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress())
            return false;
        // Java bytes are signed, so & 255 maps e.g. byte -64 to 192 before comparing ranges.
        byte[] b = address.getAddress();
        int a = b[0] & 255;
        int c = b[1] & 255;
        if (b.length == 4) {
            int d = b[2] & 255;
            // Reject private, shared, reserved and documentation IPv4 ranges.
            return a != 0 && a != 10 && a != 127 && a < 224
                    && !(a == 100 && c >= 64 && c <= 127)
                    && !(a == 169 && c == 254)
                    && !(a == 172 && c >= 16 && c <= 31)
                    && !(a == 192 && (c == 168 || c == 0 && (d == 0 || d == 2) || c == 88 && d == 99))
                    && !(a == 198 && (c == 18 || c == 19 || c == 51 && d == 100))
                    && !(a == 203 && c == 0 && d == 113);
        }
        // IPv6: only global unicast, excluding documentation, 6to4 and Teredo prefixes.
        if (b.length == 16 && (a & 0xe0) == 0x20) {
            // The mask 0xe0 keeps only addresses whose first three bits are 001; the checks below
            // then look at the leading two to four bytes.
            return !(a == 0x20 && c == 0x01 && (b[2] & 255) == 0x0d && (b[3] & 255) == 0xb8)
                    && !(a == 0x20 && c == 0x02)
                    && !(a == 0x20 && c == 0x01 && (b[2] & 255) == 0
                    && (b[3] & 255) == 0);
        }
        // Any other address length, or IPv6 outside that prefix, is rejected.
        return false;
    }

    static boolean allowedRedirect(String current, String next) {
        try {
            if (!NativeWebPolicy.safeSource(next)) return false;
            // Only an https-to-http downgrade is refused; an unparsable URL throws, and the catch
            // returns false.
            return !"https".equalsIgnoreCase(new URI(current).getScheme())
                    || !"http".equalsIgnoreCase(new URI(next).getScheme());
        } catch (Exception ignored) {
            return false;
        }
    }
}
