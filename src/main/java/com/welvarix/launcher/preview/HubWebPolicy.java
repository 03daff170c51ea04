/*
 * The web-facing checks of the hub. videoId accepts only the exact form of a YouTube video id:
 * eleven URL-safe letters, digits, underscores or hyphens. The library, the resolver and the
 * Google read policy all pass their ids through it before an id reaches storage or a request.
 */
package com.welvarix.launcher.preview;

final class HubWebPolicy {
    private HubWebPolicy() {}

    static boolean videoId(String value) {
        // A null, shorter, longer or padded value fails; "dQw4w9WgXcQ" passes.
        return value != null && value.matches("[A-Za-z0-9_-]{11}");
    }
}
