/*
 * The few shared pieces the cinema screens build their views from: the palette (black ground, red
 * brand, muted and white text), full-screen immersive mode, dp conversion, a text label and a
 * focusable TV button whose frame turns red while it has focus.
 */
package com.welvarix.cinemacentral.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class TvUi {
    public static final int BLACK = Color.rgb(5, 3, 5);
    public static final int RED = Color.rgb(229, 9, 20);
    public static final int MUTED = Color.rgb(170, 160, 165);
    public static final int WHITE = Color.WHITE;

    private TvUi() {}

    /** Hides the system bars; a swipe shows them briefly and they hide again. */
    @SuppressWarnings("deprecation")
    public static void immersive(View decor) {
        if (decor == null) return;
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    public static TextView label(Context context, String text, float sp, int colour,
                                 boolean bold) {
        final TextView label = new TextView(context);
        label.setText(text == null ? "" : text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTextColor(colour);
        label.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    /**
     * Focusable in touch mode too, so the D-pad lands on it; a dark tile with a thin frame that
     * turns into a red 3 dp frame when focused or pressed.
     */
    public static Button tvButton(Context context, String text) {
        final Button button = new Button(context);
        button.setText(text == null ? "" : text);
        button.setAllCaps(false);
        button.setTextColor(WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(dp(context, 14), dp(context, 6), dp(context, 14), dp(context, 6));
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        final StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                tile(context, Color.rgb(58, 14, 20), RED, 3));
        background.addState(new int[]{android.R.attr.state_pressed},
                tile(context, Color.rgb(58, 14, 20), RED, 3));
        background.addState(new int[]{}, tile(context, Color.rgb(24, 20, 23),
                Color.rgb(60, 52, 57), 1));
        button.setBackground(background);
        return button;
    }

    private static GradientDrawable tile(Context context, int fill, int stroke, int strokeDp) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, 8));
        drawable.setStroke(dp(context, strokeDp), stroke);
        return drawable;
    }
}
