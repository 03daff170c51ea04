/*
 * Static wrappers that build KeyGenParameterSpec and WindowInsets builders and set a window's
 * display-cutout layout mode. Callers reach these platform APIs only through this class, and the
 * class does no SDK-level checks of its own.
 */
package com.zalmemex.engine;

import android.security.keystore.KeyGenParameterSpec;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class SDKArm64ApiHelpers {
    public static KeyGenParameterSpec.Builder newKeyGenBuilder(
            String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder(
            WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setLayoutInDisplayCutoutMode(
            WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
