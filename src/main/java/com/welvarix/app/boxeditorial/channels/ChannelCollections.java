/*
 * Map helpers shared by the channel catalogue builders. computeIfAbsent caches one computed value
 * per key in a plain map: the value is computed only while the key has no value, and a null result
 * is returned without being stored, so the next call computes it again.
 */
package com.welvarix.app.boxeditorial.channels;

import java.util.Map;
import java.util.function.Function;

/** Collection helpers for the channel catalogues. */
public final class ChannelCollections {
    private ChannelCollections() {}

    public static <K, V> V computeIfAbsent(Map<K, V> map, K key,
                                           Function<? super K, ? extends V> compute) {
        V value = map.get(key);
        if (value != null) return value;
        value = compute.apply(key);
        // A null result is not cached.
        if (value != null) map.put(key, value);
        return value;
    }
}
