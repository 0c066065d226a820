/*
 * Gives preference screens a toolbar with an optional back button and a right text button, and
 * hands preference changes to subclasses on the UI thread. onCreate sets the layout, loads
 * preferences from getXmlResource and wires the toolbar; the options menu can offer the same right
 * button as a menu item. The change listener is registered in onResume and removed in onPause, so
 * notifications arrive only while the screen is resumed. mUiThread, captured in onCreate, decides
 * whether a change is handled at once or posted to the UI thread.
 */
package com.support.libs.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.support.libs.R;

public abstract class BasePreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected TextView mRightBtn;

    protected Toolbar mToolbar;

    /**
     * Holds the id returned by getXmlResource so subclasses can see which preference XML was
     * loaded.
     */
    protected int mPreferenceXmlResourceId;

    protected abstract int getXmlResource();

    /**
     * The layout must supply the list view that PreferenceActivity expects, and may supply the
     * toolbar and the action_right text view.
     */
    protected int getLayoutResource() {
        return R.layout.base_activity_preference_layout;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so this records the thread that
        // onSharedPreferenceChanged compares against.
        mUiThread = Thread.currentThread();
        setContentView(getLayoutResource());
        // A transparent selector removes the list's tap highlight.
        getListView().setSelector(new ColorDrawable(0));
        mPreferenceXmlResourceId = getXmlResource();
        addPreferencesFromResource(mPreferenceXmlResourceId);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle(getTitle());
            // The toolbar is not installed as an action bar here, so its navigation click needs
            // its own listener.
            if (getLeftButtonResId() != 0) {
                mToolbar.setNavigationIcon(getLeftButtonResId());
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BasePreferenceActivity.this.clickLeftButton();
                    }
                });
            }

            mRightBtn = (TextView) findViewById(R.id.action_right);
            if (mRightBtn != null) {
                CharSequence rightBtnTxt = getRightButtonText();
                // Without text the view keeps its layout text and gets no click listener.
                if (rightBtnTxt != null) {
                    mRightBtn.setText(rightBtnTxt);
                    mRightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            clickRightButton();
                        }
                    });
                }
            }
        }
    }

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int rightResId = getRightButtonResId();
        CharSequence rightText = getRightButtonText();
        // The menu is inflated only when a right button is wanted. Every item except action_right
        // is then hidden, and when both are given the text and the icon are both applied.
        if (rightText != null || rightResId != 0) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuItem rightActionItem = menu.findItem(R.id.action_right);
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(menu.getItem(i) == rightActionItem);
            }
            if (rightText != null) {
                rightActionItem.setTitle(rightText);
            }
            if (rightResId != 0) {
                rightActionItem.setIcon(rightResId);
            }
        }
        return true;
    }

    protected int getRightButtonResId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        final int menuItemId = item.getItemId();
        if (android.R.id.home == menuItemId) { // The home or up button is selected.
            clickLeftButton();
        } else if (R.id.action_right == menuItemId) {
            clickRightButton();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private Thread mUiThread;

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A null or empty key is ignored.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // A notification arriving on another thread is posted to the UI thread, so overrides may
        // touch views.
        if (Thread.currentThread() == mUiThread) {
            internalOnSharedPreferenceChanged(sharedPreferences, key);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    internalOnSharedPreferenceChanged(sharedPreferences, key);
                }
            });
        }
    }

    /**
     * Override to react to a change; it runs on the UI thread and never gets an empty key.
     */
    protected void internalOnSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

}
