/*
 * Turns a decoded account profile into an access decision. evaluate combines the boolean flags,
 * the email and the UTC expiry timestamp into a Result with a remaining time. terminal maps a
 * server status code and error string to a final State. Both share the flags and expires helpers,
 * and both answer UNAVAILABLE whenever a flag is not a JSON boolean or the expiry text is
 * unusable, so malformed input never yields ALLOWED.
 */
package com.welvarix.launcher.preview;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class AccessExpiryPolicy {
    enum State { ALLOWED, EXPIRED, BLOCKED, REVOKED, UNAVAILABLE }

    static final class Result {
        final State state;
        final long expiresAtMillis;
        /**
         * Long.MAX_VALUE when the profile has no expiry, and 0 for every result that is not
         * ALLOWED.
         */
        final long remainingMs;
        final boolean requireLogin;

        private Result(State state, long expiresAtMillis, long remainingMs, boolean requireLogin) {
            this.state = state;
            this.expiresAtMillis = expiresAtMillis;
            this.remainingMs = remainingMs;
            this.requireLogin = requireLogin;
        }
    }

    private static final Pattern UTC = Pattern.compile(
            "^([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})(?:\\.([0-9]{1,3}))?Z$");
    /**
     * Returned by expires and cannot collide with a real instant, because expires rejects any time
     * at or before the epoch; 0 is separately reserved for no expiry.
     */
    private static final long INVALID_DATE = -1L;

    private AccessExpiryPolicy() {}

    static Result evaluate(JSONObject profile, long nowMillis) {
        // A clock reading at or before the epoch is treated as unusable rather than compared.
        if (nowMillis <= 0L) return unavailable();
        Flags flags = flags(profile);
        if (flags == null) return unavailable();
        long expiresAt = expires(profile);
        if (expiresAt == INVALID_DATE) return unavailable();
        // Denying flags are checked before authed and email, so a blocked or expired profile is
        // reported even when its email is missing or malformed.
        State denial = flags.denial();
        if (denial != State.UNAVAILABLE) {
            return new Result(denial, expiresAt, 0L, flags.requireLogin);
        }
        // `blocked` wins; an authed profile cannot override it.
        if (!Boolean.TRUE.equals(flags.authed) || !validEmail(profile.opt("email"))) return unavailable();
        // An expiry of 0 means the field was absent or JSON null, so access never runs out.
        if (expiresAt == 0L) return new Result(State.ALLOWED, 0L, Long.MAX_VALUE, flags.requireLogin);
        // Reaching the deadline exactly counts as expired: expiresAt 10000 with now 10000 gives
        // EXPIRED, while now 4000 gives ALLOWED with 6000 ms left.
        if (expiresAt <= nowMillis) return new Result(State.EXPIRED, expiresAt, 0L, flags.requireLogin);
        return new Result(State.ALLOWED, expiresAt, expiresAt - nowMillis, flags.requireLogin);
    }

    /**
     * Unlike evaluate, this never returns ALLOWED. UNAVAILABLE covers unusable input, unknown 403
     * errors, other status codes, and a 200 profile with no denying flag.
     */
    static State terminal(int statusCode, String error, JSONObject profile) {
        if (statusCode == 401) return State.REVOKED;
        if (statusCode == 403) {
            if ("expired".equals(error)) return State.EXPIRED;
            if ("app_blocked".equals(error)) return State.BLOCKED;
            if ("session_replaced".equals(error) || "concurrent_limit".equals(error)) {
                return State.REVOKED;
            }
            return State.UNAVAILABLE;
        }
        if (statusCode != 200) return State.UNAVAILABLE;
        Flags flags = flags(profile);
        if (flags == null || expires(profile) == INVALID_DATE) {
            return State.UNAVAILABLE;
        }
        // For a 200 response only the structured account flags classify the decision.
        return flags.denial();
    }

    private static Result unavailable() {
        return new Result(State.UNAVAILABLE, 0L, 0L, false);
    }

    private static final class Flags {
        /**
         * Nullable so an absent authed field is distinguished from false; only an explicit false
         * yields REVOKED.
         */
        final Boolean authed;
        final boolean expired;
        final boolean blocked;
        final boolean requireLogin;

        Flags(Boolean authed, boolean expired, boolean blocked, boolean requireLogin) {
            this.authed = authed; this.expired = expired; this.blocked = blocked; this.requireLogin = requireLogin;
        }

        State denial() {
            // Blocked wins even if authed is true.
            if (blocked) return State.BLOCKED;
            if (expired) return State.EXPIRED;
            if (Boolean.FALSE.equals(authed)) return State.REVOKED;
            // Here UNAVAILABLE means that no flag denies access.
            return State.UNAVAILABLE;
        }
    }

    private static Flags flags(JSONObject profile) {
        if (profile == null) return null;
        String[] fields = {"authed", "expired", "blocked", "requireLogin"};
        for (String field : fields) {
            // A present field holding JSON null or any other non-boolean makes the whole profile
            // malformed.
            if (profile.has(field) && !(profile.opt(field) instanceof Boolean)) return null;
        }
        Boolean authed = profile.has("authed") ? (Boolean) profile.opt("authed") : null;
        return new Flags(authed, Boolean.TRUE.equals(profile.opt("expired")),
                Boolean.TRUE.equals(profile.opt("blocked")), Boolean.TRUE.equals(profile.opt("requireLogin")));
    }

    private static boolean validEmail(Object rawEmail) {
        if (!(rawEmail instanceof String)) return false;
        String raw = (String) rawEmail;
        // Do not trim first: trimming lets trailing controls masquerade as text.
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isISOControl(raw.charAt(i))) return false;
        }
        String email = raw.trim();
        // After trimming, the address must be at most 254 characters with a single @ and a dot
        // somewhere after it. The following loop also rejects Unicode space characters such as a
        // no-break space, which the \s class does not match.
        if (email.length() > 254 || !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) return false;
        for (int i = 0; i < email.length(); i++) {
            char c = email.charAt(i);
            if (Character.isISOControl(c) || Character.isWhitespace(c) || Character.isSpaceChar(c)) return false;
        }
        return true;
    }

    private static long expires(JSONObject profile) {
        // An absent or null expiry maps to 0, meaning no deadline.
        if (!profile.has("accessExpiresAt") || profile.opt("accessExpiresAt") == JSONObject.NULL) return 0L;
        Object value = profile.opt("accessExpiresAt");
        if (!(value instanceof String)) return INVALID_DATE;
        Matcher match = UTC.matcher((String) value);
        if (!match.matches()) return INVALID_DATE;
        String fraction = match.group(2);
        // Fraction digits are right-padded to fit the fixed SSS pattern, so .5 becomes 500 ms and
        // .05 becomes 050.
        if (fraction == null) fraction = "000";
        else if (fraction.length() == 1) fraction += "00";
        else if (fraction.length() == 2) fraction += "0";
        String normalized = match.group(1) + "." + fraction + "Z";
        // A new formatter is made on each call, so no parse state is shared between calls.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatter.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = formatter.parse(normalized, position);
        // Besides strict parsing, the text must be fully consumed and must reproduce itself when
        // formatted back. Only canonical timestamps after the epoch are accepted.
        if (date == null || position.getIndex() != normalized.length() || date.getTime() <= 0L
                || !normalized.equals(formatter.format(date))) return INVALID_DATE;
        return date.getTime();
    }
}
