/*
 * Turns a hub page operation into one YouTube Data API write and turns the write's reply into the
 * small result the page gets back. Three operations exist, each named by "type":
 *   {"type":"subscribe","channelId":"UC…"}        POST /subscriptions?part=snippet
 *   {"type":"unsubscribe","subscriptionId":"…"}   DELETE /subscriptions?id=…
 *   {"type":"rate","videoId":"…","rating":"like"|"none"}  POST /videos/rate?id=…&rating=…
 * plan validates every value before a path is built, so only these fixed forms reach the network.
 * result reads the operation back from the Spec's path, so nothing else needs to travel with it.
 */
package com.welvarix.launcher.preview;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class HubGoogleActions {
    private static final String SUBSCRIBE = "/subscriptions?part=snippet";

    private HubGoogleActions() {}

    /**
     * One planned write. body is null when the method sends none.
     */
    static final class Spec {
        final String path, method;
        final JSONObject body;

        private Spec(String path, String method, JSONObject body) {
            this.path = path; this.method = method; this.body = body;
        }
    }

    /**
     * Unknown types and values that fail their pattern throw IllegalArgumentException before
     * anything is sent.
     */
    static Spec plan(JSONObject operation) throws Exception {
        String type = operation == null ? "" : operation.optString("type", "");
        switch (type) {
            case "subscribe": {
                String channel = operation.optString("channelId", "");
                if (!HubGooglePolicy.channelId(channel)) throw new IllegalArgumentException("Channel required");
                return new Spec(SUBSCRIBE, "POST", new JSONObject().put("snippet", new JSONObject()
                        .put("resourceId", new JSONObject().put("kind", "youtube#channel").put("channelId", channel))));
            }
            case "unsubscribe": {
                String id = operation.optString("subscriptionId", "");
                if (!subscriptionId(id)) throw new IllegalArgumentException("Subscription required");
                return new Spec("/subscriptions?id=" + id, "DELETE", null);
            }
            case "rate": {
                String video = operation.optString("videoId", ""), rating = operation.optString("rating", "");
                if (!HubWebPolicy.videoId(video) || !("like".equals(rating) || "none".equals(rating)))
                    throw new IllegalArgumentException("Video rating required");
                return new Spec("/videos/rate?id=" + video + "&rating=" + rating, "POST", null);
            }
            default:
                throw new IllegalArgumentException("Unknown Google action");
        }
    }

    /**
     * A subscribe reply must name the requested channel and carry a valid subscription id, which
     * the page keeps for a later unsubscribe; the other two writes answer 204 with no body.
     */
    static JSONObject result(Spec spec, JSONObject reply) throws Exception {
        URI uri = new URI(spec.path);
        Map<String, String> query = query(uri.getRawQuery());
        if ("POST".equals(spec.method) && SUBSCRIBE.equals(spec.path)) {
            String channel = spec.body.getJSONObject("snippet").getJSONObject("resourceId").getString("channelId");
            JSONObject snippet = reply.optJSONObject("snippet");
            JSONObject resource = snippet == null ? null : snippet.optJSONObject("resourceId");
            Object id = reply.opt("id");
            if (!(id instanceof String) || !subscriptionId((String) id) || resource == null
                    || !channel.equals(resource.opt("channelId")))
                throw new IOException("Invalid subscription reply");
            return new JSONObject().put("type", "subscribe").put("channelId", channel)
                    .put("subscribed", true).put("subscriptionId", id);
        }
        if ("DELETE".equals(spec.method) && "/subscriptions".equals(uri.getRawPath()))
            return new JSONObject().put("type", "unsubscribe").put("subscriptionId", query.get("id"))
                    .put("subscribed", false);
        if ("POST".equals(spec.method) && "/videos/rate".equals(uri.getRawPath()))
            return new JSONObject().put("type", "rate").put("videoId", query.get("id"))
                    .put("rating", query.get("rating"));
        throw new IllegalArgumentException("Unknown Google action");
    }

    /**
     * The same alphabet and length the data client accepts for a subscription item id.
     */
    private static boolean subscriptionId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{2,256}");
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String item : raw.split("&")) {
            String[] pair = item.split("=", 2);
            result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name()),
                    URLDecoder.decode(pair.length == 2 ? pair[1] : "", StandardCharsets.UTF_8.name()));
        }
        return result;
    }
}
