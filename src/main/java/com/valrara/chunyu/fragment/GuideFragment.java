/*
 * An onboarding guide that pages through three images in a HorizontalListView, with a row of dot
 * indicators below. previousIndex and currentIndex are shared state: the page-change listener
 * updates them, updateDots repaints the dots from them, and the adapter loads an image only for
 * the page at currentIndex. onCreate clears the first-run preference, and the last page's start
 * button opens SplashActivity and finishes the host activity. Views must be found in
 * onViewInflated before setupPager runs, because addDots writes into dotLayout.
 */
package com.valrara.chunyu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.support.libs.adapter.BaseListAdapter;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.widgets.HorizontalListView;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.preference.PrefsUtil;

import java.util.Arrays;

public class GuideFragment extends BaseFragment {

    private LinearLayout dotLayout;

    private GuideAdapter adapter;

    private HorizontalListView paperList;

    private int previousIndex;

    /**
     * Starts at 0 to match addDots, which marks only the first dot as selected.
     */
    private int currentIndex = 0;

    private final static Integer[] guideImages = new Integer[]{
            R.drawable.guide_image1,
            R.drawable.guide_image2,
            R.drawable.guide_image3
    };

    private void setupPager() {
        addDots();

        adapter = new GuideAdapter(activity);
        paperList.setAdapter(adapter);
        paperList.setOnViewChangeListener(new HorizontalListView.OnViewChangeListener() {
            @Override
            public void onViewChanging(View view, int position) {
                // Rebinds every page while a swipe is in progress, so pages other than the current
                // one show plain white during the swipe.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onViewChanged(View v, int position) {
                previousIndex = currentIndex;
                currentIndex = position;
                updateDots();
            }
        });
    }

    private void updateDots(){
        // Nothing to repaint when the page did not change, or before the dot row exists.
        if(dotLayout == null || previousIndex == currentIndex){
            return;
        }

        // Moving from page 0 to page 1 sets dot 0 to logo_select and dot 1 to logo_selected; any
        // exception while swapping is caught and ignored.
        try {
            ((ImageView) dotLayout.getChildAt(previousIndex)).setImageResource(R.drawable.logo_select);
            ((ImageView) dotLayout.getChildAt(currentIndex)).setImageResource(R.drawable.logo_selected);
        }catch (Exception e){

        }
    }

    private void addDots(){
        if(guideImages.length == 0){
            return;
        }

        int padding = getResources().getDimensionPixelOffset(R.dimen.icon_padding);

        ImageView dot;
        // Adds one dot per guide image, three in all, each with horizontal margins equal to the
        // icon padding.
        for (int i = 0; i < guideImages.length; i++) {
            dot = new ImageView(getActivity());
            dot.setImageResource(i == 0?R.drawable.logo_selected:R.drawable.logo_select);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,padding);
            params.setMargins(padding,0,padding,0);
            dot.setLayoutParams(params);
            dotLayout.addView(dot);

        }
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        super.onViewInflated(inflater, view);

        dotLayout = (LinearLayout)view.findViewById(R.id.logo_dot);
        paperList = (HorizontalListView)view.findViewById(R.id.logo_paper);

        setupPager();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_guide_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first-run flag is cleared as soon as the guide is created, not when the user presses
        // start.
        PrefsUtil.putBoolean2(activity, "pref_key_pref_first_run", false);
    }

    private final class GuideAdapter extends BaseListAdapter {

        public GuideAdapter(Context c) {
            // The list items are the drawable ids themselves, so items.size() is the number of
            // pages.
            super(c, Arrays.asList(guideImages), R.layout.fragment_guide_item_layout);
        }

        @Override
        protected View createView(int position) {
            // Inflates without a parent, and caches the views in a ViewHolder tag so bindView can
            // skip findViewById.
            View view = inflater.inflate(layoutRes, null);

            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView)view.findViewById(R.id.guide_image);
            holder.startText = (TextView)view.findViewById(R.id.tv_start);

            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, int position) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if(holder != null){
                // guideImages[currentIndex] is used only when position equals currentIndex, so
                // each page gets its own image.
                int imageRes = guideImages[currentIndex];
                if(position == currentIndex){
                    // Caches the source image on disk, and the target plays an animated image at
                    // most once.
                    Glide.with(context).load(imageRes).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new GlideDrawableImageViewTarget(holder.image,1));
                }else {
                    Glide.with(context).load(android.R.color.white).into(holder.image);
                }

                // The start button appears only on the last page, index 2 of 3; other pages hide
                // it, because views are rebound.
                if(position == items.size()-1){
                    holder.startText.setVisibility(View.VISIBLE);
                    holder.startText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the splash screen with login true and kick false, then
                            // finishes the host activity so back does not return to the guide.
                            startActivity(new Intent(context,SplashActivity.class).putExtra("login", true).putExtra("kick",false));
                            getActivity().finish();
                        }
                    });
                }else{
                    holder.startText.setVisibility(View.GONE);
                }
            }
        }
    }

    private final class ViewHolder{
        public ImageView image;

        public TextView startText;
    }
}
