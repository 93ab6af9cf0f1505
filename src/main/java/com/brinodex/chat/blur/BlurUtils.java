package com.brinodex.chat.blur;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java with a box blur run twice, first along the rows and then along the
 * columns.
 */
public class BlurUtils {

    /**
     * Returns a new bitmap of the same size; the source is left as it was, so the caller may recycle
     * it. Each pixel becomes the average of the pixels up to radius away, edges repeating the border
     * pixel. A radius below 1 gives an unblurred copy.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius >= 1) {
            int[] temp = new int[width * height];
            // Rows from pixels into temp, then columns from temp back into pixels.
            boxBlur(pixels, temp, width, height, radius, width, 1);
            boxBlur(temp, pixels, height, width, radius, 1, width);
        }

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Blurs count lines of the given length. Line i starts at i * lineStep, and its pixels
     * are step apart. A running sum per channel slides along each line, so the cost does not grow
     * with the radius.
     */
    private static void boxBlur(int[] in, int[] out, int length, int count, int radius,
            int lineStep, int step) {
        int window = radius + radius + 1;
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                int pOut = in[base + clamp(i - radius, length) * step];
                int pIn = in[base + clamp(i + radius + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private BlurUtils() {
    }
}
