/*
 * Shrinks a picture file in place so its longer side is at most 640 pixels and re-saves it as JPEG
 * at quality 80.
 */
package com.lansato.bledoor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture compression before upload.
 */
public class BitmapOptions {
    private static final int MAX_SIDE = 640;

    /** Scales the picture file down to at most MAX_SIDE pixels a side and rewrites it as JPEG; false if it can't. */
    public static boolean compress(String imagePath, Context context) {
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return false;
        }
        // For 1280x960 the scale is 640/1280 = 0.5, giving 640x480; a 300x200 picture keeps scale
        // 1 and is only re-encoded.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, …) keeps a very thin side from rounding to zero: 6400x4 scales by 0.1 to
        // 640x0.4, which would round to 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        try (FileOutputStream out = new FileOutputStream(imagePath)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return false;
        }
    }
}
