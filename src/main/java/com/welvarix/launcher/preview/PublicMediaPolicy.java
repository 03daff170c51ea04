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
        byte[] bytes = address.getAddress();
        int first = bytes[0] & 255;
        int second = bytes[1] & 255;
        if (bytes.length == 4) {
            int third = bytes[2] & 255;
            // Reject private, shared, reserved and documentation IPv4 ranges.
            return first != 0 && first != 10 && first != 127 && first < 224
                    && !(first == 100 && second >= 64 && second <= 127)
                    && !(first == 169 && second == 254)
                    && !(first == 172 && second >= 16 && second <= 31)
                    && !(first == 192 && (second == 168 || second == 0 && (third == 0 || third == 2) || second == 88 && third == 99))
                    && !(first == 198 && (second == 18 || second == 19 || second == 51 && third == 100))
                    && !(first == 203 && second == 0 && third == 113);
        }
        // IPv6: only global unicast, excluding documentation, 6to4 and Teredo prefixes.
        if (bytes.length == 16 && (first & 0xe0) == 0x20) {
            // The mask 0xe0 keeps only addresses whose first three bits are 001; the checks below
            // then look at the leading two to four bytes.
            return !(first == 0x20 && second == 0x01 && (bytes[2] & 255) == 0x0d && (bytes[3] & 255) == 0xb8)
                    && !(first == 0x20 && second == 0x02)
                    && !(first == 0x20 && second == 0x01 && (bytes[2] & 255) == 0
                    && (bytes[3] & 255) == 0);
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
