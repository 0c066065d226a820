/*
 * Shows three tabs, each a radio button with an underline view, kept in step with a three-page
 * ViewPager of list fragments. A tab click sets currentIndex and jumps the pager to that page. A
 * swipe runs the page listener, which updates the same radio and underline state. currentIndex and
 * previousIndex are shared by the click handler, the adapter and the page listener. setupView must
 * run first, because onClick and the listener index into the arrays it fills.
 */
package com.valrara.chunyu.activity;

import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseCursorListFragment;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.DynamicListFragment;
import com.valrara.chunyu.fragment.ExpertQuestionFragment;
import com.valrara.chunyu.fragment.MySalonFragment;

import java.lang.reflect.Field;

public class MyPublicActivity extends BaseActivity {
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private RadioButton[] radioButtons;
    private View[] lineViews;
    private Fragment currentFragment;
    /**
     * -1 until a click or the adapter's setPrimaryItem records a position, so the first comparison
     * never matches a real tab.
     */
    private int previousIndex = -1;
    private int currentIndex = 0;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_my_public_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected Fragment createFragment() {
        return super.createFragment();
    }

    @Override
    protected void setupView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The radio button ids come from a resource array, and their order sets each tab's index.
        // Every id must resolve to a RadioButton, or the cast or setOnClickListener fails.
        TypedArray ta = getResources().obtainTypedArray(R.array.person_my_public);
        radioButtons = new RadioButton[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            radioButtons[i] = (RadioButton) findViewById(ta.getResourceId(i, 0));
            radioButtons[i].setOnClickListener(this);
        }
        ta.recycle();
        // Tab 0 starts checked because currentIndex starts at 0.
        radioButtons[currentIndex].setChecked(true);

        ta = getResources().obtainTypedArray(R.array.select_line_view);
        lineViews = new View[ta.length()];
        for (int i = 0; i < lineViews.length; i++) {
            lineViews[i] = findViewById(ta.getResourceId(i, 0));
        }
        ta.recycle();
        // Only the underline at currentIndex is shown. INVISIBLE rather than GONE keeps the hidden
        // lines' space so the layout does not shift.
        for (int i = 0; i < lineViews.length; i++) {
            lineViews[i].setVisibility(i == currentIndex ? View.VISIBLE : View.INVISIBLE);
        }
        initViewPager();
    }

    @Override
    public void onClick(View v) {
        if (viewPager == null)
            return;
        // Any other view id leaves currentIndex unchanged, so the code below just redraws the
        // current tab.
        previousIndex = currentIndex;
        switch (v.getId()) {
            case R.id.radio_one:
                currentIndex = 0;
                break;
            case R.id.radio_two:
                currentIndex = 1;
                break;
            case R.id.radio_three:
                currentIndex = 2;
                break;
            default:
                break;
        }
        radioButtons[currentIndex].setChecked(true);
        for (int i = 0; i < lineViews.length; i++) {
            lineViews[i].setVisibility(i == currentIndex ? View.VISIBLE : View.INVISIBLE);
        }
        // No jump when the tab is already current. The jump has no animation (false). The page
        // listener then fires and applies the same checked and underline state again.
        if (previousIndex != currentIndex) {
            viewPager.setCurrentItem(currentIndex, false);
        }
        return;
    }


    private void initViewPager() {
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                // Three pages, matching the three tab ids handled in onClick.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                BaseCursorListFragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = MySalonFragment.newInstance();
                        break;
                    case 1:
                        fragment = DynamicListFragment.newInstance(29);
                        break;
                    case 2:
                        fragment = ExpertQuestionFragment.newInstance(28);
                        break;
                }
                return fragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                // FragmentPagerAdapter normally only detaches a page. Removing it from the manager
                // means getItem builds a new fragment when the page comes back.
                // commitAllowingStateLoss lets this run even after the activity state has been
                // saved.
                getSupportFragmentManager().beginTransaction().remove(((Fragment) object)).commitAllowingStateLoss();
                try {
                    // Detach the removed fragment from its parent so it can be re-added later
                    Field mParent = Fragment.class.getDeclaredField("mParentFragment");
                    mParent.setAccessible(true);
                    mParent.set(object, null);
                } catch (NoSuchFieldException e) {

                } catch (IllegalAccessException e) {

                }
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                if (object == null) {
                    return;
                }
                // Records the page now shown as primary in previousIndex and keeps its fragment in
                // currentFragment.
                if (previousIndex != position || mFragment == null) {
                    previousIndex = position;
                    currentFragment = (Fragment) object;
                    if (currentFragment == null) {
                        return;
                    }
                }
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // The listener is attached after this call, so this initial selection does not reach
        // onPageSelected; setupView has already drawn that state.
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Swipes and programmatic jumps both land here, keeping the tabs in step with the
                // pager.
                currentIndex = arg0;
                radioButtons[currentIndex].setChecked(true);
                for (int i = 0; i < lineViews.length; i++) {
                    lineViews[i].setVisibility(i == currentIndex ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }
}
