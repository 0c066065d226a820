/*
 * Decodes image files and resources at a reduced size and turns photos upright. Each decode first
 * reads only the bounds. prepareOptions then picks a power-of-two sample size and, when an
 * ImageCache is given, takes a bitmap from it to decode into. If the decoder rejects that bitmap,
 * the decode is retried with fresh memory. getRotationDegree and rotateBitmap can be paired to
 * upright a camera photo.
 */
package com.support.libs.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import com.support.libs.utils.graphics.ImageCache;

import java.io.IOException;

/**
 * 图片解码工具：按目标尺寸采样解码，避免大图占满内存；读取拍照方向并旋转
 */
public class ImageUtils {

    /**
     * 按屏幕尺寸采样解码图片
     */
    public static Bitmap decodeBitmap(String path) {
        // Uses the whole screen's pixel size as the target and passes no cache, so no bitmap
        // memory is reused.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return decodeScaledBitmap(path, dm.widthPixels, dm.heightPixels, null);
    }

    /**
     * 采样解码图片文件，结果不小于reqWidth x reqHeight；给了缓存时复用其中被淘汰的图片内存
     */
    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight, ImageCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A failed bounds pass, such as a missing or non-image file, leaves non-positive sizes, so
        // the method returns null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        prepareOptions(options, reqWidth, reqHeight, cache);
        try {
            // inBitmap is set only when a cache is passed. Decoding into it throws
            // IllegalArgumentException if it doesn't fit, hence the retry below.
            return BitmapFactory.decodeFile(path, options);
        } catch (IllegalArgumentException e) {
            // 复用的图片不合适，改为新分配
            options.inBitmap = null;
            return BitmapFactory.decodeFile(path, options);
        }
    }

    /**
     * 采样解码图片资源，结果不小于reqWidth x reqHeight；给了缓存时复用其中被淘汰的图片内存
     */
    public static Bitmap decodeScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight, ImageCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        prepareOptions(options, reqWidth, reqHeight, cache);
        try {
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (IllegalArgumentException e) {
            // Same fallback as the file version: drop the reused bitmap and let the decoder
            // allocate.
            options.inBitmap = null;
            return BitmapFactory.decodeResource(res, resId, options);
        }
    }

    private static void prepareOptions(BitmapFactory.Options options, int reqWidth, int reqHeight, ImageCache cache) {
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        if (cache != null) {
            // Making the result mutable lets it be reused after the cache evicts it, because
            // ImageCache keeps only mutable bitmaps for reuse.
            options.inMutable = true;
            Bitmap reusable = cache.getBitmapFromReusableSet(options);
            if (reusable != null) {
                options.inBitmap = reusable;
            }
        }
    }

    /**
     * 最大的2的幂采样率，使采样后的宽高仍不小于要求的宽高
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Non-positive targets mean no downsampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubles the rate while half the image divided by the rate still covers the target in
            // both directions. Example, 4000x3000 to 1000x750: half is 2000x1500; rates 1 and 2
            // pass; at 4, 1500/4=375 is below 750 and the loop stops. The result is 4, which
            // decodes to 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 读取照片EXIF中的方向，返回0/90/180/270
     */
    public static int getRotationDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag defaults to normal. Mirrored orientations are not listed, so they also
            // return 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file counts as unrotated.
            return 0;
        }
    }

    /**
     * 按角度旋转图片，生成新图片时回收原图
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Multiples of 360, including 0 and -360, return the same bitmap untouched.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself, so only a distinct source is recycled. When a
        // new bitmap comes back, the caller must not use the one it passed in.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
