package com.fausto.tv;

import android.app.Activity;

import com.welvarix.app.channels.standalone.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app in its host, as the README's start command: the stub servers, then the launcher
 * activity under Robolectric, and writes a PNG of the screen it shows to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {
    @Test public void start() throws Exception {
        StubServer.start();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("screen: " + Screens.save(login, "start").getAbsolutePath());
    }
}
