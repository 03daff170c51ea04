/*
 * Test helper that signs a stub account in through LoginActivity under Robolectric, and signs it
 * out again. It types the email into the EditText and clicks the Button that HubActivityTest.find
 * locates in the window. It then drives the main looper until ChannelsSession reports a session.
 */
package com.welvarix.launcher.preview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.welvarix.app.channels.standalone.ChannelsSession;
import com.welvarix.app.channels.standalone.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signs a stub account in through the app's own sign-in screen, and out again. */
final class HubSignIn {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private HubSignIn() {}

    static void signIn(String email) throws Exception {
        // A session left by an earlier test would be verified first instead of signing in.
        if (ChannelsSession.current(RuntimeEnvironment.getApplication()) != null) signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        HubActivityTest.find(login.getWindow().getDecorView(), EditText.class).setText(email);
        HubActivityTest.find(login.getWindow().getDecorView(), Button.class).performClick();
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
        // time so posted callbacks can set the session.
        for (int i = 0; i < 1000 && ChannelsSession.current(login) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Success needs both a session and a started follow-up activity; otherwise the
        // AssertionError names the email.
        Intent next = shadowOf(login).getNextStartedActivity();
        if (ChannelsSession.current(login) == null || next == null) throw new AssertionError("sign-in failed for " + email);
    }

    static void signOut() {
        // Signs out whatever session is current in the application context.
        ChannelsSession.signOut(RuntimeEnvironment.getApplication(),
                ChannelsSession.current(RuntimeEnvironment.getApplication()));
    }
}
