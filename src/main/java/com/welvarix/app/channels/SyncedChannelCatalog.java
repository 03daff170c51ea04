/*
 * The signed-in account's synced channel list from the session server, as a ChannelBackend, and
 * the static rules every channel catalogue shares. connect fetches GET /v1/channels with the
 * Channels session's bearer token (the session must be the one this catalogue was made for before
 * and after the request) and projects it into the same row shape NinjaP2pBackend builds: rows and
 * sources carry only SHA-256 ids, and the m3u8 addresses stay inside the catalogue until
 * liveCandidates hands them to the player. Server categories become editorial categories when
 * their name has a genre; adult rows keep only the ADULT category. The static rules reduce names
 * to genres, station keys and quality labels for both this list and the P2P providers' catalogues.
 */
package com.welvarix.app.channels;

import android.content.Context;

import com.welvarix.app.channels.standalone.CentralHubIdentity;
import com.welvarix.app.channels.standalone.ChannelsSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Channel backend over the session server's synced channel list, plus the shared name rules. */
final class SyncedChannelCatalog implements ChannelBackend {
    static final String ID = "synced";
    static final String ENDPOINT = "https://api.fausto.example/v1/channels";
    static final String SOURCE_LABEL = "Fausto";
    /** Largest list accepted, in bytes. */
    static final int LIMIT = 4 * 1024 * 1024;

    /** Editorial genres in display order; ids are stable category ids, labels are shown. */
    enum EditorialCategory {
        ADULT("cat-adultos", "Adultos"),
        OTHER("cat-outros", "Outros"),
        SPORTS("cat-esportes", "Esportes"),
        MOVIES("cat-filmes", "Filmes e Séries"),
        CHILDREN("cat-infantil", "Infantil");

        final String id;
        final String label;

        EditorialCategory(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    private static final Pattern MARK = Pattern.compile("\\p{M}+");
    /** Everything but letters, digits and "+" separates words in a key. */
    private static final Pattern SEPARATOR = Pattern.compile("[^a-z0-9+]+");
    /**
     * Quality and codec tags as whole words of a key, for example "espn 2 fhd" gives "espn 2" and
     * "telecine action full hd h 265" gives "telecine action".
     */
    private static final Pattern QUALITY = Pattern.compile(
            "(?<= )(?:ultra hd|full hd|uhd|fhd|hd|sd|[48]k|(?:2160|1080|720|480)[pi]?|h ?26[45]|hevc|avc)(?= )");
    private static final Pattern SPACE = Pattern.compile(" +");
    /** Genre words, checked in this order against a key: adult, children, sports, movies. */
    private static final Pattern ADULT_WORDS = Pattern.compile(
            "(?:^| )(?:adult[oa]?s?|xxx|\\+ ?18|18 ?\\+|sexy hot|playboy|porn[a-z]*|eroti[ck][oa]?s?|hot)(?: |$)");
    private static final Pattern CHILDREN_WORDS = Pattern.compile(
            "(?:^| )(?:infantil|infantis|kids?|desenhos?|criancas?|cartoon[a-z]*|animacao|animacoes|"
                    + "baby|junior|jr|gloob[a-z]*|nick[a-z]*|disney|tooncast|boomerang)(?: |$)");
    private static final Pattern SPORTS_WORDS = Pattern.compile(
            "(?:^| )(?:esportes?|sports?|futebol|espn[0-9]*|sportv[0-9]*|premiere|combate|ufc|nba|"
                    + "bandsports|xsports|nsports|cazetv|sportynet\\+?|dazn)(?: |$)");
    private static final Pattern MOVIE_WORDS = Pattern.compile(
            "(?:^| )(?:filmes?|cinema|movies?|series|telecine|hbo|megapix|cinemax|tcm|paramount|"
                    + "warner|amc|space|tnt|axn|sony|fx)(?: |$)");
    /** Known stations by key; names not listed here give OTHER. */
    private static final Map<String, EditorialCategory> STATIONS = new HashMap<>();

    static {
        for (String key : new String[] {"espn", "espn 2", "espn 3", "espn 4", "espn 5", "espn 6",
                "espn extra", "sportv", "sportv 2", "sportv 3", "sportv 4", "premiere", "premiere clubes",
                "combate", "band sports", "tnt sports", "x sports", "n sports", "sporty net", "dazn"}) {
            STATIONS.put(key, EditorialCategory.SPORTS);
        }
        for (String key : new String[] {"hbo", "hbo 2", "hbo family", "hbo plus", "hbo signature",
                "hbo mundi", "hbo pop", "hbo xtreme", "megapix", "cinemax", "tcm", "space", "tnt",
                "tnt series", "warner channel", "universal tv", "studio universal", "amc", "axn",
                "sony channel", "fx", "paramount network", "canal brasil"}) {
            STATIONS.put(key, EditorialCategory.MOVIES);
        }
        for (String key : new String[] {"cartoon network", "cartoonito", "discovery kids", "gloob",
                "gloobinho", "nickelodeon", "nick jr", "disney channel", "disney junior", "tooncast",
                "boomerang", "baby tv", "tv ra tim bum", "zoomoo"}) {
            STATIONS.put(key, EditorialCategory.CHILDREN);
        }
        for (String key : new String[] {"playboy tv", "sexy hot", "venus", "private", "hot"}) {
            STATIONS.put(key, EditorialCategory.ADULT);
        }
    }

    private static OkHttpClient client;

    private final Context context;
    private final ChannelsSession.Snapshot session;
    /** Volatile so queries take one snapshot without locking; non-null means connected. */
    private volatile Catalog catalog;

    SyncedChannelCatalog(Context context, ChannelsSession.Snapshot session) {
        this.context = context.getApplicationContext();
        this.session = session;
    }

    @Override public String id() { return ID; }

    @Override public boolean requiresServerAddress() { return false; }

    /**
     * The list belongs to the signed-in account and the Channels session authorises it, so the
     * server and credential arguments are not used.
     */
    @Override
    public String connect(String server, String username, String password) throws Exception {
        if (!ChannelsSession.isCurrent(context, session)) throw new IOException("Sessão encerrada");
        CentralHubIdentity.Lease lease = CentralHubIdentity.current(context);
        // The session is checked again after the token is read, so the token is this session's.
        if (lease == null || !ChannelsSession.isCurrent(context, session)) {
            throw new IOException("Sessão encerrada");
        }
        Request request = new Request.Builder()
                .url(ENDPOINT)
                .header("Authorization", "Bearer " + lease.token)
                .header("Accept", "application/json")
                .get()
                .build();
        String body;
        try (Response response = http().newCall(request).execute()) {
            ResponseBody content = response.body();
            if (response.code() != 200 || content == null) {
                throw new IOException("Não foi possível carregar os canais (" + response.code() + ").");
            }
            body = bounded(content);
        }
        // A reply that arrives after the session ended is thrown away.
        if (!CentralHubIdentity.matches(context, lease) || !ChannelsSession.isCurrent(context, session)) {
            throw new IOException("Sessão encerrada");
        }
        Catalog next = new Catalog(new JSONObject(body));
        catalog = next;
        return next.summary();
    }

    private static String bounded(ResponseBody body) throws IOException {
        if (body.contentLength() > LIMIT) throw new IOException("limit");
        try (InputStream input = body.byteStream()) {
            byte[] bytes = input.readNBytes(LIMIT + 1);
            if (bytes.length > LIMIT) throw new IOException("limit");
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static synchronized OkHttpClient http() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    @Override public String categories() { return requireCatalog().categories; }

    @Override public String channels(String categoryId) { return channelRows(categoryId).toString(); }

    JSONArray channelRows(String categoryId) {
        // Null, empty or "all" gives every row; otherwise rows that list that category.
        boolean all = categoryId == null || categoryId.isEmpty() || "all".equals(categoryId);
        JSONArray output = new JSONArray();
        for (Row row : requireCatalog().rows.values()) {
            if (all || row.groups.contains(categoryId)) output.put(row.row);
        }
        return output;
    }

    /** The synced list carries no programme data; the public guide is read through PublicGuide. */
    @Override
    public String epg(String channelId) {
        requireCatalog().row(channelId);
        return "[]";
    }

    @Override
    public boolean isAdultChannel(String channelId) {
        return requireCatalog().row(channelId).adult;
    }

    @Override
    public List<String> liveCandidates(String channelId, String sourceId, String serverOverride) {
        Row row = requireCatalog().row(channelId);
        HttpUrl override = null;
        if (serverOverride != null && !serverOverride.isEmpty()) {
            override = HttpUrl.parse(serverOverride);
            // Only an https origin may replace the list's own; anything else gives no candidate.
            if (override == null || !override.isHttps()) return Collections.emptyList();
        }
        List<String> output = new ArrayList<>();
        // An unknown sourceId (such as the "m3u8" a children's launch passes) keeps list order.
        String preferred = row.addresses.get(sourceId);
        if (preferred != null) output.add(preferred);
        for (String address : row.addresses.values()) {
            if (!address.equals(preferred)) output.add(address);
        }
        if (override == null) return output;
        List<String> moved = new ArrayList<>();
        for (String address : output) {
            moved.add(HttpUrl.get(address).newBuilder()
                    .host(override.host()).port(override.port()).build().toString());
        }
        return moved;
    }

    @Override public boolean isConnected() { return catalog != null; }

    @Override public void disconnect() { catalog = null; }

    private Catalog requireCatalog() {
        Catalog snapshot = catalog;
        if (snapshot == null) throw new IllegalStateException("Canais não carregados.");
        return snapshot;
    }

    /** Lowercase hex SHA-256 of the UTF-8 text, 64 characters. */
    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] output = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                output[i * 2] = Character.forDigit((bytes[i] & 0xff) >> 4, 16);
                output[i * 2 + 1] = Character.forDigit(bytes[i] & 0x0f, 16);
            }
            return new String(output);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase, accents and quality tags gone, other punctuation turned into single spaces:
     * "ESPN 2 [FHD]" gives "espn 2", "GE TV HD" gives "ge tv", "Cazé TV" gives "caze tv".
     */
    static String ottStationKey(String name) {
        if (name == null) return "";
        String value = Normalizer.normalize(name, Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
        value = SEPARATOR.matcher(MARK.matcher(value).replaceAll("")).replaceAll(" ");
        // Padded with spaces so every tag is a whole word between two spaces.
        value = QUALITY.matcher(" " + value + " ").replaceAll(" ");
        return SPACE.matcher(value).replaceAll(" ").trim();
    }

    /** The genre a group or channel name names, OTHER when it names none. */
    static EditorialCategory ottEditorialCategory(String name) {
        String key = ottStationKey(name);
        if (key.isEmpty()) return EditorialCategory.OTHER;
        if (ADULT_WORDS.matcher(key).find()) return EditorialCategory.ADULT;
        if (CHILDREN_WORDS.matcher(key).find()) return EditorialCategory.CHILDREN;
        if (SPORTS_WORDS.matcher(key).find()) return EditorialCategory.SPORTS;
        if (MOVIE_WORDS.matcher(key).find()) return EditorialCategory.MOVIES;
        return EditorialCategory.OTHER;
    }

    /** The genre of a known station name, OTHER for any other name. */
    static EditorialCategory ottStationCategory(String name) {
        EditorialCategory category = STATIONS.get(ottStationKey(name));
        return category != null ? category : EditorialCategory.OTHER;
    }

    static boolean isAdultTitle(String name) {
        return ADULT_WORDS.matcher(ottStationKey(name)).find()
                || ottStationCategory(name) == EditorialCategory.ADULT;
    }

    /** "4K", "FHD", "HD" or "SD" from the tags in a name, "" when it has none. */
    static String ottQuality(String name) {
        if (name == null) return "";
        String value = " " + SEPARATOR.matcher(name.toLowerCase(Locale.ROOT)).replaceAll(" ") + " ";
        if (value.matches(".* (?:4k|uhd|ultra hd|2160[pi]?) .*")) return "4K";
        if (value.matches(".* (?:fhd|full hd|1080[pi]?) .*")) return "FHD";
        if (value.matches(".* (?:hd|720[pi]?) .*")) return "HD";
        if (value.matches(".* (?:sd|480[pi]?) .*")) return "SD";
        return "";
    }

    /**
     * The projected list: rows by stream id in server order, each with its m3u8 addresses by
     * source id, and the category list. Built once and only read afterwards.
     */
    private static final class Catalog {
        final Map<String, Row> rows = new LinkedHashMap<>();
        final String categories;
        int sourceCount;

        Catalog(JSONObject raw) throws JSONException {
            // Server category id to the category the rows are listed under.
            Map<String, String> categoryIds = new HashMap<>();
            Map<String, String> categoryNames = new LinkedHashMap<>();
            Set<String> adultGroups = new LinkedHashSet<>();
            JSONArray groups = raw.getJSONArray("categories");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String name = group.optString("name", "").trim();
                EditorialCategory genre = ottEditorialCategory(name);
                String id = genre != EditorialCategory.OTHER ? genre.id
                        : "cat-" + digest(ID + ":category:" + name);
                if (genre == EditorialCategory.ADULT) adultGroups.add(group.getString("id"));
                categoryIds.put(group.getString("id"), id);
                if (genre == EditorialCategory.OTHER) categoryNames.put(id, name);
            }
            JSONArray channels = raw.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                String name = channel.optString("name", "").trim();
                String id = "synced_" + digest(ID + ":" + channel.getString("id"));
                Set<String> rowGroups = new LinkedHashSet<>();
                JSONArray listed = channel.optJSONArray("categories");
                boolean adult = channel.optBoolean("adult") || isAdultTitle(name);
                for (int c = 0; listed != null && c < listed.length(); c++) {
                    String group = categoryIds.get(listed.optString(c));
                    if (group != null) rowGroups.add(group);
                    adult |= adultGroups.contains(listed.optString(c));
                }
                // Adult rows are listed only under ADULT; rows without a known category get their
                // genre from the station name.
                if (adult) {
                    rowGroups.clear();
                    rowGroups.add(EditorialCategory.ADULT.id);
                } else if (rowGroups.isEmpty()) {
                    EditorialCategory genre = ottStationCategory(name);
                    rowGroups.add(genre != EditorialCategory.OTHER ? genre.id : ottEditorialCategory(name).id);
                }
                Row row = new Row(id, name, rows.size() + 1, rowGroups, adult);
                JSONArray sources = channel.optJSONArray("sources");
                for (int s = 0; sources != null && s < sources.length(); s++) {
                    JSONObject source = sources.getJSONObject(s);
                    HttpUrl address = HttpUrl.parse(source.optString("url", ""));
                    // Only https HLS playlists are live candidates.
                    if (address == null || !address.isHttps()
                            || !address.encodedPath().endsWith(".m3u8")) continue;
                    String sourceId = "syncedsrc_" + digest(id + "\0" + row.sources.length());
                    String quality = source.optString("quality", "");
                    boolean usable = source.optBoolean("available", true) && !source.optBoolean("stale");
                    row.sources.put(new JSONObject()
                            .put("id", sourceId)
                            .put("provider", SOURCE_LABEL)
                            .put("label", SOURCE_LABEL)
                            .put("quality", quality.isEmpty() ? ottQuality(name) : quality)
                            .put("available", usable));
                    // Unavailable sources are listed but never handed to the player.
                    if (usable) row.addresses.put(sourceId, address.toString());
                    sourceCount++;
                }
                // Rows with no listed source are left out.
                if (row.sources.length() > 0) rows.put(id, row);
            }
            Set<String> used = new LinkedHashSet<>();
            for (Row row : rows.values()) used.addAll(row.groups);
            JSONArray output = new JSONArray();
            // Server categories without a genre first, in server order, then the editorial ones.
            for (Map.Entry<String, String> group : categoryNames.entrySet()) {
                if (used.contains(group.getKey())) {
                    output.put(new JSONObject().put("category_id", group.getKey())
                            .put("category_name", group.getValue()));
                }
            }
            for (EditorialCategory category : EditorialCategory.values()) {
                if (used.contains(category.id)) {
                    output.put(new JSONObject().put("category_id", category.id)
                            .put("category_name", category.label));
                }
            }
            categories = output.toString();
        }

        Row row(String channelId) {
            Row row = rows.get(channelId);
            if (row == null) throw new IllegalArgumentException("Canal indisponível.");
            return row;
        }

        String summary() throws JSONException {
            int playable = 0;
            for (Row row : rows.values()) if (!row.addresses.isEmpty()) playable++;
            return new JSONObject()
                    .put("backendId", ID)
                    .put("serverName", SOURCE_LABEL)
                    .put("channelCount", rows.size())
                    .put("categoryCount", new JSONArray(categories).length())
                    .put("playableCount", playable)
                    .put("sourceCount", sourceCount)
                    .toString();
        }
    }

    /** One channel: its visible row, its groups and its usable addresses by source id. */
    private static final class Row {
        final JSONObject row;
        final JSONArray sources = new JSONArray();
        final Set<String> groups;
        final Map<String, String> addresses = new LinkedHashMap<>();
        final boolean adult;

        Row(String id, String name, int number, Set<String> groups, boolean adult) throws JSONException {
            this.groups = groups;
            this.adult = adult;
            row = new JSONObject()
                    .put("stream_id", id)
                    .put("name", name)
                    .put("num", Integer.toString(number))
                    .put("category_id", groups.iterator().next())
                    .put("category_ids", new JSONArray(groups))
                    .put("stream_icon", "")
                    .put("sources", sources)
                    .put("adult", adult);
        }
    }
}
