/*
 * The app's launcher screen: an e-mail field and a sign-in button, built in code. On create it
 * restores the saved Channels session and verifies it; an authorized session goes straight to
 * CentralActivity. Otherwise, or after the hub ends, it shows why (a denial's message, a temporary
 * failure's message or the sign-out prompt) with the remembered e-mail filled in. Sign-in checks
 * the typed e-mail locally before any request, then asks the session server for a token, verifies
 * it and saves the session with that verify reply. Network calls run on one background thread and
 * their results are applied on the main thread only while the same attempt is still the latest.
 * The hub is opened for a result: when it ends with the session still current (the user left it
 * with back), this screen closes too; when the session ended, this screen stays for a new sign-in.
 */
package com.welvarix.app.channels.standalone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final int OPEN_CENTRAL = 1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private EditText email;
    private Button enter;
    private TextView message;
    /**
     * Incremented by every restore check and sign-in; a result whose number no longer matches was
     * superseded and is dropped.
     */
    private int attempt;
    private boolean busy;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setBackgroundColor(0xFF070E20);
        int pad = dp(48);
        column.setPadding(pad, pad, pad, pad);
        TextView title = text("Entrar", 30, Color.WHITE);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        column.addView(title, wrap());
        column.addView(text("Use o e-mail da sua assinatura.", 18, 0xFFB8C2D9), wrap());
        email = new EditText(this);
        email.setSingleLine(true);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setImeOptions(EditorInfo.IME_ACTION_GO);
        email.setHint("seu@email.com");
        email.setTextColor(colours(Color.WHITE, 0xFF8E9AB6));
        email.setHintTextColor(0xFF6F7C99);
        email.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        email.setBackground(states(0xFF14233F, 0xFF203A66, 0xFF2B4C84, 0xFF0B1428));
        email.setPadding(dp(16), dp(12), dp(16), dp(12));
        email.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_GO) return false;
            signIn();
            return true;
        });
        LinearLayout.LayoutParams field = new LinearLayout.LayoutParams(dp(420), LinearLayout.LayoutParams.WRAP_CONTENT);
        field.topMargin = dp(24);
        column.addView(email, field);
        enter = new Button(this);
        enter.setText("Entrar");
        enter.setAllCaps(false);
        enter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        enter.setTextColor(colours(0xFF070E20, 0xFFB8C2D9));
        enter.setBackground(states(0xFFC9A23A, 0xFFF5C542, 0xFFFFDD80, 0xFF36415C));
        enter.setOnClickListener(view -> signIn());
        LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(dp(420), LinearLayout.LayoutParams.WRAP_CONTENT);
        button.topMargin = dp(16);
        column.addView(enter, button);
        message = text("", 17, 0xFFFFB4A8);
        LinearLayout.LayoutParams note = new LinearLayout.LayoutParams(dp(520), LinearLayout.LayoutParams.WRAP_CONTENT);
        note.topMargin = dp(20);
        message.setGravity(Gravity.CENTER);
        column.addView(message, note);
        setContentView(column);
        email.setText(ChannelsSession.rememberedEmail(this));
        email.requestFocus();
        restore();
    }

    @Override protected void onResume() {
        super.onResume();
        // A session that ended elsewhere (the hub's guard, a sign-out) left its reason here.
        ChannelsSession.Denial denial = ChannelsSession.consumeDenial();
        if (denial != null) {
            if (email.getText().length() == 0) email.setText(ChannelsSession.rememberedEmail(this));
            show(denial.message());
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != OPEN_CENTRAL) return;
        // The hub closed while its session is still current: the user left the app.
        if (ChannelsSession.current(this) != null) finish();
        else working(false, "");
    }

    @Override protected void onDestroy() {
        attempt++;
        network.shutdownNow();
        super.onDestroy();
    }

    /**
     * Checks the saved session, if any, with the server before showing the hub. A denial clears
     * it, so consumeDenial hands its message to onResume; a temporary failure keeps it and shows
     * its message over the form.
     */
    private void restore() {
        ChannelsSession.Snapshot saved = ChannelsSession.restore(this);
        if (saved == null) return;
        int number = ++attempt;
        working(true, "Verificando seu acesso…");
        network.execute(() -> {
            ChannelsSession.Check check = ChannelsSession.verify(saved);
            main.post(() -> {
                if (number != attempt || isFinishing() || isDestroyed()) return;
                if (check.authorized && ChannelsSession.isCurrent(this, saved)) {
                    openCentral();
                    return;
                }
                if (check.denial != null) {
                    ChannelsSession.clear(this, saved, check.denial);
                    ChannelsSession.consumeDenial();
                    working(false, check.denial.message());
                    return;
                }
                working(false, check.temporaryFailure == null
                        ? SessionApi.unavailableMessage(null) : check.temporaryFailure);
            });
        });
    }

    /**
     * An empty or malformed e-mail is answered here, before any request is made.
     */
    private void signIn() {
        if (busy) return;
        String typed = SessionApi.normalizeEmail(email.getText().toString());
        if (typed.isEmpty()) {
            show("Digite seu e-mail para entrar.");
            return;
        }
        if (!SessionApi.validEmail(typed)) {
            show("E-mail inválido. Confira o endereço e tente novamente.");
            return;
        }
        int number = ++attempt;
        working(true, "Entrando…");
        network.execute(() -> {
            Outcome outcome = authenticate(typed);
            main.post(() -> {
                if (number != attempt || isFinishing() || isDestroyed()) return;
                if (outcome.failure != null) {
                    working(false, outcome.failure);
                    return;
                }
                try {
                    ChannelsSession.save(this, outcome.account, typed, outcome.token, outcome.verify);
                } catch (IllegalArgumentException invalid) {
                    working(false, SessionApi.unavailableMessage(null));
                    return;
                }
                openCentral();
            });
        });
    }

    /**
     * Runs on the network thread: sign-in, then verify of the new token. Only an authed verify
     * reply naming a valid account gives a session; everything else becomes the message to show.
     */
    private static Outcome authenticate(String typed) {
        try {
            SessionApi.Reply login = SessionApi.signIn(typed);
            if (login.status != 200) return new Outcome(refusal(login));
            String token = login.body.optString("token", "");
            if (!SessionApi.validToken(token)) return new Outcome(SessionApi.unavailableMessage(null));
            SessionApi.Reply verify = SessionApi.verify(token);
            String account = SessionApi.normalizeEmail(verify.body.optString("email", ""));
            if (verify.status == 200 && Boolean.TRUE.equals(verify.body.opt("authed"))
                    && SessionApi.validEmail(account)) {
                return new Outcome(account, token, verify.body);
            }
            return new Outcome(refusal(verify));
        } catch (IOException | JSONException error) {
            return new Outcome(SessionApi.unavailableMessage(error));
        }
    }

    /**
     * The server's denial codes and flags give the session's own Denial messages; an unknown
     * e-mail and a refused token have their own, and any other reply is a temporary failure.
     */
    private static String refusal(SessionApi.Reply reply) {
        String code = reply.code();
        ChannelsSession.Denial denial = ChannelsSession.denial(reply);
        if (denial != ChannelsSession.Denial.REVOKED) return denial.message();
        if ("account_not_found".equals(code)) return "Não encontramos um acesso para este e-mail.";
        if ("invalid_email".equals(code)) return "E-mail inválido. Confira o endereço e tente novamente.";
        if (reply.status == 401 || reply.status == 200 && Boolean.FALSE.equals(reply.body.opt("authed"))) {
            return ChannelsSession.Denial.REVOKED.message();
        }
        return SessionApi.unavailableMessage(null);
    }

    private void openCentral() {
        working(true, "");
        startActivityForResult(new Intent(this, CentralActivity.class), OPEN_CENTRAL);
        overridePendingTransition(0, 0);
    }

    private void working(boolean value, String text) {
        busy = value;
        enter.setEnabled(!value);
        email.setEnabled(!value);
        message.setText(text);
        if (!value) email.requestFocus();
    }

    private void show(String text) {
        message.setText(text);
    }

    private TextView text(String value, float sp, int colour) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(colour);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private GradientDrawable box(int colour) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(colour);
        shape.setCornerRadius(dp(10));
        return shape;
    }

    /**
     * A control's looks in box()'s style: disabled, pressed, focused and resting. Focus, pressed
     * or not, also draws a white outline, so the remote's position shows on both controls.
     */
    private StateListDrawable states(int resting, int focused, int pressed, int disabled) {
        GradientDrawable ring = box(focused), press = box(pressed);
        ring.setStroke(dp(3), Color.WHITE);
        press.setStroke(dp(3), Color.WHITE);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { -android.R.attr.state_enabled }, box(disabled));
        states.addState(new int[] { android.R.attr.state_pressed }, press);
        states.addState(new int[] { android.R.attr.state_focused }, ring);
        states.addState(new int[0], box(resting));
        return states;
    }

    /** Text colour when enabled, and a muted one that stays readable on the disabled look. */
    private static ColorStateList colours(int enabled, int disabled) {
        return new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} },
                new int[] { disabled, enabled });
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Either a failure message, or the account, token and verify reply to save.
     */
    private static final class Outcome {
        final String failure, account, token;
        final JSONObject verify;

        Outcome(String failure) {
            this.failure = failure;
            account = null;
            token = null;
            verify = null;
        }

        Outcome(String account, String token, JSONObject verify) {
            failure = null;
            this.account = account;
            this.token = token;
            this.verify = verify;
        }
    }
}
