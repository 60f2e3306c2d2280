/*
 * Writes a bitmap to the shared Pictures folder under a time-stamped name, asks the media scanner
 * to index it, and reports the outcome in a toast.
 */
package com.lansato.bledoor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saving pictures where the user finds them.
 */
public class FileUtils {
    /** Saves the QR picture as a PNG in the public Pictures folder and tells the gallery. */
    public static void savePic(Context context, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The millisecond stamp gives each save its own name, so earlier codes are not
        // overwritten.
        File file = new File(dir, "qrcode_" + System.currentTimeMillis() + ".png");
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closing in finally releases the file even when compress throws.
                out.close();
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            T.show(context, "二维码已保存到 " + file.getPath());
        } catch (IOException e) {
            T.show(context, "二维码保存失败");
        }
    }
}
