/*
 * Stateless helpers for unit conversion, lenient number parsing, MD5 hex digests, time formatting
 * and age, phone number checks, JPEG saving and an API-level check. Each method stands alone,
 * except that toFileKey reuses encrypt, so a URL maps to a 32-character hex name.
 */
package com.support.libs.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 设备与数据的常用工具方法
 */
public class DeviceUtil {

    /* 11位手机号 */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * dp转为像素
     */
    public static int dpToPx(float dp, Resources resources) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. At density 1.5,
        // 20dp gives 30.0 and then 30, and 1.3dp gives 1.95 and then 2.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()) + 0.5f);
    }

    /**
     * 数字字符串转int，空串或非数字返回0
     */
    public static int parseInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // Falls back to double, so "3.7" gives 3 (the cast truncates toward zero) and "1e3"
            // gives 1000. Values beyond int range saturate at Integer.MAX_VALUE or MIN_VALUE.
            // Anything else returns 0.
            try {
                return (int) Double.parseDouble(value.trim());
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
    }

    /**
     * 字符串的整数散列，null为0
     */
    public static int hash(String value) {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * 密码摘要：UTF-8字节的MD5，小写十六进制
     */
    public static String encrypt(String value) {
        // Null is digested as the empty string, so null and "" give the same result.
        if (value == null) {
            value = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            char[] chars = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // Each byte yields two hex digits, high nibble first. Masking with 0x0f drops sign
                // extension, so byte -1 gives ff.
                chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
                chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
            }
            return new String(chars);
        } catch (Exception e) {
            // Reached only if MD5 or UTF-8 were missing, both of which every Java platform must
            // provide.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 网络地址对应的本地文件名
     */
    public static String toFileKey(String url) {
        return encrypt(url);
    }

    /**
     * 按格式格式化毫秒时间
     */
    public static String formatTime(long millis, String pattern) {
        // A new formatter is made per call, so calls on different threads share no formatter.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 由生日(毫秒)算出周岁，没有生日返回0
     */
    public static int getAge(long birthdayMillis) {
        if (birthdayMillis <= 0) {
            return 0;
        }
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(birthdayMillis);
        Calendar now = Calendar.getInstance();
        if (birthday.after(now)) {
            return 0;
        }
        // Takes the year difference and subtracts one if this year's day-of-year for the birthday
        // hasn't come yet. For example, born on day 200, today day 150, 24 calendar years apart
        // gives 23.
        int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birthday.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    /**
     * 是否为11位手机号
     */
    public static boolean isValidPhone(String phone) {
        // The input is trimmed before matching, so surrounding spaces are allowed. The pattern
        // wants a leading 1 followed by exactly ten digits.
        return !TextUtils.isEmpty(phone) && PHONE_PATTERN.matcher(phone.trim()).matches();
    }

    /**
     * 以JPEG保存图片，目录不存在时创建
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        // Returns silently for an empty path or a null or recycled bitmap. Write errors are
        // printed and swallowed, so callers cannot tell whether the file was written.
        if (TextUtils.isEmpty(path) || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Android 5.0起设置项使用系统的Material样式，之前使用按位置分组的背景
     */
    public static boolean useSystemStyle() {
        // True on API 21 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
