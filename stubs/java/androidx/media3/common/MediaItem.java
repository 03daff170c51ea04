/*
 * Stand-in for Media3's androidx.media3.common.MediaItem (not served by the registries here): only
 * what the app calls. A media item built from a URI keeps that URI in its local configuration.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /** The item's playback properties; null only for items built without a URI. */
    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(new LocalConfiguration(uri));
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }
}
