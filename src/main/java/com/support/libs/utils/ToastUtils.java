/*
 * Shows a custom-layout toast from any thread by posting the work to the main looper. Each show
 * builds a new Toast into the static field toast, and updateMessage then writes the text into that
 * same field's view, so the two must run in that order on the main thread. Exceptions are
 * swallowed, so a failure just shows nothing.
 */
package com.support.libs.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.support.libs.R;

public class ToastUtils {

    private static Toast toast;

    public static void showText(Context context, int text) {
        showTextWithGravity(context, text, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    public static void showTextWithGravity(Context context, int text, int duration, int gravity) {
        showToast(context, context.getString(text), duration, gravity);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    public static void showToast(final Context context, final String message, final int duration, final int gravity) {
        // Empty or null text, or a null context, shows nothing.
        if (TextUtils.isEmpty(message) || context == null) return;
        try {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    try {
                        Toast job = createToast(context, gravity, duration);
                        updateMessage(message);
                        job.show();
                    } catch (Exception e) { //no-op

                    }
                }
            };
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(task);
        } catch (Exception e) {

        }
    }

    private static Toast createToast(Context context, int gravity, int duration) {
        try {
            // If inflation throws, the field keeps the previous Toast, or null on first use, in
            // which case the gravity step is skipped.
            View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
            toast = new Toast(context);
            // Default placement is centered with a vertical offset of one fifth of the screen,
            // e.g. 1920 / 5 = 384 px.
            toast.setGravity(Gravity.CENTER, 0, context.getResources().getDisplayMetrics().heightPixels / 5);
            toast.setDuration(duration);
            toast.setView(layout);
        } catch (Exception e) {

        }
        if (toast != null) {
            // Any other requested gravity replaces it with zero offset.
            if (gravity != toast.getGravity()) {
                toast.setGravity(gravity, 0, gravity == Gravity.CENTER ? context.getResources().getDisplayMetrics().heightPixels / 5 : 0);
            }
        }
        return toast;
    }

    private static Toast updateMessage(String message) {
        if (toast != null) {
            try {
                TextView textView = (TextView) toast.getView().findViewById(R.id.ToastText);
                textView.setText(message);
            } catch (Exception e) {
            }
        }

        return toast;
    }
}
