/*
 * Bitmap helpers for the chat UI. They load avatars through Picasso with a circular crop, decode
 * byte arrays, crop images to circles, and draw rounded frames with an optional centered icon.
 * loadImage(byte[], int, int, int) chains decoding, downscaling, rotation and repeated halving
 * until the bytes fit a limit, and returns bitmap and bytes together in an ImageHolder. The
 * private scaleBitmap and getJPEG helpers serve all of these steps.
 */
package com.brinodex.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.widget.ImageView;

import com.brinodex.chat.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtil
{
    /**
     * Shown when there is no avatar URI, while loading if asked, and on load errors.
     */
    private static final int DEFAULT_CONTACT_IMAGE_RESOURCE_ID = R.drawable.ic_contact_picture;

    public static void loadAvatarImage(Context context, String avatarUri, boolean bWithPlaceHolder, ImageView avatarView)
    {
        Picasso picasso = Picasso.with(context);
        RequestCreator request;
        
        // An empty or null URI loads the default picture directly, so placeholder and error images
        // only apply to real URIs.
        if (TextUtils.isEmpty(avatarUri)) {
            request = picasso.load(DEFAULT_CONTACT_IMAGE_RESOURCE_ID);
        }
        else {
            request = picasso.load(avatarUri);
            if (bWithPlaceHolder) {
                request.placeholder(DEFAULT_CONTACT_IMAGE_RESOURCE_ID);
            }
            request.error(DEFAULT_CONTACT_IMAGE_RESOURCE_ID);
        }
        // Every request, the default picture included, is cropped to a circle before display.
        request.transform(new CircleImageTransformation())
            .into(avatarView);
    }

    public static Bitmap loadImage(byte[] data)
    {
        int size;
        Bitmap bmp = null;
        
        // Null or empty input gives null without calling the decoder, and decodeByteArray also
        // returns null for data it cannot decode.
        size = (data == null) ? 0 : data.length;
        if (size > 0) {
            BitmapFactory.Options opt;
            opt = new BitmapFactory.Options();
            opt.inInputShareable = true;
            opt.inPurgeable = true;
            bmp = BitmapFactory.decodeByteArray(data, 0, size, opt);
        }
        return bmp;
    }
    
    public static Bitmap makeCircleBitmap(Bitmap image)
    {
        return makeCircleBitmap(image, false);
    }
    
    /**
     * Crops the centered square whose side is min(width, height) and paints it as an anti-aliased
     * circle on a new bitmap. For a 100x60 image, left is 20, top is 0 and the radius is 30. With
     * bRecycleSourceImage both the input and the crop are recycled.
     */
    public static Bitmap makeCircleBitmap(Bitmap image, boolean bRecycleSourceImage)
    {
        int height;
        int width;
        float radius;
        int dst;
        int top;
        int left;
        int size;
        Bitmap bmp;
        Bitmap orig;
        Bitmap.Config config;
        
        orig = image;
        height = orig.getHeight();
        width = orig.getWidth();
        dst = Math.min(width, height);
        radius = (float)dst / 2.0f;
        left = (width - dst) / 2;
        top = (height - dst) / 2;
        size = dst;
        config = orig.getConfig();
        bmp = Bitmap.createBitmap(orig, left, top, size, size);
        if (bRecycleSourceImage) {
            // createBitmap may return the source itself when the crop covers all of it, and that
            // bitmap is still needed for the shader below.
            if (bmp != orig) {
                orig.recycle();
            }
        }
        orig = bmp;
        bmp = Bitmap.createBitmap(dst, dst, config);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(orig, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawCircle(radius, radius, radius, paint);
        // At this point orig is the square crop, which may be the input itself, and the circle has
        // already been drawn from it.
        if (bRecycleSourceImage) {
            orig.recycle();
        }
        return bmp;
    }
    
    public static Bitmap makeFramedBitmap(Bitmap image, int radius, int frameWidth, int frameHeight, Bitmap icon)
    {
        return makeFramedBitmap(image, radius, frameWidth, frameHeight, icon, false);
    }
    
    /**
     * Optionally scales the image to a target size, then draws it with rounded corners. An icon
     * adds a grey translucent overlay with the icon centered on it. A null image or a radius below
     * 1 returns the input unchanged.
     */
    private static Bitmap makeFramedBitmap(
        Bitmap image,
        int radius,
        int width,
        int height,
        Bitmap icon,
        boolean bRecycleSourceImage)
    {
        if ((image == null) || (radius < 1) ||
            (image.getHeight() < 0) || (image.getWidth() < 0)) return image;
        int dst;
        int srcEdge;
        int srcHeight;
        int srcWidth;
        int dstHeight;
        int dstWidth;
        float r;
        boolean bIcon;
        Bitmap bmp;
        Bitmap framed;
        Bitmap srcImage;
        Bitmap.Config config;
        srcImage = image;
        srcHeight = srcImage.getHeight();
        srcWidth = srcImage.getWidth();
        bIcon = (icon != null);
        config = srcImage.getConfig();
        // getConfig can return null, and createBitmap needs a config, so ARGB_8888 is used
        // instead.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        dstHeight = srcHeight;
        dstWidth = srcWidth;
        r = radius;
        // The matrix maps the source's shorter edge onto the longer target edge. For a 200x100
        // source and an 80x60 target the factor is 80/100 = 0.8, giving 160x80, and the 80x60
        // frame then shows its top-left part.
        if ((width > 0) && (height > 0) && ((srcWidth != width) || (srcHeight != height))) {
            // create a scaled bitmap...
            srcEdge = (srcHeight < srcWidth) ? srcHeight : srcWidth;
            dst = (width > height) ? width : height;
            RectF src = new RectF(0, 0, srcEdge, srcEdge);
            RectF dstRect = new RectF(0, 0, dst, dst);
            Matrix m = new Matrix();
            if (m.setRectToRect(src, dstRect, Matrix.ScaleToFit.START)) {
                bmp = Bitmap.createBitmap(srcImage, 0, 0, srcWidth, srcHeight, m, true);
                if (bmp != null) {
                    srcImage = bmp;
                    dstHeight = height;
                    dstWidth = width;
                }
            }
        }
        RectF dstRect = new RectF(0, 0, dstWidth, dstHeight);
        int x;
        int y;
        framed = Bitmap.createBitmap(dstWidth, dstHeight, config);
        Canvas canvas = new Canvas(framed);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(srcImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawRoundRect(dstRect, r, r, paint);
        if (bIcon) {
            // draw a translucent rectangle to the background...
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setARGB(166, 114, 114, 114);
            canvas.drawRoundRect(dstRect, r, r, paint);
            // draw the icon at the center of the bitmap...
            srcHeight = dstHeight / 2;
            srcWidth = dstWidth / 2;
            dst = (srcHeight < srcWidth) ? srcHeight : srcWidth;
            srcHeight = dst;
            srcWidth = dst;
            x = (dstWidth - srcWidth) / 2;
            y = (dstHeight - srcHeight) / 2;
            bmp = scaleBitmap(icon, srcWidth, srcHeight);
            paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(bmp, x, y, paint);
        } 
        // Only a scaled copy made here is recycled; the caller's image is recycled only when
        // asked.
        if (srcImage != image) {
            srcImage.recycle();
        }
        if (bRecycleSourceImage) {
            image.recycle();
        }
        return framed;
    }
    
    public static ImageHolder loadImage(byte[] data, int maxEdge, int maxSize, int rotateDegrees)
    {
        ImageHolder holder;
        Bitmap bmp;
        byte[] jpeg;
        int height;
        int width;
        jpeg = data;
        bmp = loadImage(jpeg);
        if (bmp == null) {
            return null;
        }
        height = bmp.getHeight();
        width = bmp.getWidth();
        if ((height <= 0) || (width <= 0)) {
            return null;
        }
        if (maxEdge > 0) {
            // see if the image needs to be resized...
            float scale;
            int scaleX;
            int scaleY;
            scaleX = width - maxEdge;
            scaleY = height - maxEdge;
            // Both sides are divided by the larger overshoot factor, so the longer side ends at
            // maxEdge. For example, 4000x3000 with maxEdge 1000 gives factors 4 and 3, picks 4,
            // and becomes 1000x750.
            if ((scaleX > 0) || (scaleY > 0)) {
                if ((scaleX > 0) && (scaleY > 0)) {
                    // scale both x and y...
                    // pick the larger of the two scaling factors...
                    float factorX = ((float)width) / ((float)maxEdge);
                    float factorY = ((float)height) / ((float)maxEdge);
                    scale = (factorX > factorY) ? factorX : factorY;
                }
                else if (scaleX > 0) {
                    // scale x...
                    scale = ((float)width) / ((float)maxEdge);
                } else {
                    scale = ((float)height) / ((float)maxEdge);
                }
                height = Math.round(height / scale);
                width = Math.round(width / scale);
                Bitmap resized = scaleBitmap(bmp, width, height);
                jpeg = getJPEG(resized, 100);
                if (jpeg == null) 
                    return null;
                bmp = resized;
                height = bmp.getHeight();
                width = bmp.getWidth();
            }
        }
        // rotate to correct orientation
        while (rotateDegrees < 0) {
            rotateDegrees += 360;
        }
        while (rotateDegrees > 360) {
            rotateDegrees -= 360;
        }
        if (rotateDegrees !=  0) {
            Matrix m = new Matrix();
            m.postRotate(rotateDegrees);
            // The width and height describe the current bitmap after any resize; a 90 or 270
            // degree turn swaps its sides.
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,
              width, height, m, true);
            jpeg = getJPEG(rotated,100);
            if (jpeg == null) 
                return null;
            bmp = rotated;
            height = bmp.getHeight();
            width = bmp.getWidth();
        }
        // When neither a resize nor a rotation happened, jpeg still holds the input data as given.
        if (maxSize > 0) {
            // limit the size of the jpeg data...
            // see if we can just store the jpeg without resizing...
            int nJpegSize = jpeg.length;
            // The first attempt re-encodes at quality 80 at the same resolution. Its length drives
            // the loop below even when jpeg keeps the quality 100 bytes.
            if (nJpegSize > maxSize) {
                // jpeg is too large, try compressing it more aggressively...
                byte[] miniJpeg = getJPEG(bmp, 80);
                if (miniJpeg != null) {
                    nJpegSize = miniJpeg.length;
                    if (nJpegSize <= maxSize) {
                        jpeg = miniJpeg;
                    }
                }
            }
            // Each pass halves both sides and re-encodes at quality 100, so 1000x750 becomes
            // 500x375 and then 250x187. When a half side reaches 0, scaleBitmap returns its input
            // unchanged and the loop ends with no data.
            while (nJpegSize > maxSize) {
                // store the jpeg at a lower resolution...
                Bitmap smaller = scaleBitmap(bmp, width / 2, height / 2);
                if (smaller == bmp) {
                    jpeg = null;
                    nJpegSize = 0;
                    break;
                }
                bmp = smaller;
                height = bmp.getHeight();
                width = bmp.getWidth();
                if ((height <= 0) || (width <= 0)) {
                    jpeg = null;
                    nJpegSize = 0;
                    break;
                }
                jpeg = getJPEG(smaller, 100);
                nJpegSize = (jpeg == null) ? 0 : jpeg.length;
            }
        }
        // A null jpeg means an encoding step or the size limit failed, so null is returned even
        // though a bitmap exists.
        if (jpeg != null) {
            holder = new ImageHolder(bmp, jpeg);
        }
        else {
            holder = null;
        }
        return holder;
    }
    
    private static byte[] getJPEG(Bitmap bmp, int quality)
    {
        byte[] jpeg = null;
        if (bmp != null) {
            ByteArrayOutputStream ostrm = new ByteArrayOutputStream();
            // Quality is clamped to 0..100, the range Bitmap.compress accepts.
            if (quality < 0) {
                quality = 0;
            }
            else if (quality > 100) {
                quality = 100;
            }
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, ostrm);
            jpeg = ostrm.toByteArray();
            try {
                ostrm.close();
            } catch (IOException ex) {
                jpeg = null;
            }
        }
        return jpeg;
    }
    
    private static Bitmap scaleBitmap(Bitmap bmp, int width, int height)
    {
        // Null input or non-positive sizes return the bitmap unchanged, which the halving loop
        // detects by identity.
        if ((bmp != null) && (width > 0) && (height > 0)) {
            bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        }
        return bmp;
    }

    // ImageHolder class...
    public static class ImageHolder 
    {
        public final Bitmap mBitmap;
        public final byte[] mImageData;
        public int mTag; // purely for application use...

        public ImageHolder(Bitmap bitmap, byte[] data)
        {
            mBitmap = bitmap;
            mImageData = data;
            mTag = 0;
        }
        
        /**
         * The byte length counts only when a bitmap is also present, so isValid needs both.
         */
        public int getSize()
        {
            int size = ((mBitmap != null) && (mImageData != null)) ? mImageData.length : 0;
            return size;
        }
        
        public boolean isValid()
        {
            return getSize() > 0;
        }
        
        public void recycle()
        {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
        }
    }
}
