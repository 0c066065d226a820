/*
 * Shows a message dialog with a title, a positive button and an optional negative button, built
 * from values gathered in CommonDialogBuilder. The builder's create methods pass the builder
 * itself to the private constructor, which copies the values. onCreate then inflates the layout,
 * sizes the window and binds whichever of the four views the layout contains. A click on either
 * button goes through onClick to the builder's listener, or dismisses the dialog when no listener
 * was set.
 */
package com.support.libs.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.support.libs.R;

/**
 * 通用提示对话框：标题、内容、确定/取消两个按钮，通过CommonDialogBuilder创建。
 * 按钮点击时回调监听器，which为DialogInterface.BUTTON_POSITIVE或BUTTON_NEGATIVE；
 * 没有监听器时点击按钮关闭对话框。
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
    private final int layoutResId;
    private final CharSequence title;
    private final CharSequence message;
    private final String positiveText;
    private final String negativeText;
    private final DialogInterface.OnClickListener listener;

    private CommonDialog(CommonDialogBuilder builder, int layoutResId) {
        super(builder.context, R.style.Dialog);
        this.layoutResId = layoutResId;
        this.title = builder.title;
        this.message = builder.message;
        // 没有设置确定按钮文字时显示“确定”
        this.positiveText = TextUtils.isEmpty(builder.positiveText) ? "确定" : builder.positiveText;
        this.negativeText = builder.negativeText;
        this.listener = builder.listener;
        // One flag controls both back-key cancel and outside-touch cancel.
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);
        // Sized after the content is set, so the window attributes apply to the inflated layout.
        applyWindowSize();

        TextView titleText = (TextView) findViewById(R.id.dialog_title);
        if (titleText != null) {
            titleText.setText(title);
            // A null or empty title hides the title view instead of leaving a blank line.
            titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        TextView messageText = (TextView) findViewById(R.id.dialog_message);
        if (messageText != null) {
            messageText.setText(message);
        }
        TextView positiveButton = (TextView) findViewById(R.id.dialog_positive_button);
        if (positiveButton != null) {
            positiveButton.setText(positiveText);
            // The label is never empty here, because the constructor fills in the default.
            positiveButton.setOnClickListener(this);
        }
        TextView negativeButton = (TextView) findViewById(R.id.dialog_negative_button);
        if (negativeButton != null) {
            // 只有设置了取消按钮文字才显示取消按钮
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(TextUtils.isEmpty(negativeText) ? View.GONE : View.VISIBLE);
            // The listener is attached even while the button is hidden; a GONE view receives no
            // clicks.
            negativeButton.setOnClickListener(this);
        }
    }

    /**
     * 对话框宽度为屏幕宽度的五分之四
     */
    private void applyWindowSize() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Integer arithmetic: a screen 1080 pixels wide gives 1080 - 216 = 864 pixels.
        params.width = displayMetrics.widthPixels - displayMetrics.widthPixels / 5;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the negative button reports BUTTON_POSITIVE.
        int which = v.getId() == R.id.dialog_negative_button ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
        if (listener != null) {
            // With a listener set, the dialog stays open until the listener dismisses it.
            listener.onClick(this, which);
        } else {
            dismiss();
        }
    }

    /**
     * CommonDialog构造器
     */
    public static class CommonDialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private String positiveText;
        private String negativeText;
        /**
         * Defaults to true, so the back key and outside touches close the dialog unless this is
         * turned off.
         */
        private boolean cancelable = true;
        private DialogInterface.OnClickListener listener;

        public CommonDialogBuilder(Context context) {
            this.context = context;
        }

        public CommonDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public CommonDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public CommonDialogBuilder setPositiveButton(String text) {
            this.positiveText = text;
            return this;
        }

        /**
         * Null or empty text keeps the negative button hidden.
         */
        public CommonDialogBuilder setNegativeButton(String text) {
            this.negativeText = text;
            return this;
        }

        public CommonDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 按钮点击监听，which为DialogInterface.BUTTON_POSITIVE或BUTTON_NEGATIVE
         */
        public CommonDialogBuilder setOnClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public CommonDialog create() {
            return create(R.layout.common_dialog_layout);
        }

        /**
         * 使用指定布局创建对话框，布局中按id查找dialog_title、dialog_message、
         * dialog_positive_button、dialog_negative_button，缺少的控件跳过
         */
        public CommonDialog create(int layoutResId) {
            // The dialog is created but not shown; callers call show themselves.
            return new CommonDialog(this, layoutResId);
        }
    }
}
