/*
 * Shows a one-time notice and closes an activity. The first report() posts this task to the
 * activity's UI thread, and later calls return false. run() shows a toast and finishes only if the
 * activity still exists, is not finishing or destroyed, and has window focus.
 */
package com.welvarix.launcher.preview;

import android.app.Activity;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

final class StationReturn implements Runnable {
    private final WeakReference<Activity> target;
    private final AtomicBoolean sent = new AtomicBoolean();

    StationReturn(Activity activity) {
        target = new WeakReference<Activity>(activity);
    }

    boolean report() {
        Activity activity = target.get();
        // compareAndSet makes only the first caller post, even across threads.
        if (activity == null || !sent.compareAndSet(false, true)) return false;
        activity.runOnUiThread(this);
        return true;
    }

    @Override public void run() {
        Activity activity = target.get();
        // The reference is cleared, so the activity is not held after this single run.
        target.clear();
        if (activity == null || activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        if (!activity.hasWindowFocus()) return;
        Toast.makeText(
                activity.getApplicationContext(),
                "Canal indisponível neste acesso",
                Toast.LENGTH_LONG
        ).show();
        activity.finish();
    }
}
