/*
 * Logs in to a P2P provider, turns its raw catalog into JSON category and channel rows, and plays
 * channels through a local engine. Stream addresses never leave the backend: rows and sources
 * carry only SHA-256 hex ids. connect claims a process-wide ownership slot, logs in, builds a
 * Catalog (on a worker thread for OTT providers), then sets up a NinjaTvbusEngine and publishes
 * engine, username and catalog together under the instance lock. Playback maps a source id to its
 * address, asks the engine to open it, and wraps the loopback URI it returns in a Media3 source.
 * accessGeneration and tuneGeneration let disconnect, closeTask and newer tunes discard late login
 * or tune results.
 */
package com.welvarix.app.channels;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.welvarix.app.boxeditorial.channels.ChannelCollections;

import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel backend for TVBus/P2P providers.
 *
 * Source addresses stay inside the backend: catalog rows only expose digest-based
 * ids, and playback goes through a loopback URI served by the engine.
 */
final class NinjaP2pBackend implements ChannelBackend {

    static final String ID = "ninja-p2p";
    static final String ROOT_CATEGORY_ID = "cat-" + SyncedChannelCatalog.digest("ninja-p2p:root");
    /**
     * Default label used by the four-argument PlaybackCandidate constructor.
     */
    static final String SOURCE_LABEL = "P2P";
    /**
     * Guards owner and additionalOwners. Both are static, so the claim covers every instance in
     * the process, not just this object.
     */
    private static final Object OWNER_LOCK = new Object();
    /**
     * The one primary-provider backend that is connecting or connected, or null when that slot is
     * free.
     */
    private static NinjaP2pBackend owner;
    /**
     * Owners of non-primary providers, keyed by transport slot, so two non-primary backends can
     * only hold ownership at the same time on different slots.
     */
    private static final Map<NinjaTvbusEngine.TransportSlot, NinjaP2pBackend>
            additionalOwners = new EnumMap<>(NinjaTvbusEngine.TransportSlot.class);

    private final P2pProviderDescriptor provider;
    private final Context context;
    /**
     * Trimmed username of the installed session; empty before a successful connect and after
     * disconnect.
     */
    private String connectedUsername = "";
    private NinjaTvbusEngine engine;
    /**
     * Volatile so read-only queries can take a snapshot without locking; non-null is what
     * isConnected reports as connected.
     */
    private volatile Catalog catalog;
    /**
     * Set by the first connect from OttProfile.transport and never cleared in this class, so a
     * later connect must ask for the same slot; while null, transportSlot falls back to the
     * provider's default.
     */
    private volatile NinjaTvbusEngine.TransportSlot activeTransport;
    /**
     * One-way flag: once disconnect sets it, connect always throws, so a different account needs a
     * new instance.
     */
    private boolean disconnected;
    /**
     * Login ticket: each connect takes the next value and disconnect bumps it, so a login that
     * finishes after a disconnect fails requireAccess and is thrown away.
     */
    private long accessGeneration;
    /**
     * Tune ticket bumped by prepareSource, closeTask and disconnect; engine callbacks that carry
     * an older value are ignored.
     */
    private long tuneGeneration;

    NinjaP2pBackend(Context context) {
        this(context, P2pProviderDescriptor.ninja());
    }

    NinjaP2pBackend(Context context, P2pProviderDescriptor provider) {
        if (provider == null) throw new IllegalArgumentException("P2P_PROVIDER_REQUIRED");
        // Keeps only the application context, so the backend does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.provider = provider;
    }

    @Override public String id() { return provider.id(); }
    String sourceLabel() { return provider.sourceLabel(); }
    boolean isOtt() { return provider.isOtt(); }
    String rootCategoryId() { return provider.rootCategoryId(); }

    /**
     * releaseOwner keys additionalOwners with this same method; because activeTransport is set
     * before ownership is claimed, claim and release use the same slot.
     */
    NinjaTvbusEngine.TransportSlot transportSlot() {
        NinjaTvbusEngine.TransportSlot slot = activeTransport;
        return slot != null ? slot : provider.transportSlot();
    }

    @Override
    public boolean requiresServerAddress() { return false; }

    @Override
    public String connect(String server, String rawUsername, String rawPassword) throws Exception {
        // Only the username is trimmed. The password is checked for blankness through trim but is
        // passed on exactly as typed.
        String username = rawUsername == null ? "" : rawUsername.trim();
        String password = rawPassword == null ? "" : rawPassword;
        // Rejects empty fields and caps lengths at 512 and 2048 characters before any state
        // changes.
        if (username.isEmpty() || password.trim().isEmpty()
                || username.length() > 512 || password.length() > 2048) {
            throw new IllegalArgumentException("Preencha usuário e senha do P2P.");
        }
        long access;
        // First critical section: check state, fix the transport and take a login ticket, so the
        // network login below runs without holding the instance lock.
        synchronized (this) {
            if (disconnected) throw new IllegalStateException("Conexão P2P cancelada.");
            // A live catalog means this instance is already connected; switching accounts requires
            // disconnect, which also ends the instance.
            if (catalog != null) {
                throw new IllegalStateException("Saia do P2P antes de trocar de conta.");
            }
            NinjaTvbusEngine.TransportSlot requestedTransport = OttProfile.transport(provider, server);
            NinjaTvbusEngine.TransportSlot current = activeTransport;
            // A retry on the same instance may not move to another transport slot than the one it
            // first chose.
            if (current != null && requestedTransport != current) {
                throw new IllegalStateException("Saia do P2P antes de trocar de conta.");
            }
            activeTransport = requestedTransport;
            access = ++accessGeneration;
        }
        // Ownership claim. Primary providers share the single static owner; others are keyed by
        // transport slot. Claiming again from the same instance is allowed; another holder makes
        // connect fail.
        synchronized (OWNER_LOCK) {
            NinjaP2pBackend currentOwner = provider.isPrimary()
                    ? owner
                    : additionalOwners.get(transportSlot());
            if (currentOwner != null && currentOwner != this) {
                throw new IllegalStateException("Saia do P2P antes de trocar de conta.");
            }
            if (provider.isPrimary()) owner = this;
            else additionalOwners.put(transportSlot(), this);
        }
        // installed becomes true only after the catalog is published; until then the finally block
        // closes any new engine and gives ownership back.
        NinjaTvbusEngine connectedEngine = null;
        boolean installed = false;
        // OTT providers project the catalog through this object: start builds it on a worker
        // thread and result() waits for it.
        OttCatalogPreparation preparation = provider.isOtt() ? new OttCatalogPreparation(provider) : null;
        try {
            // Login events are discarded.
            NinjaEventSink sink = event -> {};
            NinjaClient.Session session;
            if (preparation != null && OttProfile.alternate(server)) {
                session = OttProfile.login(server, context, username, password, sink, preparation);
            } else {
                session = provider.login(
                    context,
                    username,
                    password,
                    sink,
                    preparation);
            }
            // Non-OTT providers build the catalog inline on this thread from the session's raw
            // catalog.
            Catalog nextCatalog = preparation != null ? preparation.result() : new Catalog(session.catalog(), provider);
            // A catalog with no playable row counts as a failed login; the finally block then
            // releases ownership.
            if (nextCatalog.playableCount == 0) {
                throw new IllegalStateException("A grade não possui fontes P2P autorizadas.");
            }
            synchronized (this) {
                // Re-checks the ticket under the same lock that publishes, so a disconnect cannot
                // slip in between the check and the assignments below.
                requireAccess(access);
                connectedEngine = new NinjaTvbusEngine(context, transportSlot());
                // Non-primary providers pass the session's mkBroker as an extra argument;
                // otherwise both configurations are the same.
                if (provider.isPrimary()) {
                    connectedEngine.configure(
                            session.sdkAuth(),
                            session.effectiveUsername(),
                            password,
                            session.domainSuffix(),
                            session.keys().userId(),
                            session.keys().peerId(),
                            session.keys().sessionKey());
                } else {
                    connectedEngine.configure(
                            session.sdkAuth(),
                            session.effectiveUsername(),
                            password,
                            session.domainSuffix(),
                            session.keys().userId(),
                            session.keys().peerId(),
                            session.keys().sessionKey(),
                            session.mkBroker());
                }
                engine = connectedEngine;
                connectedUsername = username;
                catalog = nextCatalog;
                installed = true;
            }
            return nextCatalog.summary();
        } catch (P2SuitP2pLoginAdapter.AccessRejectedException e) {
            throw e;
        } catch (Exception | LinkageError e) {
            throw new IllegalStateException(preparation != null
                    ? "Não foi possível conectar ao OTT+. Confira o acesso e tente novamente."
                    : "Não foi possível conectar ao P2P. Confira o acesso e tente novamente.");
        } finally {
            // Always cancels the preparation, which interrupts the worker if it is still running
            // and does nothing once it has finished.
            if (preparation != null) preparation.cancel();
            if (!installed) {
                if (connectedEngine != null) {
                    try { connectedEngine.close(); } catch (RuntimeException ignored) {}
                }
                // Runs on every failed path, including a cancelled ticket, unless a newer connect
                // on this instance still holds the claim. releaseOwner only clears entries this
                // instance holds.
                synchronized (this) {
                    if (disconnected || accessGeneration == access) releaseOwner();
                }
            }
        }
    }

    /**
     * Called with the instance lock held; fails if disconnect ran or another connect took a newer
     * ticket.
     */
    private void requireAccess(long expected) {
        if (disconnected || accessGeneration != expected) {
            throw new IllegalStateException("Conexão P2P cancelada.");
        }
    }

    /**
     * Removes the entry only when it still points at this instance, so a failed connect never
     * evicts a backend that owns the slot.
     */
    private void releaseOwner() {
        synchronized (OWNER_LOCK) {
            if (provider.isPrimary()) {
                if (owner == this) owner = null;
            } else if (additionalOwners.get(transportSlot()) == this) {
                additionalOwners.remove(transportSlot());
            }
        }
    }

    /**
     * Like the other catalog queries, throws IllegalStateException when not connected.
     */
    String summary() throws JSONException {
        return requireCatalog().summary();
    }

    synchronized String connectedUsername() {
        return connectedUsername;
    }

    @Override
    public String categories() {
        return requireCatalog().categories;
    }

    @Override
    public String channels(String categoryId) {
        return channelRows(categoryId).toString();
    }

    JSONArray channelRows(String categoryId) {
        return requireCatalog().channelRows(categoryId);
    }

    JSONArray stationChannelRows(String categoryId) {
        // Same filtering as channelRows, but each row carries a stationKey field when its name
        // yields one.
        return requireCatalog().channelRows(categoryId, true);
    }

    String channelStationKey(String channelId) {
        // Throws IllegalArgumentException for an id that is not in the current catalog.
        return requireCatalog().channel(channelId).stationKey();
    }

    @Override
    public String epg(String channelId) {
        // Called only for its not-connected check.
        requireCatalog();
        // P2P catalogs carry no EPG.
        return "[]";
    }

    @Override
    public boolean isAdultChannel(String channelId) {
        return requireCatalog().channel(channelId).adult;
    }

    @Override
    public List<String> liveCandidates(String channelId, String sourceId, String serverOverride) {
        // Always empty; this backend plays through playbackCandidates and prepareSource.
        return Collections.emptyList();
    }

    /**
     * Non-throwing check against a single snapshot of the catalog, so it is false while
     * disconnected.
     */
    boolean containsChannel(String channelId) {
        Catalog snapshot = catalog;
        return snapshot != null && snapshot.rows.containsKey(channelId);
    }

    boolean ownsChannel(String channelId) { return containsChannel(channelId); }

    boolean ownsSource(String sourceId) {
        Catalog snapshot = catalog;
        return snapshot != null && snapshot.sources.containsKey(sourceId);
    }

    /**
     * Digest of the candidate's source address, usable as an identity without
     * exposing the address itself.
     */
    static String candidateIdentity(PlaybackCandidate candidate) {
        return SyncedChannelCatalog.digest(candidate.address);
    }

    /**
     * Preferred source first, then the rest of the channel's sources in catalog order.
     */
    List<PlaybackCandidate> playbackCandidates(String channelId, String preferredSourceId) {
        return requireCatalog().playbackCandidates(channelId, preferredSourceId);
    }

    synchronized void prepareForPlayback() {
        // Forwarded to the engine only while connected and only on the P2SUIT transport.
        if (!disconnected && catalog != null && engine != null
                && transportSlot() == NinjaTvbusEngine.TransportSlot.P2SUIT) {
            engine.prepareForPlayback();
        }
    }

    void prepareSource(String sourceId, LivePlaybackSession.PreparedSource preparedSource) {
        Catalog expectedCatalog;
        NinjaTvbusEngine expectedEngine;
        PlaybackCandidate candidate;
        long generation;
        // Takes snapshots of catalog and engine and a new tune ticket in one step. Bumping
        // tuneGeneration makes every earlier tune stale. Example: tune A gets 5, tune B gets 6;
        // when A's prepared callback arrives, isCurrentTune sees 6 and drops it.
        synchronized (this) {
            expectedCatalog = catalog;
            expectedEngine = engine;
            candidate = expectedCatalog == null ? null : expectedCatalog.sources.get(sourceId);
            generation = ++tuneGeneration;
        }
        // Unknown source id or no engine: stop whatever the engine is playing and report no
        // source.
        if (candidate == null || expectedEngine == null) {
            if (expectedEngine != null) expectedEngine.stop();
            preparedSource.accept(null);
            return;
        }
        try {
            expectedEngine.open(candidate.address, new NinjaTvbusEngine.Callback() {
                @Override public void prepared(Uri uri, boolean hls) {
                    // Checked before building the media source, then again after, because a stop
                    // or a newer tune may happen while it is built.
                    if (!isCurrentTune(expectedCatalog, expectedEngine, generation)) return;
                    MediaSource source = null;
                    try {
                        // Throws when the engine returns a URI other than the expected loopback
                        // address; that is delivered as a null source.
                        source = localMediaSource(uri, hls);
                    } catch (RuntimeException ignored) {
                        source = null;
                    }
                    // A stop or a newer tune may have happened while the source was built;
                    // only deliver it if this tune is still current.
                    if (isCurrentTune(expectedCatalog, expectedEngine, generation)) {
                        preparedSource.accept(source);
                    }
                }

                // The error code is not used; any engine error is reported as a null source to the
                // current tune.
                @Override public void error(int ignored) {
                    if (isCurrentTune(expectedCatalog, expectedEngine, generation)) {
                        preparedSource.accept(null);
                    }
                }
            });
        } catch (RuntimeException | LinkageError e) {
            if (isCurrentTune(expectedCatalog, expectedEngine, generation)) {
                preparedSource.accept(null);
            }
        }
    }

    private synchronized boolean isCurrentTune(Catalog expectedCatalog,
                                               NinjaTvbusEngine expectedEngine,
                                               long generation) {
        // All four must still match: disconnect clears catalog and engine and bumps
        // tuneGeneration, so any change invalidates the tune.
        return !disconnected && catalog == expectedCatalog && engine == expectedEngine
                && tuneGeneration == generation;
    }

    void closeTask() {
        NinjaTvbusEngine currentEngine;
        synchronized (this) {
            // Bumping the ticket drops callbacks from the tune being closed; the engine is stopped
            // outside the lock.
            tuneGeneration++;
            currentEngine = engine;
        }
        if (currentEngine != null) currentEngine.stop();
    }

    @Override
    public boolean isConnected() {
        return catalog != null;
    }

    @Override
    public void disconnect() {
        NinjaTvbusEngine previous;
        synchronized (this) {
            // Runs once; later calls return at once. Clearing state and bumping both tickets under
            // the lock cancels any login or tune still in flight.
            if (disconnected) return;
            disconnected = true;
            accessGeneration++;
            tuneGeneration++;
            previous = engine;
            engine = null;
            catalog = null;
            connectedUsername = "";
        }
        // The engine is closed and ownership released after the lock is released.
        if (previous != null) previous.close();
        releaseOwner();
    }

    private Catalog requireCatalog() {
        // Reads the volatile field once, so the caller works on one catalog even if disconnect
        // clears it meanwhile.
        Catalog snapshot = catalog;
        if (snapshot == null) throw new IllegalStateException("Conecte o acesso P2P.");
        return snapshot;
    }

    private MediaSource localMediaSource(Uri uri, boolean hls) {
        // First guard: the URI the engine returns must be the loopback address on the port of the
        // current transport slot.
        if (!isLocalPlaybackUri(uri, transportSlot())) {
            throw new IllegalArgumentException("Fonte local P2P indisponível.");
        }
        // Second guard on every request, including HLS playlists and segments whose URLs come from
        // the stream. No proxy and no redirects keep requests on the loopback port, and the
        // interceptor turns any other host, port, user info or fragment into an IOException.
        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(chain -> {
                    HttpUrl url = chain.request().url();
                    if (!"http".equals(url.scheme())
                            || !"127.0.0.1".equals(url.host())
                            || url.port() != transportSlot().port
                            || !url.username().isEmpty()
                            || !url.password().isEmpty()
                            || url.fragment() != null) {
                        throw new IOException("Fonte local P2P indisponível.");
                    }
                    return chain.proceed(chain.request());
                })
                .build();
        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(client);
        MediaItem item = MediaItem.fromUri(uri);
        // The engine's hls flag picks HLS or progressive extraction over the same guarded client.
        return hls
                ? new HlsMediaSource.Factory(factory).createMediaSource(item)
                : new ProgressiveMediaSource.Factory(factory).createMediaSource(item);
    }

    /**
     * Accept only an http loopback URI on the transport's port, with an absolute
     * path and without user info or fragment.
     */
    static boolean isLocalPlaybackUri(Uri uri) {
        // The one-argument form checks against the NINJA slot's port.
        return isLocalPlaybackUri(uri, NinjaTvbusEngine.TransportSlot.NINJA);
    }

    static boolean isLocalPlaybackUri(Uri uri, NinjaTvbusEngine.TransportSlot slot) {
        return uri != null && "http".equals(uri.getScheme())
                && "127.0.0.1".equals(uri.getHost())
                && slot != null && uri.getPort() == slot.port
                && uri.getUserInfo() == null
                && uri.getFragment() == null
                && uri.getPath() != null && uri.getPath().startsWith("/");
    }

    static boolean isTvbusSource(String address) {
        if (address == null || !address.startsWith("tvbus://")
                || address.length() <= "tvbus://".length() || address.length() > 8192) return false;
        for (int i = 0; i < address.length(); i++) {
            if (Character.isWhitespace(address.charAt(i)) || Character.isISOControl(address.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject category(String id, String name) throws JSONException {
        return new JSONObject().put("category_id", id).put("category_name", name);
    }

    private static String label(String value, String fallback) {
        if (value == null) return fallback;
        String clean = value.trim();
        // Values that are empty after trimming, longer than 160 characters, contain "://" or
        // contain a control character fall back, so address-like text never becomes a visible
        // name.
        if (clean.isEmpty() || clean.length() > 160 || clean.contains("://")) return fallback;
        for (int i = 0; i < clean.length(); i++) {
            if (Character.isISOControl(clean.charAt(i))) return fallback;
        }
        return clean;
    }

    /**
     * Lets catalog projection run on its own thread while the login continues; connect waits on
     * result() and always calls cancel().
     */
    private static final class OttCatalogPreparation
            implements P2SuitP2pLoginAdapter.CatalogPreparation {
        private final P2pProviderDescriptor provider;
        /**
         * Null until start runs.
         */
        private FutureTask<Catalog> task;

        OttCatalogPreparation(P2pProviderDescriptor provider) {
            this.provider = provider;
        }

        @Override public void start(NinjaCatalog rawCatalog) {
            task = new FutureTask<>(() -> {
                Log.i("TQOttPerf", "OTT_CATALOG_PROJECT_START " + SystemClock.uptimeMillis());
                Catalog result = new Catalog(rawCatalog, provider);
                Log.i("TQOttPerf", "OTT_CATALOG_PROJECT_END " + SystemClock.uptimeMillis());
                return result;
            });
            // Each start creates a new thread rather than using a pool.
            new Thread(task, "ott-catalog").start();
        }

        Catalog result() throws Exception {
            // Blocks until projection ends; a failed projection surfaces as ExecutionException and
            // a cancelled one as CancellationException, which connect reports as a connection
            // failure.
            return task.get();
        }

        void cancel() {
            if (task != null) task.cancel(true);
        }
    }

    /**
     * Built once from the raw catalog and only read afterwards. rows maps channel id to row in
     * display order; sources maps every source id in the catalog to its candidate, so playback can
     * resolve a source without knowing its channel.
     */
    static final class Catalog {
        final String categories;
        final int playableCount;
        final Map<String, CatalogRow> rows = new LinkedHashMap<>();
        final Map<String, PlaybackCandidate> sources = new LinkedHashMap<>();
        private final P2pProviderDescriptor provider;

        Catalog(NinjaCatalog raw) throws JSONException { this(raw, P2pProviderDescriptor.ninja()); }

        Catalog(NinjaCatalog raw, P2pProviderDescriptor provider) throws JSONException {
            if (provider == null) throw new IllegalArgumentException("P2P_PROVIDER_REQUIRED");
            this.provider = provider;
            // One digest instance is reused for every id built by this constructor and stays local
            // to it.
            MessageDigest digest = identityDigest();
            Map<NinjaCatalog.Channel, Set<String>> groupsByChannel =
                    new IdentityHashMap<>();
            Map<String, String> categoryNames = new LinkedHashMap<>();
            Map<String, SyncedChannelCatalog.EditorialCategory> genreByGroup = new LinkedHashMap<>();
            Set<String> adultGroups = new LinkedHashSet<>();
            // Index 0 is skipped; only categories from index 1 on become groups.
            for (int i = 1; i < raw.categories().size(); i++) {
                NinjaCatalog.Category group = raw.categories().get(i);
                String name = label(group.name(), "Categoria P2P");
                // The id depends only on provider id and cleaned name, so two categories with the
                // same name merge into one group.
                String id = "cat-" + digest(digest, provider.id() + ":category:" + name);
                categoryNames.put(id, name);
                SyncedChannelCatalog.EditorialCategory genre =
                        SyncedChannelCatalog.ottEditorialCategory(name);
                genreByGroup.put(id, genre);
                // Groups whose name maps to ADULT make all their channels adult.
                if (genre == SyncedChannelCatalog.EditorialCategory.ADULT) adultGroups.add(id);
                for (NinjaCatalog.Channel channel : group.channels()) {
                    Set<String> channelGroups = groupsByChannel.get(channel);
                    if (channelGroups == null) {
                        channelGroups = new LinkedHashSet<>();
                        groupsByChannel.put(channel, channelGroups);
                    }
                    channelGroups.add(id);
                }
            }
            Map<String, SyncedChannelCatalog.EditorialCategory> stationGenres = new HashMap<>();
            Map<String, String> qualityCache = new HashMap<>();
            // Counts every raw channel, including ones skipped later, so an anonymous channel's
            // identity depends on its position in the raw list.
            int ordinal = 0;
            for (NinjaCatalog.Channel raw_channel : raw.channels()) {
                ordinal++;
                String name = label(raw_channel.name(), "Canal P2P");
                // Example: the third raw channel with an empty id and name "Canal X" gets identity
                // "anonymous:3:Canal X".
                String identity = raw_channel.id().isEmpty()
                        ? "anonymous:" + ordinal + ":" + name
                        : raw_channel.id();
                // Raw entries that share an id, or an anonymous position and name, map to the same
                // channel id and merge into one row.
                String id = provider.channelPrefix() + digest(digest, provider.id() + ":" + identity);
                LinkedHashSet<String> groups = new LinkedHashSet<>();
                groups.add(provider.rootCategoryId());
                Set<String> explicitGroups = groupsByChannel.get(raw_channel);
                if (explicitGroups != null) groups.addAll(explicitGroups);
                boolean adult = SyncedChannelCatalog.isAdultTitle(name) || !Collections.disjoint(groups, adultGroups);
                // Editorial genres are added as extra group ids, so each channel is also listed
                // under its genre category.
                Set<SyncedChannelCatalog.EditorialCategory> editorialCategories =
                        editorialGenres(name, groups, genreByGroup, stationGenres, adult);
                for (SyncedChannelCatalog.EditorialCategory category : editorialCategories) {
                    groups.add(category.id);
                }
                adult |= groups.contains(SyncedChannelCatalog.EditorialCategory.ADULT.id);
                // OTT providers leave adult channels out entirely.
                if (provider.isOtt() && adult) {
                    continue;
                }
                CatalogRow row = rows.get(id);
                if (row == null) {
                    // num is the row's position when inserted; since empty rows are removed below,
                    // numbers stay gap-free. Example: row 1 kept, row 2 removed, the next row is
                    // numbered 2 again.
                    row = new CatalogRow(id, name, rows.size() + 1, groups, adult, provider.rootCategoryId());
                    rows.put(id, row);
                } else {
                    row.addGroups(groups, adult);
                }
                String cachedQuality = null;
                for (NinjaCatalog.Source source : raw_channel.sources()) {
                    // Skips invalid addresses and addresses the row already has, including ones
                    // added by an earlier merged entry.
                    if (!isTvbusSource(source.address()) || !row.addresses.add(source.address())) continue;
                    String quality = source.quality();
                    if (quality == null || quality.isEmpty()) {
                        // Fallback quality is computed at most once per channel and cached by name
                        // across channels.
                        if (cachedQuality == null) {
                            cachedQuality = ChannelCollections.computeIfAbsent(qualityCache, name,
                                    SyncedChannelCatalog::ottQuality);
                        }
                        quality = cachedQuality;
                    }
                    // backup is the candidate's index within the row, so merged entries continue
                    // the count. The source id digests the channel id, a NUL and that index; it
                    // stays stable while the source order does.
                    int backup = row.candidates.size();
                    String sourceId = provider.sourcePrefix() + digest(digest, id + "\0" + backup);
                    PlaybackCandidate candidate = new PlaybackCandidate(
                            sourceId, provider.sourceLabel(), quality, backup, source.address());
                    row.candidates.put(sourceId, candidate);
                    sources.put(sourceId, candidate);
                    row.row.getJSONArray("sources").put(new JSONObject()
                            .put("id", sourceId)
                            .put("provider", provider.sourceLabel())
                            .put("label", provider.sourceLabel())
                            .put("quality", quality)
                            .put("engine", provider.id())
                            .put("p2pBackup", backup));
                }
                // Rows with no usable source are dropped; a merged row keeps the candidates it
                // already had.
                if (row.candidates.isEmpty()) rows.remove(id);
                else {
                    if (!provider.isPrimary()) {
                        row.row.put("p2pProviderId", provider.id());
                    }
                    if (provider.isOtt()) {
                        // OTT rows replace the ninjaOnly flag set by CatalogRow with ottOnly.
                        row.row.remove("ninjaOnly");
                        row.row.put("ottOnly", true);
                    }
                }
            }
            // Only groups used by at least one remaining row are listed.
            Set<String> nonEmptyGroups = new LinkedHashSet<>();
            for (CatalogRow row : rows.values()) nonEmptyGroups.addAll(row.groups);
            JSONArray output = new JSONArray();
            // Order: provider root first, then provider groups whose genre is OTHER, then
            // editorial categories in enum order. A provider group with a specific genre is not
            // listed under its own name; its channels show under that genre instead.
            JSONObject root = category(provider.rootCategoryId(), provider.sourceLabel());
            if (provider.isOtt()) root.put("ottRoot", true);
            else root.put("p2pRoot", true);
            output.put(root);
            for (Map.Entry<String, String> group : categoryNames.entrySet()) {
                if (nonEmptyGroups.contains(group.getKey())
                        && genreByGroup.get(group.getKey())
                        == SyncedChannelCatalog.EditorialCategory.OTHER) {
                    output.put(category(group.getKey(), group.getValue()));
                }
            }
            for (SyncedChannelCatalog.EditorialCategory category :
                    SyncedChannelCatalog.EditorialCategory.values()) {
                if (nonEmptyGroups.contains(category.id)) {
                    output.put(category(category.id, category.label));
                }
            }
            categories = output.toString();
            // Every remaining row has at least one candidate, so this equals the row count.
            playableCount = rows.size();
        }

        private static MessageDigest identityDigest() {
            try {
                return MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("Não foi possível gerar o identificador do catálogo", e);
            }
        }

        /**
         * Lowercase hex of the hash, two characters per byte (64 for SHA-256). Example: byte 0x3a
         * gives "3" from the high nibble, then "a".
         */
        private static String digest(MessageDigest digest, String value) {
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            char[] output = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                output[i * 2] = Character.forDigit((bytes[i] & 0xff) >> 4, 16);
                output[i * 2 + 1] = Character.forDigit(bytes[i] & 0x0f, 16);
            }
            return new String(output);
        }

        /**
         * matches() requires the whole normalized station key to equal one of the alternatives,
         * not merely contain it.
         */
        private static final Pattern SPORTS_STATION = Pattern.compile(
                "ge tv|xsports|x sports|caze tv|cazetv|sportynet(?:\\+)?");
        private static final Pattern MOVIE_STATION = Pattern.compile(
                "amc series|telecine(?: action| cult| fun| pipoca| premium| touch)?");

        private static Set<SyncedChannelCatalog.EditorialCategory> editorialGenres(
                String name, Set<String> groups,
                Map<String, SyncedChannelCatalog.EditorialCategory> genreByGroup,
                Map<String, SyncedChannelCatalog.EditorialCategory> stationGenreCache,
                boolean adult) {
            // Adult channels get ADULT as their only genre.
            if (adult) return EnumSet.of(SyncedChannelCatalog.EditorialCategory.ADULT);
            Set<SyncedChannelCatalog.EditorialCategory> output =
                    EnumSet.noneOf(SyncedChannelCatalog.EditorialCategory.class);
            for (String group : groups) {
                SyncedChannelCatalog.EditorialCategory genre = genreByGroup.get(group);
                if (genre != null && genre != SyncedChannelCatalog.EditorialCategory.OTHER) {
                    output.add(genre);
                }
            }
            // When no group has a specific genre, the genre comes from the channel name, cached
            // per name within one catalog build.
            if (output.isEmpty()) {
                output.add(ChannelCollections.computeIfAbsent(stationGenreCache, name,
                        Catalog::stationGenre));
            }
            return output;
        }

        private static SyncedChannelCatalog.EditorialCategory stationGenre(String name) {
            // Order: exact station lookup, then the sports pattern, then the movie pattern, then a
            // genre from the normalized key.
            SyncedChannelCatalog.EditorialCategory exact = SyncedChannelCatalog.ottStationCategory(name);
            if (exact != SyncedChannelCatalog.EditorialCategory.OTHER) return exact;
            String normalized = SyncedChannelCatalog.ottStationKey(name);
            if (SPORTS_STATION.matcher(normalized).matches()) {
                return SyncedChannelCatalog.EditorialCategory.SPORTS;
            }
            if (MOVIE_STATION.matcher(normalized).matches()) {
                return SyncedChannelCatalog.EditorialCategory.MOVIES;
            }
            return SyncedChannelCatalog.ottEditorialCategory(normalized);
        }

        CatalogRow channel(String channelId) {
            CatalogRow row = rows.get(channelId);
            if (row == null) throw new IllegalArgumentException("Canal P2P indisponível.");
            return row;
        }

        JSONArray channelRows(String categoryId) {
            return channelRows(categoryId, false);
        }

        JSONArray channelRows(String categoryId, boolean visibleStationRows) {
            // Null, empty or "all" returns every row; any other value returns rows that list that
            // group. The array holds the catalog's own row objects.
            boolean all = categoryId == null || categoryId.isEmpty() || "all".equals(categoryId);
            JSONArray output = new JSONArray();
            for (CatalogRow row : rows.values()) {
                if (all || row.groups.contains(categoryId)) {
                    output.put(visibleStationRows ? row.stationRow() : row.row);
                }
            }
            return output;
        }

        List<PlaybackCandidate> playbackCandidates(String channelId, String preferredSourceId) {
            CatalogRow row = channel(channelId);
            List<PlaybackCandidate> output = new ArrayList<>();
            // An unknown or null preferred id is ignored. Example: sources s0, s1, s2 with s2
            // preferred gives [s2, s0, s1].
            PlaybackCandidate preferred = row.candidates.get(preferredSourceId);
            if (preferred != null) output.add(preferred);
            for (PlaybackCandidate candidate : row.candidates.values()) {
                if (candidate != preferred) output.add(candidate);
            }
            return Collections.unmodifiableList(output);
        }

        String summary() throws JSONException {
            JSONObject output = new JSONObject()
                    .put("backendId", provider.id())
                    .put("server", provider.id())
                    .put("serverName", provider.sourceLabel())
                    .put("channelCount", rows.size())
                    .put("categoryCount", new JSONArray(categories).length())
                    .put("playableCount", playableCount);
            // Primary and other non-OTT providers add their flags and then the shared p2p counts;
            // OTT returns early with those counts forced to 0.
            if (provider.isPrimary()) {
                output.put("p2pNinja", true).put("ninjaP2p", true)
                        .put("ninjaChannelCount", rows.size());
            } else if (provider.isOtt()) {
                return output.put("ottPlus", true)
                        .put("ottChannelCount", rows.size())
                        .put("ottPlayableCount", playableCount)
                        .put("ottSourceCount", sources.size())
                        .put("p2pChannelCount", 0)
                        .put("p2pPlayableCount", 0)
                        .put("p2pSourceCount", 0)
                        .toString();
            } else {
                output.put("p2pPanda", true).put("pandaP2p", true)
                        .put("pandaChannelCount", rows.size());
            }
            return output
                    .put("p2pChannelCount", rows.size())
                    .put("p2pPlayableCount", playableCount)
                    .put("p2pSourceCount", sources.size())
                    .toString();
        }
    }

    /**
     * One visible channel: its JSON row plus the groups, addresses and candidates used while
     * building and playing it.
     */
    private static final class CatalogRow {
        final JSONObject row;
        /**
         * Must stay in step with the row's category_ids; addGroups rewrites that array after every
         * change.
         */
        final Set<String> groups = new LinkedHashSet<>();
        /**
         * Every address already accepted for this row, used to skip duplicates across merged raw
         * entries.
         */
        final Set<String> addresses = new LinkedHashSet<>();
        final Map<String, PlaybackCandidate> candidates = new LinkedHashMap<>();
        private final String name;
        /**
         * Filled lazily on first read. A race can only compute the same value twice.
         */
        private volatile String stationKey;
        private volatile JSONObject stationRow;
        boolean adult;

        CatalogRow(String id, String name, int number, Set<String> groups,
                   boolean adult, String rootCategoryId) throws JSONException {
            this.name = name;
            this.groups.addAll(groups);
            this.adult = adult;
            row = new JSONObject()
                    .put("stream_id", id)
                    .put("name", name)
                    .put("num", Integer.toString(number))
                    .put("category_id", rootCategoryId)
                    .put("category_ids", new JSONArray(this.groups))
                    .put("stream_icon", "")
                    .put("ninjaOnly", true)
                    .put("sources", new JSONArray())
                    .put("adult", adult);
        }

        /**
         * Runs only when another raw entry merges into this row. Adult rows lose every editorial
         * group except ADULT. Otherwise OTHER is dropped once a specific genre is present; for
         * example, {root, OTHER} merged with {root, SPORTS} gives {root, SPORTS}. Provider group
         * ids are kept either way.
         */
        void addGroups(Set<String> nextGroups, boolean nextAdult)
                throws JSONException {
            groups.addAll(nextGroups);
            adult |= nextAdult;
            if (adult) {
                for (SyncedChannelCatalog.EditorialCategory category :
                        SyncedChannelCatalog.EditorialCategory.values()) {
                    if (category != SyncedChannelCatalog.EditorialCategory.ADULT) {
                        groups.remove(category.id);
                    }
                }
                groups.add(SyncedChannelCatalog.EditorialCategory.ADULT.id);
            } else {
                for (SyncedChannelCatalog.EditorialCategory category :
                        SyncedChannelCatalog.EditorialCategory.values()) {
                    if (category != SyncedChannelCatalog.EditorialCategory.OTHER
                            && groups.contains(category.id)) {
                        groups.remove(SyncedChannelCatalog.EditorialCategory.OTHER.id);
                        break;
                    }
                }
            }
            row.put("category_ids", new JSONArray(groups)).put("adult", adult);
        }

        String stationKey() {
            String key = stationKey;
            if (key == null) {
                key = SyncedChannelCatalog.ottStationKey(name);
                stationKey = key;
            }
            return key;
        }

        JSONObject stationRow() {
            String key = stationKey();
            // Rows without a station key are returned as they are.
            if (key.isEmpty()) return row;
            JSONObject visible = stationRow;
            if (visible != null) return visible;
            // Shallow copy of the row's fields plus stationKey, made once and cached; nested
            // arrays are shared with the original row.
            try {
                visible = new JSONObject();
                Iterator<String> names = row.keys();
                while (names.hasNext()) {
                    String fieldName = names.next();
                    visible.put(fieldName, row.get(fieldName));
                }
                visible.put("stationKey", key);
                stationRow = visible;
                return visible;
            } catch (JSONException e) {
                throw new IllegalStateException("Canal OTT+ indisponível.", e);
            }
        }
    }

    /**
     * A playable source. address is only visible inside this backend; ids and labels are what
     * leave it.
     */
    static final class PlaybackCandidate {
        final String id;
        final String label;
        final String quality;
        final int backup;
        // Private stream address; kept out of catalog rows and toString().
        private final String address;

        PlaybackCandidate(String id, String quality, int backup, String address) {
            // Uses the default P2P label.
            this(id, SOURCE_LABEL, quality, backup, address);
        }

        PlaybackCandidate(String id, String label, String quality, int backup, String address) {
            this.id = id;
            this.label = label;
            this.quality = quality;
            this.backup = backup;
            this.address = address;
        }

        @Override public String toString() { return "PlaybackCandidate[redacted]"; }
    }
}
