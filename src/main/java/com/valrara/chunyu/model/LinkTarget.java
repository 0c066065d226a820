/*
 * Holds one banner's display fields, and the static open method turns a banner into an Intent for
 * the matching screen. Action "salon" wins first. Otherwise extra and targetId pick a post or
 * question screen. If nothing matched, a non-empty description is opened as a web page.
 */
package com.valrara.chunyu.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valrara.chunyu.activity.DynamicDetailActivity;
import com.valrara.chunyu.activity.QuestionDetailActivity;
import com.valrara.chunyu.activity.SalonDetailActivity;
import com.valrara.chunyu.activity.WebViewActivity;

/**
 * 广告位（banner）及其点击后的跳转目标
 */
public class LinkTarget {

    /** 图片地址 */
    public String imageUrl;
    /** 标题 */
    public String name;
    /** 链接地址（沙龙为沙龙简介） */
    public String description;
    /** 话题id（沙龙为沙龙id） */
    public String targetId;
    /** 话题频道 */
    public String extra;
    /** 动作 */
    public String action;

    /**
     * 点击广告位：沙龙打开沙龙详情，带话题的打开话题详情（频道1为帖子，频道2、3为问题），
     * 其余有链接的打开网页。
     */
    public static void open(Context context, LinkTarget target) {
        // A null context or target is ignored silently rather than throwing.
        if (context == null || target == null) {
            return;
        }
        Intent intent = null;
        // TextUtils.equals accepts null, so a banner with no action simply fails this match.
        if (TextUtils.equals("salon", target.action)) {
            intent = new Intent(context, SalonDetailActivity.class)
                    .putExtra("name", target.name)
                    .putExtra("salonDes", target.description)
                    .putExtra("imgUrl", target.imageUrl)
                    .putExtra("group_id", target.targetId);
        } else if (!TextUtils.isEmpty(target.extra) && !TextUtils.isEmpty(target.targetId)) {
            // Any extra other than "1", "2" or "3" leaves intent null here. For example, extra "4"
            // with a description set still reaches the web page fallback below.
            if (TextUtils.equals("1", target.extra)) {
                intent = new Intent(context, DynamicDetailActivity.class)
                        .putExtra("shareId", target.targetId);
            } else if (TextUtils.equals("2", target.extra) || TextUtils.equals("3", target.extra)) {
                intent = new Intent(context, QuestionDetailActivity.class)
                        .putExtra("question_id", target.targetId);
            }
        }
        if (intent == null && !TextUtils.isEmpty(target.description)) {
            intent = new Intent(context, WebViewActivity.class)
                    .putExtra("url", target.description)
                    .putExtra("name", target.name);
        }
        // With no matching screen and an empty description, the click does nothing.
        if (intent != null) {
            // Starting an activity from a non-Activity context, such as the application context,
            // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
