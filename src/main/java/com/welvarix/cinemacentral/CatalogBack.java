/*
 * Passes a WebView, an epoch, a fullscreen flag and a trailer session number to
 * MainActivity.completeCatalogBack. The same object arrives there either with a script value
 * through onReceiveValue or with null when it runs as a Runnable.
 */
package com.welvarix.cinemacentral;

import android.webkit.ValueCallback;
import android.webkit.WebView;

final class CatalogBack implements Runnable, ValueCallback<String> {
    private final MainActivity owner;
    final WebView view;
    final long epoch;
    final boolean fullscreen;
    final int trailerSession;

    CatalogBack(MainActivity owner, WebView view, long epoch,
                boolean fullscreen, int trailerSession) {
        this.owner = owner;
        this.view = view;
        this.epoch = epoch;
        this.fullscreen = fullscreen;
        this.trailerSession = trailerSession;
    }

    @Override public void run() {
        owner.completeCatalogBack(this, null);
    }

    @Override public void onReceiveValue(String value) {
        owner.completeCatalogBack(this, value);
    }
}
