package com.valrara.chunyu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.support.libs.config.PrefsHelper;
import com.support.libs.volley.BaseApi;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' host: starts the server stand-in with its seed data, launches activities under
 * Robolectric, runs the main looper until the app settles (every network answer delivered) and follows
 * the activities the app starts.
 */
public final class AppHost {
    /** Delayed tasks due within this much fake time are run while settling (splash delays, debounces). */
    private static final long DELAY_WINDOW_MS = 5000;
    /** The main looper must stay idle this long (wall time) before the app counts as settled. */
    private static final long QUIET_MS = 400;
    private static final long SETTLE_LIMIT_MS = 15000;

    private static final List<Activity> started = new ArrayList<Activity>();

    private AppHost() {
    }

    /**
     * Starts (or reloads to its seed) the server stand-in, and leaves no prefs or signed-in user
     * over from an earlier test (PrefsHelper and AccountManager keep them in static fields).
     */
    public static void startServer() {
        try {
            StubServer.start(new File("stubs/seed.json"));
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in did not start", e);
        }
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.getUserPrefs(app).edit().clear().commit();
        PrefsHelper.getRequestTimePrefs(app).edit().clear().commit();
        AccountManager.logout(app);
    }

    /** Signs in through the app's own AccountManager, as the login screen does, and settles. */
    public static void signIn(String account, String password, boolean staff) {
        AccountManager.login(RuntimeEnvironment.getApplication(), account, password, staff, false);
        settle();
    }

    /** Launches the manifest's launcher activity as the launcher does, settles and follows. */
    public static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return follow(launch(intent));
    }

    /** Creates, starts and resumes the activity of the intent, then settles. */
    public static Activity launch(Intent intent) {
        started.clear();
        Activity activity = open(intent);
        settle();
        return activity;
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            started.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts every activity the app has asked for since the last call (for an activity of this
     * app), settling after each, and returns the top one that is not finishing.
     */
    public static Activity follow(Activity from) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
                settle();
            }
        }
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) {
                return started.get(i);
            }
        }
        return from;
    }

    /** Runs the main looper until nothing is left to do for a while; network answers come in meanwhile. */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long limit = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        long quietSince = System.currentTimeMillis();
        long delayed = 0;
        while (System.currentTimeMillis() < limit) {
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
                continue;
            }
            Duration next = looper.getNextScheduledTaskTime();
            long wait = next.toMillis() - android.os.SystemClock.uptimeMillis();
            // Fake time moves on only once every request is answered, as the network is quicker than
            // the app's timers (a quiz answer arrives before its question times out).
            if (!next.isZero() && wait <= DELAY_WINDOW_MS && delayed + wait <= 2 * DELAY_WINDOW_MS
                    && requestsInFlight() == 0 && loadsInFlight() == 0) {
                looper.idleFor(Duration.ofMillis(Math.max(wait, 0)));
                delayed += Math.max(wait, 0);
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (System.currentTimeMillis() - quietSince >= QUIET_MS && requestsInFlight() == 0
                    && loadsInFlight() == 0) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Cursor loads on the loaders' background threads; their results come back on the main looper. */
    private static int loadsInFlight() {
        try {
            Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            return executor.getActiveCount() + executor.getQueue().size();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Requests in the app's Volley queue that are not finished (finishing runs on the main looper). */
    private static int requestsInFlight() {
        try {
            Field queueField = BaseApi.class.getDeclaredField("requestQueue");
            queueField.setAccessible(true);
            Object queue = queueField.get(null);
            if (queue == null) {
                return 0;
            }
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue);
            synchronized (requests) {
                return requests.size();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URLs of the requests that the app's Volley queue (made as the app makes it) finishes from now on. */
    public static List<String> watchRequests() {
        final List<String> urls = new ArrayList<String>();
        try {
            Method queue = BaseApi.class.getDeclaredMethod("getRequestQueue", Context.class);
            queue.setAccessible(true);
            ((RequestQueue) queue.invoke(null, RuntimeEnvironment.getApplication()))
                    .addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                        @Override
                        public void onRequestFinished(Request<Object> request) {
                            urls.add(request.getUrl());
                        }
                    });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return urls;
    }

    /** The shown view with this id (0: any) and text (null: any) under the root. */
    public static View find(View root, int id, String text) {
        if (root.isShown() && (id == 0 || root.getId() == id) && (text == null
                || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or its nearest parent that takes clicks, and settles. */
    public static void click(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** The texts a person sees on the activity's screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs the native graphics mode). */
    public static void screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** The text of the latest toast (the app's toasts carry their own layout), or null. */
    public static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        List<String> out = new ArrayList<String>();
        toast.getView().measure(0, 0);
        collectAll(toast.getView(), out);
        return out.isEmpty() ? null : out.get(0);
    }

    /** The texts of the latest dialog shown, or an empty list. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<String>();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collectAll(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A camera preview frame (NV21: the luminance plane, then chroma) showing the QR code of the text. */
    public static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int left = (width - height) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = x >= left && x < left + height && matrix.get(x - left, y);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }
}
