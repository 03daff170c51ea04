/*
 * Shows one series' seasons and episodes as a focusable grid and opens the player for the chosen
 * episode. The activity decodes a ContentIdentity from its launch intent, builds the layout, then
 * resolves the series on a single background thread using a stored token. The result goes back to
 * the UI thread, where season buttons are built and the first season's episodes are rendered. The
 * `seasons` array is written by the background task and then read by every later season and
 * episode handler.
 */
package com.welvarix.cinemacentral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvarix.cinemacentral.api.OfficialApiClient;
import com.welvarix.cinemacentral.auth.SecureTokenStore;
import com.welvarix.cinemacentral.model.ContentIdentity;
import com.welvarix.cinemacentral.ui.TvUi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SeriesActivity extends Activity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OfficialApiClient api = new OfficialApiClient();
    private ContentIdentity identity;
    private FrameLayout root;
    private LinearLayout seasonList;
    private GridLayout episodeGrid;
    private TextView loading;
    private TextView epgTitle;
    private TextView epgDetails;
    private JSONArray seasons;

    /**
     * On phones and tablets whose shortest side is over 480 px, density is recomputed so that side
     * measures about 520 dp, clamped to 240–640 dpi. For example, 1080 px gives
     * round(1080·160/520) = 332 dpi, about 520 dp; 600 px gives 185, clamped up to 240.
     * Televisions keep their own density.
     */
    @Override protected void attachBaseContext(Context base) {
        try {
            final Configuration configuration = base.getResources().getConfiguration();
            final boolean television = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK)
                    == Configuration.UI_MODE_TYPE_TELEVISION
                    || base.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            if (!television) {
                final DisplayMetrics display = base.getResources().getDisplayMetrics();
                final int shortestSide = Math.min(display.widthPixels, display.heightPixels);
                // Screens up to 480 px are left as is, and any screen under 780 px lands on the
                // 240 dpi floor.
                if (shortestSide > 480) {
                    final int compactDensity = Math.max(240, Math.min(640,
                            Math.round(shortestSide * 160f / 520f)));
                    final Configuration compact = new Configuration(configuration);
                    compact.densityDpi = compactDensity;
                    base = base.createConfigurationContext(compact);
                }
            }
        } catch (Exception ignored) {
        }
        // Receives either the original context or the compact one; a failure while computing the
        // density falls through with the original.
        super.attachBaseContext(base);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TvUi.immersive(getWindow().getDecorView());
        // The identity is required, since buildLayout and loadSeries both read it. A missing or
        // malformed extra closes the activity before any view exists.
        try { identity = ContentIdentity.fromJson(getIntent().getStringExtra("identity")); }
        catch (Exception e) { finish(); return; }
        buildLayout();
        loadSeries();
    }

    /**
     * Builds the header (brand, hint, title, two-line overview, divider) and a body with a fixed
     * 250 dp season column next to a four-column episode grid that takes the remaining width. An
     * opaque loading overlay covers everything until showSeasons hides it, and showError shows it
     * again with a message.
     */
    private void buildLayout() {
        root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BLACK);

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(TvUi.dp(this, 42), TvUi.dp(this, 30), TvUi.dp(this, 42),
                TvUi.dp(this, 26));
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        final TextView brand = TvUi.label(this, "FAUSTO TV  SÉRIES", 18f, TvUi.RED, true);
        top.addView(brand, new LinearLayout.LayoutParams(0, TvUi.dp(this, 44), 1));
        final TextView hint = TvUi.label(this, "Escolha a temporada e o episódio",
                13f, TvUi.MUTED, false);
        hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        top.addView(hint, new LinearLayout.LayoutParams(0, TvUi.dp(this, 44), 1));
        content.addView(top);

        epgTitle = TvUi.label(this, identity.title, 30f, TvUi.WHITE, true);
        content.addView(epgTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TvUi.dp(this, 52)));

        epgDetails = TvUi.label(this, identity.overview, 15f, TvUi.MUTED, false);
        epgDetails.setMaxLines(2);
        content.addView(epgDetails, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TvUi.dp(this, 62)));

        final View line = new View(this);
        line.setBackgroundColor(Color.rgb(92, 26, 35));
        content.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TvUi.dp(this, 1)));

        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        bodyParams.topMargin = TvUi.dp(this, 18);
        content.addView(body, bodyParams);

        final ScrollView seasonScroll = new ScrollView(this);
        seasonScroll.setFillViewport(true);
        seasonScroll.setVerticalScrollBarEnabled(false);
        seasonList = new LinearLayout(this);
        seasonList.setOrientation(LinearLayout.VERTICAL);
        seasonList.setPadding(0, 0, TvUi.dp(this, 18), 0);
        seasonScroll.addView(seasonList);
        body.addView(seasonScroll, new LinearLayout.LayoutParams(TvUi.dp(this, 250), LinearLayout.LayoutParams.MATCH_PARENT));

        final ScrollView episodeScroll = new ScrollView(this);
        episodeScroll.setFillViewport(true);
        episodeScroll.setVerticalScrollBarEnabled(false);
        episodeGrid = new GridLayout(this);
        // Four columns; renderEpisodes gives each tile zero width and weight 1, so the columns
        // share the width equally.
        episodeGrid.setColumnCount(4);
        episodeGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        episodeGrid.setUseDefaultMargins(false);
        episodeScroll.addView(episodeGrid);
        body.addView(episodeScroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        loading = TvUi.label(this, "🍿  Preparando temporadas e episódios…", 20f,
                TvUi.WHITE, true);
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(Color.argb(225, 5, 3, 5));
        root.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private void loadSeries() {
        // The token is read on the UI thread before work is handed to the executor, so the
        // background task only touches the API client and the parsed JSON.
        final String token = new SecureTokenStore(this).read();
        executor.execute(() -> {
            try {
                final JSONObject details = api.resolveSeries(identity, token);
                seasons = details.optJSONArray("seasons");
                // A missing or empty `seasons` array is turned into an exception, so it reaches
                // the same error overlay as a network failure.
                if (seasons == null || seasons.length() == 0)
                    throw new IllegalStateException("Nenhuma temporada encontrada");
                runOnUiThread(() -> showSeasons(details));
            } catch (Exception e) {
                runOnUiThread(() -> showError(e.getMessage()));
            }
        });
    }

    /**
     * Replaces the season column with one button per season object, skipping non-object entries. A
     * missing `number` falls back to the 1-based position, and number 0 is labelled as specials.
     * Each button captures its array index, not its season number, so renderEpisodes always looks
     * up the same `seasons` entry.
     */
    private void showSeasons(JSONObject details) {
        loading.setVisibility(View.GONE);
        epgTitle.setText(details.optString("name", identity.title));
        seasonList.removeAllViews();
        for (int i = 0; i < seasons.length(); i++) {
            final JSONObject season = seasons.optJSONObject(i);
            if (season == null) continue;
            final int number = season.optInt("number", i + 1);
            final int episodeCount = season.optJSONArray("episodes") == null ? 0
                    : season.optJSONArray("episodes").length();
            final String label = (number == 0 ? "ESPECIAIS" : "TEMPORADA " + number)
                    + "\n" + episodeCount + " episódios";
            final Button button = TvUi.tvButton(this, label);
            final int selection = i;
            button.setOnClickListener(v -> renderEpisodes(selection));
            final LinearLayout.LayoutParams order = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    TvUi.dp(this, 70));
            order.bottomMargin = TvUi.dp(this, 10);
            seasonList.addView(button, order);
        }
        // Opens on the first array entry and focuses the first season button, so D-pad navigation
        // starts in the season column.
        renderEpisodes(0);
        if (seasonList.getChildCount() > 0) seasonList.getChildAt(0).requestFocus();
    }

    /**
     * Rebuilds the grid for one season. The grid is cleared before the null check on `episodes`,
     * so a season without episodes leaves an empty grid instead of the previous season's tiles.
     * Season and episode numbers fall back to 1-based positions when absent.
     */
    private void renderEpisodes(int seasonIndex) {
        final JSONObject season = seasons.optJSONObject(seasonIndex);
        if (season == null) return;
        final JSONArray episodes = season.optJSONArray("episodes");
        episodeGrid.removeAllViews();
        if (episodes == null) return;
        final int seasonNumber = season.optInt("number", seasonIndex + 1);
        for (int i = 0; i < episodes.length(); i++) {
            final JSONObject episode = episodes.optJSONObject(i);
            if (episode == null) continue;
            final int episodeNumber = episode.optInt("episode", i + 1);
            final String episodeTitle = episode.optString("title", "Episódio " + episodeNumber);
            final JSONArray sources = episode.optJSONArray("sources");
            // The larger of the declared `sourceCount` and the actual list length is shown. For
            // example, sourceCount 3 with one listed source displays "3 fontes", which lets
            // deferred episodes advertise sources they do not carry yet.
            final int sourceCount = Math.max(episode.optInt("sourceCount", 0),
                    sources == null ? 0 : sources.length());
            final Button button = TvUi.tvButton(this, String.format(
                    "E%02d  %s\n%d fonte%s", episodeNumber, compactEpisodeTitle(episodeTitle),
                    sourceCount, sourceCount == 1 ? "" : "s"));
            button.setTag(episode);
            // A focused tile grows by 2.5% and rewrites the header, for example "Title  ·  T02
            // E05" with the episode title and source count below it, which acts as the on-screen
            // guide.
            button.setOnFocusChangeListener((view, focused) -> {
                view.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f)
                    .setDuration(110).start();
                if (focused) {
                    epgTitle.setText(identity.title + "  ·  T"
                            + String.format("%02d", seasonNumber)
                            + " E" + String.format("%02d", episodeNumber));
                    epgDetails.setText(episodeTitle + "  ·  " + sourceCount
                            + " fonte" + (sourceCount == 1 ? " disponível" : "s disponíveis"));
                }
            });
            button.setOnClickListener(v -> playEpisode(seasonNumber, episodeNumber,
                    episodeTitle, sources, episode));
            final GridLayout.LayoutParams order = new GridLayout.LayoutParams();
            order.width = 0;
            order.height = TvUi.dp(this, 86);
            order.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            order.setMargins(TvUi.dp(this, 5), TvUi.dp(this, 5), TvUi.dp(this, 5),
                    TvUi.dp(this, 5));
            episodeGrid.addView(button, order);
        }
    }

    /**
     * Starts playback only when the episode carries sources or is marked `sourcesDeferred`. For
     * deferred episodes, null is passed instead of the list, so the player receives an episode
     * identity without sources. The new identity travels to PlayerActivity as JSON under the same
     * "identity" key this activity reads. An episode that cannot play says why in the header's
     * detail line, leaving the grid in place.
     */
    private void playEpisode(int seasonNumber, int episodeNumber, String episodeTitle,
                             JSONArray sources, JSONObject payload) {
        final boolean deferredSources = payload.optBoolean("sourcesDeferred", false);
        if (!deferredSources && (sources == null || sources.length() == 0)) {
            epgDetails.setText("Este episódio não possui uma fonte disponível.");
            return;
        }
        final ContentIdentity episode;
        try {
            episode = identity.forEpisode(seasonNumber, episodeNumber, episodeTitle,
                    deferredSources ? null : sources, payload);
        } catch (JSONException error) {
            epgDetails.setText(error.getMessage());
            return;
        }
        final Intent player = new Intent(this, PlayerActivity.class);
        player.putExtra("identity", episode.toJson());
        startActivity(player);
    }

    /**
     * Strips everything up to and including an SxxEyy or TxxEyy marker and the separator after it,
     * case-insensitively. For example, "Show S01E02 - Pilot" becomes "Pilot". Results over 40
     * characters are cut to 39 plus an ellipsis, and an empty result becomes "Episódio".
     */
    private String compactEpisodeTitle(String title) {
        String value = title == null ? "" : title.replaceAll(
                "(?i)^.*?(S\\d{1,2}E\\d{1,3}|T\\d{1,2}E\\d{1,3})\\s*[-–:]?\\s*", "").trim();
        if (value.length() > 40) value = value.substring(0, 39) + "…";
        return value.isEmpty() ? "Episódio" : value;
    }

    /**
     * Reuses the loading overlay as the error screen, which covers the season and episode views. A
     * null detail is replaced with a retry hint.
     */
    private void showError(String detail) {
        loading.setVisibility(View.VISIBLE);
        loading.setText("Não foi possível carregar a série.\n"
                + (detail == null ? "Tente novamente." : detail));
        loading.setTextColor(TvUi.WHITE);
    }

    @Override protected void onResume() { super.onResume(); TvUi.immersive(getWindow().getDecorView()); }
    /**
     * shutdownNow interrupts a still-running series lookup. Its runOnUiThread callbacks may still
     * be posted after the task ends.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
