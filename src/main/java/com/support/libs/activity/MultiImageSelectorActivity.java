/*
 * Hosts MultiImageSelectorFragment as an image picker that returns the chosen paths to the caller.
 * createFragment reads the launch extras (count limit, mode, camera flag, title, right-button
 * flag, preselected paths) and passes them to the fragment as arguments, and the SelectionCallback
 * methods receive the picks. mResultList gathers paths across those callbacks and is returned
 * under EXTRA_RESULT with RESULT_OK, while back returns RESULT_CANCELED. Single picks and camera
 * shots finish at once; multi picks update a counter on the toolbar's first menu item until a
 * finish button is pressed.
 */
package com.support.libs.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.support.libs.R;
import com.support.libs.fragment.MultiImageSelectorFragment;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends BaseActivity implements MultiImageSelectorFragment.SelectionCallback {

    // Single choice
    public static final int MODE_SINGLE = 0;
    // Multi choice
    public static final int MODE_MULTI = 1;
    /**
     * Max image count，int，Default 9，Select images number.
     */
    public static final String EXTRA_SELECT_COUNT = "max_select_count";

    /**
     * Select mode，Int，Default 1，Allow users to use only single choice is also possible to use multiple.
     */
    public static final String EXTRA_SELECT_MODE = "select_count_mode";

    /**
     * Allow Show Camera，Boolean，Default true，Allow users to show camera or not.
     */
    public static final String EXTRA_SHOW_CAMERA = "show_camera";

    /**
     * Results，Array of String，The paths of user selected images.
     */
    public static final String EXTRA_RESULT = "select_result";

    /**
     * Default Images，List of String, Paths of images selected by default.
     */
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    /**
     * Extra key for a title shown in place of the activity label.
     */
    public static final String CENTER_TITLE = "center_title";

    /**
     * Extra key; true shows a finish text as the first right button.
     */
    public static final String RIGHT_TEXT_OR_BUTTON = "right_text_or_button";//右边文字或者按钮
    // Result data set
    private ArrayList<String> mResultList = new ArrayList<>();
    // Image count limited
    private int mDefaultCount;
    // Select mode
    private int mChooseMode;

    private String mTitle;

    private boolean mIsRight;


    @Override
    protected int getLeftButtonResId() {
        return R.drawable.ic_back;
    }

    @Override
    protected CharSequence getRightButtonText() {
        // mIsRight is read in createFragment, which onCreate runs before the options menu is
        // built, so it is set by the time this is called.
        return mIsRight ? getString(R.string.finish) : null;
    }

    @Override
    protected void clickRightButton() {
        // Both right buttons share one finish path.
        clickRight2Button();
    }

    @Override
    protected void clickRight2Button() {
        // With nothing selected the tap does nothing and the picker stays open.
        if (mResultList != null && mResultList.size() > 0) {
            Intent data = new Intent();
            data.putStringArrayListExtra(EXTRA_RESULT, mResultList);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected Fragment createFragment() {

        Intent intent = getIntent();
        // Defaults: up to 9 images, multiple mode, camera shown, no title and no right text
        // button.
        mDefaultCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        mChooseMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        mTitle = intent.getStringExtra(CENTER_TITLE);
        mIsRight = intent.getBooleanExtra(RIGHT_TEXT_OR_BUTTON, false);
        boolean isShow = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);

        // The camera is never offered on this device model
        String model = android.os.Build.MODEL;
        if (!TextUtils.isEmpty(model) && TextUtils.equals("SM-N9008", model)) {
            isShow = false;
        }
        // Preselected paths load only in multi mode. Single mode starts empty, so its result
        // carries exactly one path.
        if (mChooseMode == MODE_MULTI && intent.hasExtra(EXTRA_DEFAULT_SELECTED_LIST)) {
            mResultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        }

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_SELECT_COUNT, mDefaultCount);
        bundle.putInt(EXTRA_SELECT_MODE, mChooseMode);
        bundle.putBoolean(EXTRA_SHOW_CAMERA, isShow);
        // The fragment receives the preselection under "default_result", not under
        // EXTRA_DEFAULT_SELECTED_LIST.
        bundle.putStringArrayList("default_result", mResultList);

        Fragment fragment = new MultiImageSelectorFragment();
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected void setupView() {
        // mTitle was read in createFragment, which onCreate calls before setupView; an empty title
        // keeps the activity label set in onCreate.
        if (!TextUtils.isEmpty(mTitle)) {
            setTitleText(mTitle);
        }
    }

    @Override
    protected void clickLeftButton() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void onSingleImageSelected(String path) {
        Intent data = new Intent();
        mResultList.add(path);
        data.putStringArrayListExtra(EXTRA_RESULT, mResultList);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onImageSelected(String path) {
        // A path already present is not added again, so the count stays unchanged.
        if (!mResultList.contains(path)) {
            mResultList.add(path);
        }
        checkImageSize();
    }

    @Override
    public void onImageUnselected(String path) {
        if (mResultList.contains(path)) {
            mResultList.remove(path);
        }
        checkImageSize();
    }

    @Override
    public void onCameraShot(File imageFile) {
        if (imageFile != null) {
            Intent data = new Intent();
            // The shot is appended after any existing picks; for example, two picks plus a shot
            // return three paths.
            mResultList.add(imageFile.getAbsolutePath());
            data.putStringArrayListExtra(EXTRA_RESULT, mResultList);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void checkImageSize() {
        // Nothing to update before the options menu exists.
        if (mToolbar.getMenu().size() == 0) {
            return;
        }
        // Index 0 is the second right button, which BaseActivity hides because this class gives it
        // no text or icon; the first selection change makes it visible.
        MenuItem rightItem2 = mToolbar.getMenu().getItem(0);
        rightItem2.setVisible(true);
        if (rightItem2 != null) {
            if (mResultList != null && mResultList.size() != 0) {
                // For example, 3 picks with a limit of 9 give the finish string followed by
                // "(3/9)"; an empty list resets only the title to the plain finish string.
                rightItem2.setTitle(getString(R.string.finish) + '(' + mResultList.size() + '/' + mDefaultCount + ')');
                rightItem2.setEnabled(true);
            } else {
                rightItem2.setTitle(R.string.finish);
            }
        }
    }

    /**
     * Required by the View.OnClickListener that BaseActivity implements; it does nothing here.
     */
    @Override
    public void onClick(View v) {

    }
}
