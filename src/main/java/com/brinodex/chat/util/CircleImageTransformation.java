/*
 * Picasso transformation that crops each loaded bitmap to a circle and recycles the source; key
 * identifies it for caching.
 */
package com.brinodex.chat.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CircleImageTransformation implements Transformation
{
    @Override
    public Bitmap transform(Bitmap source)
    {
        return BitmapUtil.makeCircleBitmap(source, true);
    }

    @Override
    public String key()
    {
        return "circle";
    }
}
