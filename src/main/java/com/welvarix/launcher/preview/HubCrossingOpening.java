/*
 * While begin is in effect, a ValueAnimator loops progress from 0 to 1 every DURATION_MS, and each
 * frame redraws four straight gradient streaks. Each streak has its own delay and runs along a
 * line that starts or ends outside the view. Static helpers turn a streak's delayed progress into
 * a phase, the eased positions of its head and tail along that line, and a fading alpha. end,
 * which also runs on detach, stops the animator and hides the view.
 */
package com.welvarix.launcher.preview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/** Decorative light streaks drawn across the view while the opening animation runs. */
final class HubCrossingOpening extends View {
    /**
     * This is the length of one animator cycle; the animator repeats indefinitely, so progress
     * restarts every 820 ms.
     */
    static final long DURATION_MS = 820L;

    /**
     * Each streak's phase is its delayed progress divided by this, so it travels during the first
     * 82 percent of a cycle: pass 0.41 gives phase 0.5.
     */
    private static final float HEAD = 0.82F;
    /**
     * The tail is held back only during the first third of the phase, until phase times SPAWN
     * reaches 1.
     */
    private static final float SPAWN = 3.0F;
    /**
     * Each palette runs from fully transparent to fully opaque in one hue, with one entry per
     * STOPS position, so the tail fades and the head is solid.
     */
    private static final int[] PINK = {0x00FF417D, 0x36FF417D, 0xC7FF417D, 0xFFFF417D};
    private static final int[] BLUE = {0x005DDAFF, 0x365DDAFF, 0xC75DDAFF, 0xFF5DDAFF};
    private static final int[] AMBER = {0x00FFB988, 0x36FFB988, 0xC7FFB988, 0xFFFFB988};
    private static final int[] SILVER = {0x00EAEEFF, 0x36EAEEFF, 0xC7EAEEFF, 0xFFEAEEFF};
    private static final float[] STOPS = {0F, .43F, .81F, 1F};

    /**
     * One Paint is shared by all streaks; onDraw resets its shader and alpha afterwards.
     */
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    HubCrossingOpening(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
        // The view starts hidden and is ignored by input and accessibility until begin shows it.
        setVisibility(GONE);
    }

    void begin() {
        // Any running animator is stopped first, so two loops never drive progress at once.
        end();
        progress = 0F;
        setVisibility(VISIBLE);
        final ValueAnimator active = ValueAnimator.ofFloat(0F, 1F);
        animator = active;
        active.setDuration(DURATION_MS);
        active.setRepeatCount(ValueAnimator.INFINITE);
        active.addUpdateListener(change -> {
            // An update from a replaced or ended animator is ignored.
            if (animator != active) return;
            progress = (Float) change.getAnimatedValue();
            invalidate();
        });
        active.start();
    }

    void end() {
        final ValueAnimator active = animator;
        animator = null;
        if (active != null) {
            active.cancel();
            active.removeAllUpdateListeners();
        }
        setVisibility(GONE);
    }

    @Override protected void onDetachedFromWindow() {
        end();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth();
        final float height = getHeight();
        if (width <= 0F || height <= 0F || progress >= 1F) return;
        // The stroke is at least one density unit and scales with width: 1080 px at density 3
        // gives max(3, 2.805), which is 3.
        final float stroke = Math.max(getResources().getDisplayMetrics().density, width / 385F);
        light.setStrokeCap(Paint.Cap.ROUND);
        // The offsets stagger the streaks: pink starts first with a 0.02 delay and amber last with
        // a 0.18 delay.
        trace(canvas, light, stroke, progress - .02F,
                width * -.22F, height * .09F, width * 1.77F, height * .77F, .53F, .91F, PINK);
        trace(canvas, light, stroke, progress - .09F,
                width * 1.22F, height * .14F, width * -1.79F, height * .82F, .45F, .79F, BLUE);
        trace(canvas, light, stroke, progress - .18F,
                width * -.20F, height * .38F, width * 1.62F, height * .58F, .27F, .51F, AMBER);
        trace(canvas, light, stroke, progress - .14F,
                width * 1.20F, height * .03F, width * -1.57F, height * .59F, .27F, .60F, SILVER);
        light.setShader(null);
        light.setAlpha(255);
    }

    private static void trace(Canvas canvas, Paint paint, float stroke, float pass,
                              float startX, float startY, float deltaX, float deltaY,
                              float tailSpan, float head, int[] colors) {
        final float phase = normalizedPhase(pass);
        // Nothing is drawn before a streak's delay has passed or after its phase window ends.
        if (phase <= 0F || phase >= 1F) return;
        // With the pink streak at progress 0.5, pass is 0.48, so phase is about 0.585, head is
        // about 0.342, and tail is max(0, 0.342 − 0.53), which is 0. The line therefore runs from
        // its start to 34 percent of its path.
        final float extension = head(phase);
        final float tail = tail(phase, tailSpan);
        // Segments shorter than 0.2 percent of the path are skipped.
        if (extension - tail < .002F) return;
        final float fromX = startX + deltaX * tail;
        final float fromY = startY + deltaY * tail;
        final float toX = startX + deltaX * extension;
        final float toY = startY + deltaY * extension;
        final int headAlpha = alpha(phase, head);
        paint.setShader(new LinearGradient(fromX, fromY, toX, toY, colors, STOPS,
                Shader.TileMode.CLAMP));
        // A faint halo at 14 percent of the head alpha and 2.65 times the width is drawn first,
        // then the full-strength core on top of it.
        paint.setAlpha(Math.round(headAlpha * .14F));
        paint.setStrokeWidth(stroke * 2.65F);
        canvas.drawLine(fromX, fromY, toX, toY, paint);
        paint.setAlpha(headAlpha);
        paint.setStrokeWidth(stroke);
        canvas.drawLine(fromX, fromY, toX, toY, paint);
    }

    static float normalizedPhase(float pass) {
        return pass / HEAD;
    }

    static float head(float phase) { return phase * phase; }

    static float tail(float phase, float tailSpan) {
        // The tail trails the head by up to tailSpan once the spawn ramp completes. Because it is
        // clamped at 0, the streak grows out from its start point.
        return Math.max(0F, head(phase) - Math.min(1F, phase * SPAWN) * tailSpan);
    }

    static int alpha(float phase, float head) {
        // Alpha fades in over the first eighth of the phase and out over the last seventh. With
        // head 0.91, phase 0.5 gives 232 and phase 0.05 gives round(255 × 0.91 × 0.4), which is
        // 93.
        return Math.round(255F * head * Math.min(1F, Math.min(phase * 8F, (1F - phase) * 7F)));
    }
}
