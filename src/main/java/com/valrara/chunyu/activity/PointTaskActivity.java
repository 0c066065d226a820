/*
 * Shows the user's point total and level tag, and switches a hosted PointTaskFragment between two
 * tabs. setupView reads the point count and the level from the launching intent. Tapping the
 * exchange view forwards the point count to JoinRewardActivity. A tab click stores the new index
 * in currentTab, restyles both tab views through updateTabs, then tells the fragment which tab to
 * show.
 */
package com.valrara.chunyu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.PointTaskFragment;

public class PointTaskActivity extends BaseActivity {

    private int point;

    private TextView taskTab, detailTab, pointText, pointTagText;

    private String level;
    
    /**
     * 0 selects the tv_detial tab and 1 the tv_task tab. updateTabs runs only after a change, so
     * until the first switch the tabs keep their layout styling.
     */
    private int currentTab = 0;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_point_task_layout;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.tv_detial:
            // Tapping the tab that is already selected does nothing, so the fragment is never
            // asked to reselect the same tab.
            if (currentTab != 0) {
                currentTab = 0;
                updateTabs();
                ((PointTaskFragment)mFragment).selectTab(currentTab);
            }
            break;
        case R.id.tv_task:
            if (currentTab != 1) {
                currentTab = 1;
                updateTabs();
                ((PointTaskFragment)mFragment).selectTab(currentTab);
            }
            break;
        case R.id.tv_exchange:
            // Sends the count read in setupView, which is 0 when the launching intent carried no
            // point extra.
            startActivity(new Intent(this, JoinRewardActivity.class).putExtra("point", point));

            break;
        }
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * 设置视图
     */
    @Override
    protected void setupView() {
        setTitleText("");
        detailTab = (TextView) findViewById(R.id.tv_detial);
        detailTab.setOnClickListener(this);
        taskTab = (TextView) findViewById(R.id.tv_task);
        taskTab.setOnClickListener(this);
        findViewById(R.id.tv_exchange).setOnClickListener(this);
        pointText = (TextView) findViewById(R.id.tv_point);
        // Missing extras give 0 points and a null level.
        point = getIntent().getIntExtra("point", 0);
        level = getIntent().getStringExtra("level");
        pointText.setText(getResources().getString(R.string.current_all_point, point));
        pointTagText = (TextView) findViewById(R.id.tv_point_tag);
        // A null or empty level leaves the tag view with its layout text.
        if (!TextUtils.isEmpty(level)) {
            pointTagText.setText(level);
        }
    }

    /**
     * 切换视图
     */
    private void updateTabs() {
        // The selected tab gets the theme text color and the highlight drawable; the other tab
        // becomes white text on a transparent background.
        if (currentTab == 0) {
            detailTab.setTextColor(getResources().getColor(R.color.theme_color));
            detailTab.setBackgroundResource(R.drawable.point_task_chang_btn);
            taskTab.setTextColor(Color.WHITE);
            taskTab.setBackgroundColor(Color.TRANSPARENT);
        } else {
            taskTab.setTextColor(getResources().getColor(R.color.theme_color));
            taskTab.setBackgroundResource(R.drawable.point_task_chang_btn);
            detailTab.setTextColor(Color.WHITE);
            detailTab.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /*获取fragment实例*/
    @Override
    protected Fragment createFragment() {
        return PointTaskFragment.newInstance();
    }
}
