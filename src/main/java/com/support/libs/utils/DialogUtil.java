/*
 * Builds two stock dialogs: an alert that is shown at once, and a loading dialog returned unshown
 * that touches outside do not close. Neither method keeps state.
 */
package com.support.libs.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 对话框工具
 */
public class DialogUtil {

    /**
     * 显示提示对话框，标题、内容或取消按钮为空时不显示该项；两个按钮共用一个监听
     *
     * @return 已显示的对话框
     */
    public static Dialog showDialog(Context context, String title, String message, String positive,
                                    String negative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Null or empty strings leave that part out. Passing only a message gives a dialog with no
        // buttons, closable only by the back key.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, listener);
        }
        if (!TextUtils.isEmpty(negative)) {
            // Both buttons share one listener, which tells them apart by its which argument
            // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
            builder.setNegativeButton(negative, listener);
        }
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 创建带转圈和提示文字的加载对话框，由调用者显示
     */
    public static Dialog createLoadingDialog(int messageRes, Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(messageRes));
        // Touches outside don't dismiss it, but the back key still can, since cancelable is left
        // at its default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
