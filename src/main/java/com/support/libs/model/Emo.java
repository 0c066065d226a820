/*
 * Value holder for one emoji cell: the image to show and the text inserted when the cell is
 * picked.
 */
package com.support.libs.model;

/**
 * 表情：图片资源和插入输入框的表情代码
 */
public class Emo {
    /* 表情图片资源id */
    public int resId;
    /* 表情代码，删除键为空串 */
    public CharSequence character;

    public Emo(int resId, CharSequence character) {
        this.resId = resId;
        this.character = character;
    }
}
