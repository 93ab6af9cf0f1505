package com.brinodex.chat.qrcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a barcode bitmap with zxing. The text carries raw bytes as ISO-8859-1 chars, so the
 * code is written in that character set and each char becomes exactly one byte again.
 */
public class QRCodeTextEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * The code is square, three quarters of the screen's shorter side. The format is a BarcodeFormat
     * name such as "QR_CODE".
     */
    public static Bitmap encodeAsBitmap(Resources res, String contents, String format) throws WriterException {
        DisplayMetrics dm = res.getDisplayMetrics();
        int dimension = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");

        BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.valueOf(format),
                dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private QRCodeTextEncoder() {
    }
}
