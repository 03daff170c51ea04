/*
 * Builds one shared OkHttp client for media that keeps requests off non-public destinations at two
 * points. The DNS hook rejects local-looking names and any resolution that includes a non-public
 * address, and the interceptor follows redirects itself so every hop passes validate and
 * allowedRedirect. Built-in redirects, retries, cookies, proxies and authenticators are off, and
 * the pool keeps no idle connections, so connections are not reused across requests.
 */
package com.welvarix.launcher.preview;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class SafeMediaHttp {
    /**
     * Four daemon threads with no queue: a fifth concurrent lookup makes submit throw, and the
     * catch turns that into UnknownHostException.
     */
    private static final ThreadPoolExecutor DNS = new ThreadPoolExecutor(4, 4, 0L,
            TimeUnit.MILLISECONDS, new SynchronousQueue<>(), task -> {
        Thread thread = new Thread(task, "TQMediaDNS");
        thread.setDaemon(true);
        return thread;
    });

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(22, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
            .dns(host -> {
                Future<List<InetAddress>> resolved = null;
                try {
                    // Names with a trailing dot, a single label or a local-network suffix fail
                    // before any lookup, e.g. printer.lan or localhost.
                    if (host.endsWith(".") || host.indexOf('.') < 0
                            || host.matches("(?i).*(?:\\.local|\\.internal|\\.lan|\\.home|\\.localhost|\\.arpa)$"))
                        throw new UnknownHostException();
                    resolved = DNS.submit(() -> Dns.SYSTEM.lookup(host));
                    // Running the lookup on the pool lets the caller give up after 4 s;
                    // cancel(true) in the catch interrupts a lookup still running.
                    List<InetAddress> value = resolved.get(4, TimeUnit.SECONDS);
                    if (value.isEmpty() || value.size() > 64)
                        throw new UnknownHostException();
                    // One non-public address rejects the whole host, so a name cannot pair a
                    // public address with a private one.
                    for (InetAddress address : value)
                        if (!PublicMediaPolicy.publicAddress(address))
                            throw new UnknownHostException();
                    return Collections.unmodifiableList(value);
                } catch (Exception ignored) {
                    if (resolved != null) resolved.cancel(true);
                    // Every failure, including timeouts and rejected addresses, surfaces as the
                    // same UnknownHostException.
                    throw new UnknownHostException("Public media address required");
                }
            })
            .addInterceptor(chain -> {
                Request current = chain.request();
                Set<String> seen = new HashSet<>();
                // Sends at most six requests, the original plus five followed redirects; a
                // redirect on the sixth ends the loop and throws.
                for (int hop = 0; hop < 6; hop++) {
                    String url = current.url().toString();
                    // Each hop is validated before it is sent, and seen rejects a URL already
                    // visited in this chain, which stops redirect loops.
                    validate(url);
                    if (!seen.add(url)) throw new IOException("Media redirect rejected");
                    // Credentials and cookies are removed on every hop, so they never reach a
                    // redirect target.
                    current = current.newBuilder()
                            .url(PublicMediaPolicy.requestTarget(url))
                            .removeHeader("Authorization")
                            .removeHeader("Proxy-Authorization")
                            .removeHeader("Cookie")
                            .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 WelvaRixCinema/1.0")
                            .header("Referer", "https://app.launcher.example/").build();
                    Response response = chain.proceed(current);
                    int code = response.code();
                    // Any other status, errors included, goes back to the caller as is.
                    if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308)
                        return response;
                    String location = response.header("Location");
                    if (location == null || location.length() > 8192) {
                        response.close();
                        throw new IOException("Media redirect rejected");
                    }
                    String resolved;
                    try { resolved = new URI(url).resolve(location).toASCIIString(); }
                    catch (Exception invalid) {
                        response.close();
                        throw new IOException("Media redirect rejected");
                    }
                    if (!PublicMediaPolicy.allowedRedirect(url, resolved)) {
                        response.close();
                        throw new IOException("Media redirect rejected");
                    }
                    // The redirect response is closed before the next hop so its connection is
                    // released.
                    response.close();
                    current = current.newBuilder().url(resolved).build();
                }
                throw new IOException("Media redirect rejected");
            })
            .addNetworkInterceptor(chain -> {
                Response response = chain.proceed(chain.request());
                // Removing Retry-After at the network layer means OkHttp's follow-up handling sees
                // a 503 without it and does not replay the request.
                return response.code() == 503
                        ? response.newBuilder().removeHeader("Retry-After").build()
                        : response;
            })
            .build();

    /**
     * Requires NativeWebPolicy.safeSource and, for a literal IP host (one with a colon, or only
     * digits and dots), a public address. Named hosts are checked later by the DNS hook, and a
     * missing host fails through the catch with the same IOException.
     */
    private static void validate(String url) throws IOException {
        try {
            if (!NativeWebPolicy.safeSource(url)) throw new IOException();
            String host = new URI(url).getHost().replace("[", "").replace("]", "");
            if (host.contains(":") || host.matches("[0-9.]+"))
                if (!PublicMediaPolicy.publicAddress(InetAddress.getByName(host)))
                    throw new IOException();
        } catch (Exception rejected) {
            throw new IOException("Public media URL required");
        }
    }
}
