/*
 * Builds the OkHttpClient used for YouTube traffic: a copy of SafeMediaHttp.CLIENT with its own
 * dispatcher. Its application interceptors are replaced by one that follows redirects itself. Each
 * hop must pass HubYoutubePolicy.transport, use the method allowed for its endpoint and travel
 * without credentials or cookies. The two metadata endpoints also have their status logged.
 */
package com.welvarix.launcher.preview;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Builds the Google client that filters destinations, methods and redirects. */
final class HubYoutubeTransport {
    /**
     * User-Agent for every destination except the visitor endpoint.
     */
    static final String USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 "
            + "(KHTML, like Gecko) Version/26.0 Safari/605.1.15";
    static final OkHttpClient CLIENT = create();

    private static OkHttpClient create() {
        OkHttpClient.Builder builder = SafeMediaHttp.CLIENT.newBuilder()
                .dispatcher(new Dispatcher());
        builder.interceptors().clear();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Response current = null;
            // A URL met twice in one chain is rejected, which ends redirect loops before the hop
            // limit.
            Set<String> seen = new HashSet<>();
            int redirects = 0;
            while (true) {
                String observed = request.url().toString();
                if (!HubYoutubePolicy.transport(observed) || !seen.add(observed)) {
                    throw new IOException("Google destination rejected");
                }
                // && binds tighter than ||, giving three cases: the visitor URL must be GET, the
                // player URL POST, media URLs GET or HEAD.
                if ("https://www.youtube.com/sw.js_data".equals(observed)
                        && !"GET".equals(request.method())
                        || "https://www.youtube.com/youtubei/v1/player?prettyPrint=false&alt=json".equals(observed)
                        && !"POST".equals(request.method())
                        || HubYoutubePolicy.media(observed)
                        && !"GET".equals(request.method())
                        && !"HEAD".equals(request.method())) {
                    throw new IOException("Google method rejected");
                }
                // Applied on every hop, so a redirect never carries credentials or cookies to a
                // new host.
                request = request.newBuilder()
                        .removeHeader("Authorization")
                        .removeHeader("Proxy-Authorization")
                        .removeHeader("Cookie")
                        .header("User-Agent", "https://www.youtube.com/sw.js_data".equals(
                                observed) ? "Mozilla/5.0" : USER_AGENT)
                        .header("Referer", "https://www.youtube.com/sw.js_data".equals(
                                observed) ? "https://www.youtube.com/sw.js"
                                : "https://www.youtube.com/")
                        .build();
                Response response = chain.proceed(request);
                current = response;
                int code = response.code();
                if ("https://www.youtube.com/sw.js_data".equals(observed)
                        || "https://www.youtube.com/youtubei/v1/player?prettyPrint=false&alt=json".equals(observed)) {
                    QaLog.event("hub.resolve.http stage="
                            + ("https://www.youtube.com/sw.js_data".equals(observed)
                            ? "visitor" : "player")
                            + " status=" + code);
                }
                // Any status other than 301, 302, 303, 307 or 308, errors included, is returned
                // unchanged.
                if (code != 301 && code != 302 && code != 303
                        && code != 307 && code != 308) {
                    return response;
                }
                String location = response.header("Location");
                // The counter is tested before it grows, so five redirects are followed and a
                // sixth breaks; a non-GET request such as the player POST is never redirected and
                // ends in rejection.
                if (redirects++ >= 5 || location == null
                        || !"GET".equals(request.method())) {
                    break;
                }
                String next;
                try {
                    next = new URI(observed).resolve(location).toASCIIString();
                } catch (Exception exception) {
                    current.close();
                    throw new IOException("Google redirect rejected");
                }
                current.close();
                // Cleared so the exit path below does not close it twice.
                current = null;
                if (!HubYoutubePolicy.transport(next)) {
                    throw new IOException("Google redirect rejected");
                }
                request = request.newBuilder().url(next).build();
            }
            // Only a broken-off redirect reaches here; its response is closed before the error.
            if (current != null) current.close();
            throw new IOException("Google redirect rejected");
        });
        return builder.build();
    }

}
