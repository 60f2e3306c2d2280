/*
 * Reuses the parent screen's layout and behaviour, hides its password text and draws the intent's
 * content string as a 500 by 500 QR bitmap in the image view. The code is built once, in onCreate.
 */
package com.lansato.bledoor.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lansato.bledoor.R;

import java.util.Hashtable;

/**
 * The visitor QR code: the dynamic password screen with the content drawn as a QR code instead of
 * shown as text; count, window and sharing are that screen's.
 */
public class QRcodeShowActivity extends DynamicPasswordShowActivity {
    /**
     * Width and height in pixels of both the encoded matrix and the bitmap; the pixel array holds
     * QR_SIZE*QR_SIZE entries.
     */
    private static final int QR_SIZE = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("二维码");
        // There is no setContentView here: the views come from the layout the parent's onCreate
        // set, so super.onCreate must run first.
        findViewById(R.id.tv_password).setVisibility(View.GONE);
        ImageView ivCode = (ImageView) findViewById(R.id.iv_code);
        ivCode.setVisibility(View.VISIBLE);
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix matrix = new QRCodeWriter().encode(getIntent().getStringExtra("content"),
                    BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    // The fill is row-major: the pixel at column x of row y goes to index y*500+x,
                    // so x=3, y=2 gives 1003. Set modules become opaque black and the rest opaque
                    // white.
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
            ivCode.setImageBitmap(bitmap);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
