/*
 * Puts full-screen black covers over an activity's content while a channel opens. The constructor
 * covers the launching activity, and attach covers the activity that will show the channel with a
 * "viewer" cover. Each cover removes itself, or for a viewer finishes its activity, after a
 * timeout. The hosting activity forwards stop, back, key, player status and fullscreen events to
 * the static methods. resolve gives the login outcome to the viewer cover. A content frame holds
 * at most one cover, found through TAG, and covers are held only weakly.
 */
package com.welvarix.launcher.preview;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public final class StationCover {
    /**
     * Identity-only tag that lets show and find locate a cover with findViewWithTag.
     */
    private static final Object TAG = new Object();

    /**
     * A Cover is both the overlay view and its own timeout task, posted on itself.
     */
    private static final class Cover extends FrameLayout implements Runnable {
        final Activity owner;
        final FrameLayout parent;
        final HubCrossingOpening beams;
        final boolean viewer;
        final View behind;
        final int accessibility;
        boolean closed;
        boolean fullscreen;
        boolean video;

        Cover(Activity owner, FrameLayout parent, boolean viewer) {
            super(owner);
            this.owner = owner;
            this.parent = parent;
            this.viewer = viewer;
            // The topmost existing child is hidden from accessibility while covered, and its
            // earlier setting is restored in close.
            behind = parent.getChildAt(parent.getChildCount() - 1);
            accessibility = behind == null ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : behind.getImportantForAccessibility();
            if (behind != null) behind.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            setTag(TAG);
            setBackgroundColor(0xff000000);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription("Abrindo canal");
            // Clickable, so touches are absorbed instead of reaching the content underneath.
            setClickable(true);
            beams = new HubCrossingOpening(owner);
            addView(beams, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * A non-viewer cover is never pending, so leave, resolve, status and fullscreen have no
         * effect on it.
         */
        boolean pending() {
            return viewer && !closed && !owner.isFinishing() && !owner.isDestroyed();
        }

        /**
         * Both flags must be set, in either order, before the viewer cover is removed.
         */
        void revealVideo() {
            if (video && fullscreen && pending()) close();
        }

        /**
         * Finishes the activity without an exit animation; the toast appears only while the
         * activity has window focus, and the cover itself is not closed here.
         */
        void leave(String message) {
            if (!pending()) return;
            removeCallbacks(this);
            if (message != null && owner.hasWindowFocus()) Toast.makeText(owner.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            owner.finish();
            owner.overridePendingTransition(0, 0);
        }

        /**
         * The closed flag makes repeat calls do nothing; the view is removed only if it is still
         * attached to the frame it was created for.
         */
        void close() {
            if (closed) return;
            closed = true;
            removeCallbacks(this);
            beams.end();
            if (behind != null) behind.setImportantForAccessibility(accessibility);
            if (getParent() == parent) parent.removeView(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Drops a pending timeout so it cannot fire after the view leaves the window.
            removeCallbacks(this);
            super.onDetachedFromWindow();
        }

        // Timeout: a viewer cover gives up on the activity, any other cover just goes away.
        @Override
        public void run() {
            if (viewer) leave("O canal demorou para abrir. Tente novamente.");
            else close();
        }
    }

    private final WeakReference<Cover> source;
    /**
     * resolve reads this before moving to the UI thread, and volatile makes the cover stored by
     * attach visible to that reading thread.
     */
    private volatile WeakReference<Cover> target;

    public StationCover(Activity activity) {
        // show may return null, in which case abort does nothing.
        source = new WeakReference<Cover>(show(activity, false));
    }

    public void attach(Activity activity) {
        target = new WeakReference<Cover>(show(activity, true));
    }

    public void abort() {
        Cover cover = source.get();
        if (cover != null) cover.close();
    }

    public void resolve(final boolean login) {
        WeakReference<Cover> explicit = target;
        final Cover overlay = explicit == null ? null : explicit.get();
        // Does nothing if attach was never called, show returned null, or the cover has been
        // collected.
        if (overlay == null) return;
        overlay.owner.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!overlay.pending()) return;
                if (login) overlay.close();
                else overlay.leave("Não foi possível abrir o canal do jogo.");
            }
        });
    }

    private static Cover show(Activity activity, boolean viewer) {
        // No cover when the activity is closing or its content view is not a FrameLayout.
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return null;
        FrameLayout parent = (FrameLayout) content;
        Cover oldCover = parent.findViewWithTag(TAG);
        // An existing cover is closed first, so only the new one stays and its timeout replaces
        // the old one.
        if (oldCover != null) oldCover.close();
        Cover cover = new Cover(activity, parent, viewer);
        parent.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        cover.beams.begin();
        // Viewer covers wait 32 s and others 7 s before run fires.
        cover.postDelayed(cover, viewer ? 32000L : 7000L);
        return cover;
    }

    private static Cover find(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        return content == null ? null : content.findViewWithTag(TAG);
    }

    public static void stopped(Activity activity) {
        final Cover cover = find(activity);
        if (cover == null) return;
        // A viewer cover finishes its activity on a real stop, but not on a configuration change;
        // the cover is closed either way.
        if (cover.viewer && !activity.isChangingConfigurations()) cover.leave(null);
        cover.close();
    }

    public static boolean back(Activity activity) {
        Cover cover = find(activity);
        // Returns false when there is no viewer cover, so the caller's normal back handling runs.
        if (cover == null || !cover.viewer) return false;
        cover.leave(null);
        return true;
    }

    // While a viewer cover is shown, it swallows every key except volume, power and home.
    public static boolean key(Activity activity, KeyEvent event) {
        Cover cover = find(activity);
        if (cover == null || !cover.viewer) return false;
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_VOLUME_UP
                || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_MUTE
                || key == KeyEvent.KEYCODE_POWER
                || key == KeyEvent.KEYCODE_HOME) return false;
        // Only a release that was not canceled leaves, so one press triggers once; down events are
        // still consumed by the return below.
        if ((key == KeyEvent.KEYCODE_BACK
                || key == KeyEvent.KEYCODE_ESCAPE
                || key == KeyEvent.KEYCODE_BUTTON_B)
                && event.getAction() == KeyEvent.ACTION_UP
                && !event.isCanceled()) cover.leave(null);
        return true;
    }

    public static long expansionDuration(Activity activity) {
        // 260 ms with no cover, 0 while any cover is shown.
        return find(activity) == null ? 260L : 0L;
    }

    public static void status(Activity activity, String state, boolean muted) {
        Cover cover = find(activity);
        if (cover == null || !cover.pending()) return;
        // These two states give up at once; any other state updates the video flag.
        if ("exhausted".equals(state) || "locked".equals(state)) {
            cover.leave("Não foi possível abrir o canal do jogo.");
            return;
        }
        // Any state other than muted "playing" sets the flag back to false.
        cover.video = muted && "playing".equals(state);
        cover.revealVideo();
    }

    public static void fullscreen(Activity activity) {
        Cover cover = find(activity);
        if (cover == null || !cover.pending()) return;
        // Never set back to false, so a later muted "playing" status still removes the cover.
        cover.fullscreen = true;
        cover.revealVideo();
    }
}
