/*
 * The raw channel catalogue a P2P provider returns at login: a flat list of channels, each with its
 * tvbus sources, and a list of categories that point into that list by position. Category 0 is the
 * provider's all-channels entry, which the backend skips. Categories hold the same Channel objects
 * as channels(), so a channel can be found by identity in every group that lists it. Nothing is
 * cleaned here: NinjaP2pBackend validates names, ids and addresses when it projects the catalogue.
 */
package com.welvarix.app.channels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Unprojected catalogue of one provider login. */
final class NinjaCatalog {
    private final List<Category> categories;
    private final List<Channel> channels;

    private NinjaCatalog(List<Category> categories, List<Channel> channels) {
        this.categories = Collections.unmodifiableList(categories);
        this.channels = Collections.unmodifiableList(channels);
    }

    List<Category> categories() { return categories; }
    List<Channel> channels() { return channels; }

    /**
     * Reads {"channels": [{"id", "name", "sources": [{"address", "quality"}]}], "categories":
     * [{"name", "channels": [positions]}]}. A missing id or quality becomes "", and a position
     * outside the channel list is skipped.
     */
    static NinjaCatalog parse(JSONObject raw) throws JSONException {
        List<Channel> channels = new ArrayList<>();
        JSONArray rawChannels = raw.getJSONArray("channels");
        for (int i = 0; i < rawChannels.length(); i++) {
            JSONObject channel = rawChannels.getJSONObject(i);
            List<Source> sources = new ArrayList<>();
            JSONArray rawSources = channel.optJSONArray("sources");
            for (int s = 0; rawSources != null && s < rawSources.length(); s++) {
                JSONObject source = rawSources.getJSONObject(s);
                sources.add(new Source(source.optString("address", ""), source.optString("quality", "")));
            }
            channels.add(new Channel(channel.optString("id", ""), channel.optString("name", ""), sources));
        }
        List<Category> categories = new ArrayList<>();
        JSONArray rawCategories = raw.getJSONArray("categories");
        for (int i = 0; i < rawCategories.length(); i++) {
            JSONObject category = rawCategories.getJSONObject(i);
            List<Channel> members = new ArrayList<>();
            JSONArray positions = category.optJSONArray("channels");
            for (int p = 0; positions != null && p < positions.length(); p++) {
                int position = positions.optInt(p, -1);
                if (position >= 0 && position < channels.size()) members.add(channels.get(position));
            }
            categories.add(new Category(category.optString("name", ""), members));
        }
        return new NinjaCatalog(categories, channels);
    }

    static final class Category {
        private final String name;
        private final List<Channel> channels;

        Category(String name, List<Channel> channels) {
            this.name = name;
            this.channels = Collections.unmodifiableList(channels);
        }

        String name() { return name; }
        List<Channel> channels() { return channels; }
    }

    static final class Channel {
        private final String id;
        private final String name;
        private final List<Source> sources;

        Channel(String id, String name, List<Source> sources) {
            this.id = id;
            this.name = name;
            this.sources = Collections.unmodifiableList(sources);
        }

        String id() { return id; }
        String name() { return name; }
        List<Source> sources() { return sources; }
    }

    static final class Source {
        /** tvbus:// address; stays inside the backend. */
        private final String address;
        private final String quality;

        Source(String address, String quality) {
            this.address = address;
            this.quality = quality;
        }

        String address() { return address; }
        String quality() { return quality; }
    }
}
