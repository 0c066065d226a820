/*
 * Loads the emoji table once from resources, serves it to the emoji panel page by page, and
 * replaces emoji codes in text with image spans. init fills the ordered list, the code-to-image
 * map and a single alternation pattern. toSpannable calls init itself, while getEmos reads the
 * list directly and so returns only the delete key until init has run. All three static fields are
 * written only inside the synchronized init.
 */
package com.support.libs.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.support.libs.R;
import com.support.libs.model.Emo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情工具：表情表(代码 -> 图片)，表情面板的分页，以及把文字中的表情代码换成图片
 * <p>
 * 表情代码取自数组phone_emo，第i个代码(从1数)的图片为drawable/face_i
 */
public class SpannableUtils {

    /* 表情按表中顺序排列 */
    private static final List<Emo> emos = new ArrayList<>();
    /**
     * Maps each code to its drawable; the first occurrence of a repeated code wins.
     */
    private static final Map<String, Integer> emoMap = new HashMap<>();
    /**
     * Null until init finishes; being non-null also marks the table as loaded.
     */
    private static Pattern emoPattern;

    /**
     * 读取表情表，只读一次
     */
    public static synchronized void init(Context context) {
        if (emoPattern != null) {
            return;
        }
        Resources res = context.getResources();
        String[] codes = res.getStringArray(R.array.phone_emo);
        // Finds the package of a known drawable so that the face_N names resolve in the package
        // that actually holds the images.
        String resPackage = res.getResourcePackageName(R.drawable.face_del);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            int resId = res.getIdentifier("face_" + (i + 1), "drawable", resPackage);
            // Skips empty codes, codes with no matching face_N drawable, and repeated codes. A
            // skipped code leaves no gap, so list positions need not match array indexes.
            if (TextUtils.isEmpty(code) || resId == 0 || emoMap.containsKey(code)) {
                continue;
            }
            emos.add(new Emo(resId, code));
            emoMap.put(code, resId);
            keys.add(code);
        }
        // 长的代码优先匹配
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Sorts by length difference. Codes of equal length keep their table order because
                // Collections.sort is stable.
                return b.length() - a.length();
            }
        });
        StringBuilder regex = new StringBuilder();
        for (String key : keys) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            // Pattern.quote makes regex characters inside codes, such as [ or ], match literally.
            regex.append(Pattern.quote(key));
        }
        // 没有表情时用永不匹配的式子，表也只读一次
        emoPattern = Pattern.compile(regex.length() > 0 ? regex.toString() : "(?!)");
    }

    /**
     * 表情面板第page页的表情，每页pageSize个，最后加一个删除键
     */
    public static List<Emo> getEmos(int page, int pageSize) {
        List<Emo> result = new ArrayList<>();
        // Page p covers indexes p*pageSize up to (p+1)*pageSize, clipped at the list's end. With
        // 50 emojis and pageSize 20, page 2 gives indexes 40 to 49 plus the delete key. A page
        // past the end yields only the delete key.
        int start = page * pageSize;
        int end = Math.min(start + pageSize, emos.size());
        for (int i = start; i < end; i++) {
            result.add(emos.get(i));
        }
        // The delete key is added on every page, even one with no emojis.
        result.add(new Emo(R.drawable.face_del, ""));
        return result;
    }

    /**
     * 一个表情：文字为表情代码，显示为表情图片
     */
    public static SpannableString getEmoSpan(Context context, int resId, CharSequence code) {
        SpannableString spannable = new SpannableString(code);
        // The size is a fixed 20dp, whatever the surrounding text size.
        int size = DeviceUtil.dpToPx(20, context.getResources());
        ImageSpan span = createSpan(context, resId, size);
        // An empty code can't carry a span and is returned as empty text. A missing drawable
        // leaves the code as plain text.
        if (span != null && spannable.length() > 0) {
            spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * 把文字中的表情代码换成图片，图片为20dp见方
     */
    public static SpannableString toSpannable(Context context, CharSequence text) {
        return toSpannable(context, text, DeviceUtil.dpToPx(20, context.getResources()));
    }

    /**
     * 把文字中的表情代码换成图片，图片边长为size像素(一般为字号)
     */
    public static SpannableString toSpannable(Context context, CharSequence text, int size) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (spannable.length() == 0) {
            return spannable;
        }
        // Loads the table on first use; the empty-text return above skips loading.
        init(context);
        Matcher matcher = emoPattern.matcher(spannable);
        while (matcher.find()) {
            // Each match is one of the map's keys because the pattern is built from them. The null
            // check keeps any miss harmless.
            Integer resId = emoMap.get(matcher.group());
            ImageSpan span = resId == null ? null : createSpan(context, resId, size);
            if (span != null) {
                // Spans are exclusive at both ends, so text typed next to an emoji doesn't join
                // its image.
                spannable.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private static ImageSpan createSpan(Context context, int resId, int size) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        // The image is a square of size by size pixels. ALIGN_BOTTOM lines it up with the bottom
        // of the line.
        drawable.setBounds(0, 0, size, size);
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }
}
