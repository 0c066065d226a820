/*
 * Shows a black full-screen layer over an Activity's content, where a set of image URLs is paged
 * through with a ViewPager and a "n/total" counter sits at the top. Builder.create() adds one
 * hidden instance to the activity's content view. show() copies the URLs, picks the start page,
 * gives the pager a fresh WatcherAdapter and fades the layer in. dismiss(), a tap on any page or
 * the Back key fades it out and detaches the adapter. The adapter creates an ImageView per page on
 * demand, records it in pageViews and asks the Loader to fill it. onPageSelected and
 * instantiateItem share pendingPosition, so the change listener gets a page's view even when that
 * view is created after the page was selected.
 */
package com.valrara.chunyu.watch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏看图：盖在Activity内容上的一层，左右滑动浏览一组图片，点击图片或按返回键关闭。
 * 图片由调用方提供的Loader加载（例如Glide）。
 */
public class ImageWatcher extends FrameLayout implements ViewPager.OnPageChangeListener {

    /**
     * 加载结果回调，Loader在加载开始、完成、失败时调用
     */
    public interface LoadCallback {
        void onResourceReady(Bitmap bitmap);

        void onLoadStarted(Drawable placeholder);

        void onLoadFailed(Drawable errorDrawable);
    }

    /**
     * 图片加载器
     */
    public interface Loader {
        /**
         * Called once each time a page is instantiated, with a callback bound to that page's
         * ImageView; the adapter calls it only when a loader was set.
         */
        void load(Context context, String url, LoadCallback callback);
    }

    /**
     * 当前显示的图片变化时回调
     */
    public interface OnImageChangedListener {
        void onImageChanged(ImageView view, String url, int position);
    }

    /**
     * Settings left unset keep their defaults: no top padding, no placeholder (0), and no listener
     * or loader. With no loader, a page never shows more than the placeholder.
     */
    public static class Builder {
        private final Activity activity;
        private int statusBarHeight;
        private int placeholderRes;
        private OnImageChangedListener onImageChangedListener;
        private Loader loader;

        /**
         * Private; instances come only from with().
         */
        private Builder(Activity activity) {
            this.activity = activity;
        }

        public static Builder with(Activity activity) {
            return new Builder(activity);
        }

        public Builder setStatusBarHeight(int statusBarHeight) {
            this.statusBarHeight = statusBarHeight;
            return this;
        }

        public Builder setPlaceholderRes(int placeholderRes) {
            this.placeholderRes = placeholderRes;
            return this;
        }

        public Builder setOnImageChangedListener(OnImageChangedListener listener) {
            this.onImageChangedListener = listener;
            return this;
        }

        public Builder setLoader(Loader loader) {
            this.loader = loader;
            return this;
        }

        /**
         * 创建看图层并加到Activity的内容区（先隐藏）
         */
        public ImageWatcher create() {
            ImageWatcher watcher = new ImageWatcher(activity);
            watcher.placeholderRes = placeholderRes;
            watcher.onImageChangedListener = onImageChangedListener;
            watcher.loader = loader;
            // Top padding equal to the status bar height keeps the pager and counter below that
            // strip, while the black background still covers it.
            watcher.setPadding(0, statusBarHeight, 0, 0);
            // Every create() adds another layer to the activity's content view, sized to fill it,
            // and the layer starts GONE.
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(watcher, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return watcher;
        }
    }

    private final ViewPager viewPager;
    private final TextView indexText;
    private int placeholderRes;
    private OnImageChangedListener onImageChangedListener;
    private Loader loader;
    /**
     * The layer's own copy of the URL list, filled by show(); the adapter's count and every page's
     * URL come from here.
     */
    private final List<String> urls = new ArrayList<String>();
    /**
     * Kept the same length as urls. A slot holds the live ImageView of that page, or null while
     * the page has no view; instantiateItem fills slots and destroyItem empties them.
     */
    private final List<ImageView> pageViews = new ArrayList<ImageView>();
    /**
     * A page that was selected before its view existed, waiting for instantiateItem to report it
     * to the listener; -1 when none is waiting.
     */
    private int pendingPosition = -1;

    private ImageWatcher(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Focusable so show() can give it focus and Back reaches dispatchKeyEvent; clickable so
        // touches on the layer are not passed to views beneath it.
        setVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);

        viewPager = new ViewPager(context);
        viewPager.addOnPageChangeListener(this);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indexText = new TextView(context);
        indexText.setTextColor(Color.WHITE);
        indexText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        indexText.setPadding(padding, padding, padding, padding);
        addView(indexText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * 打开看图层，从被点击的图片开始
     *
     * @param clicked 被点击的缩略图
     * @param all     同一组的全部缩略图
     * @param urls    与缩略图一一对应的大图地址
     */
    public void show(ImageView clicked, List<ImageView> all, List<String> urls) {
        // A null or empty list leaves the layer as it is, whether hidden or showing.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        this.urls.clear();
        this.urls.addAll(urls);
        // Filled with nulls so that pageViews.set(position, ...) in instantiateItem works for any
        // position; set() on a shorter list would throw.
        pageViews.clear();
        for (int i = 0; i < urls.size(); i++) {
            pageViews.add(null);
        }
        // Falls back to the first page, e.g. clicked missing from all gives indexOf -1, and
        // clicked at index 5 with only 3 URLs is also out of range; both become 0.
        int position = all == null ? 0 : all.indexOf(clicked);
        if (position < 0 || position >= urls.size()) {
            position = 0;
        }
        // Drops a pending selection left over from the previous show().
        pendingPosition = -1;
        // A new adapter each time makes the pager build its pages again for the new URL list.
        viewPager.setAdapter(new WatcherAdapter());
        viewPager.setCurrentItem(position, false);
        // Set here directly because the pager does not necessarily report a selection for the
        // start page.
        updateIndex(position);

        setVisibility(View.VISIBLE);
        bringToFront();
        requestFocus();
        // Starting values are set on every show(), since a dismiss() leaves alpha at 0; the layer
        // then grows from 80% to full size while fading in over 200 ms.
        setAlpha(0f);
        setScaleX(0.8f);
        setScaleY(0.8f);
        animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    /**
     * 关闭看图层
     *
     * @return 看图层正在显示并已关闭时返回true
     */
    public boolean dismiss() {
        // Returns false when already hidden, so a caller's own Back handling can go on.
        if (getVisibility() != View.VISIBLE) {
            return false;
        }
        // Hiding and detaching the adapter wait for the end of the 200 ms fade, so the pages stay
        // visible while fading.
        animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                viewPager.setAdapter(null);
            }
        }).start();
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While visible, both the down and the up event of Back are consumed so the activity never
        // sees this press; only the up event closes, so one press dismisses once. Other keys, and
        // Back while hidden, get the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Example: position 2 with 5 URLs shows "3/5"; with a single URL the counter is hidden.
     */
    private void updateIndex(int position) {
        indexText.setText((position + 1) + "/" + urls.size());
        indexText.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateIndex(position);
        if (onImageChangedListener != null && position < urls.size()) {
            ImageView view = pageViews.get(position);
            // Reports only with a live view. If the selected page has no view yet, its position
            // waits in pendingPosition; if it has one, any older pending position is cleared so it
            // cannot fire later.
            pendingPosition = view == null ? position : -1;
            if (view != null) {
                onImageChangedListener.onImageChanged(view, urls.get(position), position);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Reads the outer urls and pageViews, so its count always follows the list copied by the last
     * show().
     */
    private class WatcherAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // The placeholder is shown at once, before the loader reports anything.
            if (placeholderRes != 0) {
                imageView.setImageResource(placeholderRes);
            }
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Recorded so that onPageSelected can hand this view to the listener.
            pageViews.set(position, imageView);
            if (loader != null) {
                loader.load(getContext(), urls.get(position), new LoadCallback() {
                    @Override
                    public void onResourceReady(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        // A placeholderRes given to the builder takes precedence over the loader's
                        // own placeholder.
                        if (placeholderRes != 0) {
                            imageView.setImageResource(placeholderRes);
                        } else {
                            imageView.setImageDrawable(placeholder);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // The loader's error drawable comes first; with neither it nor a
                        // placeholderRes, the page keeps whatever it showed.
                        if (errorDrawable != null) {
                            imageView.setImageDrawable(errorDrawable);
                        } else if (placeholderRes != 0) {
                            imageView.setImageResource(placeholderRes);
                        }
                    }
                });
            }
            // Delivers a selection that arrived before this view existed, then clears it so it
            // fires once.
            if (position == pendingPosition && onImageChangedListener != null) {
                pendingPosition = -1;
                onImageChangedListener.onImageChanged(imageView, urls.get(position), position);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Clears the slot only if it still holds this view: if the same position was
            // instantiated again before the old page was destroyed, the newer view stays recorded.
            if (position < pageViews.size() && pageViews.get(position) == object) {
                pageViews.set(position, null);
            }
        }
    }
}
