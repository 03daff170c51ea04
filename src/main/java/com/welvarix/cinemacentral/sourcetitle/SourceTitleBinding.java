/*
 * Binds a source to the title it was published under. A series source listed by the server may name
 * the series (or episode) it belongs to in "sourceTitle", and where that name came from in
 * "sourceTitleOrigin"; captureSeries copies both onto the SourceOption that fromJson built, and
 * inheritSeries hands them to a promoted copy, which is built without them.
 */
package com.welvarix.cinemacentral.sourcetitle;

import com.welvarix.seriescentral.model.SourceOption;

import org.json.JSONObject;

public final class SourceTitleBinding {
    private SourceTitleBinding() {}

    /**
     * A blank or missing title leaves both fields null; a title without a declared origin is
     * marked as coming from the series listing.
     */
    public static void captureSeries(SourceOption source, JSONObject object) {
        if (source == null || object == null || object.isNull("sourceTitle")) return;
        final String title = object.optString("sourceTitle", "").trim();
        if (title.isEmpty()) return;
        final String origin = object.isNull("sourceTitleOrigin") ? ""
                : object.optString("sourceTitleOrigin", "").trim();
        source.sourceTitle = title;
        source.sourceTitleOrigin = origin.isEmpty() ? "series" : origin;
    }

    /** Copies the binding only onto a target that has none of its own. */
    public static void inheritSeries(SourceOption target, SourceOption from) {
        if (target == null || from == null || target.sourceTitle != null) return;
        target.sourceTitle = from.sourceTitle;
        target.sourceTitleOrigin = from.sourceTitleOrigin;
    }
}
