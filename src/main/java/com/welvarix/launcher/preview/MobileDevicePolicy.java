/*
 * Adapts activities, views and WebViews to touch phones and tablets, and leaves TV-class devices
 * unchanged. isMobile decides through touchLayout; prepareWindow sets immersive bars, cutout
 * drawing and keyboard padding on the content view. applySafeArea and applySafeAreaMargins add
 * display-cutout insets to a view's original padding or margins. installBridge gives a WebView a
 * JavaScript object and CSS variables carrying the same safe area in CSS pixels. Original padding
 * and margins are kept in weak maps, so repeated calls recompute from the first values instead of
 * stacking insets, and views can still be garbage collected.
 */
package com.welvarix.launcher.preview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

public final class MobileDevicePolicy {
    /**
     * First-seen padding per view (left, top, right, bottom); weak keys let views be collected.
     */
    private static final Map<View, int[]> PADDING = new WeakHashMap<>();
    private static final Map<View, int[]> MARGINS = new WeakHashMap<>();
    /**
     * Only WebViews registered here receive safe-area updates; updateWebInsets ignores all others.
     */
    private static final Map<WebView, DeviceBridge> WEB_BRIDGES = new WeakHashMap<>();

    private MobileDevicePolicy() {}

    public static boolean isMobile(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        PackageManager manager = context.getPackageManager();
        return touchLayout(
                configuration.uiMode,
                manager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                manager.hasSystemFeature(PackageManager.FEATURE_TELEVISION),
                configuration.touchscreen,
                manager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
    }

    /**
     * Browse and player screens get the same handling: free rotation plus the immersive window
     * setup.
     */
    public static void applyBrowse(Activity activity) {
        if (!isMobile(activity)) return;
        activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        prepareWindow(activity);
    }

    public static void applyPlayer(Activity activity) {
        if (!isMobile(activity)) return;
        activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        prepareWindow(activity);
    }

    public static final class DeviceBridge {
        private final boolean mobile;
        /**
         * Updated from the UI thread and read by page scripts through the JavaScript interface,
         * which runs on another thread; volatile makes the latest JSON visible. It stays all zeros
         * until the first inset update.
         */
        private volatile String safeArea =
                "{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0}";

        DeviceBridge(boolean mobile) { this.mobile = mobile; }

        @JavascriptInterface public boolean isMobile() { return mobile; }

        @JavascriptInterface public String getSafeArea() { return safeArea; }
    }

    /**
     * The bridge is exposed as TQDevice on every device, but inset listeners are attached only on
     * mobile, so on TV the page always sees zeros.
     */
    public static void installBridge(WebView webView) {
        DeviceBridge bridge = new DeviceBridge(isMobile(webView.getContext()));
        WEB_BRIDGES.put(webView, bridge);
        webView.addJavascriptInterface(bridge, "TQDevice");
        if (!bridge.mobile) return;
        // Returns consumed insets so the WebView's own inset handling does not apply the same area
        // a second time.
        webView.setOnApplyWindowInsetsListener((view, insets) -> {
            updateWebInsets(webView, insets, false);
            return consumed(insets);
        });
        webView.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // getRootWindowInsets needs API 23; a layout change re-sends the insets in case no new
            // inset dispatch follows a resize.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowInsets insets = webView.getRootWindowInsets();
                if (insets != null) updateWebInsets(webView, insets, false);
            }
        });
    }

    public static void applySafeArea(View target) {
        if (!isMobile(target.getContext())) return;
        int[] base = PADDING.get(target);
        if (base == null) {
            base = new int[] {
                    target.getPaddingLeft(), target.getPaddingTop(),
                    target.getPaddingRight(), target.getPaddingBottom()
            };
            PADDING.put(target, base);
        }
        int[] stable = base;
        // Padding is always base plus cutout, for example base top 8 with a cutout top of 80 gives
        // 88, and the next dispatch recalculates from 8 rather than 88. The insets are passed on
        // unconsumed.
        target.setOnApplyWindowInsetsListener((view, insets) -> {
            int[] area = safeArea(insets);
            view.setPadding(stable[0] + area[0], stable[1] + area[1],
                    stable[2] + area[2], stable[3] + area[3]);
            return insets;
        });
        target.requestApplyInsets();
    }

    public static void applySafeAreaMargins(View target) {
        if (!isMobile(target.getContext())) return;
        // Layout params may not be margin-type until the view is attached; one posted retry runs,
        // and if they still are not margin-type nothing is applied.
        if (!(target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            target.post(() -> {
                if (target.getLayoutParams() instanceof
                        ViewGroup.MarginLayoutParams) applySafeAreaMargins(target);
            });
            return;
        }
        ViewGroup.MarginLayoutParams first =
                (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        int[] base = MARGINS.get(target);
        if (base == null) {
            base = new int[] {
                    first.leftMargin, first.topMargin,
                    first.rightMargin, first.bottomMargin
            };
            MARGINS.put(target, base);
        }
        int[] stable = base;
        target.setOnApplyWindowInsetsListener((view, insets) -> {
            int[] area = safeArea(insets);
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int left = stable[0] + area[0], top = stable[1] + area[1],
                    right = stable[2] + area[2], bottom = stable[3] + area[3];
            // Layout params are set only when a margin changed, so repeated inset dispatches with
            // the same values do not request a new layout.
            if (lp.leftMargin != left || lp.topMargin != top
                    || lp.rightMargin != right || lp.bottomMargin != bottom) {
                lp.setMargins(left, top, right, bottom);
                view.setLayoutParams(lp);
            }
            if (view instanceof WebView) {
                updateWebInsets((WebView) view, insets, false);
                return consumed(insets);
            }
            return insets;
        });
        target.requestApplyInsets();
    }

    /**
     * The force flag re-runs the CSS update even when the stored JSON has not changed.
     */
    public static void refreshWebInsets(WebView webView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !isMobile(webView.getContext())) return;
        WindowInsets insets = webView.getRootWindowInsets();
        if (insets != null) updateWebInsets(webView, insets, true);
    }

    public static int[] foregroundInsets(View view) {
        // Returns four zeros below API 23 or before the view has root insets; otherwise the cutout
        // safe area in pixels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return new int[4];
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? new int[4] : safeArea(insets);
    }

    private static void updateWebInsets(
            WebView webView, WindowInsets insets, boolean force) {
        DeviceBridge bridge = WEB_BRIDGES.get(webView);
        if (bridge == null || !bridge.mobile) return;
        int[] area = safeArea(insets);
        float density = webView.getResources().getDisplayMetrics().density;
        String[] names = new String[] {"left", "top", "right", "bottom"};
        StringBuilder json = new StringBuilder("{");
        StringBuilder css = new StringBuilder(
                "(function(){var s=document.documentElement.style;");
        for (int i = 0; i < 4; i++) {
            // Converts device pixels to CSS pixels and rounds up, with density floored at 1: an 80
            // px cutout at density 2.75 gives 29.09, sent as 30.
            int pixels = (int) Math.ceil(area[i] / Math.max(1f, density));
            if (i > 0) json.append(',');
            json.append('"').append(names[i]).append("\":").append(pixels);
            css.append("s.setProperty('--tq-safe-").append(names[i])
                    .append("','").append(pixels).append("px');");
        }
        String next = json.append('}').toString();
        // The JSON is stored every time, but the script runs only when the JSON changed or force
        // is set; it sets --tq-safe-left/top/right/bottom and fires a tqsafearea window event.
        boolean changed = !next.equals(bridge.safeArea);
        bridge.safeArea = next;
        if (!changed && !force) return;
        webView.evaluateJavascript(css.append(
                "window.dispatchEvent(new Event('tqsafearea'));})()")
                .toString(), null);
    }

    /**
     * Returns left, top, right, bottom. Only display-cutout safe insets count; status and
     * navigation bars are not included, and the result is zeros below API 28 or without a cutout.
     */
    private static int[] safeArea(WindowInsets insets) {
        int[] value = new int[4];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            value[0] = cutout.getSafeInsetLeft();
            value[1] = cutout.getSafeInsetTop();
            value[2] = cutout.getSafeInsetRight();
            value[3] = cutout.getSafeInsetBottom();
        }
        return value;
    }

    private static WindowInsets consumed(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ system-bar, cutout and IME insets are zeroed and the cutout is removed;
            // IME is left out of the ignoring-visibility setter because that setter does not
            // accept the IME type.
            return new WindowInsets.Builder(insets)
                    .setInsets(
                            WindowInsets.Type.systemBars()
                                    | WindowInsets.Type.displayCutout()
                                    | WindowInsets.Type.ime(),
                            Insets.NONE)
                    .setInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars()
                                    | WindowInsets.Type.displayCutout(),
                            Insets.NONE)
                    .setDisplayCutout(null)
                    .build();
        }
        // Older releases zero the system window insets and, from API 28, consume the cutout too.
        WindowInsets result = insets.replaceSystemWindowInsets(0, 0, 0, 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? result.consumeDisplayCutout() : result;
    }

    public static void prepareWindow(Activity activity) {
        if (!isMobile(activity)) return;
        // Volume keys adjust the media stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setStatusBarColor(0xFF000000);
        window.setNavigationBarColor(0xFF000000);
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Legacy flags hide both bars in sticky immersive mode while the layout extends under
        // them; API 30+ repeats this below through WindowInsetsController.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController insets = window.getInsetsController();
            if (insets != null) {
                insets.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insets.hide(WindowInsets.Type.systemBars());
            }
        }
        // Only the keyboard height is added to the content view's bottom padding, on top of its
        // first-seen padding.
        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        int[] basePadding = PADDING.get(content);
        if (basePadding == null) {
            basePadding = new int[] {
                    content.getPaddingLeft(), content.getPaddingTop(),
                    content.getPaddingRight(), content.getPaddingBottom()
            };
            PADDING.put(content, basePadding);
        }
        int[] stablePadding = basePadding;
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            int ime = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                int legacyIme = insets.getSystemWindowInsetBottom();
                float density = activity.getResources()
                        .getDisplayMetrics().density;
                // Before API 30 the bottom system inset counts as a keyboard only above 100 dp: at
                // density 3, a 144 px navigation bar gives 0 and a 900 px keyboard gives 900.
                ime = legacyIme > 100 * density ? legacyIme : 0;
            }
            view.setPadding(stablePadding[0], stablePadding[1], stablePadding[2],
                    stablePadding[3] + ime);
            return insets;
        });
        content.requestApplyInsets();
    }

    static boolean touchLayout(int uiMode, boolean leanback,
            boolean television, int touchscreen, boolean hasTouchscreen) {
        // True only when the UI mode is not television, neither leanback nor television is
        // declared, and there is a finger touchscreen or the touchscreen feature; a box declaring
        // leanback is not mobile even with a touchscreen.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION
                && !leanback && !television
                && (touchscreen == Configuration.TOUCHSCREEN_FINGER
                || hasTouchscreen);
    }
}
