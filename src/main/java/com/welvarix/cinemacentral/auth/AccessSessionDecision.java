/*
 * What one check of the cinema session against the server decided. fromHttp reads a status code
 * and, for a successful reply, the explicit authed/expired/revoked flags of its body (null when the
 * body does not state them). Only EXPIRED and REVOKED end the session; TRANSIENT_FAILURE keeps it
 * and lets the guard check again later.
 */
package com.welvarix.cinemacentral.auth;

enum AccessSessionDecision {
    ALLOWED,
    EXPIRED,
    REVOKED,
    TRANSIENT_FAILURE;

    /**
     * Without a successful body: 401 and 403 revoke, 402 means the paid access ran out, and every
     * other status (redirects, 404, 429, server errors) is transient. With a 2xx body the flags
     * decide in the order revoked, expired, authed: authed true allows, authed false revokes, and
     * a body that states none of them is transient.
     */
    static AccessSessionDecision fromHttp(int code, boolean success, Boolean authed,
                                                 Boolean expired, Boolean revoked) {
        if (!success || code < 200 || code >= 300) {
            if (code == 401 || code == 403) return REVOKED;
            if (code == 402) return EXPIRED;
            return TRANSIENT_FAILURE;
        }
        if (Boolean.TRUE.equals(revoked)) return REVOKED;
        if (Boolean.TRUE.equals(expired)) return EXPIRED;
        if (Boolean.TRUE.equals(authed)) return ALLOWED;
        if (Boolean.FALSE.equals(authed)) return REVOKED;
        return TRANSIENT_FAILURE;
    }
}
