/*
 * Stand-in for Media3's androidx.media3.exoplayer.source.MediaSource (not served by the registries
 * here): a source gives the media item it plays.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

public interface MediaSource {
    MediaItem getMediaItem();
}
