/*
 * Encodes a bitmap as lossless PNG bytes in memory, optionally freeing the bitmap afterwards.
 */
package com.lansato.bledoor.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Picture conversions.
 */
public class PhotoFileUtil {
    /** The bitmap as PNG bytes; recycles it when needRecycle is true. */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Recycling comes after compress, since the bytes are already written; the caller must not
        // draw the bitmap again.
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
