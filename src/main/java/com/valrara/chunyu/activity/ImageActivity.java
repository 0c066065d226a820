/*
 * Shows one image full screen in a one-page ViewPager, loaded with Glide from the URL extra or,
 * when that is empty, from a drawable resource id extra. onCreate reads the extras into fields and
 * builds the adapter. The adapter's page reads those same fields through loadImage. A page-change
 * listener keeps the indicator text in step with the pager, and tapping the image closes the
 * screen. The current page is saved on rotation and, when restored, takes precedence over the
 * start index from the intent.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;

/**
 * Desc:图片查看（大图）
 */
public class ImageActivity extends BaseActivity {
    /**
     * Start-page extra; start() never sets it, so launches through start() begin at page 0.
     */
    private static final String KEY_POSITION = "image_index";
    /**
     * Bundle key for the page index kept across recreation by onSaveInstanceState.
     */
    private static final String KEY_STATE_POSITION = "state_position";
    private static final String KEY_URL = "url";
    private static final String KEY_INTEGER = "integer";
    /**
     * 页码
     */
    private TextView indicatorView;
    /**
     * 页控件
     */
    private ViewPager viewPager;
    /**
     * 图片Url
     */
    private String imageUrl;
    /**
     * 图片资源Id
     */
    private int imageResId;
    /**
     * 起始图片索引
     */
    private int startIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A non-empty URL wins; the resource id is only read when the URL is missing. With
            // both absent the method returns before any view is looked up, so viewPager stays
            // null.
            imageUrl = getIntent().getStringExtra(KEY_URL);
            if (TextUtils.isEmpty(imageUrl)) {
                imageResId = getIntent().getIntExtra(KEY_INTEGER,0);
                if (imageResId==0) return;
            }
        } catch (Exception e) {
        }
        // Read only after the extras check, so a screen that returned early never gets a start
        // index.
        startIndex = getIntent().getIntExtra(KEY_POSITION, 0);
        viewPager = (ViewPager) findViewById(R.id.pager);
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(mAdapter);
        indicatorView = (TextView) findViewById(R.id.indicator);
        // Initial "page of total" text assumes page one; with getCount fixed at 1 this reads as 1
        // of 1.
        CharSequence text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter().getCount());
        indicatorView.setText(text);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // The pager index is zero-based, so page 0 is shown as 1.
                String text = getString(R.string.viewpager_indicator, arg0 + 1, viewPager.getAdapter().getCount());
                indicatorView.setText(text);
            }
        });
        // A saved position replaces the intent's start index, so rotation keeps the page the user
        // was on.
        if (savedInstanceState != null) {
            startIndex = savedInstanceState.getInt(KEY_STATE_POSITION);
        }
        viewPager.setCurrentItem(startIndex);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_image_layout;
    }

    @Override
    public boolean isImmersiveStatusBar() {
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // viewPager is null when onCreate returned early for missing extras, so nothing is saved
        // then.
        if (viewPager != null) {
            outState.putInt(KEY_STATE_POSITION, viewPager.getCurrentItem());
        }
    }

    /**
     * Holds a single page whose image comes from the activity's imageUrl and imageResId fields,
     * not from the position.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;

        private ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            ImageView imageView = new ImageView(view.getContext());
            // The position argument is ignored; every page would show the same image.
            loadImage(imageUrl, imageResId, imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any tap on the image closes the viewer.
                    finish();
                }
            });
            view.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    /**
     * 加载图片
     *
     * @param url       资源路径
     * @param id       资源ID
     * @param imageView 展示的控件
     */
    private void loadImage(String url, int id, ImageView imageView) {
        // A zero id selects the URL branch with a loading placeholder. For example, a launch via
        // start() leaves imageResId at 0, so the URL is loaded.
        if (id == 0 )
            Glide.with(this).load(url).placeholder(R.drawable.default_loading).into(imageView);
        else
            Glide.with(this).load(id).into(imageView);
    }

    /**
     * Only the URL extra is set, so the viewer opens at page 0 with no resource-id fallback.
     */
    public static void start(Context context, String imageUrl) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(KEY_URL, imageUrl);
        context.startActivity(intent);
    }
}
