/*
 * Provides an abstract activity base that builds a toolbar screen from hooks that subclasses
 * override. onCreate makes the status bar translucent on KitKat and later, sets the subclass
 * layout, wires the toolbar title and navigation icon, places the fragment from createFragment and
 * then calls setupView. Later, onCreateOptionsMenu fills two right-hand menu items from the
 * right-button hooks, and onOptionsItemSelected sends taps on home and on those items to the
 * matching click hooks. The title alignment and the immersive flag are fields read during
 * onCreate, so they must be set before it runs to affect the first screen.
 */
package com.support.libs.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.utils.LayoutUtils;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected Toolbar mToolbar;

    protected TextView mCenterTitleView;

    protected Menu mMenu;

    /**
     * Decides where setTitleText puts text: CENTER uses the toolbar_title view when the layout has
     * one, LEFT always uses the toolbar's own title.
     */
    private Title_Align mTitle_Direction = Title_Align.CENTER;

    /**
     * Translucent status bars need API 19 (KitKat), so this is evaluated once from the running
     * platform version.
     */
    private static final boolean IS_IMMERSIVE_STATUS_BAR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    private boolean mOpenImmersiveBar = true; //开启沉浸栏

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //增加状态栏沉浸模式
        if (IS_IMMERSIVE_STATUS_BAR && mOpenImmersiveBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        int layoutResId = getLayoutResource();
        // A zero id skips setContentView; the toolbar lookup below then finds nothing unless
        // content was set some other way.
        if (layoutResId != 0) {
            setContentView(layoutResId);
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            if (IS_IMMERSIVE_STATUS_BAR && mOpenImmersiveBar) { //状态栏沉浸模式需要调整 toolbar padding-top
                // The translucent status bar overlays the window top, so this padding pushes
                // toolbar content below it; left, right and bottom padding are set to zero at the
                // same time.
                int statusBarHeight = LayoutUtils.getStatusBarHeight(getBaseContext());
                mToolbar.setPadding(0, statusBarHeight, 0, 0);
            }
            mCenterTitleView = (TextView) findViewById(R.id.toolbar_title);
            setTitleText(getTitle());
            setSupportActionBar(mToolbar);
            if (getLeftButtonResId() != 0) {
                mToolbar.setNavigationIcon(getLeftButtonResId());
            }
        }

        // Runs after setContentView, so the layout must contain R.id.fragment_container; replace
        // swaps out whatever fragment already sits there.
        mFragment = createFragment();
        if (mFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
        }

        // Called last so overrides can rely on the toolbar, the title view and the fragment
        // already being set up.
        setupView();
    }

    /**
     * The flag is read in onCreate, so only a call made before super.onCreate changes the window
     * flag and toolbar padding.
     */
    public void setOpenImmersiveBar(boolean mOpenImmersiveBar) {
        this.mOpenImmersiveBar = mOpenImmersiveBar;
    }

    protected void setTitleAlign(Title_Align title_align) {
        this.mTitle_Direction = title_align;
    }

    /**
     * With CENTER and a title view present, the toolbar title is blanked so the text is not shown
     * twice. Needs mToolbar to be non-null.
     */
    protected void setTitleText(CharSequence title) {
        if (mTitle_Direction == Title_Align.CENTER && mCenterTitleView != null) {
            mCenterTitleView.setText(title);
            mToolbar.setTitle("");
        } else {
            mToolbar.setTitle(title);
        }
    }

    protected Fragment mFragment;

    /**
     * Return a fragment to have onCreate place it in fragment_container; null hosts nothing.
     */
    protected Fragment createFragment() {
        return null;
    }

    protected void setupView() {
    }

    public abstract int getLayoutResource();

    /**
     * A drawable resource for the toolbar navigation icon; zero leaves the icon unset.
     */
    protected int getLeftButtonResId() {
        return 0;
    }

    protected void clickLeftButton() {
        this.finish();
    }

    protected CharSequence getRightButtonText() {
        return null;
    }

    protected void clickRightButton() {
    }

    protected int getRightButtonResId() {
        return 0;
    }

    protected Drawable getRightButtonDrawable() {
        return null;
    }

    protected int getRightButton2ResId() {
        return 0;
    }

    protected CharSequence getRightButton2Text() {
        return null;
    }

    protected Drawable getRightButton2Drawable() {
        return null;
    }

    protected void clickRight2Button() {
    }

    /**
     * Runs after both right items are configured, so overrides can adjust them further.
     */
    protected void setupToolBarRight() {
    }

    protected enum Title_Align {CENTER, LEFT}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept so subclasses can reach the items after the menu is built.
        mMenu = menu; // mMenu 的形参 赋值给实例变量

        getMenuInflater().inflate(R.menu.menu_main, menu);

        int rightResId = getRightButtonResId();
        CharSequence rightText = getRightButtonText();
        Drawable rightDrawable = getRightButtonDrawable();

        // Index 1 of menu_main is treated as the first right button and index 0 as the second, so
        // this depends on the item order in that menu resource.
        MenuItem rightActionItem = menu.getItem(1);

        // A button with no text, icon id or drawable is hidden. When both an icon id and a
        // drawable are given, the drawable wins because it is set last.
        if (rightText == null && rightResId == 0 && rightDrawable == null) {
            rightActionItem.setVisible(false);
        } else {
            if (rightText != null) {
                rightActionItem.setTitle(rightText);
            }
            if (rightResId != 0) {
                rightActionItem.setIcon(rightResId);
            }
            if (rightDrawable != null) {
                rightActionItem.setIcon(rightDrawable);
            }
        }

        int rightResId2 = getRightButton2ResId();
        CharSequence rightText2 = getRightButton2Text();
        Drawable rightDrawable2 = getRightButton2Drawable();

        MenuItem rightActionItem2 = menu.getItem(0);

        // Same rules for the second right button.
        if (rightText2 == null && rightResId2 == 0 && rightDrawable2 == null) {
            rightActionItem2.setVisible(false);
        } else {
            if (rightText2 != null) {
                rightActionItem2.setTitle(rightText2);
            }
            if (rightResId2 != 0) {
                rightActionItem2.setIcon(rightResId2);
            }
            if (rightDrawable2 != null) {
                rightActionItem2.setIcon(rightDrawable2);
            }
        }

        setupToolBarRight();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids report true; any other item falls through to the superclass result.
        boolean retValue = true;
        final int menuItemId = item.getItemId();
        if (android.R.id.home == menuItemId) { // The home or up button was selected.
            clickLeftButton();
        } else if (R.id.action_right == menuItemId) {
            clickRightButton();
        } else if (R.id.action_right2 == menuItemId) {
            clickRight2Button();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }


    /**
     * Combines the API check with the current flag, so it stops matching what onCreate applied if
     * the flag changes afterwards.
     */
    public boolean isImmersiveStatusBar() {
        return IS_IMMERSIVE_STATUS_BAR && mOpenImmersiveBar;
    }

}
