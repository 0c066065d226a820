/*
 * Shows a list of images one at a time in a two-view switcher, loading each through Glide into the
 * hidden child and then flipping to it. A Handler-posted task advances the index on a timer, and
 * horizontal swipes in onTouchEvent move it back or forward. Both wrap at the ends and report
 * through notifyPageChanged, which also lights the matching dot in an optional indicator row.
 * Loading waits until a width and height are known, taken from setLayoutParams or from measuring.
 * onMeasure then shows the current image and starts the timer, and attaching to a window forces
 * that again after detaching stopped it.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.support.libs.R;
import com.support.libs.config.StoragePaths;

import java.util.Arrays;
import java.util.List;

public class MyImageSwitcher extends ImageSwitcher implements ViewSwitcher.ViewFactory {
    /**
     * Scale type applied to both child image views. It is read from the android:scaleType
     * attribute as an ordinal of ImageView.ScaleType, and is FIT_XY when absent.
     */
    private ImageView.ScaleType scaleType;
    /**
     * Selects how list entries are cast and loaded in setImage: 0 Uri, 1 Drawable, 2 Integer
     * resource, 3 String. setImages decides it from a single element.
     */
    private int imageType;
    private OnChangeListener changeListener;
    private OnConflictListener conflictListener;
    private View.OnClickListener clickListener;
    private OnRefreshListener refreshListener;
    /**
     * Divisor from display width to height used in setLayoutParams. It is static, so setScale on
     * any instance changes it for every instance laid out afterwards.
     */
    private static float scale = 1.8f;
    /**
     * When true, the parent is kept from intercepting for the whole gesture and every event is
     * consumed.
     */
    private boolean interceptTouch = true;
    private boolean showIndicator = false;
    private boolean paused;
    private LinearLayout dotLayout;
    private int dotSize;
    private Handler handler;
    private Runnable switchTask;
    /**
     * Delay in milliseconds between automatic switches. A negative value stops the task from being
     * posted or reposted.
     */
    private int switchInterval = 3000;
    private int position;
    private List<?> images;
    /**
     * Size that gates image loading; setImage does nothing unless both are positive.
     */
    private int currentWidth;
    private int currentHeight;
    /**
     * Set on attach and cleared by onMeasure once it has shown the image and started the timer.
     */
    private boolean needsLayout = true; // layout required
    /**
     * Raw screen coordinates of the last ACTION_DOWN.
     */
    private int downX;
    private int downY;
    /**
     * Absolute distances from the down point, reset on ACTION_DOWN and updated on ACTION_MOVE;
     * used to tell a tap from a drag.
     */
    private float moveX;
    private float moveY;

    public MyImageSwitcher(Context context) {
        this(context, null);
    }

    public MyImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyImageSwitcher, 0, 0);
        int index = ta.getInt(R.styleable.MyImageSwitcher_android_scaleType, -1);
        ta.recycle();

        // scaleType must be resolved before setFactory below, since ViewSwitcher calls makeView
        // for its two children at that point and each reads scaleType.
        if (index >= 0) {
            scaleType = ImageView.ScaleType.values()[index];
        } else {
            scaleType = ImageView.ScaleType.FIT_XY;
        }

        // this view creates the switched image views
        setFactory(this);

        // task switching to the next image periodically
        handler = new Handler();
        // Advances one image and reposts itself, so a single post becomes a repeating chain. The
        // chain stops when paused, with no list, or with one image, and only startAutoSwitch
        // starts it again. Position wraps by setting -1 before the increment: with 3 images at
        // position 2 it becomes -1, then 0.
        switchTask = new Runnable() {
            @Override
            public void run() {
                if (!paused && images != null && images.size() != 1) {
                    if (position >= images.size() - 1) {
                        position = -1;
                    }
                    setImage(++position);
                    notifyPageChanged(position);

                    // Schedule next switching when interval is positive number
                    if (switchInterval >= 0) {
                        handler.postDelayed(switchTask, switchInterval);
                    }
                }
            }
        };

        // size of an indicator dot
        dotSize = (int) (12 * StoragePaths.widthScale);
    }

    /**
     * Activates only the dot whose index equals index, then reports that index. Callers update
     * position before calling this.
     */
    private void notifyPageChanged(int index) {
        // select dot when dot layout exists
        if (showIndicator && dotLayout != null) {
            int childCount = dotLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                dotLayout.getChildAt(i).setActivated(i == index);
            }
        }

        // notify user
        if (changeListener != null) {
            changeListener.onPageChanged(index);
        }
    }

    /**
     * Rebuilds the dot row from scratch for the current list, so images must be set. Dots are
     * added only when the indicator is enabled and there are at least two images. Each dot is a
     * dotSize square with a right margin of one dot size, except the last, and the first dot
     * starts activated.
     */
    private void buildIndicator() {
        if (dotLayout != null) {
            dotLayout.removeAllViews();

            int count = images.size();
            if (showIndicator && count > 1) {
                for (int i = 0; i < count; i++) {
                    View v = new View(getContext());
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(dotSize, dotSize);
                    param.gravity = Gravity.CENTER;
                    if (i != count - 1) {
                        param.rightMargin = dotSize;
                    }
                    v.setLayoutParams(param);
                    v.setBackgroundResource(R.drawable.circle_white_selector);
                    v.setActivated(i == 0);
                    dotLayout.addView(v);
                    v.setTag(i);
                }
            }
        }
    }

    /**
     * Starts the timer only when the interval is non-negative, there are at least two images and
     * the view is attached to a window. Otherwise nothing changes, paused included. Removing
     * pending callbacks first keeps a single chain of posts running.
     */
    public void startAutoSwitch() {
        if (switchInterval >= 0 && images != null && images.size() > 1) {
            // if actually in window
            if (getWindowToken() != null) {
                paused = false;
                handler.removeCallbacks(switchTask);
                handler.postDelayed(switchTask, switchInterval);
            }

        }
    }

    /**
     * Setting paused also stops a task that is already running from reposting itself.
     */
    public void stopAutoSwitch() {
        paused = true;
        handler.removeCallbacks(switchTask);
    }

    /**
     * Always reports the event as handled, so this view keeps receiving the rest of each gesture
     * even when children and onTouchEvent return false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public int getCurrentWidth() {
        return currentWidth;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Factory for the two switcher children: image views that fill the switcher and use the
     * configured scale type.
     */
    @Override
    public View makeView() {
        ImageView iv = new ImageView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        iv.setLayoutParams(lp);
        iv.setScaleType(scaleType);
        return iv;
    }

    /**
     * Forcing needsLayout makes the next onMeasure reload the current image and restart the timer
     * that detaching stopped.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (StoragePaths.debugEnabled) {
            Log.d("Lib.MyImageSwitcher", "ImageSwitcher attached to window");
        }

        // layout required when attached to window
        needsLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // stop reschedule posting
        stopAutoSwitch();

        super.onDetachedFromWindow();
    }

    /**
     * Returns early when both desired sizes are positive and no layout is pending. A zero or
     * negative size, such as a WRAP_CONTENT value stored by setLayoutParams, is replaced by the
     * measured one. The current image is then shown and the timer started.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (StoragePaths.debugEnabled) {
            Log.d("Lib.MyImageSwitcher", "ImageSwitcher width: " + getMeasuredWidth() + ", height: "
                    + getMeasuredHeight() + " desired width: " + currentWidth + ", desired height: " + currentHeight);
        }

        // layout required or not
        if (currentWidth > 0 && currentHeight > 0) {
            if (!needsLayout) {
                return;
            }
        } else {
            if (currentWidth <= 0) {
                currentWidth = getMeasuredWidth();
            }
            if (currentHeight <= 0) {
                currentHeight = getMeasuredHeight();
            }
        }

        // This is cleared even when the measured size is still zero. In that case setImage loads
        // nothing, and the next measure runs the else branch again because the sizes stay
        // non-positive.
        needsLayout = false;
        // shows image after width and height getting
        setImage(position);
        startAutoSwitch();
    }

    /**
     * Handles swipes and taps itself. A horizontal move of more than 30 raw pixels between down
     * and up changes the image. A gesture whose last recorded move stayed under 5 pixels in both
     * directions counts as a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMask = event.getAction();
        int oldPosition = position;
        boolean pageChanged = false;

        switch (actionMask & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (refreshListener != null) {
                    refreshListener.onRefreshStateChanged(false);
                }

                moveX = moveY = 0;
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();

                // Stops the parent from intercepting for this gesture, and a NullPointerException
                // from a missing parent is swallowed. Without interception the event goes straight
                // to the default handling.
                if (interceptTouch) {
                    try {
                        if (conflictListener != null) {
                            conflictListener.onConflictChanged(true);
                        }
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } catch (NullPointerException ex) {
                        //父控件为null,异常不做后续处理
                    }
                } else {
                    return super.onTouchEvent(event);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (refreshListener != null) {
                    refreshListener.onRefreshStateChanged(true);
                }

                // Swipe right goes back, wrapping from 0 to the last index: with 4 images at
                // position 0, moving 40 pixels right gives 3. Swipe left goes forward, wrapping
                // from the last index to 0. Both read images, so a list must be set.
                if (event.getRawX() - downX > 30) {
                    //上一张
                    position--;
                    if (position < 0) {
                        position = images.size() - 1;
                    }
                    notifyPageChanged(position);
                    pageChanged = true;
                } else if (event.getRawX() - downX < -30) {
                    //下一张
                    position++;
                    if (position > (images.size() - 1)) {
                        position = 0;
                    }
                    notifyPageChanged(position);
                    pageChanged = true;
                }

                //点击事件
                if (!pageChanged) {
                    // moveX and moveY come from the last ACTION_MOVE and stay 0 when none arrived,
                    // so a plain down and up counts as a click.
                    if (moveY < 5f && moveX < 5f && clickListener != null) {
                        clickListener.onClick(this);
                    }
                } else {
                    // With a single image the index wraps back to itself; listeners are still
                    // notified, but the image and timer are left alone. Otherwise the pending
                    // switch is dropped, so the next automatic change comes a full interval after
                    // the swipe.
                    if (position != oldPosition) {
                        // remove pending task
                        handler.removeCallbacks(switchTask);

                        // change image
                        setImage(position);

                        // schedule next switching when interval is positive number
                        if (switchInterval >= 0) {
                            handler.postDelayed(switchTask, switchInterval);
                        }
                    }
                }

                if (interceptTouch) {
                    try {
                        if (conflictListener != null) {
                            conflictListener.onConflictChanged(false);
                        }
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } catch (NullPointerException ex) {
                        //父控件为null,异常不做后续处理
                    }
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                moveX = Math.abs(event.getRawX() - downX);
                moveY = Math.abs(event.getRawY() - downY);

                // A mostly horizontal move is consumed at once and never reaches the refresh
                // listener. A mostly vertical move tells that listener refresh is allowed once the
                // vertical distance reaches 5 pixels.
                if (moveX > moveY) {
                    return true;
                } else {
                    if (refreshListener != null) {
                        refreshListener.onRefreshStateChanged(!(moveY < 5));
                    }
                }
                break;
            }
        }

        // Without interception, a touch that changed no page falls through to the default
        // handling; everything else is consumed.
        if (!interceptTouch && !pageChanged) {
            return super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    public void setAnimations(int inAnimRes, int outAnimRes) {
        Context context = getContext();
        if (context != null) {
            setInAnimation(AnimationUtils.loadAnimation(context, inAnimRes));
            setOutAnimation(AnimationUtils.loadAnimation(context, outAnimRes));
        }
    }

    public void setDotLayout(LinearLayout ll) {
        dotLayout = ll;
    }

    /**
     * Loads entry i into the hidden child and flips to it, but only once a positive width and
     * height are known. Any exception, such as a failed cast or an index outside the list, is
     * swallowed before showNext, so the shown image stays as it was. Only resource ids get
     * centerCrop.
     */
    public void setImage(int i) {
        // only shows image when width and height got
        if (currentWidth > 0 && currentHeight > 0) {
            try {
                switch (imageType) {
                    case 3: {
                        String imageUrl = (String) images.get(i);
                        Glide.with(getContext()).load(imageUrl).dontAnimate().into((ImageView) getNextView());
                        break;
                    }

                    case 0: {
                        Uri uri = (Uri) images.get(i);
                        String imageUrl = uri.toString();
                        Glide.with(getContext()).load(imageUrl).dontAnimate().into((ImageView) getNextView());
                        break;
                    }

                    case 1: {
                        Drawable d = (Drawable) images.get(i);
                        Glide.with(getContext()).load(d).dontAnimate().into((ImageView) getNextView());
                        break;
                    }

                    case 2: {
                        int res = (Integer) images.get(i);
                        Glide.with(getContext()).load(Integer.valueOf(res)).centerCrop().dontAnimate().into((ImageView) getNextView());
                        break;
                    }

                    default:
                        break;
                }

                // show next view
                showNext();
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Bypasses the image list: puts the drawable on the hidden child and flips to it without
     * touching position.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        ((ImageView) getNextView()).setImageDrawable(drawable);
        showNext();
    }

    /**
     * Keeps the current position when it fits the new list, else starts at 0: at position 5, a
     * list of 3 entries starts at 0. A null list is ignored.
     */
    public void setImages(List<?> imageList) {
        if (imageList != null) {
            // check last position
            int position = 0;
            if (this.position < imageList.size()) {
                position = this.position;
            }

            setImages(imageList, position);
        }
    }

    /**
     * Stores the list, shows entry i, rebuilds the dots and makes the view visible. i must be a
     * valid index for a non-empty list, since the type check reads that entry unguarded. That one
     * element sets the type used for every later index; an empty list or an unmatched type gives
     * type 2.
     */
    public void setImages(List<?> imageList, int i) {
        position = i;
        images = imageList;

        // check image type
        Object o = imageList.isEmpty() ? null : imageList.get(position);
        if (o instanceof Uri) {
            imageType = 0;
        } else if (o instanceof Drawable) {
            imageType = 1;
        } else if (o instanceof String) {
            imageType = 3;
        } else {
            imageType = 2;
        }

        setImage(position);
        buildIndicator();
        setVisibility(VISIBLE);
    }

    public void setImages(Uri[] uris) {
        setImages(uris, 0);
    }

    public void setImages(Uri[] uris, int i) {
        setImages(Arrays.asList(uris), i);
    }

    public void setInterceptTouchEvent(boolean isIntercept) {
        interceptTouch = isIntercept;
    }

    /**
     * With a MATCH_PARENT width, the height comes from the display width: divided by scale, or by
     * 2.05 when the given height is 100. With a 1080-pixel display and scale 1.8 the height is
     * 600; with height 100 it is 526. The final width and height become the size that gates
     * loading, and a MATCH_PARENT width is replaced by StoragePaths.screenWidth.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // support scaling: height follows the screen width
        if (layoutParams.width == FrameLayout.LayoutParams.MATCH_PARENT) {
            if (layoutParams.height != 100) {
                try {
                    Log.d("Lib.MyImageSwitcher", "ImageSwitcher layout params." + "scale: " + scale + ", height: " + currentHeight);
                    layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().widthPixels / scale);
                } catch (Exception ex) {
                    // ignored
                }
            } else {
                try {
                    Log.d("Lib.MyImageSwitcher", "ImageSwitcher layout params." + "scale: " + scale + ", height: " + currentHeight);
                    layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().widthPixels / 2.05f);
                } catch (Exception ex) {
                    // ignored
                }
            }
        }

        super.setLayoutParams(layoutParams);

        currentWidth = layoutParams.width;
        if (currentWidth == FrameLayout.LayoutParams.MATCH_PARENT) {
            // match parent: use the screen width
            currentWidth = StoragePaths.screenWidth;
        }
        currentHeight = layoutParams.height;

        if (StoragePaths.debugEnabled) {
            Log.d("Lib.MyImageSwitcher", "ImageSwitcher layout params." + "width: " + currentWidth + ", height: " + currentHeight);
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    /**
     * The listener is kept here and not passed to the base view. onTouchEvent calls it only when a
     * gesture counts as a tap.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnConflictListener(OnConflictListener listener) {
        conflictListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        refreshListener = onRefreshListener;
    }

    /**
     * The value is divided by 400 to get the divisor, so 720 gives 1.8. It takes effect at the
     * next setLayoutParams, for every instance.
     */
    public void setScale(float s) {
        scale = s / 400f;
    }

    /**
     * Read by buildIndicator and notifyPageChanged, so it must be set before setImages for dots to
     * be built.
     */
    public void setShowIndicator(boolean show) {
        showIndicator = show;
    }

    /**
     * A switch already posted keeps its old delay; the new interval applies from the next post.
     */
    public void setSwitchInterval(int interval) {
        if (interval != switchInterval) {
            switchInterval = interval;
        }
    }

    public interface OnChangeListener {
        void onPageChanged(int i);
    }

    /**
     * Told false on touch down and true on up or cancel. During vertical moves it is told whether
     * the vertical distance has reached 5 pixels.
     */
    public interface OnRefreshListener {
        void onRefreshStateChanged(boolean isRefresh);
    }

    /**
     * Told true when a gesture starts blocking parent interception and false when it ends; called
     * only while interception is on.
     */
    public interface OnConflictListener {
        void onConflictChanged(boolean isConflict);
    }
}
