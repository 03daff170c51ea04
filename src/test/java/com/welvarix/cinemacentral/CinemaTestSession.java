/*
 * Helpers shared by the cinema tests: a sign-in that issues a token at the session stub and stores
 * it as the Channels session, a polling wait that keeps the main looper running, and a recursive
 * search of a view tree by type.
 */
package com.welvarix.cinemacentral;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welvarix.app.channels.standalone.ChannelsSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.SessionHost;
import stubserver.StubServer;

/** Signs an account in at the session stub and keeps it as the Channels session, as sign-in does. */
final class CinemaTestSession {
    static final String EMAIL = "ana@fausto.example";

    private CinemaTestSession() {}

    /** Returns the content token of the new session. */
    static String signIn(Context context) throws Exception {
        StubServer.start();
        // The session host is reset before a token is issued, so each sign-in starts from a fresh
        // account state.
        SessionHost.reset();
        String token = SessionHost.issueToken(EMAIL);
        // The token is checked at /api/auth/me, and that reply is passed to save as the session's
        // verification body.
        JSONObject verify = new JSONObject(call("/api/auth/me", token));
        // save is reached through reflection and invoked statically with a null receiver; the
        // e-mail is passed for both of its first two string parameters.
        Method save = ChannelsSession.class.getDeclaredMethod("save", Context.class, String.class,
                String.class, String.class, JSONObject.class);
        save.setAccessible(true);
        save.invoke(null, context, EMAIL, EMAIL, token, verify);
        return token;
    }

    private static String call(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.fausto.example" + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // Any status other than 200 fails the test, naming the path and the code.
        if (connection.getResponseCode() != 200) throw new AssertionError(path + " " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from the call; the condition is tested before each looper
        // idle, so one already true returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms sleep gives background threads time to run between idles of the main
            // looper.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root comes before its children, so the list is in depth-first order and index 0 is
        // the outermost match.
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
