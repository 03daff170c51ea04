/*
 * Drives the catalogue metadata refresh coordinator against the cinema stub and checks it only
 * through the per-type cache files and the stub's reply counters. Setup resets the stub, signs in,
 * binds the token to the credential fence and derives the movie and series cache paths from the
 * scope of that token; teardown releases the credential. One test expects a first run to fetch
 * both types with 200 replies and a later run to be answered with 304s; the other expects
 * suspendForChild to cut a delayed run short before either file is written.
 */
package com.welvarix.cinemacentral;

import static com.welvarix.cinemacentral.CinemaTestSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.welvarix.cinemacentral.api.OfficialApiClient;
import com.welvarix.cinemacentral.auth.SessionCredentialFence;
import com.welvarix.cinemacentral.model.TypedCatalogCacheSnapshot;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.CinemaHost;

/** The background metadata refresh against the cinema stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogMetadataRefreshTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SessionCredentialFence.Credential credential;
    private File movie;
    private File series;

    @Before public void bind() throws Exception {
        CinemaHost.reset();
        String token = CinemaTestSession.signIn(app);
        // The validator always agrees and the denial callback does nothing, so the fence never
        // reads this credential as signed out during a test.
        credential = SessionCredentialFence.bind(token, CinemaTestSession.EMAIL, () -> true, () -> {});
        // The cache file names are computed from the base URL and this test's token, so they match
        // what the refresh writes for this session.
        String scope = TypedCatalogCacheSnapshot.scope(OfficialApiClient.BASE_URL, token);
        movie = new File(app.getCacheDir(), TypedCatalogCacheSnapshot.fileName(scope, "movie"));
        series = new File(app.getCacheDir(), TypedCatalogCacheSnapshot.fileName(scope, "series"));
    }

    @After public void release() {
        SessionCredentialFence.release(credential);
    }

    /** Requests until one is accepted, that is until the previous job ended. */
    private void requestWhenIdle() throws Exception {
        // requestBeforeAppExit is called over and over until it returns true.
        await(() -> CatalogMetadataRefreshCoordinator.requestBeforeAppExit(app));
    }

    @Test public void refreshWritesBothTypesThenRevalidates() throws Exception {
        // Waits out a job an earlier screen may have started.
        await(() -> CatalogMetadataRefreshCoordinator.requestAfterAppEntry(app));
        await(() -> movie.isFile() && series.isFile());
        assertTrue(new String(Files.readAllBytes(movie.toPath())).contains("\"runtime\":155"));
        // Exactly two full replies, one per content type.
        assertEquals(2, CinemaHost.metadataReplies(200));
        requestWhenIdle();
        // The second run revalidates both types: two 304 replies arrive and the 200 count stays at
        // 2, so nothing is downloaded again.
        await(() -> CinemaHost.metadataReplies(304) == 2);
        assertEquals(2, CinemaHost.metadataReplies(200));
    }

    @Test public void suspendForChildClosesTheRunningRefresh() throws Exception {
        // Each metadata reply is held for 1500 ms, so the job is still waiting on its first
        // request when it is suspended.
        CinemaHost.delayMetadata(1_500);
        await(() -> CatalogMetadataRefreshCoordinator.requestAfterAppEntry(app));
        await(() -> CinemaHost.metadataRequests() >= 1);
        long suspended = System.currentTimeMillis();
        CatalogMetadataRefreshCoordinator.suspendForChild();
        requestWhenIdle();
        // The held request was dropped at once, and the job stopped before asking for series.
        assertTrue(System.currentTimeMillis() - suspended < 1_400);
        assertFalse(movie.exists() || series.exists());
        // The request accepted by requestWhenIdle then runs a new job that writes both files.
        await(() -> movie.isFile() && series.isFile());
    }
}
