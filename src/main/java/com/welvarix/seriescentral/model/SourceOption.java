/*
 * Represents one playable source and fills in a missing URL, label, quality text or quality rank
 * when it is built, so that a list of sources can be sorted with the best candidate first. A rank
 * comes from the caller, from keywords in the quality, label and URL text, or from the tallest
 * RESOLUTION in an HLS master playlist. labelForRank turns a rank back into display text. fromJson
 * builds an instance and passes it, with its JSON object, to SourceTitleBinding.captureSeries. The
 * sort order puts curated entries first, and promotedBy copies a source with the editorial fields
 * of another curated source.
 */
package com.welvarix.seriescentral.model;

import com.welvarix.cinemacentral.model.ContentIdentity;
import com.welvarix.cinemacentral.sourcetitle.SourceTitleBinding;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SourceOption implements Comparable<SourceOption> {

    public final String label;
    public final String quality;
    public final String url;
    /**
     * The rank scale is 0 for unknown, then 100 (SD), 200 (720p), 300 (1080p) and 400 (4K). A
     * caller value of zero or less is replaced by a rank derived from text.
     */
    public final int qualityRank;
    public final String playbackProfile;
    /**
     * This is a zero-based position. It gives the default label number and is the last tie-breaker
     * in compareTo.
     */
    public final int originalOrder;
    public final boolean curated;
    /**
     * Priorities are compared only between two curated sources, and the lower value sorts first.
     */
    public final int editorialPriority;
    public final String editorialId;
    /**
     * No constructor here assigns these two fields, so they start as null until code outside the
     * constructors sets them.
     */
    public String sourceTitle;
    public String sourceTitleOrigin;

    public SourceOption(String url, String label, String quality, int qualityRank, int originalOrder) {
        this(url, label, quality, qualityRank, originalOrder, "");
    }

    public SourceOption(String url, String label, String quality, int qualityRank, int originalOrder, String playbackProfile) {
        this(url, label, quality, qualityRank, originalOrder, playbackProfile, false, 0, "");
    }

    public SourceOption(String url, String label, String quality, int qualityRank, int originalOrder,
                        String playbackProfile, boolean curated, int editorialPriority, String editorialId) {
        this.url = url == null ? "" : url.trim();
        // A blank label becomes a numbered default. For example, originalOrder 2 gives "Fonte 3".
        this.label = label == null || label.trim().isEmpty() ? "Fonte " + (originalOrder + 1) : label.trim();
        // The quality is derived from the raw url and label arguments, not from the defaulted
        // label. For example, a URL ending "show.1080p.m3u8" gives "1080p".
        this.quality = quality == null || quality.trim().isEmpty() ? qualityFrom(url, label) : quality.trim();
        // The final quality text takes part in ranking, so a quality of "720p" yields 200 even
        // when the URL says nothing about resolution.
        this.qualityRank = qualityRank <= 0 ? rankFrom(this.quality + " " + this.label + " " + this.url) : qualityRank;
        this.playbackProfile = ContentIdentity.normalizePlaybackProfile(playbackProfile);
        this.originalOrder = originalOrder;
        this.curated = curated;
        this.editorialPriority = editorialPriority;
        this.editorialId = editorialId == null ? "" : editorialId;
    }

    /**
     * optString returns an empty string for a missing key, and the constructor treats that as
     * blank. A present but empty "list" key wins over "label", which leaves the label to the
     * numbered default.
     */
    public static SourceOption fromJson(JSONObject object, int order) {
        SourceOption source = new SourceOption(
            object.optString("url"),
            object.optString("list", object.optString("label")),
            object.optString("quality"),
            object.optInt("qualityRank", 0),
            order,
            object.optString("playbackProfile"),
            object.optBoolean("curated", false),
            object.optInt("editorialPriority", 0),
            object.optString("editorialId", "")
        );
        // Title capture runs after construction because the title fields are not constructor
        // arguments.
        SourceTitleBinding.captureSeries(source, object);
        return source;
    }

    public boolean isPlayableHttp() {
        return url.startsWith("https://") || url.startsWith("http://");
    }

    public boolean matchesProfile(String profile) {
        String normalizedProfile = ContentIdentity.normalizePlaybackProfile(profile);
        // An empty requested profile accepts every source. A request for "dubbed-ptbr" also
        // accepts sources tagged "dual". Any other profile needs an exact match.
        if (normalizedProfile.isEmpty()) return true;
        if ("dubbed-ptbr".equals(normalizedProfile)) {
            return "dubbed-ptbr".equals(playbackProfile) || "dual".equals(playbackProfile);
        }
        return normalizedProfile.equals(playbackProfile);
    }

    public static int rankFrom(String value) {
        // The text is lowercased and punctuation turns into spaces, so "Show.1080p.mkv" becomes
        // "show 1080p mkv" and the word boundaries match. Tiers are tested from highest to lowest,
        // so "full hd" scores 300 before the bare "hd" test can score 200.
        String text = value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ");
        if (text.matches(".*\\b(2160p?|4k|uhd|ultra hd)\\b.*")) return 400;
        if (text.matches(".*\\b(1080p?|fhd|full hd)\\b.*")) return 300;
        if (text.matches(".*\\b(720p?|hd)\\b.*")) return 200;
        if (text.matches(".*\\b(576p?|480p?|sd)\\b.*")) return 100;
        return 0;
    }

    private static final Pattern HLS_RESOLUTION = Pattern.compile("(?i)RESOLUTION\\s*=\\s*(\\d+)x(\\d+)");

    // Ranks an HLS master playlist by the tallest variant it advertises.
    public static int rankFromManifest(String manifest) {
        if (manifest == null || manifest.indexOf("#EXTM3U") < 0) return 0;
        Matcher matcher = HLS_RESOLUTION.matcher(manifest);
        int vertical = 0;
        while (matcher.find()) {
            // Only the height (group 2) counts. Variants of 1920x1080 and 1280x720 give 1080,
            // which maps to 300. A height too large for an int is skipped.
            try { vertical = Math.max(vertical, Integer.parseInt(matcher.group(2))); }
            catch (NumberFormatException ignored) {}
        }
        if (vertical >= 1600) return 400;
        if (vertical >= 900) return 300;
        if (vertical >= 650) return 200;
        if (vertical > 0) return 100;
        return 0;
    }

    /**
     * The display text here differs from qualityFrom's: rank 300 gives "FHD 1080p" here and
     * "1080p" there.
     */
    public static String labelForRank(int rank) {
        if (rank >= 400) return "4K";
        if (rank >= 300) return "FHD 1080p";
        if (rank >= 200) return "HD 720p";
        if (rank >= 100) return "SD";
        return "AUTOMÁTICA";
    }

    private static String qualityFrom(String url, String label) {
        int rank = rankFrom((url == null ? "" : url) + " " + (label == null ? "" : label));
        if (rank >= 400) return "4K";
        if (rank >= 300) return "1080p";
        if (rank >= 200) return "720p";
        if (rank >= 100) return "SD";
        return "Automática";
    }

    @Override
    public int compareTo(SourceOption other) {
        // A negative result sorts this source first. A curated source beats any uncurated one. Two
        // curated sources with priorities 1 and 5 order 1 first. Otherwise rank 400 precedes 300,
        // and equal ranks fall back to ascending originalOrder.
        if (curated != other.curated) return curated ? -1 : 1;
        if (curated && editorialPriority != other.editorialPriority) {
            return Integer.compare(editorialPriority, other.editorialPriority);
        }
        int rank = Integer.compare(other.qualityRank, qualityRank);
        return rank == 0 ? Integer.compare(originalOrder, other.originalOrder) : rank;
    }

    public SourceOption promotedBy(SourceOption editorial) {
        if (editorial == null || !editorial.curated) return this;
        // The source is returned unchanged when it is already curated with an equal or lower
        // priority, so a promotion never pushes a source later.
        if (curated && editorialPriority <= editorial.editorialPriority) return this;
        // The copy keeps this source's URL, quality and order and takes only the curated flag,
        // priority and id from the editorial source.
        SourceOption promoted = new SourceOption(url, label, quality, qualityRank, originalOrder,
            playbackProfile, true, editorial.editorialPriority, editorial.editorialId);
        SourceTitleBinding.inheritSeries(promoted, this);
        return promoted;
    }
}
