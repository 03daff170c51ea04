/*
 * Renders an activity's decor view off screen into an ARGB bitmap and writes it as a PNG under
 * target/screens, creating the folder first and returning the file. Tests call it to keep a
 * picture of a screen state.
 */
package com.fausto.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Writes what an activity shows, drawn by Robolectric's native graphics, to target/screens/NAME.png. */
public final class Screens {
    private Screens() {}

    public static File save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A view that has not been laid out reports zero size, so the capture falls back to 1280
        // by 720. Exact measure specs and layout make draw use that size.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1280;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 720;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
