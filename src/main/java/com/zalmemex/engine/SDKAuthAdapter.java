/*
 * Guards the one-time setup of a native auth adapter. It finds libtvcore.so in the app's native
 * library directory, checks it by size and SHA-256 (or through SDKArm64Verification), and then
 * loads tvbus_auth_adapter and hands configuration and session values to native methods. Calls
 * must come in the order verifyLibrary, configure, configureSession. Static flags record progress
 * under the class lock, and configure and configureSession can each be tried only once per
 * process. Failures surface as IllegalStateException or IllegalArgumentException with fixed
 * message codes.
 */
package com.zalmemex.engine;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public final class SDKAuthAdapter {
    private static final String PACKAGE = "com.welvarix.app";
    private static final long SDK_BYTES = 2021736L;
    private static final String SDK_SHA256 = "3029fa374b02ae3fb4d44eb8fe975bf864934175537b4c7848da6b61d8db2c5f";
    /**
     * attempted and sessionAttempted are set just before their native calls, so a native call that
     * throws still uses up the one try. adapterLoaded and authConfigured are set only after
     * success.
     */
    private static boolean adapterLoaded, attempted, authConfigured, sessionAttempted;
    /**
     * This is set only after verifyFile passes, and it is re-verified before each native call,
     * because the file could change between calls.
     */
    private static File verifiedLibrary;
    private SDKAuthAdapter() {}

    public static synchronized void verifyLibrary(Context context) {
        if (context == null) throw new IllegalStateException("SDK_CONTEXT_REQUIRED");
        Context app = context.getApplicationContext();
        // The application context's package name must equal the fixed constant, or no library path
        // is recorded.
        if (app == null || !PACKAGE.equals(app.getPackageName())) throw new IllegalStateException("SDK_PACKAGE_GUARD_FAILED");
        String nativeDir = app.getApplicationInfo().nativeLibraryDir;
        if (nativeDir == null) throw new IllegalStateException("SDK_FILE_GUARD_FAILED");
        File library = new File(nativeDir, "libtvcore.so");
        verifyFile(library);
        verifiedLibrary = library;
    }

    /**
     * This overload is not synchronized itself. Verification and configuration take the lock
     * separately, so another thread can run between them.
     */
    public static void configure(Context context, TVCore core, String serviceUri, String httpIv, String apiIv, String apiKey, String packageName) {
        verifyLibrary(context);
        configure(core, serviceUri, httpIv, apiIv, apiKey, packageName);
    }

    public static synchronized void configure(TVCore core, String serviceUri,
            String httpIv, String apiIv, String apiKey, String idAppPackage) {
        // The one-shot check runs before the other checks, so a second call fails even when the
        // first one was rejected later on.
        if (attempted) throw new IllegalStateException("SDK_AUTH_ALREADY_ATTEMPTED");
        if (verifiedLibrary == null) throw new IllegalStateException("SDK_FILE_GUARD_REQUIRED");
        verifyFile(verifiedLibrary);
        // The core must be the same object that TVCore.getInstance returns, not merely an equal
        // one.
        if (core == null || TVCore.getInstance() != core) throw new IllegalStateException("SDK_OWNED_INSTANCE_REQUIRED");
        requireValue(serviceUri); requireValue(httpIv);
        requireValue(apiIv); requireValue(apiKey);
        Uri uri = Uri.parse(serviceUri);
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getFragment() != null)
            throw new IllegalArgumentException("SDK_AUTH_URL_REJECTED");
        // A null package becomes empty and skips validation. A non-empty package must pass the
        // same checks as the other values.
        if (idAppPackage == null) idAppPackage = "";
        if (!idAppPackage.isEmpty()) requireValue(idAppPackage);
        try {
            if (!adapterLoaded) {
                System.loadLibrary("tvbus_auth_adapter");
                adapterLoaded = true;
            }
            // The canonical path is resolved before attempted is set. An IOException here, or a
            // load failure above, therefore leaves configure retryable.
            String library = verifiedLibrary.getCanonicalPath();
            attempted = true;
            nativeConfigure(core, serviceUri, httpIv, apiIv, apiKey, idAppPackage, library);
            authConfigured = true;
        } catch (IOException ignored) {
            throw new IllegalStateException("SDK_FILE_GUARD_FAILED");
        }
    }

    public static synchronized boolean[] configureSession(TVCore core, String userId, String shortToken, String fileId) {
        // Formats are checked before order, so a malformed value reports a format error even when
        // configure has not run.
        requireSessionValue(userId); requireSessionValue(shortToken); requireSessionValue(fileId);
        if (!authConfigured || !adapterLoaded || verifiedLibrary == null)
            throw new IllegalStateException("SDK_SESSION_ORDER_REJECTED");
        if (sessionAttempted) throw new IllegalStateException("SDK_SESSION_ALREADY_ATTEMPTED");
        verifyFile(verifiedLibrary);
        if (core == null || TVCore.getInstance() != core) throw new IllegalStateException("SDK_OWNED_INSTANCE_REQUIRED");
        try {
            String library = verifiedLibrary.getCanonicalPath();
            sessionAttempted = true;
            boolean[] result = nativeConfigureSession(core, userId, shortToken, fileId, library);
            // Anything other than exactly three booleans is rejected, but sessionAttempted stays
            // set.
            if (result == null || result.length != 3) throw new IllegalStateException("SDK_SESSION_RESULT_REJECTED");
            return result;
        } catch (IOException ignored) { throw new IllegalStateException("SDK_FILE_GUARD_FAILED"); }
    }

    private static void requireSessionValue(String value) {
        // Each value must be 1 to 16 hex digits in either case. For example, "00fF" passes, while
        // "" and "g1" fail.
        if (value == null || value.isEmpty() || value.length() > 16) throw new IllegalArgumentException("SDK_SESSION_FORMAT_REJECTED");
        for (int i = 0; i < value.length(); i++) { char c = value.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) throw new IllegalArgumentException("SDK_SESSION_FORMAT_REJECTED"); }
    }

    private static void requireValue(String value) {
        // Each value must be 1 to 4096 characters long with no ISO control characters, so an
        // embedded newline or NUL is rejected.
        if (value == null || value.isEmpty() || value.length() > 4096)
            throw new IllegalArgumentException("SDK_ARGUMENT_REJECTED");
        for (int i = 0; i < value.length(); i++)
            if (Character.isISOControl(value.charAt(i)))
                throw new IllegalArgumentException("SDK_ARGUMENT_REJECTED");
    }

    private static void verifyFile(File library) {
        // A true result ends verification. A false result falls through to this class's own size
        // and digest check. A throw propagates directly because it happens outside the try.
        if (SDKArm64Verification.verifyIf64Bit(library)) return;
        // Every failure below, including an I/O error, is turned into the same guard message.
        try {
            if (!library.isFile() || library.length() != SDK_BYTES)
                throw new IllegalStateException("SDK_FILE_GUARD_FAILED");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(library)) {
                byte[] data = new byte[65536]; int n;
                while ((n = input.read(data)) != -1) digest.update(data, 0, n);
            }
            StringBuilder actual = new StringBuilder(64);
            for (byte b : digest.digest()) {
                actual.append(Character.forDigit((b & 255) >>> 4, 16));
                actual.append(Character.forDigit(b & 15, 16));
            }
            if (!SDK_SHA256.contentEquals(actual)) throw new IllegalStateException("SDK_FILE_GUARD_FAILED");
        } catch (Exception ignored) {
            throw new IllegalStateException("SDK_FILE_GUARD_FAILED");
        }
    }

    /**
     * The native side receives the canonical path of the library that was just re-verified.
     */
    private static native void nativeConfigure(TVCore core, String serviceUri,
            String httpIv, String apiIv, String apiKey, String idAppPackage,
            String libraryPath);
    private static native boolean[] nativeConfigureSession(TVCore core, String userId, String shortToken, String fileId, String libraryPath);
}
