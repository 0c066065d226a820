/*
 * Coordinates the soft keyboard with a panel that can take its place, and with a list container
 * sized to stay visible above either. Callers build it with create, attach views through the
 * setters and addTriggerView, then call start, whose global-layout listener measures the keyboard
 * on each layout pass. The field panelState is shared by every path: 0 means nothing open, 1 means
 * keyboard mode, and any other value is the id of the trigger whose panel is showing. Each
 * positive keyboard height is cached in SharedPreferences as the fallback size.
 */
package com.support.libs.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.support.libs.R;
import com.support.libs.config.StoragePaths;

public class SoftInputHelper {
    private View contentView;

    private int lastKeyboardHeight = -1;
    /**
     * True from API 19 on; decides whether showPanel shows the resized panel or leaves it gone.
     */
    private boolean keepPanelVisible = false;

    private Activity activity;

    private InputMethodManager inputMethodManager;
    private View panelView;

    private int panelState;
    private EditText editText;
    private View listContainer;
    private int statusBarHeight;
    private SharedPreferences preferences;

    private SoftInputHelper() {

    }

    public static SoftInputHelper create(Activity activity) {
        SoftInputHelper softInputHelper = new SoftInputHelper();
        softInputHelper.activity = activity;
        softInputHelper.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        softInputHelper.preferences = activity.getSharedPreferences(
                "android.support.design", Activity.MODE_PRIVATE
        );
        return softInputHelper;
    }

    // panel ------------------------------------------------------

    private OnPanelShowListener listener;

    /**
     * Runs when the keyboard opens: the panel is sized to the keyboard so it can later replace it
     * at the same height, and the mode becomes keyboard. Height 0 falls back to the cached value
     * or 3/7 of StoragePaths.screenHeight, e.g. 1920 gives 822.
     */
    private void showPanel(int softInputHeight) {
        if (softInputHeight == 0) softInputHeight = preferences.getInt("soft_input_height", StoragePaths.screenHeight * 3 / 7);
        if (keepPanelVisible) {
            panelView.getLayoutParams().height = softInputHeight;
            panelView.setVisibility(View.VISIBLE);
        } else {
            panelView.getLayoutParams().height = softInputHeight;
            panelView.setVisibility(View.GONE);
        }
        panelState = 1;
    }

    private void hidePanel() {
        // Only a shown panel is collapsed and the mode cleared; the list height is restored in
        // every case.
        if (panelView.isShown()) {
            panelView.getLayoutParams().height = 1;
            panelView.setVisibility(View.GONE);
            panelState = 0;
        }
        resetListHeight();
    }

    private void adjustListHeight() {
        if (listContainer == null) return;
        // Posted 100 ms later through editText, which must be set, so the measure runs after
        // pending layout; the fallback here is half the screen.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = listContainer.getLayoutParams();
                int softInputHeight = getKeyboardHeight();
                if (softInputHeight <= 0) softInputHeight = preferences.getInt("soft_input_height", StoragePaths.screenHeight * 1 / 2);
                // 动态调整ListView高度，使之可见
                int listHeight = StoragePaths.screenHeight - statusBarHeight - DeviceUtil.dpToPx(50.0F, activity.getResources()) - softInputHeight;
                // The list gets what remains below the status bar after a DeviceUtil.dpToPx(50)
                // strip and the keyboard, e.g. 1920 - 72 - 150 - 800 = 898; layout is requested
                // only when that value changes.
                if (lp.height != listHeight) {
                    lp.height = listHeight;
                    listContainer.requestLayout();

                    final RecyclerView recyclerView = (RecyclerView) listContainer.findViewById(R.id.my_list);
                    if (recyclerView == null) return;

                    recyclerView.requestLayout();
                    // 滚动到尾首屏使之刷新
                    listContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 200 ms more the list scrolls to its last index, e.g. 5 items
                            // go to position 4; a list with one item or none is left alone.
                            int pos = recyclerView.getAdapter().getItemCount();
                            if(pos > 1) {
                                recyclerView.smoothScrollToPosition(--pos);
                            }
                        }
                    }, 200L);
                }
            }
        }, 100L);
    }

    private void showPanelFor(final View trigger) {
        if (panelState != trigger.getId()) {

            panelState = trigger.getId();

            // Measured before hideKeyboard, while the keyboard is still up, so the panel opens at
            // its exact height; if the keyboard was already closed, the cached or 3/7 fallback is
            // used.
            int softInputHeight = getKeyboardHeight();
            if (softInputHeight <= 0) softInputHeight = preferences.getInt("soft_input_height", StoragePaths.screenHeight * 3 / 7);


            hideKeyboard();

            panelView.getLayoutParams().height = softInputHeight;
            panelView.setVisibility(View.VISIBLE);
            panelView.requestLayout();
            if (listener != null) listener.onPanelShown(trigger, softInputHeight);

        }
    }

    private void resetListHeight() {
        if (listContainer != null) {
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = listContainer.getLayoutParams();
                    // 动态调整ListView高度，使之可见
                    int listHeight = StoragePaths.screenHeight - statusBarHeight;
                    // Full height is the screen minus the status bar, e.g. 1920 - 72 = 1848.
                    if (lp.height != listHeight) {
                        lp.height = listHeight;
                        listContainer.requestLayout();
                    }
                }
            }, 100L);

        }
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    // soft input ------------------------------------------------------

    private int getKeyboardHeight() {
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        int bottomOfWindow = r.bottom;
        int screenHeight = activity.getWindow().getDecorView().getRootView().getHeight();
        // Keyboard height is the root view height minus the visible frame's bottom, e.g. 1920 -
        // 1080 = 840, less the navigation bar on API 20 and up.
        int softInputHeight = screenHeight - bottomOfWindow;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // When SDK Level >= 20, the softInputHeight will contain the height of softButtonsBar (if has softButtonsBar)
            softInputHeight = softInputHeight - getNavigationBarHeight();
        }

        if (softInputHeight < 0) {
            Log.w("KeyBoardInputDetector", "Warning: value of softInputHeight is below zero!");
        }

        // Only positive heights are cached, so a closed keyboard never replaces the last real
        // size.
        if (softInputHeight > 0) {
            preferences.edit().putInt("soft_input_height", softInputHeight).apply();
        }
        return softInputHeight;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Reached only from API 20 and up, so getRealMetrics exists; the bar is real minus usable
        // height, e.g. 1920 - 1794 = 126, else 0.
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }

    // public ------------------------------------------------------

    public SoftInputHelper start() {
        // Must follow setPanelView and setEditText: hideKeyboard below uses editText, and the
        // listener may size panelView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            keepPanelVisible = true;
        }

        // The keyboard starts hidden and the window resizes when it opens, so each open or close
        // yields a layout pass for the listener.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        statusBarHeight = LayoutUtils.getStatusBarHeight(activity);
        hideKeyboard();

        contentView = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int softInputHeight = getKeyboardHeight();
                if (lastKeyboardHeight != softInputHeight) {
                    // Above 200 px counts as open; 0, small or negative measures count as closed.
                    if (softInputHeight > 200) {
                        showPanel(softInputHeight);
                    } else {
                        // When a trigger's panel has replaced the keyboard, panelState holds that
                        // trigger's id, so the keyboard closing leaves the panel open.
                        if (panelState == 0 || panelState == 1)
                            hidePanel();
                    }
                    lastKeyboardHeight = softInputHeight;
                }
            }
        });

        return this;
    }

    public SoftInputHelper setListContainer(View listContainer) {
        this.listContainer = listContainer;
        return this;
    }

    public SoftInputHelper setEditText(EditText editText) {
        this.editText = editText;
        this.editText.requestFocus();

        this.editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // On finger lift the list is fitted to the keyboard about to open and the mode
                // becomes keyboard; returning false lets the EditText still handle the touch.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    adjustListHeight();
                    panelState = 1;
                }

                return false;
            }
        });
        return this;
    }

    public void setListener(OnPanelShowListener listener) {
        this.listener = listener;
    }

    public SoftInputHelper addTriggerView(final View view) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the trigger whose panel is open closes it; otherwise, when coming from
                // keyboard mode the list is refitted first, then this trigger's panel opens.
                if (panelState == v.getId()) {
                    hidePanel();
                } else {
                    if (panelState == 1) {
                        adjustListHeight();
                    }
                    showPanelFor(v);
                }
            }
        });

        return this;
    }

    public void reset() {
        panelState = 0;
        hidePanel();
        hideKeyboard();
    }

    public interface OnPanelShowListener {
        void onPanelShown(View trigger, int panelHeight);
    }

    public SoftInputHelper setPanelView(View panelView) {
        this.panelView = panelView;
        return this;
    }
}
