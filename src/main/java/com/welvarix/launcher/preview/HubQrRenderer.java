/*
 * Draws a QR code for a verification link as PNG bytes, so the hub page can show it as an image
 * and a phone camera can open the link. The matrix comes from the ZXing encoder (medium error
 * correction, UTF-8, the standard four-module quiet zone); each module becomes a SCALE-pixel black
 * or white square in an opaque bitmap.
 */
package com.welvarix.launcher.preview;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

final class HubQrRenderer {
    /**
     * Pixels per module: a verification link with its code (41 modules with the quiet zone) gives
     * a 328-pixel image, sharp on a TV and small enough to encode quickly.
     */
    private static final int SCALE = 8;
    /**
     * Verification links are at most 1024 characters after policy, and the complete link adds its
     * user code; longer text is refused.
     */
    private static final int MAX_TEXT = 2048;

    private HubQrRenderer() {}

    /**
     * Returns null for empty or oversized text or when encoding fails, so callers treat it like a
     * refused key.
     */
    static byte[] png(String text) {
        if (text == null || text.isEmpty() || text.length() > MAX_TEXT) return null;
        Bitmap bitmap = null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 4);
            // A requested size of 0 gives one matrix cell per module; scaling is done here, so
            // every module has the same whole number of pixels.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            int width = matrix.getWidth() * SCALE, height = matrix.getHeight() * SCALE;
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x / SCALE, y / SCALE) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) return null;
            return output.toByteArray();
        } catch (Exception | OutOfMemoryError failure) {
            return null;
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }
}
