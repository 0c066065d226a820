/*
 * Emoji picker shown in the chat input panel: four pages of emoji grids in a ViewPager, with one
 * indicator dot per page. newInstance stores the layout and the panel height in the arguments.
 * onViewInflated sizes the panel from that height, then initPages builds the grids, the dots and a
 * page listener that keeps the active dot in step. Taps go to EmoListener, with the delete item
 * reported separately and items without a character ignored.
 */
package com.support.libs.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.support.libs.R;
import com.support.libs.adapter.EmoAdapter;
import com.support.libs.config.StoragePaths;
import com.support.libs.model.Emo;
import com.support.libs.utils.SpannableUtils;

import java.util.ArrayList;
import java.util.List;

public class EmoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private RelativeLayout facePanel;
    private int panelHeight;
    private ViewPager emoPager;
    private LinearLayout dotLayout;

    private ArrayList<ImageView> dotViews;
    /**
     * Index of the page on screen, updated on each page change and used only by updateDots.
     */
    private int currentPage = 0;
    private EmoListener emoListener;

    public interface EmoListener {
        void onEmoClick(Emo emo);

        void onDeleteClick();

        void onPanelTouch();
    }

    /**
     * use to create a new instance of emo-fragment
     */
    public static EmoFragment newInstance(int height) {
        // The capacity of 1 is only an initial size; the bundle still holds both entries.
        Bundle bundle = new Bundle(1);
        EmoFragment fragment = new EmoFragment();

        bundle.putInt("layoutResId", R.layout.fragment_chat_emo_layout);
        // A height of 0 later makes the panel match its parent.
        bundle.putInt("height", height);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void initPages() {


        // Dot size, dot margins and grid padding all derive from this value; for example, a
        // widthScale of 1.5 gives 15 px.
        int padding = (int) (10 * StoragePaths.widthScale);
        // Row spacing scales with the panel: a 600 px panel gives 50 px, and a height of 0 gives
        // none.
        int verticalSpaces = panelHeight / 12;
        List<View> views = new ArrayList<>();
        int pages = 4;
        // four pages for face.
        for (int i = 0; i < pages; i++) {
            // Each of the four pages gets up to 27 emoji from SpannableUtils in a 7-column grid.
            List<Emo> items = SpannableUtils.getEmos(i, 27);

            EmoAdapter adapter = new EmoAdapter(activity, items, R.layout.fragment_face_item_layout);

            GridView grid = new GridView(activity);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(this);
            // 27 items at 7 per row fill four rows, the last of them with 6.
            grid.setNumColumns(7);
            grid.setBackgroundColor(Color.TRANSPARENT);
            grid.setVerticalSpacing(verticalSpaces);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setCacheColorHint(0);
            grid.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);

            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            grid.setGravity(Gravity.CENTER);
            views.add(grid);
            // Returning false leaves the touch to the grid, so item clicks still work while the
            // listener is told about the touch.
            grid.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (emoListener != null) {
                        emoListener.onPanelTouch();
                    }
                    return false;
                }
            });
        }


        // All four grids exist up front; the adapter only attaches and detaches them.
        emoPager.setAdapter(new EmoPagerAdapter(views));

        dotViews = new ArrayList<>();

        for (int i = 0; i < pages; i++) {
            ImageView dot = new ImageView(activity);
            dot.setBackgroundResource(R.drawable.circle_selector);
            // Page 0 starts with the active dot, matching the pager's first page.
            dot.setActivated(i == 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //设置每个小圆点距离左边的间距
            params.leftMargin = padding;
            //设置每个小圆点距离右边的间距
            params.rightMargin = padding;
            // Each dot is padding × padding in size, with the same margin on both sides.
            params.width = padding;
            params.height = padding;
            //将小圆点添加到布局中
            dotLayout.addView(dot, params);
            //保存小圆点
            dotViews.add(dot);

        }

        emoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateDots(currentPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * update the active dots when scrolling page
     */
    private void updateDots(int position) {
        // Activates only the dot whose index equals position; a position outside 0..3 leaves every
        // dot inactive.
        int i = 0;
        for (ImageView view : dotViews) {
            view.setActivated(position == i);
            i++;
        }
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View root) {
        // init must come before initPages, which reads the emoji lists from SpannableUtils.
        SpannableUtils.init(activity);
        // Expects the arguments set by newInstance.
        panelHeight = getArguments().getInt("height");
        facePanel = (RelativeLayout) root.findViewById(R.id.ll_facechoose);
        facePanel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight != 0 ? panelHeight : ViewGroup.LayoutParams.MATCH_PARENT));
        emoPager = (ViewPager) root.findViewById(R.id.emo_pager);
        dotLayout = (LinearLayout) root.findViewById(R.id.dot_layout);
        initPages();
    }

    public void setEmoListener(EmoListener emoListener) {
        this.emoListener = emoListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (emoListener != null) {
            // Each page has its own grid and adapter, so position is an index within the tapped
            // page.
            Emo item = (Emo) parent.getAdapter().getItem(position);

            // The delete key is recognised by its drawable, not by its text.
            if (item.resId == R.drawable.face_del) {

                emoListener.onDeleteClick();
            } else {

                if (!TextUtils.isEmpty(item.character)) {
                    emoListener.onEmoClick(item);
                }
            }
        }
    }

    /**
     * Keeps every page view in memory: instantiateItem adds the stored view and returns it as the
     * key, isViewFromObject checks that key by identity, and destroyItem removes the view without
     * discarding it.
     */
    public class EmoPagerAdapter extends PagerAdapter {

        List<View> pages;

        public EmoPagerAdapter(List<View> views) {
            super();
            this.pages = views;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView(pages.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Keeps the PagerAdapter default, POSITION_UNCHANGED; the page list is not modified
            // after construction.
            return super.getItemPosition(object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

    }

}
