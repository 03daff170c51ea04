/*
 * Decides whether a category selection counts as the children's category, and whether one channel
 * row belongs to a given category. A row qualifies when it is not flagged adult, its stream id and
 * name are well formed, it lists the category, and it has a usable source or is an explicitly
 * source-less row.
 */
package com.welvarix.app.channels;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks which channels may be shown in the children category. */
final class KidsChannelPolicy {
    /** Accepts the selected editorial category and the OTT+ editorial label. */
    static boolean childrenCategory(String category,String ottCategory) {
        // A null or empty category is rejected even when the OTT+ label maps to CHILDREN.
        return category != null && !category.isEmpty() &&
                (SyncedChannelCatalog.EditorialCategory.CHILDREN.id.equals(category) ||
                        SyncedChannelCatalog.ottEditorialCategory(ottCategory) ==
                                SyncedChannelCatalog.EditorialCategory.CHILDREN);
    }

    /** Validates one channel against exactly the selected category. */
    static boolean admitted(JSONObject channel,String category) {
        // The stream id must be 1 to 160 letters, digits, underscores or hyphens. The name must be
        // non-blank, at most 500 characters and free of control characters. Only a literal boolean
        // true counts as adult.
        if (category == null || category.isEmpty() || channel == null ||
                Boolean.TRUE.equals(channel.opt("adult")) ||
                Boolean.TRUE.equals(channel.opt("isAdult")) ||
                !channel.optString("stream_id").matches("[A-Za-z0-9_-]{1,160}") ||
                channel.optString("name").trim().isEmpty() ||
                channel.optString("name").length()>500 ||
                channel.optString("name").matches("(?s).*[\\x00-\\x1f\\x7f].*")) return false;
        // The category may appear as `category_id` or as any entry of `category_ids`.
        boolean matched = category.equals(channel.optString("category_id"));
        JSONArray ids = channel.optJSONArray("category_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (category.equals(ids.optString(i))) matched = true;
        }
        if (!matched) return false;
        JSONArray sources = channel.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            // A source with a non-blank id counts unless it is flagged stale, not available or
            // "unavailable", and missing flags count as usable.
            if (source != null && !source.optString("id").trim().isEmpty() &&
                    !Boolean.TRUE.equals(source.opt("stale")) &&
                    !Boolean.FALSE.equals(source.opt("available")) &&
                    !"unavailable".equals(source.optString("availability"))) return true;
        }
        // With no usable source, only rows flagged `ottOnly` or `ninjaOnly` that have no sources
        // at all pass.
        return (channel.optBoolean("ottOnly") || channel.optBoolean("ninjaOnly")) &&
                (sources == null || sources.length() == 0);
    }
}
