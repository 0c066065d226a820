package com.valrara.chunyu.util.image;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.support.libs.utils.ImageUtils;
import com.support.libs.utils.graphics.ImageCache;

/**
 * 按显示尺寸解码图片（采样解码见 ImageUtils）
 */
public class BitmapUtil {

    /**
     * 解码图片文件，结果不小于 reqWidth x reqHeight
     *
     * @param cache      给了缓存时复用其中被淘汰的图片内存
     * @param autoRotate 为 true 时按照片 EXIF 方向旋转
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight, ImageCache cache, boolean autoRotate) {
        // A null result from a failed decode is returned as is, and rotation is skipped.
        Bitmap bitmap = ImageUtils.decodeScaledBitmap(path, reqWidth, reqHeight, cache);
        if (autoRotate && bitmap != null) {
            // A 90 or 270 degree rotation swaps the dimensions. For example, a 400x300 decode
            // becomes 300x400.
            bitmap = ImageUtils.rotateBitmap(bitmap, ImageUtils.getRotationDegree(path));
        }
        return bitmap;
    }

    /**
     * 解码图片资源，结果不小于 reqWidth x reqHeight
     */
    public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight, ImageCache cache) {
        return ImageUtils.decodeScaledBitmap(res, resId, reqWidth, reqHeight, cache);
    }
}
